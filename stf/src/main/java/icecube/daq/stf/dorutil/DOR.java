/*
 * Discovers DOR cards and their wire pairs by walking directories under the domhub driver's /proc
 * tree, and controls them by reading and writing small text files there. getCards turns each
 * subdirectory, in name order, into a DefaultDORCard, which in turn makes a DefaultDORPair for
 * each of its own subdirectories. Pair status queries read one status file and look for a fixed
 * negative token, while power and softboot write short words such as "on", "off" or "reset". The
 * static power switch first requires the driver directory and its bufsiz file, then acts only when
 * at least one pair reports being plugged in.
 */
package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/** Static class providing management of the DOR card */
public class DOR
{
    /** Logging capacility */
    private static Logger logger = Logger.getLogger("icecube.daq.stf.dorutil");
    /** Location of DOR card access */
    public static final String DRIVER_PATH = "/proc/driver/domhub/";
    /**
     * Written with "on" or "off" by the static power method; DefaultDORPair.power writes to its
     * own per-pair file instead.
     */
    public static final String POWER_PATH =
        DRIVER_PATH + "pwrall";
    /** FPGA string */
    public static final String FPGA_STRING = "FREV";
    /** String notifying if plugged */
    public static final String PLUGGED_STRING = "is-plugged";
    /** String to power */
    public static final String POWER_STRING = "pwr";
    /** String to initiate softboot */
    public static final String SOFTBOOT_STRING = "softboot";
    /** Flag to enable setting of blocking mode */
    public static final String BLOCKING_FILE =
        DRIVER_PATH + "blocking";
    /** Inactive power indication */
    public static final String NEGATIVE_POWER_INDICATOR = "off.";
    /** Unplugged status */
    public static final String NEGATIVE_PLUGGED_INDICATOR = "not";
    /** No DOM communicating */
    public static final String NEGATIVE_COMMUNICATING_INDICATOR = "NOT";
    /** Buffer size variable */
    public static final String BUFFER_SIZE_STRING = "bufsiz";

    /**
     * Checks if the DOR driver is detected
     * @return <CODE>true</CODE> if the DOR driver is found
     */
    public static boolean isDriverAvailable()
    {
        // Only existence is tested, so a path that exists but cannot be listed still counts as
        // available.
        if( new File( DRIVER_PATH ).exists() )
            return true;
        return false;
    }

    /**
     * Is buffer size supported
     * @return <CODE>true</CODE> if buffer size is supported
     */
    public static boolean isBufsizSupported()
    {
        // The bufsiz file's presence acts as the gate for bufferSize, the static power method and
        // getSerialCom.
        if( !new File( DRIVER_PATH + BUFFER_SIZE_STRING ).exists() )
            return false;
        return true;
    }

    /**
     * Set Blocking mode for reads
     * @param blocking <CODE>true</CODE> to turn on blocking
     */
    public static void setBlocking( boolean blocking )
        throws IOException
    {
        // FileWriter with append false truncates the file; if it cannot be opened, the IOException
        // reaches the caller unchanged.
        PrintWriter out =
            new PrintWriter( new FileWriter( BLOCKING_FILE, false), false );
        if( blocking )
        {
            out.println( "1" );
        }
        else
        {
            out.println( "0" );
        }
        out.flush();
        out.close();
    }

    /**
     * Get buffer size
     * @return size
     */
    public static int bufferSize()
    {
        // -1 is the sentinel both for a driver without bufsiz and for a failed read.
        if( !isBufsizSupported() ) return -1;

        try
        {
            BufferedReader in =
                new BufferedReader( new FileReader( DRIVER_PATH +
                        BUFFER_SIZE_STRING ) );
            String line = in.readLine();
            in.close();
            // Only the first line is parsed, so a file holding "4096" returns 4096; a non-numeric
            // line raises NumberFormatException, which is not caught here.
            return Integer.parseInt( line );
        }
        catch( IOException ioe )
        {
            return -1;
        }
    }

