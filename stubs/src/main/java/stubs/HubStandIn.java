/*
 * Stand-in for a DOM hub (a server that commands other machines): implements
 * DOMHubCom over the simulated DOMs, for the calls this program makes.
 * Every other call says it is not part of the stand-in. Prints one line for
 * each call it gets.
 */
package stubs;

import icecube.daq.domhub.common.CabledChannelStatus;
import icecube.daq.domhub.common.CabledChannelStatusSet;
import icecube.daq.domhub.common.DOMConfig;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSet;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.DOMUnavailableException;
import icecube.daq.domhub.common.DataFmtConfig;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

/**
 * Answers hub calls using the list of SimulatedDOM objects that DOMSimulator started. Powering all
 * channels only flips each DOM's on flag, and a DOM that is off is left out of the status list and
 * cannot be found by main board ID. Reserving a DOM or changing its run state just stores the byte
 * on that DOM; the reservation passed to chgDOMRunState is ignored. A server channel points at
 * localhost and the DOM's own port, and closing it drops that DOM's client. Every other call logs
 * its name and throws RemoteException.
 */
public class HubStandIn extends UnicastRemoteObject implements DOMHubCom
{
	private final List doms;


	public HubStandIn( List doms ) throws RemoteException
	{
		this.doms = doms;
	}


	private static void log( String call )
	{
		System.out.println( "hub: " + call );
	}


	private static RemoteException unsupported( String call )
	{
		log( call );
		return new RemoteException( call + " is not part of the hub stand-in" );
	}


	private SimulatedDOM find( String domID ) throws DOMUnavailableException
	{
		for ( int i = 0; i < doms.size(); i++ ) {
			SimulatedDOM dom = (SimulatedDOM) doms.get( i );
			if ( dom.on && dom.mbId.equals( domID ) ) return dom;
		}
		throw new DOMUnavailableException( domID );
	}


	private static DOMStatus status( SimulatedDOM dom )
	{
		return new DOMStatus( dom.mbId, dom.reservation, dom.runState, dom.cwd.charAt( 0 ) - '0',
			dom.cwd.charAt( 1 ) - '0', dom.cwd.charAt( 2 ) );
	}


	private void power( boolean on )
	{
		for ( int i = 0; i < doms.size(); i++ ) ( (SimulatedDOM) doms.get( i ) ).on = on;
	}


	public void powerUpAllChannels()
	{
		log( "powerUpAllChannels" );
		power( true );
	}


	public void powerDownAllChannels()
	{
		log( "powerDownAllChannels" );
		power( false );
	}


	public DOMStatusList getDOMStatusList()
	{
		log( "getDOMStatusList" );
		DOMStatusList list = new DOMStatusList();
		for ( int i = 0; i < doms.size(); i++ ) {
			SimulatedDOM dom = (SimulatedDOM) doms.get( i );
			if ( dom.on ) list.addDOMStatus( status( dom ) );
		}
		return list;
	}


	public DOMStatus reserveDOM( String DOMID, byte reservation ) throws DOMUnavailableException
	{
		log( "reserveDOM " + DOMID + " " + reservation );
		SimulatedDOM dom = find( DOMID );
		dom.reservation = reservation;
		return status( dom );
	}


	public DOMStatus chgDOMRunState( String DOMID, byte reservation, byte DOMRunState )
		throws DOMUnavailableException
	{
		log( "chgDOMRunState " + DOMID + " " + DOMRunState );
		SimulatedDOM dom = find( DOMID );
		dom.runState = DOMRunState;
		return status( dom );
	}


	public DOMSocketChannel getServerChannel( String domID, byte socketChannelType, byte reservation )
		throws DOMUnavailableException
	{
		log( "getServerChannel " + domID );
		return new DOMSocketChannel( domID, socketChannelType, "localhost", find( domID ).port );
	}


	public void closeServerChannel( String domID, byte socketChannelType, byte reservation )
		throws DOMUnavailableException
	{
		log( "closeServerChannel " + domID );
		find( domID ).dropClient();
	}


	public CabledChannelStatusSet getCabledChannelStatusSet() throws RemoteException
	{
		throw unsupported( "getCabledChannelStatusSet" );
	}


	public CabledChannelStatus enableChannelPwr( int card, int channel ) throws RemoteException
	{
		throw unsupported( "enableChannelPwr" );
	}


	public CabledChannelStatus disableChannelPwr( int card, int channel ) throws RemoteException
	{
		throw unsupported( "disableChannelPwr" );
	}


	public DOMStatusList discoverAllDOMs() throws RemoteException
	{
		throw unsupported( "discoverAllDOMs" );
	}


	public DOMStatusList chgDOMSetRunState( String DOMSetName, byte reservation, byte DOMRunState )
		throws RemoteException
	{
		throw unsupported( "chgDOMSetRunState" );
	}


	public DOMStatus softbootDOM( String DOMID, byte reservation ) throws RemoteException
	{
		throw unsupported( "softbootDOM" );
	}


	public DOMStatusList reserveDOMSet( String domSetName, byte reservation ) throws RemoteException
	{
		throw unsupported( "reserveDOMSet" );
	}


	public DOMConfig configureDOM( byte reservation, DOMConfig config ) throws RemoteException
	{
		throw unsupported( "configureDOM" );
	}


	public DOMSet configureDOMSet( String domSetName, byte reservation, DOMConfig config ) throws RemoteException
	{
		throw unsupported( "configureDOMSet" );
	}


	public boolean configureDataFmt( byte reservation, DataFmtConfig config ) throws RemoteException
	{
		throw unsupported( "configureDataFmt" );
	}


	public DOMSet configureDOMSetDataFmt( String domSetName, byte reservation, DataFmtConfig config )
		throws RemoteException
	{
		throw unsupported( "configureDOMSetDataFmt" );
	}


	public void defineDOMSet( DOMSet domSet ) throws RemoteException
	{
		throw unsupported( "defineDOMSet" );
	}


	public void enablePmtHv( String domID, byte reservation, int voltage ) throws RemoteException
	{
		throw unsupported( "enablePmtHv" );
	}


	public void disablePmtHv( String domID, byte reservation ) throws RemoteException
	{
		throw unsupported( "disablePmtHv" );
	}
}
