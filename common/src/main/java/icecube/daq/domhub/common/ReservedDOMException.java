/*
 * Checked exception declared by each DOMHubCom call that takes a reservation byte.
 */
package icecube.daq.domhub.common;

public class ReservedDOMException extends Exception {
  public ReservedDOMException() {
    super();
  }

  public ReservedDOMException(String s) {
    super(s);
  }

  public ReservedDOMException(String s, Throwable t) {
    super(s, t);
  }
}
