/*
 * Checked exception, empty or wrapping a cause, that ViewUtils.loadFXML publishes on the error
 * event channel.
 */
package renmenia.ui;

public class JavaFXException extends Exception {

  private static final long serialVersionUID = -7929594273281805692L;

  public JavaFXException() {
    super();
  }

  public JavaFXException(Exception e) {
    super(e);
  }
}
