/*
 * Checked exception declared by DOMHubCom's enableChannelPwr and disableChannelPwr, with an
 * optional message and cause.
 */
package icecube.daq.domhub.common;

public class ChannelUnavailableException extends Exception {
  public ChannelUnavailableException() {
    super();
  }
  public ChannelUnavailableException(String message) {
    super(message);
  }
  public ChannelUnavailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
