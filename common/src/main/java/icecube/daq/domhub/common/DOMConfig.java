/*
 * Holds named integer parameters for one DOM ID. putValue boxes each int into a Hashtable,
 * replacing any earlier value for that key, and getValue unboxes it again.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Set;

public class DOMConfig implements Serializable {
  private String          DOMID;
  private Hashtable parameterTable = new Hashtable();

  public DOMConfig(String DOMID) {
    this.DOMID = DOMID;
  }

  public String getDomID() {
    return DOMID;
  }

  public void putValue(String key, int value) {
    parameterTable.put(key, new Integer(value));
  }

  public int getValue(String key)
    throws IllegalArgumentException
  {
    // A key never put comes back null here, which becomes an IllegalArgumentException naming the
    // key.
    Integer i = (Integer)parameterTable.get(key);
    if (i == null)
      throw new IllegalArgumentException(
          new StringBuffer().append("Parameter ").append(key).append(" does not exist")
              .append(" in DOMConfig").toString());
    return i.intValue();
  }

  public String toString() {
    return parameterTable.toString();
  }

  public Set getParams() {
    return parameterTable.keySet();
  }
  
}
