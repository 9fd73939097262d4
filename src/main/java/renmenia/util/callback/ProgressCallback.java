/*
 * Listener receiving text messages and Progress snapshots while work runs.
 */
package renmenia.util.callback;

public interface ProgressCallback {

  public void onMessage(String message);
  
  public void onProgress(Progress progress);
  
}
