/*
 * Plays the receiving end of a YMODEM-1K transfer over a local socket.
 * YModem1k.sendYMODEM1kFileOnSocket runs in its own thread on a non-blocking channel, and the test
 * writes each control byte and checks each block the sender answers with. A second test sends one
 * NAK and then hangs up, and expects the send to end with an IOException.
 */
package icecube.daq.domhub.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.junit.Test;

public class YModem1kTest
{
	/** CRC-16/XMODEM, computed without the class under test. */
	private static int crc( byte[] data )
	{
		// Polynomial 0x1021 with start value 0, each byte entering the high byte. For example, a
		// lone byte 0x80 gives 0x8000; the first bit step shifts it to 0x10000, XORs 0x1021 and
		// masks to 0x1021.
		int crc = 0;
		for ( int i = 0; i < data.length; i++ ) {
			crc ^= ( data[ i ] & 0xff ) << 8;
			for ( int bit = 0; bit < 8; bit++ ) crc = ( ( crc & 0x8000 ) != 0 ? ( crc << 1 ) ^ 0x1021 : crc << 1 ) & 0xffff;
		}
		return crc;
	}

	/** Reads one block, checks its number and CRC, and acknowledges it. */
	private static byte[] block( DataInputStream in, OutputStream out, int num ) throws IOException
	{
		assertEquals( YModem1k.STX, in.readByte() );
		assertEquals( num, in.readUnsignedByte() );
		// The block number is followed by its complement: block 1 is followed by 254.
		assertEquals( 255 - num, in.readUnsignedByte() );
		byte[] data = new byte[ 1024 ];
		in.readFully( data );
		// readUnsignedShort takes the CRC high byte first.
		assertEquals( "CRC of block " + num, crc( data ), in.readUnsignedShort() );
		out.write( YModem1k.ACK );
		return data;
	}

	@Test
	public void sendsBlocksWithCrc() throws Exception
	{
		final byte[] file = new byte[ 2500 ];
		new Random( 7 ).nextBytes( file );

		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind( new InetSocketAddress( "localhost", 0 ) );
		final int port = server.socket().getLocalPort();
		final Exception[] failure = new Exception[ 1 ];
		Thread sender = new Thread() {
			public void run()
			{
				try {
					SocketChannel channel = SocketChannel.open( new InetSocketAddress( "localhost", port ) );
					channel.configureBlocking( false );
					YModem1k.sendYMODEM1kFileOnSocket( ByteBuffer.wrap( file ), "setup.bin", file.length, channel );
					channel.close();
				} catch ( Exception e ) {
					failure[ 0 ] = e;
				}
			}
		};
		sender.start();

		Socket socket = server.socket().accept();
		DataInputStream in = new DataInputStream( socket.getInputStream() );
		OutputStream out = socket.getOutputStream();
		out.write( YModem1k.NAK );
		String header = new String( block( in, out, 0 ), "ISO-8859-1" );
		// The header block holds the file name, a NUL, the length in decimal and another NUL; here
		// that is setup.bin, NUL, 2500, NUL.
		assertTrue( header, header.startsWith( "setup.bin\0" + file.length + "\0" ) );
		out.write( YModem1k.NAK );
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// 2500 bytes need three 1024-byte blocks, numbered 1 to 3.
		for ( int num = 1; num <= 3; num++ ) received.write( block( in, out, num ) );
		assertEquals( YModem1k.EOT, in.readByte() );
		// After EOT the sender must answer RNAK with RNAK before the closing ACK and NAK.
		out.write( YModem1k.RNAK );
		assertEquals( YModem1k.RNAK, in.readByte() );
		out.write( YModem1k.ACK );
		out.write( YModem1k.NAK );
		assertArrayEquals( new byte[ 1024 ], block( in, out, 0 ) );
		out.write( YModem1k.NAK );
		sender.join( 10000 );
		socket.close();
		server.close();

		assertNull( failure[ 0 ] );
		byte[] data = received.toByteArray();
		assertEquals( 3 * 1024, data.length );
		// The last 3072 - 2500 = 572 bytes of block 3 must be zero padding.
		for ( int i = 0; i < data.length; i++ ) assertEquals( i < file.length ? file[ i ] : 0, data[ i ] );
	}

	@Test
	public void receiverThatHangsUpEndsTheSend() throws Exception
	{
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind( new InetSocketAddress( "localhost", 0 ) );
		final SocketChannel channel = SocketChannel.open( server.getLocalAddress() );
		channel.configureBlocking( false );
		Socket socket = server.socket().accept();
		// The receiver sends one NAK and closes before the sender thread starts.
		socket.getOutputStream().write( YModem1k.NAK );
		socket.close();
		final Exception[] failure = new Exception[ 1 ];
		Thread sender = new Thread() {
			public void run()
			{
				try {
					YModem1k.sendYMODEM1kFileOnSocket( ByteBuffer.wrap( new byte[ 10 ] ), "setup.bin", 10, channel );
				} catch ( Exception e ) {
					failure[ 0 ] = e;
				}
			}
		};
		// The thread is a daemon so that a sender stuck reading cannot keep the JVM running after
		// the assertion fails.
		sender.setDaemon( true );
		sender.start();
		sender.join( 10000 );
		assertFalse( "send still reading the closed line", sender.isAlive() );
		assertTrue( String.valueOf( failure[ 0 ] ), failure[ 0 ] instanceof IOException );
		channel.close();
		server.close();
	}
}
