/*
 * Holds one DOM's data-format settings: an FADC sample count plus, for each of four ATWD channels,
 * a sample size in bytes and a sample count. Every per-channel accessor rejects an index outside
 * 0..3 with IllegalArgumentException, and setters check before storing, so a rejected call leaves
 * the settings unchanged.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;

public class DataFmtConfig implements Serializable {
  private String domID;
  /* FADC parameters */
  private int numFADCSamples;
  private int[] atwdSampleSizes = new int[4];
  private int[] atwdNumSamples = new int[4];
  /* Sample counts accepted per ATWD channel */
  private int[] allowedATWDNumSamples = {0, 16, 32, 64, 128};

  /**
   * Defaults are 255 FADC samples and, on every ATWD channel, 128 samples of 2 bytes each.
   */
  public DataFmtConfig(String domID) {
    this.domID = domID;
    /* Default sample settings */
    numFADCSamples = 255;
    for (int i=0; i<4; ++i) {
      atwdSampleSizes[i] = 2;
      atwdNumSamples[i] = 128;
    }
  }

  public String getDomID() {
    return domID;
  }

  public int getNumFADCSamples() {
    return numFADCSamples;
  }

  public void setNumFADCSamples(int numFADCSamples) {
    this.numFADCSamples = numFADCSamples;
  }
  
  public int getChanSampleSize(int channel) {
    if (channel < 0 || channel > 3)
        throw new IllegalArgumentException(
            "The range of ATWD channels is 0..3 inclusive");
    return atwdSampleSizes[channel];
  }

  /**
   * Value comes first and channel second: setChanSampleSize(1, 3) makes channel 3 one byte wide.
   */
  public void setChanSampleSize(int sampleSize, int channel) {
    if (channel < 0 || channel > 3)
      throw new IllegalArgumentException(
          "The range of ATWD channels is 0..3 inclusive");
    if (sampleSize != 1 && sampleSize != 2)
      throw new IllegalArgumentException(
       "The ATWD sample size is either 1 or 2 bytes.");

    atwdSampleSizes[channel] = sampleSize;
  }

  public int getChanNumSamples(int channel) {
    if (channel < 0 || channel > 3)
        throw new IllegalArgumentException(
            "The range of ATWD channels is 0..3 inclusive");
    return atwdNumSamples[channel];
  }

  public void setChanNumSamples(int numSamples, int channel) {
    if (channel < 0 || channel > 3)
      throw new IllegalArgumentException(
        "The range of ATWD channels is 0..3 inclusive");

    // Reject sample counts outside the allowed values
    boolean valid = false;
    // Scans the whole allowed list; 48 matches none and throws, while 0 is accepted.
    for (int i=0; i<allowedATWDNumSamples.length; i++) {
      if (numSamples == allowedATWDNumSamples[i]) valid = true;
    }
    if (!valid)
    throw new IllegalArgumentException(
        "Valid ATWD Channel Sample Counts are 0, 16, 32, 64 and 128.");

    atwdNumSamples[channel] = numSamples;
  }

  /**
   * Returns the field itself, not a copy, so writes through it change this config without any
   * range check.
   */
  public int[] getAtwdSampleSizes() {
    return atwdSampleSizes;
  }
  
  public int[] getAtwdNumSamples() {
    return atwdNumSamples;
  }
}
