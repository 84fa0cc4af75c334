/*
 * Carries the power flag and current reading of one card and channel as a serializable value, set
 * once in the constructor and read through getters; hashing and equality depend on card and
 * channel alone.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;

public class CabledChannelStatus implements Serializable {
  private int card;
  private int channel;
  private boolean isPowered;
  private float current;

  public CabledChannelStatus
    (int card, int channel, boolean isPowered, float current)
  {
    this.card = card;
    this.channel = channel;
    this.isPowered = isPowered;
    this.current = current;
  }

  public int getCard() { return card; }
  public float getCurrent() { return current; }
  public boolean isPowered() { return isPowered; }
  public int getChannel() { return channel; }
  /**
   * Joins the decimal digits of card then channel and parses them back: card 1 and channel 12 give
   * "112", hence a hash of 112.
   */
  public int hashCode() { 
    String cardchanString =
      new StringBuffer()
        .append(Integer.toString(card))
        .append(Integer.toString(channel)).toString();
    return new Integer(cardchanString);
  }
  /**
   * Ignores isPowered and current, so two readings of the same pair are equal.
   */
  public boolean equals(Object obj) { 
    return ((obj instanceof CabledChannelStatus) &&
            ((CabledChannelStatus)obj).getCard() == card &&
           ((CabledChannelStatus)obj).getChannel() == channel);
  }
  public String toString() {
    return new StringBuffer()
      .append("CabledChannelStatus ").append(hashCode()).append("\n")
      .append("card: " ).append(card    ).append("\n")
      .append("channel: ").append(channel   ).append("\n")
      .append("isPowered: ").append(isPowered).append("\n")
      .append("current: ").append(current ).toString();
  }
}
