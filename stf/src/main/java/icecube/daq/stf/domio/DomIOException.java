/*
 * An IOException subtype that keeps its own message for DOM state errors.
 */
package icecube.daq.stf.domio;

import java.io.IOException;

public class DomIOException extends IOException
{
	private String message;
	
	public DomIOException(String message)
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}
	
}
