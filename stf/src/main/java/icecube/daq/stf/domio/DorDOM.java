/*
 * A DirectDOM whose serial line is a DORSerialCom built from the same cwd string.
 */
package icecube.daq.stf.domio;

import icecube.daq.stf.dorutil.DORSerialCom;

import java.io.IOException;

public class DorDOM extends DirectDOM {

 
	public DorDOM(String cwd) throws IOException {
		super(cwd,new DORSerialCom(cwd));
		
	}

	
}