    /**
     * Return flag if any cabled hubs.
     *
     * @return true if any pair is cabled.
     */
    public static boolean hasCabledPairs() throws DHDriverException
    {
        // getCards(false) is used so this check does not log or read FPGA revisions; both loops
        // stop at the first plugged pair, and an isPluggedIn failure propagates as
        // DHDriverException.
        boolean hasPlugin = false;
        Iterator<?> cards = getCards(false).iterator();

        while(cards.hasNext() && !hasPlugin)
        {
            DORCard card = (DORCard)cards.next();
            Iterator pairs = card.getPairs().iterator();

            while(pairs.hasNext() && !hasPlugin)
            {
                DORPair pair = (DORPair)pairs.next();
                if(pair.isPluggedIn()){ hasPlugin = true; }
            }
        }

        return hasPlugin;
    }

    /**
     * Get all cards, logging each card found
     * @return <CODE>List</CODE> of <CODE>DORCard</CODE> objects
     */
    public static LinkedList getCards() throws DHDriverException
    {
        // Public entry point; it logs every card and so also reads each card's FPGA revision file.
        return getCards(true);
    }

    /**
     * Checks run in order: driver present, bufsiz present, then at least one cabled pair; with no
     * cabled pair it returns without writing anything.
     */
    public static void power(boolean onoff) throws DHDriverException
    {
        if ( ! isDriverAvailable()) {
            logger.error("DHDriver not detected");
            throw new DHDriverException();
        }

        if ( ! isBufsizSupported()) {
            logger.error("DHDriver obsolete....refusing to alter power state");
            throw new DHDriverException();
        }


        // Only change the power state if one or more pairs are cabled.
        if (! hasCabledPairs()) return;

        File f = new File(POWER_PATH);
        PrintWriter out;
        String onoffStr;

        // Only the opening of the file can fail here; that failure becomes DHDriverException.
        try{
            out = new PrintWriter(new FileWriter(f, false), false);
            onoffStr = (onoff ? "on" : "off");
        } catch(IOException ioe) {
            throw new DHDriverException();
        }

        // The word is written without a newline, and unlike DefaultDORPair.power the state is not
        // read back afterwards.
        out.print(onoffStr);
        out.flush();
        out.close();
    }

    /**
     * Get all cards
     *
     * @param log - a flag indicating whether the information should be logged
     *        through a "logger" object
     *
     * @return <CODE>List</CODE> of <CODE>DORCard</CODE> objects
     */
    private static LinkedList getCards(boolean log) throws DHDriverException
    {
        if( !isDriverAvailable() )
        {
            logger.error( "DHDriver not detected" );
            throw new DHDriverException();
        }
        File sF = new File( DRIVER_PATH );
        LinkedList a = new LinkedList();
        File[] files = sF.listFiles();
        // A TreeSet orders the entries by pathname comparison, which is lexicographic, so "card0"
        // precedes "card1" but a name ending "10" would sort before one ending "2".
        TreeSet<File> orderedByName = new TreeSet<File>();
        for( int j = 0; j < files.length; j++ )
        {
            orderedByName.add( files[j] );
        }

        Iterator<File> fileItr = orderedByName.iterator();

        while( fileItr.hasNext() )
        {
            File f = fileItr.next();
            // Plain files in the driver directory, such as bufsiz, blocking and pwrall, are
            // skipped; only directories become cards.
            if( f.isDirectory() )
            {
                DORCard pair = new DefaultDORCard( f );
                a.add( pair );
                if (log)
                {
                    // getFpgaVersion runs only when logging, so a missing or malformed revision
                    // file makes getCards(true) throw but leaves getCards(false) unaffected.
                    logger.info( "Found DOR card at " + f.getAbsolutePath()
                              + " with FPGA revision " + pair.getFpgaVersion() );
                }
            }
        }
        return a;
    }


    /**
     * Default DOR card implementation
     */
    private static class DefaultDORCard implements DORCard
    {
        private List pairs;
        private int number;
        private String path;
        public DefaultDORCard( File f)
        {
            // A trailing slash is ensured so status file names can be appended directly to path.
            path = f.getAbsolutePath();
            if( !path.endsWith( "/" ) )
            {
                path += "/";
            }
            // The card number is the last character of the directory path, so a directory ending
            // in "3" gives 3; only one digit is read, and a non-digit ending throws
            // NumberFormatException.
            number = Integer.parseInt( f.getAbsolutePath().substring( f.
                    getAbsolutePath().length() - 1 ) );
            pairs = new LinkedList();
            // Pair subdirectories are ordered by name in the same way as cards, and each pair
            // receives this card's number.
            File[] files = f.listFiles();
            TreeSet<File> orderedByName = new TreeSet<File>();
            for( int j = 0; j < files.length; j++ )
            {
                orderedByName.add( files[j] );
            }
            Iterator<File> fileItr = orderedByName.iterator();
            while( fileItr.hasNext() )
            {
                File file = fileItr.next();

                if( file.isDirectory() )
                {
                    pairs.add( new DefaultDORPair( file , number) );
                }
            }
        }

