/*
 * Builds the loading and information dialogs from their FXML on the JavaFX thread and checks their
 * texts, the time and progress display, and that the OK button fires the OK event and hides the
 * dialog's stage.
 */
package renmenia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renmenia.FxTestSupport;
import renmenia.ui.dialogs.event.DialogEventType;
import renmenia.ui.dialogs.information.InformationControl;
import renmenia.ui.dialogs.loading.LoadingControl;
import renmenia.util.callback.Progress;
import renmenia.util.callback.ProgressCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogsTest {

  @BeforeAll
  static void startFx() {
    FxTestSupport.startFx();
  }

  @Test
  void loadingDialogShowsItsTextsTimeAndProgress() throws Exception {
    // Controls are created and read inside onFx because JavaFX nodes must be used on its thread.
    FxTestSupport.onFx(() -> {
      LoadingControl control = new LoadingControl("Titre", "Message");
      Label time = (Label) control.lookup("#time");
      assertEquals("Titre", ((Label) control.lookup("#title")).getText());
      assertEquals("Message", control.getMessage());

      // -1 shows no time, 5000 ms shows "5 sec", and 500 ms shows the almost-done text.
      control.setTime(-1);
      assertEquals("", time.getText());
      control.setTime(5000);
      assertEquals("5 sec", time.getText());
      control.setTime(500);
      assertEquals("Bientôt terminé", time.getText());

      ProgressCallback callback = ViewUtils.getProgressCallback(control);
      // A progress of -1 is what JavaFX treats as indeterminate.
      callback.onProgress(new Progress(0, 0, -1));
      assertEquals(-1, control.getProgressProperty().get());
      // The test expects 0.25, which is 50 of 200, and a time text of "15 sec".
      callback.onProgress(new Progress(50, 200L, 0.01));
      assertEquals(0.25, control.getProgressProperty().get());
      assertEquals("15 sec", time.getText());
      return null;
    });
  }

  @Test
  void informationDialogRunsItsOkHandlerAndHides() throws Exception {
    FxTestSupport.onFx(() -> {
      InformationControl control = new InformationControl("Erreur", "Texte");
      assertEquals("Erreur", ((Label) control.lookup("#title")).getText());
      assertEquals("Texte", ((Text) control.lookup("#message")).getText());
      AtomicBoolean ok = new AtomicBoolean();
      control.addCustomEventHandler(DialogEventType.OK, (src, args) -> ok.set(true));
      // The null first argument builds the dialog stage with no owner window.
      Stage stage = ViewUtils.getControlAsDialog(null, control);
      stage.show();

      Button button = (Button) control.lookup(".button");
      assertEquals("OK", button.getText());
      button.fire();
      assertTrue(ok.get());
      assertFalse(stage.isShowing());
      return null;
    });
  }
}
