package renmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renmenia.json.JSONSerializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {

	@TempDir
	Path dir;

	@Test
	void manifestWithFilesSurvivesJsonRoundTrip() throws Exception {
		Path app = Files.createDirectories(dir.resolve("app/lib"));
		Files.writeString(app.resolve("a.jar"), "abc");
		FXManifest manifest = new FXManifest();
		manifest.launchClass = "app.Main";
		manifest.whatsNewPage = "whatsnew.html";
		manifest.files.add(new LibraryFile(dir.resolve("app"), app.resolve("a.jar")));

		File json = dir.resolve("app.json").toFile();
		JSONSerializer.toJsonFile(manifest, json);
		assertEquals(manifest, JSONSerializer.fromJsonFile(FXManifest.class, json));
	}

	@Test
	void libraryFileNeedsUpdateUnlessTheCachedFileIsTheListedOne() throws Exception {
		Path app = Files.createDirectories(dir.resolve("app/lib"));
		Files.writeString(app.resolve("a.jar"), "abc");
		LibraryFile lib = new LibraryFile(dir.resolve("app"), app.resolve("a.jar"));
		assertEquals("lib/a.jar", lib.file);

		Path cache = dir.resolve("cache");
		assertTrue(lib.needsUpdate(cache));
		Files.createDirectories(cache.resolve("lib"));
		Files.writeString(cache.resolve("lib/a.jar"), "abd");
		assertTrue(lib.needsUpdate(cache));
		Files.writeString(cache.resolve("lib/a.jar"), "abc");
		assertFalse(lib.needsUpdate(cache));
	}
}
