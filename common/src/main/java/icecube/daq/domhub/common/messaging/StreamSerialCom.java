/*
 * Implements the serial line over a pair of streams that subclasses install with the setters
 * before calling connect. Every read goes through readByte one byte at a time. Both send methods
 * write through the same output stream and flush on each call, so nothing waits in a buffer.
 */
package icecube.daq.domhub.common.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial line over an input and an output stream, which subclasses set
 * before they call connect.
 */
public class StreamSerialCom
	implements SerialCom
{
	private InputStream                   in;
	private OutputStream                  out;
	private String                        name;


	protected StreamSerialCom() {}


	protected void setInputStream( final InputStream in ) { this.in = in; }


	protected void setOutputStream( final OutputStream out ) { this.out = out; }


	public void connect( final String name ) throws IOException
	{
		// Both streams must be set. The name is kept only for the end-of-stream message.
		if ( null == in || null == out ) throw new IOException( "No streams for " + name );
		this.name = name;
	}


	public void disconnect() throws IOException
	{
		in = null;
		out = null;
	}


	public void send( final String data ) throws IOException
	{
		send( data.getBytes( "ISO-8859-1" ) );
	}


	public void send( final byte[] data ) throws IOException
	{
		if ( null == out ) throw new IOException( "Not connected" );
		out.write( data );
		out.flush();
	}


	public String receive( final String terminator ) throws IOException
	{
		final StringBuffer buffer = new StringBuffer();
		while ( !buffer.toString().endsWith( terminator ) ) buffer.append( (char) readByte() );
		return buffer.toString();
	}


	public byte[] receive( final int count ) throws IOException
	{
		final byte[] data = new byte[ count ];
		for ( int i = 0; i < count; i++ ) data[ i ] = (byte) readByte();
		return data;
	}


	private int readByte() throws IOException
	{
		if ( null == in ) throw new IOException( "Not connected" );
		final int b = in.read();
		// read returns -1 at end of stream, and that becomes an IOException rather than a byte.
		if ( b < 0 ) throw new IOException( "End of stream on " + name );
		return b;
	}


}
