/*
 * Named group of DOM ID strings in a HashSet: adding an ID twice keeps one copy, removing an
 * absent one does nothing, and toString lists the IDs without the name.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class DOMSet implements Serializable {
  private HashSet domSet = new HashSet();
  private String name;

  public DOMSet(String name) {
    this.name = name;
  }

  public String getDOMSetName() {
    return name;
  }

  public void addDOM(String domID) {
    domSet.add(domID);
  }

  public void removeDOM(String domID) {
    domSet.remove(domID);
  }

  public String toString() {
    return domSet.toString();
  }

  public Iterator iterator() {
    return domSet.iterator();
  }
}
