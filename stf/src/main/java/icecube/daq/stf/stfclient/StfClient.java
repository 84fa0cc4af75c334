package icecube.daq.stf.stfclient;

import java.io.IOException;

/**
 * Interface to the STF test service.
 */
public interface StfClient {

    /**
     * Force the test service to exit.
     * 
     * @throws IOException
     *             if there is a communication error
     */
    public void resetService() throws IOException;

    /**
     * Do what's necessary to stop the client or service.
     * 
     * @throws IOException
     */
    public void dispose() throws IOException;

    /**
     * Do what's necessary to make sure the client or service is in a known
     * state before use.
     * 
     * @throws IOException
     *             if there is a communication error
     */
    public void initialize() throws IOException;

    /**
     * Execute the test with the specified name.
     * 
     * @param testName
     *            name of the test
     * @throws StfException
     *             if the run was not successful
     * @throws IOException
     *             if there is a communication error
     */
    public void run(String testName) throws StfException, IOException;

    /**
     * Set up enough of the client or service to run a test specified in a setup
     * file.
     * 
     * @param setupFodder
     *            resource to be used to find the setup file
     * @return name of the test specified in the setup file
     * @throws IOException
     * @throws StfException
     */
    public String sendSetup(String setupFodder) throws StfException,
            IOException;

    /**
     * Get the results produced by the test service.
     * 
     * @param resultsFodder
     *            resource to be used to find the results
     * @return the results as a string
     * @throws IOException
     *             if there is a communication error
     */
    public String getResults(String resultsFodder) throws IOException;
}
