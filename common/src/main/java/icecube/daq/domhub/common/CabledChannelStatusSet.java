/*
 * Gathers CabledChannelStatus values in a HashSet; because they compare by card and channel,
 * adding a second status for a pair already present leaves the first one in place.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class CabledChannelStatusSet implements Serializable {
  private HashSet cabledChannelStatusSet = new HashSet();

  public CabledChannelStatusSet() {
    ;
  }

  public void addCabledChannelStatus(CabledChannelStatus c) {
    cabledChannelStatusSet.add(c);
  }

  public String toString() {
    return cabledChannelStatusSet.toString();
  }

  public Iterator iterator() {
    return cabledChannelStatusSet.iterator();
  }
}
