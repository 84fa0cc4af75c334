/*
 * Holds one reply as an immutable record of a logging level, a service status, an optional byte
 * payload and a one-byte service error code. The full constructor validates these together, and
 * the shorter ones delegate to it with a zero error code. The payload is copied on the way in and
 * on the way out, so no caller shares the stored array.
 */
package icecube.daq.domhub.common.messaging;

public final class Response
{
	/**
	 * Shared empty array stored when no payload is given; it is never handed out directly because
	 * getData copies it.
	 */
	private static final byte[]           NO_DATA = new byte[] {};
	private LogLevel                      loggingLevel;
	private ServiceStatus                 serviceStatus;
	private byte[]                        data;
	private byte                          serviceError;


	private Response() {}


	public Response( final LogLevel level, final ServiceStatus status )
	{
		this( level, status, null, (byte)0 );
	}


	public Response( final LogLevel level, final ServiceStatus status, final byte[] data )
	{
		this( level, status, data, (byte)0 );
	}


	public Response
		   (
		      final LogLevel                  loggingLevel,
		      final ServiceStatus             serviceStatus,
		      final byte[]                    data,
		      final byte                      serviceError
		   )
	{
		if ( null == loggingLevel ) throw
		   new IllegalArgumentException
		   ( "No logging level associated with the response."  );
		if ( null == serviceStatus ) throw
		   new IllegalArgumentException
		   ( "No service status associated with the response." );
		// A non-zero error code is accepted only with SERVICE_SPECIFIC_ERROR; a zero code passes
		// with any status.
		if( !ServiceStatus.SERVICE_SPECIFIC_ERROR.equals( serviceStatus ) && 0 != serviceError ) throw
		   new IllegalArgumentException
		   ( "Service status must be 'service specified error' for a non-zero value for serviceError" );
		// A null payload becomes empty, so getData and toString can read data.length without a
		// null check.
		if ( null == data ) this.data = NO_DATA;
		else { int length = data.length;
			   this.data = new byte[ length ];
		       System.arraycopy( data, 0, this.data, 0, length );
		}
		this.loggingLevel  = loggingLevel;
		this.serviceStatus = serviceStatus;
		this.serviceError  = serviceError;
	}


	public byte[] getData()
	{
		int length = data.length;
	    // Builds a fresh copy on each call, so changing the returned array leaves this response
	    // untouched.
	    byte[] dataCopy = new byte[ length ];


			System.arraycopy( data, 0, dataCopy, 0, length );
			return dataCopy;
	}


	public LogLevel getLogLevel() { return loggingLevel; }


	public byte getServiceSpecificError() { return serviceError; }


	public ServiceStatus getServiceStatus() { return serviceStatus; }


	public String toString()
	{
	String                               dataRepresentation;


		// Chooses singular or plural wording: a 1-byte payload reads "1 byte", and a 3-byte
		// payload reads "3 bytes".
		if ( 0 == data.length ) dataRepresentation = "no bytes";
		else if ( 1 == data.length ) dataRepresentation = "1 byte";
		else dataRepresentation = data.length + " bytes";
		return new String( "A DOM response with a " + loggingLevel.toString() +
		                   " and a service status of " + serviceStatus.toString() +
		                   ", and " + dataRepresentation + " of data." );
	}


}
