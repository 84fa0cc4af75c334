/*
 * Represents the status codes a service can report as a fixed set of shared instances, since both
 * constructors are private. Each instance keeps its raw int. VALUES, DESCRIPTIONS and levels are
 * parallel arrays in the same order. The index that getIndex finds for a raw value picks both the
 * shared instance in toServiceStatus and the text in toString. The raw values are not contiguous,
 * so lookup searches VALUES rather than indexing by value.
 */
package icecube.daq.domhub.common.messaging;

public final class ServiceStatus
{
	private static final int              SUCCESS_VALUE               = 1;
	private static final int              UNKNOWN_SERVICE_VALUE       = 2;
	private static final int              SERVICE_STACK_FULL_VALUE    = 3;
	private static final int              UNKNOWN_FUNCTION_VALUE      = 4;
	private static final int              SERVICE_PROTOCOL_ERROR_VALUE= 5;
	private static final int              DATA_NOT_FOUND_VALUE        = 6;
	private static final int              SERVICE_SPECIFIC_ERROR_VALUE= 8;
        /**
         * This order must match DESCRIPTIONS and levels; a new status has to be added at the same
         * position in all three arrays.
         */
        private static final int[]            VALUES                      =
              { SUCCESS_VALUE,
	            UNKNOWN_SERVICE_VALUE,
	            SERVICE_STACK_FULL_VALUE,
	            UNKNOWN_FUNCTION_VALUE,
	            SERVICE_PROTOCOL_ERROR_VALUE,
	            DATA_NOT_FOUND_VALUE,
	            SERVICE_SPECIFIC_ERROR_VALUE
	          };
	private static final int              NUMBER_STATUSES= VALUES.length;
	private static final String[]         DESCRIPTIONS =
	{
		"Success",
		"Unknown service requested",
		"Requested service has a full stack",
		"Unknown function requested",
		"Requested service could not understand request - protocol error",
		"Requested function expected data it never received",
		"Service specific error"
	};
	public static final ServiceStatus     SUCCESS       = new ServiceStatus( SUCCESS_VALUE );
	public static final ServiceStatus     UNKNOWN_SERVICE = new ServiceStatus( UNKNOWN_SERVICE_VALUE );
	public static final ServiceStatus     SERVICE_STACK_FULL = new ServiceStatus( SERVICE_STACK_FULL_VALUE );
	public static final ServiceStatus     UNKNOWN_FUNCTION = new ServiceStatus( UNKNOWN_FUNCTION_VALUE );
	public static final ServiceStatus     SERVICE_PROTOCOL_ERROR = new ServiceStatus( SERVICE_PROTOCOL_ERROR_VALUE );
	public static final ServiceStatus     DATA_NOT_FOUND= new ServiceStatus( DATA_NOT_FOUND_VALUE );
	public static final ServiceStatus     SERVICE_SPECIFIC_ERROR = new ServiceStatus( SERVICE_SPECIFIC_ERROR_VALUE);
	/**
	 * Declared after the constants, so static initialization stores the instances rather than
	 * nulls.
	 */
	private static final ServiceStatus[]  levels         =
	       new ServiceStatus[]{ SUCCESS,
	                            UNKNOWN_SERVICE,
	                            SERVICE_STACK_FULL,
	                            UNKNOWN_FUNCTION,
	                            SERVICE_PROTOCOL_ERROR,
	                            DATA_NOT_FOUND,
	                            SERVICE_SPECIFIC_ERROR
	                          };
	private int                           status;


	private ServiceStatus() {}


	private ServiceStatus( final int status ) { this.status = status; }


	// Returns NUMBER_STATUSES when the value is not a known status.
	private static final int getIndex( final int status )
	{
	int                                  index;


		// Scans up to seven entries; an unknown value ends the loop with index equal to
		// NUMBER_STATUSES.
		for ( index = 0; ( NUMBER_STATUSES != index ) && ( VALUES[index] != status );
		      index++ );
		return index;
	}


	/**
	 * Package-private, so only this package turns raw codes into statuses. The result is always
	 * one of the shared constants, so callers can compare statuses by reference.
	 */
	static final ServiceStatus toServiceStatus( final int status )
	{
	int                                  index = getIndex( status );


		// For example, 8 is found at index 6 and yields SERVICE_SPECIFIC_ERROR, while 7 is absent,
		// ends at index 7 and is rejected.
		if ( NUMBER_STATUSES <= index ) throw
		   new IllegalArgumentException
		   ("Specified status, " + status + ", is not a service status value.");
		return levels[index];
	}


	/**
	 * Looks up the text by this instance's raw value, so each constant prints the description at
	 * its own position.
	 */
	public String toString() { return DESCRIPTIONS[getIndex(status)]; }


}
