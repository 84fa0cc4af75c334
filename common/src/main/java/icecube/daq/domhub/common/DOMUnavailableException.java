/*
 * Checked exception declared by the DOMHubCom calls that act on a named DOM or DOM set.
 */
package icecube.daq.domhub.common;

public class DOMUnavailableException extends Exception {
  public DOMUnavailableException() {
    super();
  }

  public DOMUnavailableException(String s) {
    super(s);
  }

  public DOMUnavailableException(String s, Throwable t) {
    super(s, t);
  }
}
