/*
 * Serializable snapshot of one DOM with no setters: its ID, reservation and run-state bytes, and
 * its card, channel and subchannel.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;

public class DOMStatus implements Serializable {
  private String DOMID;
  private byte reservation;
  private byte DOMRunState;
  private int card;
  private int channel;
  /**
   * A single char, printed as that character by toString.
   */
  private char subchannel;

  /**
   * Arguments are stored as given, with no checking.
   */
  public DOMStatus
    (String DOMID, byte reservation, byte DOMRunState,
     int card, int channel, char subchannel)
  {
    this.DOMID = DOMID;
    this.reservation = reservation;
    this.DOMRunState = DOMRunState;
    this.card = card;
    this.channel = channel;
    this.subchannel = subchannel;
  }

  public String getDOMID() {
    return DOMID;
  }

  public byte getReservation() {
    return reservation;
  }
  
  public byte getDOMRunState() {
    return DOMRunState;
  }

  public int getCard() {
    return card;
  }

  public int getChannel() {
    return channel;
  }

  public char getSubchannel() {
    return subchannel;
  }

  /**
   * Byte.toString prints the bytes as signed decimals, so a run state of 0xFF shows as -1.
   */
  public String toString() {
    return new String(
      new StringBuffer()
        .append("DOMStatus object-- \n DOMID: ").append(DOMID).append("\n")
        .append("reservation: ").append(new Byte(reservation).toString()).append("\n")
        .append("DOM run state: ").append(new Byte(DOMRunState).toString()).append("\n")
        .append("DOR card: ").append(card).append("\n")
        .append("channel: ").append(channel).append("\n")
        .append("subchannel: ").append(subchannel).toString());
  }

}
