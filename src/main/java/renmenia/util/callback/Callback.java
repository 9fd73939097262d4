/*
 * Generic hook that hands a caller a result value and an exception together.
 */
package renmenia.util.callback;

public interface Callback<T> {

  public void call(T result, Exception error);
  
}
