package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public class CabledChannelStatusList implements Serializable {
  private ArrayList cabledChannelStatusList = new ArrayList();
  /**
   * One shared cursor serves both adding and reading. add inserts before the cursor, so a
   * just-added element is reached by previous(), not next().
   */
  ListIterator it = cabledChannelStatusList.listIterator();

  public void addCabledChannelStatus(CabledChannelStatus c) {
    it.add(c);
  }

  public boolean hasNext() {
    return it.hasNext();
  }
  
  public CabledChannelStatus next() {
    return (CabledChannelStatus)it.next();
  }

  public CabledChannelStatus previous() {
    return (CabledChannelStatus)it.previous();
  }

}
