package renmenia.ui.dialogs.information;

import renmenia.ui.ViewUtils;
import renmenia.ui.dialogs.Dialog;
import renmenia.ui.dialogs.event.DialogEventType;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

/**
 * Information dialog with title, message and an OK button from InformationView.fxml.
 */
public class InformationControl extends Dialog {

  /**
   * Injected by fx:id from InformationView.fxml, so the names must match the ids there.
   */
  @FXML
  private Label title;

  @FXML
  private Text message;

  public InformationControl(String title, String message) {
    // Fields are set only if FXML loading worked, as in LoadingControl.
    if (ViewUtils.loadFXML("InformationView.fxml", this)) {
      this.title.setText(title);
      this.message.setText(message);
    }
  }

  @FXML
  private void onOk() {
    fireEvent(DialogEventType.OK);
  }
}
