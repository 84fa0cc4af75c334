/*
 * Checked exception declared by DOMHubCom's run-state, softboot, configuration, PMT and
 * getServerChannel calls.
 */
package icecube.daq.domhub.common;

public class InvalidRunStateException extends Exception {
  public InvalidRunStateException() {
    super();
  }

  public InvalidRunStateException(String s) {
    super(s);
  }

  public InvalidRunStateException(String s, Throwable t) {
    super(s, t);
  }
}
