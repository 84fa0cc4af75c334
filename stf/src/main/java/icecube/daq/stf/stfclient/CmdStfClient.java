package icecube.daq.stf.stfclient;

import java.io.IOException;

/**
 * Interface to the STF test service from command line options.
 */
public class CmdStfClient {
    /** Option that sends a setup file to the server; takes one value. */
    private static final String SEND_OPT = "-send";

    /** Option that runs a test on the server; takes one value. */
    private static final String RUN_OPT = "-go";

    /** Option that receives test results from the server; takes two values. */
    private static final String RECEIVE_OPT = "-rcv";

    /** Used to send and receive setup files and test results. */
    private StfClient client;

    /** Do not allow this object to be created without arguments. */
    private CmdStfClient() {
    }

    /**
     * Creates a <code>CmdStfClient</code>.
     * 
     * @param client
     *            client interface
     */
    public CmdStfClient(StfClient client) {
        this.client = client;
    }

    /**
     * Execute the commands specified in the array.
     * <p>
     * Each option must be followed by its value(s); the options may appear
     * in any order.
     * 
     * @param options
     *            array of options
     * @throws StfException
     * @throws IOException
     */
    public void execute(String[] options) throws StfException, IOException {
        int i;
        // check parameter format
        int optionCount = options.length;
        // This first pass only checks syntax, so a bad option is rejected before the client
        // connects or sends anything.
        for (i = 0; optionCount != i;) {
            // first look for the options that have ignored values
            if (optionCount != i + 1 && SEND_OPT.equals(options[i])) {
                i += 2;
            } else if (optionCount != i + 1 && RUN_OPT.equals(options[i])) {
                i += 2;
            }

            else if (optionCount != i + 1 && optionCount != i + 2
                    && RECEIVE_OPT.equals(options[i])) {
                i += 3;
            }

            // all other options are not recognized
            else {
                throw new IllegalArgumentException("Unknown option or value(s) "
                        + "\"" + options[i] + "\"");
            }
        }
        // initialize the client, then try to execute the option(s)
        try {
            // initialize runs once before the first option, then options run in the given order;
            // an empty array still connects and disconnects.
            for (client.initialize(), i = 0; optionCount != i;) {
                // all options operate in the same object
                if (SEND_OPT.equals(options[i])) {
                    // send setup and advance past this option
                    client.sendSetup(options[i + 1]);
                    i += 2;
                } else if (RUN_OPT.equals(options[i])) {
                    // run test and advance past this option
                    client.run(options[i + 1]);
                    i += 2;
                }

                // unknown options must have been removed before this
                else if (RECEIVE_OPT.equals(options[i])) {
                    // get results
                    System.out.println(client.getResults(options[i + 1]));
                    i += 3;
                } else {
                    // shouldn't get here
                    throw new IllegalArgumentException("Unknown option \""
                            + options[i] + "\"");
                }
            }
        } catch (IOException ioe) {
            // rethrow
            throw ioe;
        } catch (StfException se) {
            // rethrow
            throw se;
        }

        // clean up
        finally {
            // dispose runs even when initialize or an option throws.
            client.dispose();
        }
    }

}
