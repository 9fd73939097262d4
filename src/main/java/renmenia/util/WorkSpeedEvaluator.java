/*
 * Callers pass the cumulative work done on each getSpeed call. A new sample is taken only when
 * more than samplePeriod has passed since the last one, so calls in between return the current
 * mean unchanged.
 */
package renmenia.util;

import java.util.Date;

/**
 * Estimates work speed as the harmonic mean of samples taken at most every samplePeriod ms.
 */
public class WorkSpeedEvaluator {

  private final MeanSet meanSet;
  private final double samplePeriod;
  private double speed;
  private double lastWork;
  private Date before;

  public WorkSpeedEvaluator() {
    this(1000);
  }

  public WorkSpeedEvaluator(double samplePeriod) {
    meanSet = new MeanSet();
    this.samplePeriod = samplePeriod;
    speed = 0;
    lastWork = 0;
    before = new Date();
  }

  /**
   * Each sample is the work since the last sample divided by samplePeriod, not by the measured
   * interval. With period 1000, samples 5 and 3 give 2 / (1/5 + 1/3) = 3.75. Before the first
   * sample this returns -1.
   */
  public double getSpeed(double workDone) {
    if (new Date().getTime() > (before.getTime() + samplePeriod)) {
      speed = (workDone - lastWork) / samplePeriod;
      meanSet.add(speed);
      lastWork = workDone;
      before = new Date();
    }

    return meanSet.getHarmonicMean();
  }

}
