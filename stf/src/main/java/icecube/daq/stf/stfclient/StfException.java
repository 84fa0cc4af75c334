package icecube.daq.stf.stfclient;

/**
 * Exception thrown by the STF client classes.
 */
public class StfException extends Exception {


    /**
     * Creates a new instance of <code>StfException</code>.
     */
    public StfException() {
    }


    /**
     * Constructs an instance of <code>StfException</code> with the specified
     * detail message.
     * 
     * @param msg
     *            the detail message
     */
    public StfException(String msg) {
        // StfClientSupport.getTestName throws this with its message when a file fails the setup
        // checks.
        super(msg);
    }
}
