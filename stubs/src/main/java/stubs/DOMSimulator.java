/*
 * Stand-in for a set of DOMs (devices) and, when asked, for the DOM hub that
 * serves them: starts one SimulatedDOM per DOM given, on consecutive loopback
 * ports from the base port, and with --hub binds a HubStandIn as domhubapp in
 * an RMI registry it creates.
 *
 * usage: DOMSimulator [--hub[=registryPort]] basePort CWD[=mainBoardID][!]...
 * CWD is card, wire and DOM, like 10A; the main board ID defaults to
 * 00000000 followed by card, wire and 0a or 0b. A DOM given with a trailing !
 * fails every test.
 */
package stubs;

import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

public class DOMSimulator
{
	/** Start the DOMs (and the hub when hubPort is positive); returns the DOMs. */
	public static List start( int basePort, String[] doms, int hubPort ) throws Exception
	{
		List list = new ArrayList();
		for ( int i = 0; i < doms.length; i++ ) {
			boolean fails = doms[ i ].endsWith( "!" );
			String[] cwdId = doms[ i ].toUpperCase().replace( "!", "" ).split( "=" );
			String cwd = cwdId[ 0 ];
			String mbId = cwdId.length > 1 ? cwdId[ 1 ].toLowerCase()
				: "00000000" + cwd.substring( 0, 2 ) + "0" + cwd.substring( 2 ).toLowerCase();
			SimulatedDOM dom = new SimulatedDOM( cwd, mbId, basePort + i, !fails );
			Thread thread = new Thread( dom, "DOM " + cwd );
			thread.setDaemon( true );
			thread.start();
			list.add( dom );
			System.out.println( "DOM " + cwd + " main board " + mbId + " on port " + dom.port + ( fails ? ", failing" : "" ) );
		}
		if ( hubPort > 0 ) {
			LocateRegistry.createRegistry( hubPort ).rebind( "domhubapp", new HubStandIn( list ) );
			System.out.println( "hub domhubapp on registry port " + hubPort );
		}
		return list;
	}


	public static void main( String[] args ) throws Exception
	{
		int hubPort = 0, first = 0;
		if ( args.length > 0 && args[ 0 ].startsWith( "--hub" ) ) {
			hubPort = args[ 0 ].startsWith( "--hub=" ) ? Integer.parseInt( args[ 0 ].substring( 6 ) ) : 1099;
			first = 1;
		}
		if ( args.length < first + 2 ) {
			System.err.println( "usage: DOMSimulator [--hub[=registryPort]] basePort CWD[=mainBoardID][!]..." );
			System.exit( 1 );
		}
		String[] doms = new String[ args.length - first - 1 ];
		System.arraycopy( args, first + 1, doms, 0, doms.length );
		start( Integer.parseInt( args[ first ] ), doms, hubPort );
		Thread.currentThread().join();
	}
}
