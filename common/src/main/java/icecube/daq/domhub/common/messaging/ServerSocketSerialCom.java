/*
 * Serves the stream-based serial link over TCP. It waits for a single client and hands the
 * accepted socket's streams to the superclass.
 */
package icecube.daq.domhub.common.messaging;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerSocketSerialCom
	extends StreamSerialCom
{
	private ServerSocket                  serverSocket;
	private Socket                        socket;


	private ServerSocketSerialCom() {}


	public ServerSocketSerialCom( final int port ) throws IOException
	{
		// Asks for a queue of one pending connection.
		serverSocket = new ServerSocket( port, 1 ); 
	}


	public void connect( final String name ) throws IOException
	{
		// When already connected, returns without accepting a second client.
		if ( null != socket ) return;
		socket = serverSocket.accept();
		setInputStream( socket.getInputStream() );
		setOutputStream( socket.getOutputStream() );
		super.connect( name );
	}


	public void disconnect() throws IOException
	{
		super.disconnect();
		// Clears the socket even when close fails, so the next connect accepts a new client.
		try { socket.close(); } catch ( IOException ioException ) { throw ioException; } finally { socket = null; }
	}
	

	/**
	 * Reports the bound port, which is the system-chosen one when the constructor was given 0.
	 */
	public int getLocalPort(){ return serverSocket.getLocalPort(); }


}
