package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/*
 * Run states used here: 1 = configboot, 2 = iceboot, 3 = stfserv
 */
public abstract class DirectDOM implements DOM
{

 
	/**
	 * getWirePair reads the first three characters as card, wire and DOM position, so cwd needs at
	 * least three characters.
	 */
	private String cwd;
	protected Logger logger;
	protected String DOMID;
	protected byte reservation;
	protected byte runState;
	protected SerialCom serialCom;
	protected String serial;
	
	public static final int TIMEOUT = 500;
	/**
	 * Limits the reconnect loop in setRunState. With a 3 s sleep per pass, that is up to about 30
	 * s.
	 */
	public static final int RETRIES = 10;
	
		
	/**
	 * Connects, then probes. runState must hold the probed state before setRunState, which
	 * compares against it. The DOM ends in iceboot (2) or stfserv (3).
	 */
	protected DirectDOM(String cwd, SerialCom serialCom) throws IOException
	{
		this.cwd = cwd; 
		logger = Logger.getLogger("icecube.daq.stf.domio");
		reservation = (byte) 0x0;
		this.serialCom = serialCom;	
		
		/* Set up the serial communication */
		this.serialCom.connect("stf");
		
		/* Not sure what DOMID will return, so
		 * set DOMID null as initial value */
		DOMID = null;
		
		/* verifyRunState points out what the current run
		 * state is and provides this information to DirectDOM
		 */
		runState = verifyRunState();
		
		/* If the DOM is already in stfserv, stay there; from all other
		 * states go to iceboot.
		 */
		if(runState == 3)
			this.setRunState(runState);
		else
			this.setRunState((byte) 2);
		
		
	}
	
	public synchronized String getDOMID()
	{
		return DOMID;		
	}
	
	public synchronized void setSerial(String serial)
	{
		this.serial = serial;
	}
	
	public synchronized String getSerial()
	{
		return serial;
	}
	
	public synchronized byte getReservation()
	{
		return reservation;
	}
	
	public synchronized void setReservation(byte reservation)
	{
		this.reservation = reservation;
		logger.info(cwd + " reservation successfully set to " + reservation);
	}
	
	public synchronized byte getRunState()
	{
		return runState;
	}
	
	public synchronized void setRunState(byte runState) 
	throws IOException, DomIOException {
			
		// Requesting the current state is a no-op and sends nothing on the serial line.
		if(this.runState == runState)
		{
			logger.info(cwd + " run state successfully set to "+runState);
			return;
		}
				
		// Only iceboot and stfserv can be targets; configboot can only be a starting state.
		if(!((runState == 3) || (runState == 2)))
		{
			String errorMsg = "Runstate "+runState+" is not supported";
			logger.error(errorMsg);
			throw new DomIOException(errorMsg);
		}
		
		logger.info("Changing run state for " + cwd + " from " + this.runState
			+ " to " + runState);
		
		if(runState == 3)
		{
			// From configboot the DOM must pass through iceboot before reaching stfserv.
			if(this.runState == 2)
				serialCom.send("stf\r");
			else if(this.runState == 1) {
				throw new DomIOException(cwd + ": cannot go directly from configboot to stfserv");
			}
		}
		else if(runState == 2)
		{
			if(this.runState == 3)
			{
				serialCom.send("REBOOT\r");
			}
			else if(this.runState == 1)
			{
				serialCom.send("r");				
			}
		}
				
		/* Wait for the DOM to come back, then verify the new run state;
		 * retry when the connection cannot be reestablished.
		 */
		
		int numberOfRetries = 0;
		// An IOException during verification costs one retry, while a wrong state throws at once.
		// If all retries fail, it throws with runState unchanged.
		while(numberOfRetries < RETRIES)
		{
			try {
				Thread.sleep(3000);
			} catch (InterruptedException x) {}
			
			try {
				if(verifyRunState() != runState)
				{
					logger.error(cwd + " failed state change from " +
							this.runState + " to " + runState);
					// this.runState still holds the old state at this point.
					throw new DomIOException(cwd + " failed state change from "
							+ this.runState +" to "+runState);
				}
				else
				{
					this.runState = runState;
					break;				
				}
			} catch (DomIOException x) {
				throw x;
			} catch (IOException x) {
				logger.info(x + " -- Failed to reestablish connection");				
			}
			numberOfRetries++;
		}
		if (numberOfRetries == RETRIES)
			throw new DomIOException(cwd + " failed state change from "
					+ this.runState + " to " + runState);
	}
	
