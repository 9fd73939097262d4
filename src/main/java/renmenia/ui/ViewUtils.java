/*
 * Static UI helpers: FXML loading through one shared ViewManager, turning a node into a draggable
 * transparent dialog stage, and adapting progress reports to a LoadingControl. Other helpers
 * format durations and byte arrays as text or open a URL in a browser. The progress adapter hands
 * its remaining-time estimate to LoadingControl.setTime, which treats it as milliseconds. So the
 * reported speed must be in work units per millisecond for the shown time to be right.
 */
package renmenia.ui;

import renmenia.event.EventChannel;
import renmenia.event.EventManager;
import renmenia.event.EventType;
import renmenia.ui.dialogs.loading.LoadingControl;
import renmenia.util.callback.Progress;
import renmenia.util.callback.ProgressCallback;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public abstract class ViewUtils {

  /**
   * The bundle is fixed to the French locale whatever the system locale is, and every FXML load
   * through this class resolves its keys against it.
   */
  private static final ViewManager VIEW_MANAGER = new ViewManager(ResourceBundle.getBundle("renmenia.ui.bundle.lang", Locale.FRENCH));

  public static boolean loadFXML(String filename, Object control) {
    try {
      return VIEW_MANAGER.loadFXML(filename, control);
    } catch (Exception e) { //NOSONAR
      EventManager.getInstance().publish(EventChannel.ERROR, EventType.EXCEPTION, new JavaFXException(e));
      return false;
    }
  }

  /**
   * Puts the control in a new Scene with a transparent fill on a transparent, undecorated stage
   * and returns it without showing it. A customStage is reused only if it has not been shown yet,
   * because JavaFX allows initStyle, initOwner and initModality only before the first show.
   */
  public static Stage getControlAsDialog(Window owner, Parent control, Stage customStage) {

    // get stage
    final Stage stage;
    if (customStage != null) {
      stage = customStage;
    } else {
      stage = new Stage();
    }

    stage.initStyle(StageStyle.TRANSPARENT);

    Scene scene = new Scene(control);
    scene.setFill(Color.TRANSPARENT);
    stage.setScene(scene);

    final Node root = scene.getRoot();
    // Local mutable holder, so the two anonymous handlers can share the grab offset even though
    // captured locals must be effectively final.
    class Delta {
      double x, y;
    }

    final Delta dragDelta = new Delta();
    root.setOnMousePressed(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // record a delta distance for the drag and drop operation.
        dragDelta.x = stage.getX() - mouseEvent.getScreenX();
        dragDelta.y = stage.getY() - mouseEvent.getScreenY();
      }
    });
    root.setOnMouseDragged(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent) {
        // Adding the stored offset keeps the grab point under the pointer. For example, a stage at
        // x=100 pressed at screen x=150 gives a delta of -50, so dragging to 200 moves the stage
        // to 150.
        stage.setX(mouseEvent.getScreenX() + dragDelta.x);
        stage.setY(mouseEvent.getScreenY() + dragDelta.y);
      }
    });

    // Only an owned stage becomes window-modal and blocks input to its owner; without an owner the
    // dialog is modeless.
    if (owner != null) {
      stage.initOwner(owner);
      stage.initModality(Modality.WINDOW_MODAL);
    }

    stage.centerOnScreen();

    return stage;
  }

  public static Stage getControlAsDialog(Window owner, Parent control) {
    return ViewUtils.getControlAsDialog(owner, control, null);
  }

  /**
   * These callbacks change JavaFX nodes, so they should run on the FX application thread, as
   * JavaFX requires for nodes in a shown scene.
   */
  public static final ProgressCallback getProgressCallback(LoadingControl c) {
    return new ProgressCallback() {

      private final LoadingControl control = c;

      @Override
      public void onMessage(String message) {
        control.setMessage(message);
      }

      @Override
      public void onProgress(Progress progress) {

        // A missing report or a non-positive total sets progress to -1, which ProgressBar shows as
        // indeterminate. Returning early also avoids dividing by zero below.
        if (progress == null || progress.getTotalWork().doubleValue() <= 0) {
          control.getProgressProperty().set(-1);
          return;
        }

        double prog = (progress.getWorkDone().doubleValue() / progress.getTotalWork().doubleValue());

        // Remaining time is remaining work over speed: total 10000, done 4000 and speed 3 give
        // 2000. A speed of 0 leaves the previous time text unchanged.
        if (progress.getSpeed().doubleValue() > 0) {
          long remainingTime = (long) ((progress.getTotalWork().doubleValue() - progress.getWorkDone().doubleValue()) / progress.getSpeed().doubleValue());
          control.setTime(remainingTime);
        }

        // A speed of exactly -1, which WorkSpeedEvaluator returns before its first sample, blanks
        // the time label.
        if (progress.getSpeed().doubleValue() == -1) {
          control.setTime(-1L);
        }

        control.getProgressProperty().set(prog);
      }
    };
  }

  /**
   * Formats as mm:ss with each field padded to two digits. Minutes are not carried into hours and
   * fractional seconds are dropped, so 125500 ms gives 02:05 and 3725000 ms gives 62:05.
   */
  public static String millisecsToString(double millis) {
    int sec = (int) (millis / 1000);
    int min = sec / 60;
    sec = sec % 60;

    return
        (min < 10 ? "0" + Integer.toString(min) : Integer.toString(min)) +
          ":" +
          (sec < 10 ? "0" + Integer.toString(sec) : Integer.toString(sec));
  }

  /**
   * Prints from the largest nonzero unit down, padding each unit to two digits only when
   * leadingZeros is set. For example, 3725000 ms gives 1 h 2 min 5 sec, or 01 h 02 min 05 sec with
   * padding, and 5000 ms gives 5 sec.
   */
  public static String millisecsToBeautifulString(double millis, boolean leadingZeros) {

    int sec = 0;
    int min = 0;
    int hours = 0;

    sec = (int) (millis / 1000);
    // Carrying starts only above 60, so exactly 60000 ms stays 60 sec.
    if (sec > 60) {
      min = sec / 60;
      sec = sec % 60;
      if (min > 60) {
        hours = min / 60;
        min = min % 60;
      }
    }

    String timeString = "";

    if (hours > 0) {

      if (hours < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(hours) + " h ";

      if (min < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(min) + " min ";

      if (sec < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(sec) + " sec";

    } else if (min > 0) {

      if (min < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(min) + " min ";

      if (sec < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(sec) + " sec";

    } else {

      if (sec < 10 && leadingZeros) {
        timeString += "0";
      }
      timeString += Integer.toString(sec) + " sec";

    }

    return timeString;
  }

  /**
   * Uses the AWT Desktop when it is supported and otherwise launches xdg-open. Errors on either
   * path are only printed, so the caller gets no result or exception.
   */
  public static void openBrowser(String url) {
    if (Desktop.isDesktopSupported()) {
      Desktop desktop = Desktop.getDesktop();

      try {
        desktop.browse(new URI(url));
      } catch (IOException | URISyntaxException e) { //NOSONAR
        e.printStackTrace();
      }
    } else {
      Runtime runtime = Runtime.getRuntime();

      try {
        runtime.exec(new String[] { "xdg-open", url });
      } catch (IOException e) { //NOSONAR
        e.printStackTrace();
      }
    }
  }

  /**
   * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with a
   * trailing space. Masking with 0xFF turns the signed byte into 0 to 255 first.
   */
  public static String byteArrayToHexdump(byte[] data) {
    String hexdump = "";

    for (int i = 0; i < data.length; i++) {
      hexdump += String.format("%02x", data[i] & 0xFF).toUpperCase() + ' ';
    }

    return hexdump;
  }

  /**
   * Prints at most limit bytes and appends "..." when some were cut off, so three bytes with limit
   * 2 give "0A FF ...".
   */
  public static String byteArrayToHexdump(byte[] data, int limit) {
    boolean overflow = (data.length > limit);
    int s = (overflow ? limit : data.length);
    String hexdump = "";

    for (int i = 0; i < s; i++) {
      hexdump += String.format("%02x", data[i] & 0xFF).toUpperCase() + ' ';
    }

    if (overflow) {
      hexdump += "...";
    }

    return hexdump;
  }
}
