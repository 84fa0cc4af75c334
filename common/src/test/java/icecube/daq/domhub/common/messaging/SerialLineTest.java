/*
 * Checks both receive methods over a socket pair, where one message is split across several sends
 * and several messages share one send. It also checks that reading after the peer disconnects
 * fails.
 */
package icecube.daq.domhub.common.messaging;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class SerialLineTest
{
	@Test
	public void receiveUpToTerminatorAndByCountAcrossSplitWrites() throws Exception
	{
		final ServerSocketSerialCom server = new ServerSocketSerialCom( 0 );
		final SocketSerialCom client = new SocketSerialCom( "localhost", server.getLocalPort() );
		client.connect( "client" );
		server.connect( "server" );

		client.send( "O" );
		client.send( "K\r" );
		client.send( "\nSEND 5\r\n".getBytes( "ISO-8859-1" ) );
		// Reading stops at the first \r\n and leaves the second line unread for the next call.
		assertEquals( "OK\r\n", server.receive( "\r\n" ) );
		assertEquals( "SEND 5\r\n", server.receive( "\r\n" ) );

		server.send( "ab" );
		server.send( "cde>" );
		assertEquals( "abc", new String( client.receive( 3 ), "ISO-8859-1" ) );
		assertEquals( "de>", client.receive( ">" ) );

		client.disconnect();
		try {
			server.receive( 1 );
			fail( "end of stream was not reported" );
		} catch ( IOException expected ) {
		}
		server.disconnect();
	}
}
