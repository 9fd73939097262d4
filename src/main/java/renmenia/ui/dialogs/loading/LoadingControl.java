/*
 * Loading dialog whose title, message, time label and progress bar are injected from
 * LoadingView.fxml when the constructor loads that file into this control.
 * ViewUtils.getProgressCallback drives it through setMessage, the bar's progress property and
 * setTime.
 */
package renmenia.ui.dialogs.loading;

import renmenia.ui.ViewUtils;
import renmenia.ui.dialogs.Dialog;
import renmenia.util.ResourcesManager;

import java.util.Locale;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.text.Text;

public class LoadingControl extends Dialog {

  @FXML
  private Label title;

  @FXML
  private Text message;

  @FXML
  private Label time;

  @FXML
  private ProgressBar progressBar;

  public LoadingControl(String title, String message) {
    // Fields are set only after a successful load. If loading fails, the injected fields stay null
    // and every accessor below throws NullPointerException.
    if (ViewUtils.loadFXML("LoadingView.fxml", this)) {
      this.setTitle(title);
      this.setMessage(message);
      this.time.setText(null);
    }
  }

  public String getTitle() {
    return this.title.getText();
  }

  public void setTitle(String title) {
    this.title.setText(title);
  }

  public String getMessage() {
    return this.message.getText();
  }

  public void setMessage(String message) {
    this.message.setText(message);
  }

  public StringProperty getMessageProperty() {
    return this.message.textProperty();
  }

  public DoubleProperty getProgressProperty() {
    return this.progressBar.progressProperty();
  }

  /**
   * Takes milliseconds. -1 clears the label, and values above 1000 are formatted without padding,
   * so 5000 gives 5 sec. Everything else, including 0 to 1000 and other negatives, shows the
   * loading.finishedSoon bundle text, which is null when that key or bundle is missing.
   */
  public void setTime(long time) {

    if (time == -1) {
      this.time.setText("");
    } else if (time > 1000) {
      this.time.setText(ViewUtils.millisecsToBeautifulString(time, false));
    } else {
      this.time.setText(ResourcesManager.getInstance(Locale.FRENCH).getString("loading.finishedSoon"));
    }
  }
}
