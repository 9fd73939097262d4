/*
 * Checked exception that only wraps an underlying cause and adds no message of its own.
 */
package renmenia.json;

public class JSonSerializerException extends Exception {

  public JSonSerializerException(Throwable throwable) {
    super(throwable);
  }

}
