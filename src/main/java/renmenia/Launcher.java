/*
 * Starts a JavaFX launcher that shows a loading dialog and then, on a background thread, checks
 * the API server, the file server and the database maintenance flag in that order. If the remote
 * version is newer it downloads and opens an installer and exits; otherwise it syncs the app
 * manifest and library files into a per-user cache directory. It then builds a URLClassLoader over
 * the cached files, instantiates the manifest's launch class and runs its init and start on the
 * shared primary stage. On macOS a driver checksum check may open a driver installer instead of
 * launching. The fields manifest and app are filled in that order and must be set before launch,
 * UI work goes through runLater or runAndWait, and failures end in an error dialog whose OK exits
 * the process.
 */
package renmenia;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.sun.javafx.application.PlatformImpl;

import renmenia.event.EventChannel;
import renmenia.event.EventManager;
import renmenia.event.EventType;
import renmenia.exceptions.DatabaseException;
import renmenia.exceptions.ManifestNotFoundException;
import renmenia.exceptions.NetworkException;
import renmenia.json.JSONSerializer;
import renmenia.json.JSonSerializerException;
import renmenia.ui.ViewUtils;
import renmenia.ui.dialogs.event.DialogEventType;
import renmenia.ui.dialogs.information.InformationControl;
import renmenia.ui.dialogs.loading.LoadingControl;
import renmenia.util.Environment;
import renmenia.util.MD5Checksum;
import renmenia.util.WorkSpeedEvaluator;
import renmenia.util.callback.Callback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.json.JSONObject;

public class Launcher extends Application {

    /**
     * Stage given by JavaFX in start; it is later handed to the loaded application's start, so the
     * real window appears on it.
     */
    private Stage primaryStage;
    /**
     * Dialog wrapping loadingControl; it is closed once primaryStage shows, or hidden before an
     * error or maintenance dialog.
     */
    private Stage loadingStage;
    /**
     * Set only by syncManifest, from the cached app.json or the remote one; syncFiles,
     * createClassLoader, createApplicationEnvironment and launchAppFromManifest all read it and
     * need it non-null.
     */
    private FXManifest manifest;
    /**
     * Name of the current step, set as steps run and exposed through getPhase.
     */
    private String phase;
    /**
     * Built at construction with localized titles; progress and message updates reach it only
     * through Platform.runLater.
     */
    private final LoadingControl loadingControl = new LoadingControl(Constants.STRINGS_MANAGER.getString("loading.preloader.title"), Constants.STRINGS_MANAGER.getString("loading.update.title"));
    /**
     * Loaded application instance set by createApplication; it stays null if instantiation failed,
     * and launchApp then does not start anything.
     */
    private Application app;
    /**
     * Installed driver binary whose MD5 checksum is compared with the one the server reports.
     */
    private static final File MAC_DRIVER_FILE = new File("/Library/Extensions/StoryDriver.kext/Contents/MacOS/SONiXSCSIPeripheralDeviceType00");

    /**
     * Selects which default server URLs the constants below use.
     */
    public enum Mode {
        LOCAL, DEV, PROD
    }

    /**
     * Set only by main from the first argument; when true, checkDatabase reports UP even if the
     * maintenance flag is on.
     */
    private static boolean skipMaintenance = false;
    /**
     * Fixed to PROD, so the defaults below pick the production URLs unless system properties
     * override them.
     */
    public static final Mode MODE = Mode.PROD;
    /**
     * Filled lazily by resolveFireBaseURL; it stays null after a failed lookup, so the next call
     * asks the server again.
     */
    private static String FIREBASE_URL = null;
    /**
     * The system property renmenia.fileServerUrl, when set, replaces the default.
     */
    public static final String FILE_SERVER_URL = System.getProperty("renmenia.fileServerUrl", MODE == Mode.DEV ? "http://storage-dev.storyapp.example" : "http://storage.storyapp.example");
    /**
     * The system property renmenia.serverUrl, when set, replaces the default.
     */
    public static final String SERVER_URL = System.getProperty("renmenia.serverUrl", MODE == Mode.DEV ? "https://server-dev.storyapp.example" : MODE == Mode.LOCAL ? "http://localhost:5000" : "https://server.storyapp.example");
    /**
     * File fetched only to test that the file server answers with 200.
     */
    private static final String FILE_SERVER_URL_CHECK_FILE = FILE_SERVER_URL + "/public/Welcome.txt";
    /**
     * Base for the manifest and library files; the trailing slash matters because URI.resolve
     * replaces the last segment, so "app.json" resolves to ".../deploy/last/app.json", while
     * without the slash it would give ".../deploy/app.json".
     */
    private static final String UPDATE_SERVER_URL = FILE_SERVER_URL + "/public/deploy/last/";

