package edu.ucsd.asr;

/**
 * Maps integers from the range [inMin, inMax] linearly onto [outMin, outMax], rounding to the
 * nearest integer. ImageMaker uses it to turn matrix counts into circle radii.
 */
public class LinearNormalizer {

  private int inMin;
  private int inMax;
  private int outMin;
  private int outMax;

  public LinearNormalizer(int inMin, int inMax, int outMin, int outMax) {
    this.inMin = inMin;
    this.inMax = inMax;
    this.outMin = outMin;
    this.outMax = outMax;
  }

  /**
   * Returns the value mapped onto the output range. When the input range is empty (inMax <= inMin,
   * e.g. all counts equal) every value is the largest one and gives outMax.
   */
  public int normalize(int value) {
    if (inMax <= inMin)
      return outMax;
    // double arithmetic, so the extreme int bounds cannot overflow
    double fraction = ((double) value - inMin) / ((double) inMax - inMin);
    return (int) Math.round(outMin + fraction * (outMax - outMin));
  }
}
