/*
 * Carries the stream serial line over a TCP socket: connect opens the socket and hands its streams
 * to StreamSerialCom. Disconnect clears those streams first and then closes the socket.
 */
package icecube.daq.domhub.common.messaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketSerialCom
	extends StreamSerialCom
{
	private final String                  host;
	private final int                     port;
	private Socket                        socket;


	public SocketSerialCom( final String host, final int port )
	{
		this.host = host;
		this.port = port;
	}


	public void connect( final String name ) throws IOException
	{
		// A second connect while the socket is open does nothing and keeps the existing socket and
		// name.
		if ( null != socket ) return;
		socket = new Socket( host, port );
		setInputStream( new BufferedInputStream( socket.getInputStream() ) );
		setOutputStream( socket.getOutputStream() );
		super.connect( name );
	}


	public void disconnect() throws IOException
	{
		super.disconnect();
		// The finally clears the socket even if close throws, so the next connect opens a new one.
		try { if ( null != socket ) socket.close(); } finally { socket = null; }
	}


}
