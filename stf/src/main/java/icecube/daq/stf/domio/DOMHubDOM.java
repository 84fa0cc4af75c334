/*
 * Drives one DOM through a DOMHubCom hub interface instead of a direct serial line. Reservation,
 * run state and wire pair are not cached: each read fetches the hub's DOM status list and scans it
 * for the entry with this DOMID. Setters ask the hub for the change and then read the value back,
 * throwing DomIOException on a mismatch. Only one SerialCom at a time is lent out by getSerialCom,
 * and it must come back through returnSerialCom, which disconnects it and closes the type-4 hub
 * channel.
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class DOMHubDOM implements DOM
{

	private String DOMID;
	private DOMHubCom domHubCom;
	private Logger logger;
	/**
	 * The SerialCom currently lent out, or null; while it is non-null, getSerialCom refuses to
	 * hand out another.
	 */
	private SerialCom serialCom;
	private String serial;
		

	public DOMHubDOM(String DOMID, DOMHubCom domHubCom)
	{
		this.DOMID = DOMID;
		this.domHubCom = domHubCom;
		serialCom = null;
		serial = null;
		logger = Logger.getLogger("icecube.daq.stf.domio");
	}
	
	public String getDOMID()
	{
		return DOMID;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}
	
	public String getSerial()
	{
		return serial;
	}

	public void setReservation(byte reservation) 
	throws IOException, DomIOException {
		
		try {
			// Any hub failure is logged and rethrown as a plain IOException, not the
			// DomIOException used for a read-back mismatch.
			domHubCom.reserveDOM(DOMID, reservation);
		} catch (Exception x) {
			logger.error(x);
			throw new IOException("IO Failure setting DOM Reservation");
		}
				
		// getReservation returns -1 when this DOMID is absent from the status list, so an absent
		// DOM also fails this check unless -1 was requested.
		if(reservation != getReservation())
		{
			String errMsg = "Failure setting DOM Reservation -- reservations do not match";
			logger.error(errMsg);
			throw new DomIOException(errMsg);			
		}
		else
		{
			logger.info(DOMID + " reservation successfully set to " + reservation);
			
		}
			
	}
	
	public void setRunState(byte runState) 
	throws IOException, DomIOException {
				
		try {
			// The current reservation is read back from the hub and passed along with the request,
			// which costs one extra status-list round trip.
			domHubCom.chgDOMRunState(DOMID,getReservation(),runState);
		} catch (Exception x) {
			logger.error(x);
			throw new IOException("IO Failure setting DOM Run State");
		}
		
		if(runState != getRunState())
		{
			String errStr = "Failure setting DOM Run State -- run states do not match";
			logger.error(errStr);
			throw new DomIOException(errStr);
		}
		else
		{
			logger.info(DOMID + " runstate successfully set to " + runState);
		}	
	}
	
	public byte getReservation() throws IOException {

		DOMStatusList domStatusList;
		DOMStatus domStatus;
		
		try {
			domStatusList = domHubCom.getDOMStatusList();
			// The first entry whose ID equals DOMID decides the result.
			for (int i = 0; i < domStatusList.getDOMCount(); i++) {
				domStatus = domStatusList.getDOMStatus(i);
				if (domStatus.getDOMID().equals(DOMID))
					return domStatus.getReservation();				
			}
		} catch (RemoteException x) {			
			logger.error(x);			
			throw new IOException("IO Failure retrieving DOM Reservation");
		}
		// -1 means this DOMID was not in the hub's status list.
		return (byte) -1;
	}

	public byte getRunState() throws IOException {

		DOMStatusList domStatusList;
		DOMStatus domStatus;
		
		try {
			domStatusList = domHubCom.getDOMStatusList();
			for (int i = 0; i < domStatusList.getDOMCount(); i++) {
				domStatus = domStatusList.getDOMStatus(i);
				if (domStatus.getDOMID().equals(DOMID))
					return domStatus.getDOMRunState();
			}
		} catch (RemoteException x) {
			logger.error(x);
			throw new IOException("IO Failure retrieving DOM Run State");
		}	
		return (byte) -1;
	}

	public SerialCom getSerialCom() throws IOException, DomIOException {

		DOMSocketChannel socketChannel;

		if(serialCom != null) 
		{
			logger.error("SerialCom already provided for DOM " + DOMID);
			throw new DomIOException("SerialCom already provided for DOM "+DOMID);
		}
		
		/* channel type 4 is the STF channel */
		socketChannel = getServerChannel((byte) 4);
		// The socket goes to whatever host and port the hub reports for the type-4 channel.
		serialCom = new SocketSerialCom(socketChannel.getHost(),socketChannel.getPort());
		/* Short wait before connecting to the hub-side channel */
		try {
			// An interrupt only shortens the 500 ms wait; it is swallowed.
			Thread.sleep(500);
		} catch (InterruptedException x) {}
		// A failed connect hands nothing out: the field is cleared and the channel closed.
		try {
			serialCom.connect("stf");
		} catch (IOException x) {
			serialCom = null;
			try {
				closeServerChannel((byte) 4);
			} catch (IOException y) {}
			throw x;
		}
		logger.info("SerialCom provided for " + DOMID + " " +
			socketChannel.getHost()+":"+socketChannel.getPort());
		return serialCom;
	}
	
	public String getWirePair()
	{
		
		DOMStatusList domStatusList;
		DOMStatus domStatus;
		
		try {
			domStatusList = domHubCom.getDOMStatusList();
			for (int i = 0; i < domStatusList.getDOMCount(); i++) {
				domStatus = domStatusList.getDOMStatus(i);
				if (domStatus.getDOMID().equals(DOMID))
				{
					// For example, card 2, channel 3, subchannel 1 give "c2w3d1"; a remote error
					// or a missing entry gives "Unknown".
					return "c"+domStatus.getCard()+"w"+domStatus.getChannel() +
						"d"+domStatus.getSubchannel();
				}
				}
			} catch (RemoteException x) {
				logger.error(x);
			}	
		
		return "Unknown";
	}
		
	private DOMSocketChannel getServerChannel(byte type) throws IOException {
		
        try 
		{
            return domHubCom.getServerChannel(DOMID, getReservation(), type);
        } 
		catch (Exception x) 
		{
			logger.error(x);
            throw new IOException("ServerChannel request failed");
        }
	}
	
	public void returnSerialCom(SerialCom serialCom) throws DomIOException
	{
		if(this.serialCom == null) 
		{
			String errMsg = "SerialCom not provided for DOM " + DOMID;
			logger.error(errMsg);
			throw new DomIOException(errMsg);
		}

		// Compares by reference, so only the exact object handed out is accepted.
		if(serialCom != this.serialCom)
		{
			String errMsg = "Received SerialCom for DOM "+DOMID+" does not match";
			logger.error(errMsg);
			throw new DomIOException(errMsg);
		}

		// Clearing the field first means a failing disconnect or channel close still lets a new
		// SerialCom be lent out.
		this.serialCom = null;
		try {
			serialCom.disconnect();
		} catch (IOException x) {}
		try {
			closeServerChannel((byte) 4);
		} catch (IOException x) {}
		logger.info("SerialCom for " + DOMID + " disposed");
	}
	
	/**
	 * Closes the hub-side type-4 channel and ignores any failure.
	 */
	public void dispose()
	{
		try {
			closeServerChannel((byte) 4);
		} catch (Exception e) {}
	}
	
	private void closeServerChannel(byte type) throws IOException {
		
        try 
			{
            // Each close sends the reservation read back from the hub.
            domHubCom.closeServerChannel(DOMID, getReservation(), type);
        } catch (Exception x) {
			logger.error(x);
            throw new IOException("Closing DOMHub channel failed");
        }

	}
	
	
	
}
