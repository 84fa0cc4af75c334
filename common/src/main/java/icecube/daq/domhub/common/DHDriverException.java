/*
 * Checked exception declared by most DOMHubCom calls; constructors take an optional message and
 * cause.
 */
package icecube.daq.domhub.common;

public class DHDriverException extends Exception {
  public DHDriverException() {
    super();
  }

  public DHDriverException(String string) {
    super(string);
  }

  public DHDriverException(String string, Throwable t) {
    super(string, t);
  }
}
