/*
 * Represents the five logging levels as a fixed set of shared instances, since both constructors
 * are private. Each instance carries an int value. The parallel VALUES, DESCRIPTIONS and levels
 * arrays are kept in the same order. That lets toLogLevel turn a raw value into its shared
 * instance and lets toString turn an instance into its text, both through the linear search in
 * getIndex.
 */
package icecube.daq.domhub.common.messaging;

public final class LogLevel implements Comparable
{
	private static final int              DEBUG_VALUE   = 3;
	private static final int              ERROR_VALUE   = 6;
	private static final int              FATAL_VALUE   = 7;
	private static final int              INFO_VALUE    = 4;
	private static final int              WARN_VALUE    = 5;
        private static final int[]            VALUES        =
              { DEBUG_VALUE, INFO_VALUE, WARN_VALUE, ERROR_VALUE, FATAL_VALUE };
	private static final int              NUMBER_LEVELS = VALUES.length;
	private static final String           TAIL_STRING   = " logging level";
	private static final String[]         DESCRIPTIONS =
	{
		"Debug" + TAIL_STRING,
		"Info"  + TAIL_STRING,
		"Warning" + TAIL_STRING,
		"Error" + TAIL_STRING,
	    "Fatal" + TAIL_STRING
	};
	public static final LogLevel          DEBUG         = new LogLevel( DEBUG_VALUE );
	public static final LogLevel          ERROR         = new LogLevel( ERROR_VALUE );
	public static final LogLevel          FATAL         = new LogLevel( FATAL_VALUE );
	public static final LogLevel          INFO          = new LogLevel( INFO_VALUE  );
	public static final LogLevel          WARN          = new LogLevel( WARN_VALUE  );
	/**
	 * Declared after the five constants, so static initialization fills it with those instances
	 * rather than with nulls.
	 */
	private static final LogLevel[]       levels         =
	       new LogLevel[]{ DEBUG, INFO, WARN, ERROR, FATAL };
	private int                           level;


	private LogLevel() {}


	private LogLevel( final int level ) { this.level = level; }


	public int compareTo( final Object object )
	{
		// Orders by raw value: DEBUG (3) against FATAL (7) gives -4, and an argument that is not a
		// LogLevel fails the cast.
		return ( level - ((LogLevel)object).level );
	}


	// Returns NUMBER_LEVELS when the value is not a known level.
	private static final int getIndex( final int level )
	{
	int                                  index;


		for ( index = 0; ( NUMBER_LEVELS != index ) && ( VALUES[index] != level );
		      index++ );
		return index;
	}


	static final LogLevel toLogLevel( final int level )
	{
	int                                  index = getIndex( level );


		// For example, 5 is found at index 2 and yields WARN, while 2 runs the search to index 5
		// and is rejected here.
		if ( NUMBER_LEVELS <= index ) throw
		   new IllegalArgumentException
		   ("Specified level, " + level + ", is not a legal logging level value.");
		return levels[index];
	}


	public String toString() { return DESCRIPTIONS[getIndex(level)]; }


}