        public List getPairs()
        {
            return pairs;
        }

        public int getNumber()
        {
            return number;
        }

        public String getFpgaVersion() throws DHDriverException
        {
            try
            {
                // Reads the file named "frev" (the lower-cased FPGA_STRING) and scans for a line
                // whose first space-separated token is "FREV", returning the second token; for
                // example, "FREV 1234" yields "1234".
                BufferedReader in = new BufferedReader( new FileReader( path +
                        FPGA_STRING.toLowerCase() ) );
                String line = in.readLine();
                while(line != null)
                {
                    StringTokenizer st = new StringTokenizer( line," " );
                    // A blank line, or a matching line with no second token, makes nextToken throw
                    // NoSuchElementException, which is reported as DHDriverException below.
                    if( st.nextToken().equals( FPGA_STRING ) )
                    {
                        in.close();
                        return st.nextToken();
                    }
                    line = in.readLine();
                }
                in.close();
            }

            catch( IOException ioe )
            {
                logger.error(  "Error parsing DHDriver files"+ ioe );
                throw new DHDriverException();
            }
            catch( NoSuchElementException eoe )
            {
                logger.error(   "Error parsing DHDriver files"+ eoe );
                throw new DHDriverException();
            }

            // Reached when the file ends without any line starting with "FREV".
            logger.error( "Error parsing DHDriver files" );
            throw new DHDriverException();
        }
    }

    /**
     * Default DOR pair implementation
     */
    private static class DefaultDORPair implements DORPair
    {
        private int number;
        private int cardNumber;
        private String path;

        public DefaultDORPair(File f, int card)
        {
            cardNumber = card;
            // The pair number comes from the last character of its directory path, exactly as the
            // card number does.
            number = Integer.parseInt( f.getAbsolutePath().substring( f.
                    getAbsolutePath().length() - 1 ) );
            path = f.getAbsolutePath();
            if( !path.endsWith( "/" ) )
            {
                path += "/";
            }
        }

        public int getCardNumber()
        {
            return cardNumber;
        }

        public int getNumber()
        {
            return number;
        }

        public String getDevFile( int dom )
        {
            // Card 1, pair 0, dom 0 gives "/dev/dhc1w0dA"; dom 1 gives the "B" device, and any
            // other value throws IndexOutOfBoundsException.
            String devFile = "/dev/dhc" + cardNumber + "w" + number + "d";
            if( dom == 0 )
            {
                devFile += "A";
            }
            else if( dom == 1 )
            {
                devFile += "B";
            }
            else
            {
                throw new IndexOutOfBoundsException();
            }
            return devFile;
        }

        public DORSerialCom getSerialCom( int dom ) throws IOException
        {
            // This refuses to build the object by throwing IllegalStateException, an unchecked
            // exception rather than the declared IOException.
            if( !isBufsizSupported() )
            {
                throw new IllegalStateException
                    ( "Cannot create SerialCom object....buffer size is unknown" );
            }
            // The descriptor is the card digit, the pair digit, then A or B, so card 1, pair 0,
            // dom 0 gives "10A", which DORSerialCom.connect splits one character per field; here
            // any dom other than 0 maps to "B".
            String sDom = "";
            sDom += cardNumber;
            sDom += number;
            sDom += (dom == 0 ? "A" : "B");
            return new DORSerialCom( sDom );
        }

