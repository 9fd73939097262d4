/*
 * Stand-in for the application that the launcher downloads and starts: it is not part of this
 * project. stubs/start.sh packs it into the jar that the stand-in file server lists in app.json.
 */
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class StandInApp extends Application {

  @Override
  public void start(Stage stage) {
    stage.setTitle("Stand-in application");
    stage.setScene(new Scene(new Label("Stand-in application started by the launcher."), 480, 200));
    stage.show();
  }
}
