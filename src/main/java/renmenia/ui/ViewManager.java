/*
 * Loads an FXML file into an existing control, with one resource bundle supplying localized
 * strings. The file name is resolved relative to the control's class. Any failure, including a
 * missing file, makes loadFXML return false instead of throwing.
 */
package renmenia.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

public class ViewManager {

  private final ResourceBundle resourceBundle;

  public ViewManager(ResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public boolean loadFXML(String filename, Object control) {
    try {
      URL resourceURL = control.getClass().getResource(filename);
      FXMLLoader fxmlLoader = new FXMLLoader(resourceURL);
      // Using the same object as both root and controller lets an fx:root FXML file fill in the
      // control and inject its @FXML fields.
      fxmlLoader.setRoot(control);
      fxmlLoader.setController(control);
      fxmlLoader.setResources(resourceBundle);
      fxmlLoader.load();
      return true;
    } catch (Exception e) { //NOSONAR
      return false;
    }
  }
}