        /**
         * Reads the first line of domA/is-communicating or domB/is-communicating, and any whole
         * token equal to "NOT" gives false; the match is case-sensitive, so "not" or "NOT." leaves
         * the result true.
         */
        private boolean hasDom( int dom ) throws DHDriverException
        {
            boolean has = true;
            try
            {

                BufferedReader in;
                if( dom == 0 )
                {
                    in =
                        new BufferedReader( new FileReader( path +
                                "dom" + "A" +
                                "/is-communicating" ) );
                }
                else if( dom == 1 )
                {
                    in =
                        new BufferedReader( new FileReader( path +
                                "dom" + "B" +
                                "/is-communicating" ) );
                }
                else
                {
                    // The IndexOutOfBoundsException is not caught by the IOException handler, so
                    // it reaches the caller directly.
                    throw new IndexOutOfBoundsException();
                }
                StringTokenizer st = new StringTokenizer( in.readLine()," " );
                in.close();
                while(st.hasMoreTokens())
                {
                    String line = st.nextToken();
                    if( line.equals( NEGATIVE_COMMUNICATING_INDICATOR ) )
                    {
                        has = false;
                    }
                }
            }

            catch( IOException ioe )
            {
                logger.error( "Error parsing DHDriver files"+ ioe );
                throw new DHDriverException();
            }
            return has;
        }

        public boolean hasDom0() throws DHDriverException
        {
            return hasDom( 0 );
        }

        public boolean hasDom1() throws DHDriverException
        {
            return  hasDom( 1 );
        }

        /**
         * Plugged unless the first line of is-plugged contains the exact token "not"; a file that
         * cannot be read becomes DHDriverException rather than false.
         */
        public boolean isPluggedIn() throws DHDriverException
        {
            boolean plug = true;
            try
            {
                BufferedReader in =
                    new BufferedReader( new FileReader( path +
                            PLUGGED_STRING ) );
                StringTokenizer st =
                    new StringTokenizer( in.readLine(), " " );
                in.close();
                while(st.hasMoreTokens())
                {
                    String line = st.nextToken();
                    if( line.equals( NEGATIVE_PLUGGED_INDICATOR ) )
                    {
                        plug = false;
                    }
                }
            }

            catch( IOException ioe )
            {
                logger.error( "Error parsing DHDriver files"+ ioe );
                throw new DHDriverException();
            }
            return plug;
        }

        /**
         * The negative token includes the period, so only "off." marks the pair unpowered, while a
         * bare "off" token leaves it reported as powered.
         */
        public boolean isPowered() throws DHDriverException
        {
            boolean power = true;
            try
            {
                BufferedReader in =
                    new BufferedReader( new FileReader( path +
                            POWER_STRING ) );
                StringTokenizer st =
                    new StringTokenizer( in.readLine(), " " );
                in.close();
                while(st.hasMoreTokens())
                {
                    String line = st.nextToken();
                    if( line.equals( NEGATIVE_POWER_INDICATOR ) )
                    {
                        power = false;
                    }
                }
            }

            catch( IOException ioe )
            {
                logger.error( "Error parsing DHDriver files"+ ioe );
                throw new DHDriverException();
            }
            return power;
        }

        public void power( boolean onoff ) throws DHDriverException
        {
            //try to set power
            try
            {
                // Writes to this pair's own pwr file, truncating it; the writer is closed before
                // the read-back below, so isPowered sees the new contents.
                PrintWriter out =
                    new PrintWriter( new FileWriter( path +
                            POWER_STRING
                            , false), false );
                if( onoff )
                {
                    out.print( "on" );
                }
                else
                {
                    out.print( "off" );
                }
                out.flush();
                out.close();
            }
            //couldnt write file, so will not work power
            catch( IOException ioe )
            {
                logger.error( "Error enabling power", ioe );
                throw new DHDriverException();
            }

            //try to see that power did not fail
            if( onoff != isPowered() )
            {
                logger.error( "Error enabling power" );
                throw new DHDriverException("Error enabling power");
            }
        }

        public void softboot( int dom ) throws DHDriverException
        {
            PrintWriter out;
            try
            {
                // Writing "reset" into domA/softboot or domB/softboot requests the boot; a dom
                // other than 0 or 1 throws IndexOutOfBoundsException, which is not converted to
                // DHDriverException.
                if( dom == 0 )
                {
                    out = new PrintWriter( new FileWriter( path +
                                "dom" + "A/" + SOFTBOOT_STRING, false ), false );
                }
                else if( dom == 1 )
                {
                    out = new PrintWriter( new FileWriter( path +
                                "dom" + "B/" + SOFTBOOT_STRING, false ), false );
                }
                else
                {
                    throw new IndexOutOfBoundsException();
                }
                out.print( "reset" );
                out.flush();
                out.close();
            }
            catch( IOException ioe )
            {
                logger.error(  "Error during softboot");
                throw new DHDriverException("Error during softboot");
            }
        }

    }
}
