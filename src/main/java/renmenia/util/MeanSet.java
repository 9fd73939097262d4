/*
 * List of double samples that offers harmonic and geometric means. Zero samples are left out of
 * the sum or product but still count in the size.
 */
package renmenia.util;

import java.util.ArrayList;

public class MeanSet extends ArrayList<Double> {

  private static final long serialVersionUID = -4708257041776799589L;

  /**
   * Count divided by the sum of reciprocals: {2, 6} gives 2 / (1/2 + 1/6) = 3. An empty set, or
   * one holding only zeros, gives -1.
   */
  public double getHarmonicMean() {
    double sum = 0;

    for (int i = 0; i < this.size(); i++) {
      double e = this.get(i);
      if (e != 0) {
        sum += 1 / e;
      }
    }

    return sum != 0 ? (this.size() / sum) : -1;
  }

  /**
   * The nth root of the product: {2, 8} gives the square root of 16, which is 4. An empty set
   * gives 1.
   */
  public double getGeometricMean() {
    double sum = 1;

    for (int i = 0; i < this.size(); i++) {
      double e = this.get(i);
      if (e != 0) {
        sum *= e;
      }
    }

    if (sum != 0 && this.size() != 0) {
      double root = 1.0 / this.size();
      return Math.pow(sum, root);
    } else {
      return 1;
    }
  }

}