    /**
     * Asks the server's /databaseUrl endpoint for the database base URL and caches the body on
     * status 200; any other status or a Unirest error returns null and leaves the cache empty.
     */
    public static String resolveFireBaseURL() {
        if (FIREBASE_URL == null) {
            try {
                HttpResponse<String> response = Unirest.get(SERVER_URL + "/databaseUrl").asString();
                if (response.getStatus() != 200) {
                    return null;
                } else {
                    FIREBASE_URL = response.getBody();
                }
            } catch (UnirestException ex) {
                return null;
            }
        }
        return FIREBASE_URL;
    }

    /**
     * Empty override: all setup happens in start, after the loading dialog is visible.
     */
    @Override
    public void init() {
    }

    /**
     * Result of a reachability check; only checkDatabase returns MAINTENANCE.
     */
    public enum State {
        UP, DOWN, MAINTENANCE
    }

    /**
     * Reads maintenance.json and parses the body with Boolean.valueOf, so only "true" in any case
     * means maintenance, while "false", "null" or any other text gives UP. The second catch turns
     * any other exception into DOWN as well, so this method never throws.
     */
    public State checkDatabase() {
        try {
            HttpResponse<String> response = Unirest.get(resolveFireBaseURL() + "/maintenance.json")
                    .header("Content-Type", "application/json")
                    .asString();
            if (response.getStatus() != 200) {
                return State.DOWN;
            } else {
                String body = response.getBody();
                // A body of "true" with skipMaintenance set still yields UP.
                boolean maintenance = Boolean.valueOf(body);
                if (maintenance && !skipMaintenance) {
                    return State.MAINTENANCE;
                } else {
                    return State.UP;
                }
            }
        } catch (UnirestException ex) {
            return State.DOWN;
        } catch (Exception ex) {
            return State.DOWN;
        }
    }

    /**
     * Any status other than 200, or a Unirest error, counts as DOWN.
     */
    private static State checkFileServer(String fileServerCheckURL) {
        try {
            HttpResponse<String> response = Unirest.get(fileServerCheckURL).asString();
            if (response.getStatus() != 200) {
                return State.DOWN;
            } else {
                return State.UP;
            }
        } catch (UnirestException ex) {
            return State.DOWN;
        }
    }

    /**
     * Probes the server root URL; only status 200 counts as UP.
     */
    private static State checkServer() {
        try {
            HttpResponse<String> response = Unirest.get(SERVER_URL).asString();
            if (response.getStatus() != 200) {
                return State.DOWN;
            } else {
                return State.UP;
            }
        } catch (UnirestException ex) {
            return State.DOWN;
        }
    }

    /**
     * Reads version.json, expecting integer fields major and minor; a non-200 status or a Unirest
     * error returns null, which start reports as a database error.
     */
    private static Version getVersion() {
        try {
            HttpResponse<JsonNode> response = Unirest.get(resolveFireBaseURL() + "/version.json")
                    .header("Content-Type", "application/json")
                    .asJson();
            if (response.getStatus() != 200) {
                return null;
            } else {
                JSONObject object = response.getBody().getObject();
                int major = object.getInt("major");
                int minor = object.getInt("minor");
                return new Version(major, minor);
            }
        } catch (UnirestException ex) {
            return null;
        }
    }

