/*
 * Checked exception declared by getServerChannel and closeServerChannel, the only calls taking a
 * socketChannelType byte.
 */
package icecube.daq.domhub.common;

public class UnknownChannelTypeException extends Exception {
  public UnknownChannelTypeException() {
    super();
  }

  public UnknownChannelTypeException(String s) {
    super(s);
  }

  public UnknownChannelTypeException(String s, Throwable t) {
    super(s, t);
  }
}
