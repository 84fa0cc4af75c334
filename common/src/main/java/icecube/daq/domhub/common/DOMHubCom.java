/*
 * Remote interface for RMI clients of the hub, covering channel power, DOM discovery, run state,
 * reservation, configuration and socket channels. Every method declares RemoteException, and every
 * argument and result is a primitive, a String or a Serializable type from this package, so it can
 * be marshalled across the wire.
 */
package icecube.daq.domhub.common;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DOMHubCom extends Remote {

  /**
   * Returned statuses compare by card and channel, so the set holds at most one per pair.
   */
  public CabledChannelStatusSet getCabledChannelStatusSet()
    throws RemoteException, DHDriverException;

  /**
   * Card and channel here are the pair a CabledChannelStatus is identified by; disableChannelPwr
   * takes and returns the same.
   */
  public CabledChannelStatus enableChannelPwr(int card, int channel)
    throws RemoteException, ChannelUnavailableException, DHDriverException;

  public CabledChannelStatus disableChannelPwr(int card, int channel)
    throws RemoteException, ChannelUnavailableException, DHDriverException;

  /**
   * The all-channel power calls and discoverAllDOMs take no arguments and, unlike the per-channel
   * calls, also declare IOException.
   */
  public void powerUpAllChannels()
    throws RemoteException, DHDriverException, IOException;
  
  public DOMStatusList discoverAllDOMs()
    throws RemoteException, DHDriverException, IOException;

  public void powerDownAllChannels()
    throws RemoteException, DHDriverException, IOException;

  /**
   * Declares only RemoteException, the one method here that cannot signal a driver or DOM failure.
   */
  public DOMStatusList getDOMStatusList()
    throws RemoteException;
  
  /**
   * DOMRunState and reservation travel as raw bytes; a DOMStatus reports them back through
   * getDOMRunState and getReservation.
   */
  public DOMStatus chgDOMRunState(
          String DOMID, byte reservation, byte DOMRunState)
    throws RemoteException, 
           DOMUnavailableException, 
           InvalidRunStateException, 
           ReservedDOMException,
           DHDriverException;
  
  /**
   * Takes a DOM set name in place of a DOM ID and returns a DOMStatusList instead of one
   * DOMStatus.
   */
  public DOMStatusList chgDOMSetRunState(
          String DOMSetName, byte reservation, byte DOMRunState)
  throws RemoteException, 
         DOMUnavailableException, 
         InvalidRunStateException,
         ReservedDOMException,
         DHDriverException;
  
  public DOMStatus softbootDOM(String DOMID, byte reservation)
    throws RemoteException, 
           DOMUnavailableException, 
           InvalidRunStateException, 
           ReservedDOMException,
           DHDriverException;
  
  /**
   * Unlike the run-state and configuration calls, the two reserve calls declare neither
   * InvalidRunStateException nor DHDriverException.
   */
  public DOMStatus reserveDOM(String DOMID, byte reservation)
    throws RemoteException, 
           DOMUnavailableException, 
           ReservedDOMException;

  public DOMStatusList reserveDOMSet(String domSetName, byte reservation)
    throws RemoteException, 
           DOMUnavailableException, 
           ReservedDOMException;
  
  /**
   * Has no DOM ID argument; the DOMConfig passed in carries one, readable with getDomID.
   */
  public DOMConfig configureDOM(byte reservation, DOMConfig config)
    throws RemoteException,
           DOMUnavailableException,
           ReservedDOMException,
           InvalidRunStateException, 
           ReservedDOMException,
           DHDriverException;

  /**
   * IllegalArgumentException is unchecked, so listing it does not force callers to catch it.
   */
  public DOMSet configureDOMSet(
          String domSetName, byte reservation, DOMConfig config)
    throws RemoteException,
           DOMUnavailableException,
           ReservedDOMException,
           InvalidRunStateException, 
           ReservedDOMException,
           DHDriverException,
           IllegalArgumentException;

  public boolean configureDataFmt(byte reservation, DataFmtConfig config)
    throws RemoteException,
           DOMUnavailableException,
           ReservedDOMException,
           InvalidRunStateException, 
           DHDriverException;

  public DOMSet configureDOMSetDataFmt(
          String domSetName, byte reservation, DataFmtConfig config)
    throws RemoteException,
           DOMUnavailableException,
           ReservedDOMException,
           InvalidRunStateException, 
           DHDriverException;

  public void defineDOMSet(DOMSet domSet)
    throws RemoteException,
           DOMUnavailableException,
           DHDriverException;

  public void enablePmtHv(
          String domID, byte reservation, int voltage)
    throws RemoteException, 
           DOMUnavailableException,
           InvalidRunStateException,
           DHDriverException, 
           ReservedDOMException;

  public void disablePmtHv(String domID, byte reservation)
    throws RemoteException, 
           DOMUnavailableException,
           InvalidRunStateException, 
           ReservedDOMException,
           DHDriverException;

  /**
   * The returned DOMSocketChannel supplies the host and port to connect to through
   * getSocketAddress.
   */
  public DOMSocketChannel getServerChannel(
          String domID, 
          byte   socketChannelType,
          byte   reservation)
    throws RemoteException, 
           UnknownChannelTypeException, 
           ReservedDOMException, 
           DOMUnavailableException,
           InvalidRunStateException;

  /**
   * DOM ID and channel type match the two values DOMSocketChannel.equals compares.
   */
  public void closeServerChannel(
          String domID, 
          byte   socketChannelType,
          byte   reservation) 
    throws RemoteException, 
           UnknownChannelTypeException, 
           DOMUnavailableException,
           ReservedDOMException;
}
