/*
 * Stand-in for a DOM (a device): one simulated DOM on a loopback TCP port,
 * speaking the serial protocol of its iceboot prompt (run state 2) and of its
 * stfserv test service (run state 3), as DirectDOM and SerialClient expect.
 * One client at a time; the DOM's state outlives the connection.
 */
package stubs;

import icecube.daq.domhub.common.messaging.ServerSocketSerialCom;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves one client at a time on its port. Characters are echoed only in run state 2, and each
 * line ending in a carriage return is handled as a command: in state 2, "stf" switches to state 3,
 * and in state 3, REBOOT switches back. A setup sent with SEND is parsed as XML, and the DOM keeps
 * its test name and a canned result. That result repeats every setup parameter and adds boardID,
 * testRunnable set to true, and passed taken from the passes flag. GO and RCV succeed only for the
 * last loaded test, and unknown commands are echoed back with OK. No measurement is made.
 */
public class SimulatedDOM implements Runnable
{
	private static final String NAMESPACE = "http://glacier.lbl.gov/icecube/daq/stf";

	final String mbId;
	final String cwd;
	final int port;
	final boolean passes;
	volatile byte runState = 2;
	volatile byte reservation = 0;
	volatile boolean on = true;
	private final ServerSocketSerialCom com;
	private String testName;
	private String resultXML;


	public SimulatedDOM( String cwd, String mbId, int port, boolean passes ) throws IOException
	{
		this.cwd = cwd;
		this.mbId = mbId;
		this.port = port;
		this.passes = passes;
		com = new ServerSocketSerialCom( port );
	}


	public void run()
	{
		while ( true ) {
			try {
				com.connect( cwd );
				serve();
			} catch ( IOException e ) {
				// the client went away
			}
			dropClient();
		}
	}


	/** Drop the current client; the next one is then accepted. */
	void dropClient()
	{
		try { com.disconnect(); } catch ( Exception e ) { }
	}


	private void serve() throws IOException
	{
		StringBuffer line = new StringBuffer();
		while ( true ) {
			char c = (char) com.receive( 1 )[ 0 ];
			if ( runState == 2 ) com.send( c == '\r' ? "\r\n" : String.valueOf( c ) );
			if ( c == '\n' ) continue;
			if ( c != '\r' ) { line.append( c ); continue; }
			String cmd = line.toString().trim();
			line.setLength( 0 );
			if ( runState == 2 ) iceboot( cmd ); else stfserv( cmd );
		}
	}


	private void iceboot( String cmd ) throws IOException
	{
		if ( cmd.equals( "stf" ) ) { runState = 3; return; }
		if ( cmd.equals( "crlf domid type type" ) ) com.send( mbId + "\r\n" );
		com.send( "> " );
	}


	private void stfserv( String cmd ) throws IOException
	{
		String[] word = cmd.split( " " );
		if ( cmd.length() == 0 ) {
			com.send( "ERR: empty command\r\n" );
		} else if ( cmd.equals( "REBOOT" ) ) {
			runState = 2;
			com.send( "> " );
		} else if ( cmd.equals( "DOMID" ) ) {
			com.send( "DOMID " + mbId + "\r\nOK\r\n" );
		} else if ( word[ 0 ].equals( "SEND" ) && word.length == 2 ) {
			com.send( "OK\r\n" );
			byte[] setup = com.receive( Integer.parseInt( word[ 1 ] ) );
			com.send( loadSetup( setup ) ? "OK\r\n" : "ERR: not a setup file\r\n" );
		} else if ( word[ 0 ].equals( "GO" ) && word.length == 2 ) {
			com.send( word[ 1 ].equals( testName ) ? "OK\r\n" : "ERR: no setup for " + word[ 1 ] + "\r\n" );
		} else if ( word[ 0 ].equals( "RCV" ) && word.length == 2 && word[ 1 ].equals( testName ) ) {
			byte[] result = resultXML.getBytes( "ISO-8859-1" );
			com.send( "SEND " + result.length + "\r\n" );
			com.receive( "\r" );
			com.send( result );
			com.receive( "\r" );
			com.send( "OK\r\n" );
		} else if ( word[ 0 ].equals( "RCV" ) ) {
			com.send( "ERR: no results for " + cmd + "\r\n" );
		} else if ( cmd.equals( "OK" ) ) {
			com.send( "OK\r\n" );
		} else {
			com.send( cmd + "\r\nOK\r\n" );
		}
	}


	/** Read a setup and make the result it will give: every setup parameter, passed unless the DOM fails. */
	private boolean loadSetup( byte[] setup )
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware( true );
			Element root = factory.newDocumentBuilder().parse( new ByteArrayInputStream( setup ) ).getDocumentElement();
			if ( !NAMESPACE.equals( root.getNamespaceURI() ) || !"setup".equals( root.getLocalName() ) ) return false;
			Element test = firstElement( root.getFirstChild() );
			String major = "1", minor = "0";
			StringBuffer params = new StringBuffer();
			for ( Element e = firstElement( test.getFirstChild() ); e != null; e = firstElement( e.getNextSibling() ) ) {
				if ( e.getTagName().equals( "version" ) ) {
					major = e.getAttribute( "major" );
					minor = e.getAttribute( "minor" );
				} else if ( e.getTagName().equals( "parameters" ) ) {
					for ( Element p = firstElement( e.getFirstChild() ); p != null; p = firstElement( p.getNextSibling() ) )
						params.append( "<" + p.getTagName() + ">" + p.getTextContent().trim() + "</" + p.getTagName() + ">" );
				}
			}
			testName = test.getTagName();
			resultXML = "<stf:result xmlns:stf=\"" + NAMESPACE + "\"><" + testName + ">"
				+ "<version major=\"" + major + "\" minor=\"" + minor + "\"/>"
				+ "<description>Simulated " + testName + "</description><parameters>" + params
				+ "<boardID>" + mbId + "</boardID><testRunnable>true</testRunnable><passed>" + passes + "</passed>"
				+ "</parameters></" + testName + "></stf:result>";
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}


	private static Element firstElement( Node node )
	{
		while ( node != null && node.getNodeType() != Node.ELEMENT_NODE ) node = node.getNextSibling();
		return (Element) node;
	}


}
