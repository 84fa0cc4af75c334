/*
 * Append-only list of DOMStatus read by index 0 to getDOMCount()-1; domcount rises with each add,
 * matching the list size.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.ArrayList;

public class DOMStatusList implements Serializable {
  private int domcount = 0;
  private ArrayList dslist = new ArrayList(64);

  public DOMStatusList() {
    ;
  }

  public void addDOMStatus(DOMStatus ds) {
    dslist.add(ds);
    domcount++;
  }

  public DOMStatus getDOMStatus(int i) {
    return (DOMStatus)dslist.get(i);
  }

  public int getDOMCount() { return domcount; }
}
