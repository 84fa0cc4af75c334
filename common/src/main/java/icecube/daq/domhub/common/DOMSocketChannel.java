/*
 * Serializable record of where one DOM's socket channel of a given type listens: host and port,
 * plus the DOM ID and type byte that alone decide equality.
 */
package icecube.daq.domhub.common;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class DOMSocketChannel implements Serializable {
  private String DOMID;
  private byte socketChannelType;
  private String host;
  private int port;

  public DOMSocketChannel
    (String DOMID, byte socketChannelType, String host, int port)
  {
    this.DOMID = DOMID;
    this.socketChannelType = socketChannelType;
    this.host = host;
    this.port = port;
  }
  
  public String getDOMID() { return DOMID; }
  public byte getSocketChannelType() { return socketChannelType; }
  public String getHost() { return host; }
  public int getPort() { return port; }
  /**
   * Builds a new InetSocketAddress on each call, which tries to resolve the host name at that
   * moment.
   */
  public InetSocketAddress getSocketAddress() {
    return new InetSocketAddress(host, port);
  }

  public String toString() {
    // Joins the resolved host name, type byte and DOM ID with colons, such as host:3:ID; the name
    // lookup can block.
    return new StringBuffer()
      .append(new InetSocketAddress(host, port).getHostName())
      .append(":").append(socketChannelType)
      .append(":").append(DOMID).toString();
  }

  public boolean equals(Object obj) {
    // Host and port are not compared, so the same DOM and type at another port counts as equal.
    if (obj instanceof DOMSocketChannel) {
      DOMSocketChannel domsc = (DOMSocketChannel)obj;
      return DOMID.equals(domsc.DOMID) &&
        socketChannelType == domsc.socketChannelType;
    } else {
      return false;
    }
  }

  /**
   * From the same DOM ID and channel type that equals compares, so equal channels hash alike.
   */
  public int hashCode() {
    return DOMID.hashCode() * 31 + socketChannelType;
  }
  
}