	public synchronized SerialCom getSerialCom() throws DomIOException
	{
		return serialCom;
	}
	
	

	protected byte verifyRunState()
	throws IOException, DomIOException {
			
		/* Probe the serial line and infer the run state from the
		 * last prompt seen; the DOMID is read where possible.
		 */
		
		String response = null, inputBuffer;
		
		/* probe for a prompt */				
		serialCom.send("\r"); 
		try { Thread.sleep(100); } catch (InterruptedException x) {}
		// Four bare returns are sent and their replies concatenated. The run state is inferred
		// from the last token.
		response = serialCom.receive("\r\n");		
		serialCom.send("\r");
		try { Thread.sleep(100); } catch (InterruptedException x) {}

		response += serialCom.receive("\r\n");
		serialCom.send("\r");
		try { Thread.sleep(100); } catch (InterruptedException x) {}

		response += serialCom.receive("\r\n");
		serialCom.send("\r");
		try { Thread.sleep(100); } catch (InterruptedException x) {}

		response += serialCom.receive("\r\n");
		// For example, a response ending "...\r\n> " has ">" as its last token, which means
		// iceboot.
		StringTokenizer tokenizer = new StringTokenizer(response, "\r\n ");
		String lastToken = null;
		while(tokenizer.hasMoreTokens())
			lastToken = tokenizer.nextToken();
		
		if(lastToken == null)
		{
			logger.error("Unable to determine DOM run state");
			throw new DomIOException("Unable to determine DOM run state");
		}
				
		if(lastToken.equals(">"))
		{			
			/* We have iceboot */
			serialCom.send(" crlf domid type type\r");
			serialCom.receive(">"); // skip echoed space
			serialCom.receive("crlf domid type type\r\n");
			inputBuffer = serialCom.receive("\r\n");
			StringTokenizer st = new StringTokenizer(inputBuffer,"\r\n");
			// The first line after the echoed command is taken as the DOMID.
			DOMID = st.nextToken();
			logger.info("Found DOM in iceboot state with DOMID "+DOMID);
			serialCom.receive("> ");
			return 2;
		}
				
		else if(lastToken.equals("#"))
		{
			/* We have configboot */
			logger.info("Found DOM in configboot state");
                        
			try { Thread.sleep(200); } catch (Exception x) {} // wait to settle 
			
			/* We don't know the DOMID yet! */
			return 1;
		}
		
		else if((new StringTokenizer(response,"\r\n stf")).nextToken().startsWith("ERR"))
		{
            
			// The test above splits on each of CR, LF, space, 's', 't' and 'f' separately, not on
			// the word "stf".
			logger.info("Found DOM in stf state");
            // The QWERTY echo and OK resynchronise the line before the DOMID query.
            serialCom.send("QWERTY\r");
            serialCom.receive("QWERTY");
            serialCom.receive("OK\r\n");
            serialCom.send("DOMID\r");
			response = serialCom.receive("OK\r\n");
			StringTokenizer st = new StringTokenizer(response," \r\n");
			// The first token is skipped and the second is taken as the DOMID.
			st.nextToken();
                        DOMID = st.nextToken();
			System.out.println("STF DOMID="+DOMID);
			return 3;
		}

		else
		{
			logger.error("Unable to determine DOM run state");
			throw new DomIOException("Unable to determine DOM run state");

		}
			
	}
	
	protected void finalize() throws Throwable
	{
		serialCom.disconnect();
	}
	
	public void dispose()
	{
		try {
			serialCom.disconnect();
		} catch (Exception x) {}		
	}
	
	public String getWirePair()
	{
		// For example, cwd "201" gives "c2w0d1".
		return "c"+cwd.substring(0,1)+"w"+cwd.substring(1,2)+"d"+cwd.substring(2,3);
	}
	
	
}
