package icecube.daq.domhub.common.messaging;

import java.io.IOException;

/**
 * A serial line to a DOM.
 */
public interface SerialCom
{
	/** Open the line; name says who uses it. */
	void connect( String name ) throws IOException;

	void disconnect() throws IOException;

	void send( String data ) throws IOException;

	void send( byte[] data ) throws IOException;

	/** Everything read up to and including the first place where what was read ends with terminator. */
	String receive( String terminator ) throws IOException;

	/** Exactly count bytes. */
	byte[] receive( int count ) throws IOException;
}
