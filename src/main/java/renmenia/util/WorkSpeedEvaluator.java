package renmenia.util;

import java.util.Date;

/**
 * Estimates work speed as the harmonic mean of samples taken at most every mt ms.
 */
public class WorkSpeedEvaluator {

  private final MeanSet meanSet;
  private final double mt;
  private double speed;
  private double lastWork;
  private Date before;

  public WorkSpeedEvaluator() {
    this(1000);
  }

  public WorkSpeedEvaluator(double mt) {
    meanSet = new MeanSet();
    this.mt = mt;
    speed = 0;
    lastWork = 0;
    before = new Date();
  }

  public double getSpeed(double workDone) {
    // Between samples it returns the mean unchanged; before the first sample it returns -1.
    if (new Date().getTime() > (before.getTime() + mt)) {
      double diff = workDone - lastWork;
      speed = (diff) / mt;
      meanSet.add(speed);
      lastWork = workDone;
      before = new Date();
    }

    return meanSet.getHarmonicMean();
  }

}
