/*
 * A DirectDOM whose serial line is a SocketSerialCom to the terminal address and port count; the
 * DirectDOM constructor then connects and probes the run state.
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;

public class TerminalDOM extends DirectDOM {
 
	public TerminalDOM(String cwd, String terminalAddrStr, int nTerminalPorts)
	throws IOException, DomIOException
	{
		super(cwd,new SocketSerialCom(terminalAddrStr, nTerminalPorts));

	}

}
