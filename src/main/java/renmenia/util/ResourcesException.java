/*
 * Checked exception, empty or wrapping a cause, that ResourcesManager publishes on the error event
 * channel.
 */
package renmenia.util;

public class ResourcesException extends Exception {

  private static final long serialVersionUID = 3124991564597515447L;

  public ResourcesException() {
    super();
  }

  public ResourcesException(Exception e) {
    super(e);
  }
}
