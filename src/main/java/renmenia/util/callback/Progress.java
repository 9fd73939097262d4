/*
 * Mutable holder of work done, total work and speed, passed to ProgressCallback.onProgress; any
 * Number subtype fits, and nothing checks ranges or null.
 */
package renmenia.util.callback;

public class Progress {
  
  private Number workDone;
  private Number totalWork;
  private Number speed;
  
  /**
   * Assigns through the setters, none of which computes or validates a value.
   */
  public Progress(Number workDone, Number totalWork, Number speed) {
    setWorkDone(workDone);
    setTotalWork(totalWork);
    setSpeed(speed);
  }
  
  public Number getWorkDone() {
    return workDone;
  }
  
  
  public void setWorkDone(Number workDone) {
    this.workDone = workDone;
  }
  
  public Number getTotalWork() {
    return totalWork;
  }
  
  public void setTotalWork(Number totalWork) {
    this.totalWork = totalWork;
  }
  
  public Number getSpeed() {
    return speed;
  }
  
  public void setSpeed(Number speed) {
    this.speed = speed;
  }
  
}
