package renmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import renmenia.exceptions.ManifestNotFoundException;
import renmenia.json.JSONSerializer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    Path home;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    @BeforeEach
    void pointHomeAtTemporaryFolder() {
        System.setProperty("user.home", home.toString());
    }

    private FXManifest cachedManifest() throws Exception {
        return JSONSerializer.fromJsonFile(FXManifest.class, home.resolve("StoryLibrary/lib/app.json").toFile());
    }

    @Test
    void syncManifestKeepsTheNewerManifest() throws Exception {
        Path remote = Files.createDirectories(home.resolve("remote"));
        String updateURL = remote.toUri().toString();
        FXManifest first = new FXManifest();
        first.launchClass = "app.First";
        JSONSerializer.toJsonFile(first, remote.resolve("app.json").toFile());
        FxTestSupport.onFx(Launcher::new).syncManifest(updateURL);
        assertEquals(first, cachedManifest());

        FXManifest older = new FXManifest();
        older.ts = first.ts - 1;
        older.launchClass = "app.Older";
        JSONSerializer.toJsonFile(older, remote.resolve("app.json").toFile());
        FxTestSupport.onFx(Launcher::new).syncManifest(updateURL);
        assertEquals(first, cachedManifest());

        FXManifest newer = new FXManifest();
        newer.ts = first.ts + 1;
        newer.launchClass = "app.Newer";
        JSONSerializer.toJsonFile(newer, remote.resolve("app.json").toFile());
        FxTestSupport.onFx(Launcher::new).syncManifest(updateURL);
        assertEquals(newer, cachedManifest());

        Launcher launcher = FxTestSupport.onFx(Launcher::new);
        assertThrows(ManifestNotFoundException.class, () -> launcher.syncManifest(home.resolve("nowhere/").toUri().toString()));
    }
}
