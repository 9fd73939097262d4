/*
 * Runs Launcher against a local HTTP server that serves a temporary folder holding a database
 * folder, a jar with StartedApp and its app.json. serveTree builds the tree and sets the server
 * properties, resetDatabase gives each test a fresh user.home and default database files, and each
 * test starts a Launcher on the JavaFX thread, then polls until the app starts or a dialog shows
 * the expected message. Other tests call syncManifest and syncFiles directly against file URLs.
 */
package renmenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renmenia.exceptions.ManifestNotFoundException;
import renmenia.json.JSONSerializer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launcher reads the server addresses once, when it loads: only this class may load it, after
 * its server has started.
 */
class LauncherTest {

    /**
     * Root that request paths resolve against.
     */
    private static Path tree;
    /**
     * Replaced when startServer runs again after the network test stops it.
     */
    private static HttpServer server;

    /**
     * Becomes user.home, so every test gets an empty StoryLibrary cache.
     */
    @TempDir
    Path home;

    /** The application that the launcher downloads, in a jar, and starts. */
    public static class StartedApp extends Application {
        /**
         * Written on the JavaFX thread and polled from the test thread, hence volatile.
         */
        static volatile Stage stage;

        @Override
        public void start(Stage stage) {
            // Shown before it is published, so a test that sees the stage sees it showing.
            stage.show();
            StartedApp.stage = stage;
        }
    }

    @BeforeAll
    static void serveTree(@TempDir Path dir) throws Exception {
        // The server starts on port 0 so the system picks a free port, and the URL is built from
        // the port actually bound.
        FxTestSupport.startFx();
        tree = dir;
        startServer(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("renmenia.serverUrl", url);
        System.setProperty("renmenia.fileServerUrl", url);
        Files.createDirectories(tree.resolve("db"));
        // The content of databaseUrl is the URL of the db folder on the same server.
        Files.writeString(tree.resolve("databaseUrl"), url + "/db");
        Files.createDirectories(tree.resolve("public/deploy/last"));
        Files.writeString(tree.resolve("public/Welcome.txt"), "Welcome");

        Path deploy = tree.resolve("public/deploy/last");
        // The class bytes are stored under their package path, so the jar can serve StartedApp by
        // its binary name.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(deploy.resolve("app.jar")));
                InputStream app = StartedApp.class.getResourceAsStream("LauncherTest$StartedApp.class")) {
            jar.putNextEntry(new JarEntry("renmenia/LauncherTest$StartedApp.class"));
            app.transferTo(jar);
        }
        FXManifest manifest = new FXManifest();
        manifest.launchClass = StartedApp.class.getName();
        // The entry is "app.jar" relative to the deploy folder, with its size and MD5 taken from
        // the file just written.
        manifest.files.add(new LibraryFile(deploy, deploy.resolve("app.jar")));
        JSONSerializer.toJsonFile(manifest, deploy.resolve("app.json").toFile());
    }

    private static void startServer(int port) throws Exception {
        // Port 0 picks a free port; passing the old port restarts the server at the address the
        // properties already name.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, e.g. /db/version.json resolves to
            // tree/db/version.json.
            Path file = tree.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A directory exists but has no bytes, so it gets 200 with no body; -1 tells
            // HttpServer there is no body, because 0 would mean chunked.
            exchange.sendResponseHeaders(Files.exists(file) ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        System.setProperty("user.home", home.toString());
        // Restores the values that startShowsMaintenance and the version test overwrite.
        Files.writeString(tree.resolve("db/maintenance.json"), "false");
        Files.writeString(tree.resolve("db/version.json"), "{\"major\":1,\"minor\":9}");
    }

    @AfterEach
    void hideWindows() throws Exception {
        FxTestSupport.onFx(() -> {
            // Copied first because hiding a window removes it from Window.getWindows while it is
            // being iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    private static Stage start() throws Exception {
        // Launcher is built and started on the JavaFX thread; the stage is returned before any
        // download has finished.
        return FxTestSupport.onFx(() -> {
            Stage stage = new Stage();
            new Launcher().start(stage);
            return stage;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static void waitForMessage(String key) throws Exception {
        String text = Constants.STRINGS_MANAGER.getString(key);
        // Each check runs on the JavaFX thread and looks for a showing window whose scene has a
        // Text with id message holding the localized text.
        waitFor(() -> FxTestSupport.onFx(() -> Window.getWindows().stream().filter(window -> window.isShowing() && window.getScene() != null).anyMatch(window -> {
            Node message = window.getScene().getRoot().lookup("#message");
            return message instanceof Text && text.equals(((Text) message).getText());
        })));
    }

    @Test
    void startDownloadsTheListedFilesAndStartsTheListedApplication() throws Exception {
        Stage stage = start();
        waitFor(() -> StartedApp.stage == stage);
        // The cache is StoryLibrary/lib under the test's user.home.
        Path cache = home.resolve("StoryLibrary/lib");
        assertEquals(Files.size(tree.resolve("public/deploy/last/app.jar")), Files.size(cache.resolve("app.jar")));
        assertTrue(Files.exists(cache.resolve("app.json")));
    }

    @Test
    void startShowsMaintenance() throws Exception {
        Files.writeString(tree.resolve("db/maintenance.json"), "true");
        start();
        waitForMessage("info.maintenance.text");
    }

    @Test
    void startShowsNetworkErrorWhenTheServerIsDown() throws Exception {
        int port = server.getAddress().getPort();
        // The port is kept so the finally block can restart the server at the same address for
        // later tests.
        server.stop(0);
        try {
            start();
            waitForMessage("error.networkException");
        } finally {
            startServer(port);
        }
    }

    @Test
    void startReportsThatANewerLauncherCannotBeInstalledOnLinux() throws Exception {
        // Remote version 1.10 is above the 1.9 that resetDatabase writes; this test expects the
        // systemNotSupported message.
        Files.writeString(tree.resolve("db/version.json"), "{\"major\":1,\"minor\":10}");
        start();
        waitForMessage("error.systemNotSupported.text");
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
        // Each step builds a fresh Launcher on the JavaFX thread and calls syncManifest on the
        // test thread.
        FxTestSupport.onFx(Launcher::new).syncManifest(updateURL);
        assertEquals(first, cachedManifest());

        FXManifest older = new FXManifest();
        // One millisecond older than the cached manifest, so it must not replace it; newer, one
        // millisecond later, must.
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
        // A folder with no app.json must raise ManifestNotFoundException.
        assertThrows(ManifestNotFoundException.class, () -> launcher.syncManifest(home.resolve("nowhere/").toUri().toString()));
    }

    @Test
    void syncFilesWritesNoListedFileOutsideTheCache() throws Exception {
        Path remote = Files.createDirectories(home.resolve("remote/last"));
        Files.writeString(home.resolve("remote/outside.txt"), "outside");
        FXManifest manifest = new FXManifest();
        // Relative to remote/last, the file is recorded as "../outside.txt"; resolved against
        // StoryLibrary/lib it would land in StoryLibrary/outside.txt, which the test checks is
        // never written.
        manifest.files.add(new LibraryFile(remote, home.resolve("remote/outside.txt")));
        JSONSerializer.toJsonFile(manifest, remote.resolve("app.json").toFile());
        Launcher launcher = FxTestSupport.onFx(Launcher::new);
        launcher.updateManifest(remote.toUri().toString());
        assertThrows(IOException.class, () -> launcher.syncFiles(remote.toUri().toString()));
        assertFalse(Files.exists(home.resolve("StoryLibrary/outside.txt")));
    }
}
