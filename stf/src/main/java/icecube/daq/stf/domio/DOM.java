package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;

/**
 * Common view of a DOM. DOMHubDOM queries the hub for reservation and run state, while DirectDOM
 * holds them locally and drives the DOM over its own serial line.
 */
public interface DOM
{
 
	/**
	 * Get the ID of the DOM
	 * @return String containing the DOMID
	 */
	public String getDOMID();
	
	/**
	 * Set the serial number of the DOM
	 * @param serial The serial number of the DOM
	 */
	public void setSerial(String serial);

	/**
	 * get the serial number of the DOM
	 * @return the serial number of the DOM
	 */
	public String getSerial();

	/**
	 * Set the reservation of the DOM
	 * @param reservation the new reservation for the DOM
	 */
	public void setReservation(byte reservation)
	throws IOException, DomIOException;

	
	/**
	 * set the run state for the DOM
	 * @param runState the new run state for the DOM
	 */
	public void setRunState(byte runState)
	throws IOException, DomIOException;
	
	/**
	 * get the run state for the DOM
	 * @return the run state of the DOM
	 */
	public byte getRunState() throws IOException;

	/**
	 * get the DOM reservation 
	 * @return the DOM reservation
	 */
	public byte getReservation() throws IOException;

	/**
	 * Get the SerialCom object that represents the communication
	 * channel to the DOM
	 * @return the SerialCom object that handles serial communication with the DOM
	 */
	public SerialCom getSerialCom() throws IOException;

	/**
	 * get the card-wire-pair of the DOM 
	 * @return the card wire pair of the DOM
	 */
	public String getWirePair();
	
	/**
	 * Releases the communication channel. Both implementations swallow errors here.
	 */
	public void dispose();
}