    /**
     * Downloads url into outputDirectory under the text after its last slash, so
     * ".../deploy/X-2.3.pkg" becomes outputDirectory/X-2.3.pkg. Progress is bytes written divided
     * by the connection's Content-Length. Returns the file, or null on any IOException while
     * connecting, reading or writing.
     */
    private File downloadLuniitheque(String url, File outputDirectory) {
        Long totalWritten = 0L;
        WorkSpeedEvaluator speedEvaluator = new WorkSpeedEvaluator(1_000.0);
        URI updateURI = URI.create(url);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        URLConnection connection;
        try {
            connection = updateURI.toURL().openConnection();
        } catch (IOException ex) {
            return null;
        }
        File outputFile = new File(outputDirectory, fileName);
        // An older download of the same name is removed before writing.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        long totalWork = connection.getContentLength();
        try (InputStream input = connection.getInputStream()) {
            try (OutputStream output = Files.newOutputStream(outputFile.toPath())) {
                int read;
                byte[] buf = new byte[65536];
                // read returns -1 only at end of stream; each 64 KiB chunk written also posts a
                // progress update to the FX thread.
                while ((read = input.read(buf)) > -1) {
                    output.write(buf, 0, read);
                    totalWritten += read;
                    Double progress = totalWritten.doubleValue() / totalWork;
                    updateProgress(progress, speedEvaluator.getSpeed(totalWritten));
                }
            }
            return outputFile;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Callable from any thread; the dialog is built on the FX thread. The message is chosen by
     * exception type, with the exception's own message as the fallback, and OK ends the process
     * with status -1, so nothing continues after an error is shown.
     */
    private void showErrorDialog(Exception error) {
        Platform.runLater(() -> {
            if (loadingStage != null) {
                loadingStage.hide();
            }
            InformationControl c;
            if (error instanceof DatabaseException) {
                c = new InformationControl(Constants.STRINGS_MANAGER.getString("error.title"), Constants.STRINGS_MANAGER.getString("error.databaseException"));
            } else if (error instanceof NetworkException) {
                c = new InformationControl(Constants.STRINGS_MANAGER.getString("error.title"), Constants.STRINGS_MANAGER.getString("error.networkException"));
            } else if (error instanceof SocketTimeoutException) {
                c = new InformationControl(Constants.STRINGS_MANAGER.getString("error.title"), Constants.STRINGS_MANAGER.getString("error.socketException"));
            } else {
                c = new InformationControl(Constants.STRINGS_MANAGER.getString("error.title"), error.getMessage());
            }
            c.addCustomEventHandler(DialogEventType.OK, (src, d) -> {
                System.exit(-1);
            });
            loadingStage.hide();
            Stage stage = ViewUtils.getControlAsDialog(null, c);
            stage.show();
            stage.toFront();
        });
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Kept so the loaded application can be started on this same stage later.
        this.primaryStage = primaryStage;
        /*
         * Show the preloader as soon as possible.
         */
        loadingStage = ViewUtils.getControlAsDialog(null, loadingControl);
        loadingStage.show();
        // Network and file work runs off the FX thread so the preloader stays responsive; each UI
        // change from this thread goes through runLater or runAndWait.
        new Thread(() -> {
            Thread.currentThread().setName("RenmeNia-Thread");
            // Checks run in order: API server, then file server, then database; the first failure
            // shows an error and stops the thread.
            State checkServer = checkServer();
            if (checkServer == State.UP) {
                State checkFileServer = checkFileServer(FILE_SERVER_URL_CHECK_FILE);
                if (checkFileServer == State.UP) {
                    State databaseState = checkDatabase();
                    switch (databaseState) {
                        case UP:
                            Version programVersion = getVersion();
                            if (programVersion == null) {
                                showErrorDialog(new DatabaseException());
                                return;
                            }
                            // A newer remote version means only the installer is fetched; the
                            // manifest and files are not synced in that case.
                            if (Constants.VERSION.lowerThan(programVersion)) {
                                // A newer launcher is required: download its installer, start it and quit
                                updateMessage(Constants.STRINGS_MANAGER.getString("info.downloadLauncher.text"));
                                // The installer is saved to the Downloads folder in the user's
                                // home directory.
                                String home = System.getProperty("user.home");
                                File downloadsDirectory = new File(home + "/Downloads/");
                                switch (Environment.getOS()) {
                                    case MAC_OS:
                                        // The installer name is built from the remote version, for
                                        // example major 2 and minor 3 give a name ending in
                                        // "-2.3.pkg".
                                        String url = FILE_SERVER_URL + "/public/deploy/StoryLibrary-" + programVersion.major + "." + programVersion.minor + ".pkg";
                                        File downloadedFile = downloadLuniitheque(url, downloadsDirectory);
                                        if (downloadedFile != null) {
                                            try {
                                                // "open" hands the package to macOS, and the
                                                // launcher exits right after starting it.
                                                Runtime.getRuntime().exec(new String[]{"open", downloadedFile.getAbsolutePath()});
                                                System.exit(0);
                                            } catch (IOException ex) {
                                                showErrorDialog(ex);
                                            }
                                        } else {
                                            showErrorDialog(new Exception(Constants.STRINGS_MANAGER.getString("error.downloadLauncher.text") + " " + url));
                                        }
                                        break;
                                    case WINDOWS:
                                        url = FILE_SERVER_URL + "/public/deploy/StoryLibrary-" + programVersion.major + "." + programVersion.minor + ".exe";
                                        downloadedFile = downloadLuniitheque(url, downloadsDirectory);
                                        if (downloadedFile != null) {
                                            try {
                                                // On Windows the downloaded executable is run
                                                // directly.
                                                Runtime.getRuntime().exec(new String[]{downloadedFile.getAbsolutePath()});
                                                System.exit(0);
                                            } catch (IOException ex) {
                                                showErrorDialog(ex);
                                            }
                                        } else {
                                            showErrorDialog(new Exception(Constants.STRINGS_MANAGER.getString("error.downloadLauncher.text") + " " + url));
                                        }
                                        break;
                                    // Other operating systems get an error instead of an update.
                                    default:
                                        showErrorDialog(new Exception(Constants.STRINGS_MANAGER.getString("error.systemNotSupported.text")));
                                }
                            } else {
                                try {
                                    // The manifest must be synced first because syncFiles reads
                                    // manifest.files; a successful syncManifest always leaves
                                    // manifest non-null.
                                    updateManifest(UPDATE_SERVER_URL);
                                    // True only when at least one file was downloaded; it is
                                    // passed on as the flag that shows the what's-new page.
                                    boolean filesUpdated = syncFiles(UPDATE_SERVER_URL);
                                    if (Environment.getOS() == Environment.OperatingSystem.MAC_OS) {
                                        // No driver and no error means launch; a driver to install
                                        // means the launcher opens its installer and exits instead
                                        // of launching.
                                        checkMacDriver((driver, error) -> {
                                            if (error == null) {
                                                if (driver == null) {
                                                    launchApp(filesUpdated);
                                                } else {
                                                    launchMacDriverInstaller(driver, (t, exception) -> {
                                                        if (exception != null) {
                                                            showErrorDialog(exception);
                                                        } else {
                                                            System.exit(0);
                                                        }
                                                    });
                                                }
                                            } else {
                                                showErrorDialog(error);
                                            }
                                        });
                                    } else {
                                        launchApp(filesUpdated);
                                    }
                                } catch (ManifestNotFoundException ex) {
                                    showErrorDialog(ex);
                                } catch (Exception ex) {
                                    showErrorDialog(new Exception(Constants.STRINGS_MANAGER.getString("error.update.text"), ex));
                                }

                            }
                            break;
                        case MAINTENANCE:
                            // The maintenance notice is owned by primaryStage, and its OK exits
                            // with status 0.
                            Platform.runLater(() -> {
                                loadingStage.hide();
                                InformationControl c = new InformationControl(Constants.STRINGS_MANAGER.getString("info.maintenance.title"), Constants.STRINGS_MANAGER.getString("info.maintenance.text"));
                                c.addCustomEventHandler(DialogEventType.OK, (src, d) -> {
                                    System.exit(0);
                                });
                                ViewUtils.getControlAsDialog(null, c, primaryStage).show();
                            });
                            break;
                        case DOWN:
                            showErrorDialog(new DatabaseException());
                    }
                } else {
                    showErrorDialog(new NetworkException());
                }
            } else {
                showErrorDialog(new NetworkException());
            }
        }).start();
    }

    /**
     * Runs on the background thread: builds the class loader and application, then starts it; any
     * exception along the way becomes an error dialog.
     */
    private void launchApp(boolean showWhatsNew) {
        try {
            updateMessage(Constants.STRINGS_MANAGER.getString("event.launch"));
            createApplicationEnvironment();
            if (app != null) {
                launchAppFromManifest(showWhatsNew);
            }
        } catch (Exception ex) {
            showErrorDialog(ex);
        }
    }

    /**
     * Pairs a driver download URL, built from the file server base plus the server's path, with
     * its expected MD5 checksum.
     */
    private static class Driver {

        private final String url;
        private final String checksum;

        public Driver(String url, String checksum) {
            this.url = url;
            this.checksum = checksum;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Expects JSON holding a "driver" object with string fields url and checksum; a non-200
         * status or an empty body returns null, and a Unirest error becomes NetworkException.
         */
        private static Driver getDriverFromServer() throws NetworkException {
            try {
                HttpResponse<JsonNode> response = Unirest.get(SERVER_URL + "/driver").asJson();
                if (response.getStatus() != 200) {
                    return null;
                } else if (response.getBody() == null) {
                    return null;
                }
                JSONObject object = response.getBody().getObject().getJSONObject("driver");
                return new Driver(FILE_SERVER_URL + object.getString("url"), object.getString("checksum"));
            } catch (UnirestException ex) {
                throw new NetworkException();
            }
        }

    }

    /**
     * The callback gets (null, null) when nothing needs installing: the driver file exists and
     * either the server has no driver or the checksums match. It gets (driver, null) when the file
     * is missing or the checksum differs, and a missing file with no server driver gives (null,
     * null). A network failure shows the error dialog directly and never calls the callback.
     */
    private void checkMacDriver(Callback<Driver> callback) {
        Driver driver;
        try {
            driver = Driver.getDriverFromServer();
        } catch (NetworkException ex) {
            showErrorDialog(ex);
            return;
        }
        if (MAC_DRIVER_FILE.exists()) {
            MD5Checksum.getChecksum(MAC_DRIVER_FILE, (checksum, error) -> {
                if (error != null) {
                    callback.call(null, error);
                } else {
                    if (driver == null || driver.getChecksum().equals(checksum)) {
                        callback.call(null, null);
                    } else {
                        callback.call(driver, null);
                    }
                }
            });
        } else {
            callback.call(driver, null);
        }
    }

    /**
     * Downloads the driver package to a temporary .pkg path and opens it. The callback gets (true,
     * null) once open has been started, or (false, NetworkException) on any I/O failure.
     */
    private void launchMacDriverInstaller(Driver driver, Callback<Boolean> callback) {
        try {
            File pkgFile = File.createTempFile("story_driver_installer", ".pkg");
            Path filePath = pkgFile.toPath();
            pkgFile.delete();
            URI uri = URI.create(driver.getUrl());
            URLConnection connection = uri.toURL().openConnection();
            // User info in the driver URL is sent as a Basic Authorization header; for example
            // user info "a:b" is sent as "Basic YTpi".
            if (uri.getUserInfo() != null) {
                byte[] payload = uri.getUserInfo().getBytes(StandardCharsets.UTF_8);
                String encoded = Base64.getEncoder().encodeToString(payload);
                connection.setRequestProperty("Authorization", String.format("Basic %s", encoded));
            }
            try (InputStream input = connection.getInputStream()) {
                try (OutputStream output = Files.newOutputStream(filePath)) {
                    int read;
                    byte[] buf = new byte[65536];
                    while ((read = input.read(buf)) > -1) {
                        output.write(buf, 0, read);
                    }
                }
            }
            Runtime.getRuntime().exec(new String[]{"open", pkgFile.toString()});
            callback.call(true, null);
        } catch (IOException ex) {
            callback.call(false, new NetworkException(ex));
        }

    }

    /**
     * Calls app.init on the calling background thread, then runs app.start on the FX thread and
     * waits for it to return.
     */
    private void launchAppFromManifest(boolean showWhatsNew) throws Exception {
        setPhase("Application Environment Prepare");
        PlatformImpl.setApplicationName(app.getClass());
        setPhase("Application Init");
        app.init();
        setPhase("Application Start");
        PlatformImpl.runAndWait(() -> {
            try {
                // The what's-new dialog shows only after files were downloaded and the manifest
                // names a page; showAndWait blocks until it is closed, before the app starts.
                if (showWhatsNew && manifest.whatsNewPage != null) {
                    showWhatsNewDialog(manifest.whatsNewPage);
                }
                // Registered before app.start so the loading dialog closes as soon as the
                // application shows the primary stage.
                primaryStage.showingProperty().addListener((observable) -> {
                    if (primaryStage.isShowing()) {
                        loadingStage.close();
                    }
                });
                app.start(primaryStage);
            } catch (Exception ex) {
                showErrorDialog(ex);
            }
        });
    }

    /**
     * whatsNewPage is a resource path resolved against Launcher; if the resource is missing,
     * getResource returns null, and the resulting NullPointerException is caught in
     * launchAppFromManifest and shown as an error.
     */
    private void showWhatsNewDialog(String whatsNewPage) {
        WebView view = new WebView();
        view.getEngine().load(Launcher.class.getResource(whatsNewPage).toExternalForm());
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("What's new");
        alert.setHeaderText("New in this update");
        alert.getDialogPane().setContent(view);
        alert.showAndWait();
    }

    /**
     * A first argument of "-youshallpass" sets skipMaintenance before JavaFX starts.
     */
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("-youshallpass")) {
            skipMaintenance = true;
        }
        launch(args);
    }

    /**
     * speed is truncated to a long for setTime; both updates run later on the FX thread.
     */
    protected void updateProgress(double progress, double speed) {
        Platform.runLater(() -> {
            loadingControl.setTime((long) speed);
            loadingControl.getProgressProperty().setValue(progress);
        });
    }

    /**
     * Instantiates the class on the FX thread and waits, so app is set, or an error is shown,
     * before this returns.
     */
    protected void createApplication(Class<Application> appClass) {
        PlatformImpl.runAndWait(() -> {
            try {
                app = appClass.newInstance();
            } catch (IllegalAccessException | InstantiationException ex) {
                showErrorDialog(ex);
            }
        });
    }

    /**
     * The FXMLLoader default lets FXML in the cached libraries resolve their classes; the FX
     * thread's context loader is set later, asynchronously.
     */
    protected void setupClassLoader(ClassLoader classLoader) {
        FXMLLoader.setDefaultClassLoader(classLoader);
        Platform.runLater(() -> {
            Thread.currentThread().setContextClassLoader(classLoader);
        });
    }

    protected void updateMessage(String message) {
        Platform.runLater(() -> {
            loadingControl.setMessage(message);
        });
    }

    /**
     * One URL per manifest file under cacheDir; the URLClassLoader(URL[]) constructor uses the
     * system class loader as parent. The loader also becomes the calling thread's context loader.
     */
    protected ClassLoader createClassLoader(Path cacheDir) {
        List<URL> libs = manifest.files.stream().map(it -> it.toURL(cacheDir)).collect(Collectors.toList());
        ClassLoader classLoader = new URLClassLoader(libs.toArray(new URL[libs.size()]));
        Thread.currentThread().setContextClassLoader(classLoader);
        setupClassLoader(classLoader);
        return classLoader;
    }

    /**
     * Records the phase, then delegates to syncManifest.
     */
    protected void updateManifest(String updateURL) throws ManifestNotFoundException, Exception {
        phase = "Update Manifest";
        syncManifest(updateURL);
    }

    /**
     * Downloads only the manifest files whose needsUpdate is true and returns false without
     * touching the network when there are none. Progress is computed over the sum of the manifest
     * sizes; for example, with files of 300 and 700 bytes, progress reaches 0.3 when the first
     * finishes.
     */
    protected boolean syncFiles(String updateURL) throws Exception {
        Path cacheDir = resolveCacheDir();
        phase = "File Synchronization";
        List<LibraryFile> needsUpdateFiles = manifest.files.stream().filter(it -> it.needsUpdate(cacheDir)).collect(Collectors.toList());
        if (needsUpdateFiles.isEmpty()) {
            return false;
        }
        updateMessage(Constants.STRINGS_MANAGER.getString("event.download"));
        Long totalBytes = needsUpdateFiles.stream().mapToLong((f) -> f.size).sum();
        Long totalWritten = 0L;
        WorkSpeedEvaluator speedEvaluator = new WorkSpeedEvaluator(1_000.0);
        URI updateURI = URI.create(updateURL);
        for (LibraryFile lib : needsUpdateFiles) {
            // Entries that normalize to a path outside the cache, such as "../x.jar", abort the
            // sync with an IOException before anything is written.
            Path target = cacheDir.resolve(lib.file).toAbsolutePath().normalize();
            if (!target.startsWith(cacheDir.toAbsolutePath())) {
                throw new IOException(String.format("%s is outside %s", lib.file, cacheDir));
            }
            Files.createDirectories(target.getParent());
            // The remote URL uses the same relative path, resolved against the update base URL.
            URI uri = updateURI.resolve(lib.file);
            URLConnection connection = uri.toURL().openConnection();
            try (InputStream input = connection.getInputStream()) {
                try (OutputStream output = Files.newOutputStream(target)) {
                    int read;
                    byte[] buf = new byte[65536];
                    while ((read = input.read(buf)) > -1) {
                        output.write(buf, 0, read);
                        totalWritten += read;
                        Double progress = totalWritten.doubleValue() / totalBytes.doubleValue();
                        updateProgress(progress, speedEvaluator.getSpeed(totalWritten));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Requires a manifest and loads its preload native libraries by name through
     * System.loadLibrary, which searches java.library.path. It then loads launchClass through the
     * new class loader with an unchecked cast and instantiates it.
     */
    @SuppressWarnings("unchecked")
    protected void createApplicationEnvironment() throws Exception {
        phase = "Create Application";
        if (manifest == null) {
            throw new IllegalArgumentException("Unable to retrieve embedded or remote manifest.");
        }
        List<String> preloadLibs = manifest.getPreloadNativeLibraryList();
        for (String preloadLib : preloadLibs) {
            System.loadLibrary(preloadLib);
        }
        Path cacheDir = resolveCacheDir();
        ClassLoader classLoader = createClassLoader(cacheDir);
        Class<Application> appClass = (Class<Application>) classLoader.loadClass(manifest.launchClass);
        createApplication(appClass);
    }

    /**
     * Folder created under the platform's per-user data directory.
     */
    private final String cacheDirName = "StoryLibrary";

    private Path getManifestPath(Path cacheDir) {
        return cacheDir.resolve("app.json");
    }

    /**
     * The base is ~/Library/Application Support on macOS, ~/AppData/Roaming on Windows and the
     * home directory elsewhere, with cacheDirName/lib appended and created if absent. A creation
     * failure is rethrown unchecked.
     */
    private Path resolveCacheDir() {
        final Path path;
        switch (Environment.getOS()) {
            case MAC_OS:
                path = Paths.get(System.getProperty("user.home")).resolve("Library").resolve("Application Support");
                break;
            case WINDOWS:
                path = Paths.get(System.getProperty("user.home")).resolve("AppData").resolve("Roaming");
                break;
            default:
                path = Paths.get(System.getProperty("user.home"));
                break;
        }
        Path cacheDir = path.resolve(cacheDirName).resolve("lib");
        if (!Files.exists(cacheDir)) {
            try {
                Files.createDirectories(cacheDir);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return cacheDir;
    }

    /**
     * Loads the cached app.json first, and an unreadable one is published as an error event and
     * ignored. A remote manifest is then required: with no local copy it is adopted and written.
     * If it differs, it is adopted only when it is newer or the local manifest's acceptDowngrade
     * is set; otherwise the local copy stays. Write failures show a dialog but do not stop the
     * method, IOException becomes ManifestNotFoundException, and parse errors become a plain
     * Exception.
     */
    protected void syncManifest(String updateURL) throws ManifestNotFoundException, Exception {
        Path cacheDir = resolveCacheDir();
        Path manifestPath = getManifestPath(cacheDir);
        if (Files.exists(manifestPath)) {
            try {
                this.manifest = JSONSerializer.fromJsonFile(FXManifest.class, manifestPath.toFile());
            } catch (JSonSerializerException | FileNotFoundException | JsonException ex) {
                // The remote manifest replaces an unreadable local one
                EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, ex);
            }
        }

        URI manifestURI = URI.create(updateURL).resolve("app.json");
        try {
            FXManifest remoteManifest = FXManifest.load(manifestURI);
            if (remoteManifest == null) {
                throw new ManifestNotFoundException(String.format("No remote manifest at %s", updateURL));
            }
            if (this.manifest == null) {
                this.manifest = remoteManifest;
                try {
                    JSONSerializer.toJsonFile(this.manifest, manifestPath.toFile());
                } catch (JSonSerializerException | FileNotFoundException ex) {
                    showErrorDialog(ex);
                }
            } else if (!remoteManifest.equals(manifest)) {
                // acceptDowngrade is read from the local manifest, not the remote one.
                if (remoteManifest.isNewerThan(this.manifest) || this.manifest.acceptDowngrade) {
                    this.manifest = remoteManifest;
                    try {
                        JSONSerializer.toJsonFile(this.manifest, manifestPath.toFile());
                    } catch (JSonSerializerException | FileNotFoundException ex) {
                        showErrorDialog(ex);
                    }
                }
            }
        } catch (IOException ex) {
            throw new ManifestNotFoundException(String.format("Unable to update manifest from %s", manifestURI), ex);
        } catch (JSonSerializerException ex) {
            throw new Exception(String.format("Unable to parse manifest from %s", manifestURI), ex);
        }
    }

    /**
     * Returns the label of the last step that was started.
     */
    public String getPhase() {
        return phase;
    }

    /**
     * Used by launchAppFromManifest to mark its steps.
     */
    public void setPhase(String phase) {
        this.phase = phase;
    }

}
