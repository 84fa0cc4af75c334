/*
 * Checks that a channel status list survives Java serialization and that two DOM socket channels
 * count as one in a HashSet.
 */
package icecube.daq.domhub.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.junit.Test;

/**
 * Values the hub hands over RMI.
 */
public class DOMHubValuesTest
{
	@Test
	public void valuesCrossAnObjectStreamAndHashAsTheyCompare() throws Exception
	{
		CabledChannelStatusList list = new CabledChannelStatusList();
		list.addCabledChannelStatus( new CabledChannelStatus( 1, 2, true, 0.5f ) );
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream( buf );
		out.writeObject( list );
		out.close();
		list = (CabledChannelStatusList) new ObjectInputStream( new ByteArrayInputStream( buf.toByteArray() ) ).readObject();
		// After the round trip the list is expected to sit past its one entry. So previous returns
		// that entry, whose channel is the 2 given to the constructor.
		assertFalse( list.hasNext() );
		assertEquals( 2, list.previous().getChannel() );

		HashSet channels = new HashSet();
		channels.add( new DOMSocketChannel( "00000000100a", (byte) 4, "localhost", 5100 ) );
		channels.add( new DOMSocketChannel( "00000000100a", (byte) 4, "127.0.0.1", 3004 ) );
		// Both channels share their first two arguments and differ in host and port. The set keeps
		// one, so equality and hashing do not depend on host or port.
		assertEquals( 1, channels.size() );
	}
}
