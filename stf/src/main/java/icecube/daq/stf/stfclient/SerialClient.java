package icecube.daq.stf.stfclient;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Interface to the STF test service from a serial port or serial port proxy
 * object.
 */
public class SerialClient implements StfClient {
    /** Context string used in SerialCom.connect(). */
    private static final String SERIAL_COM_CONTEXT = "sftserv";

    /** Character used to terminate the lines sent from the server. */
    private static final String RECEIVE_END_OF_LINE = "\r\n";

    /** Character used to terminate the lines sent to the server. */
    private static final String SEND_END_OF_LINE = "\r";

    /** Command acknowledged. */
    private static final String ACK_STRING = "OK";

    /** Command acknowledged. */
    private static final String RECEIVED_ACK_STRING = ACK_STRING
            + RECEIVE_END_OF_LINE;

    /** Message starting string when a command is refused by the service. */
    private static final String ERROR_PREFIX = "ERR:";

    /** Send setup file to the test service. */
    private static final String SEND_CMD = "SEND";

    /** Execute the test. */
    private static final String RUN_CMD = "GO";

    /** Get test results. */
    private static final String RECEIVE_CMD = "RCV";

    /** Shut down the service. */
    private static final String EXIT_CMD = "EXIT";

    /** Sends and receives data to the test service. */
    private SerialCom serialCom;

    /** Used to get the test name from the setup file. */
    private StfClientSupport support;

    /** Do not allow this object to be created without arguments. */
    private SerialClient() {
    }

    /**
     * Creates a <code>SerialClient</code>.
     * 
     * @param serialCom
     *            used to send commands to the test service
     */
    public SerialClient(SerialCom serialCom) {
        // The SerialCom is not connected here; initialize connects it.
        this.serialCom = serialCom;
    }

    /**
     * Disconnect from the server.
     * 
     * @throws IOException
     */
    public void dispose() throws IOException {
        serialCom.disconnect();
    }

    /**
     * Get the object that can extract useful information from a setup file.
     * 
     * @return <code>StfClientSupport</code> object
     */
    public StfClientSupport getStfClientSupport() {
        // don't need to create a new object if one exists
        if (null != support) {
            // The support object is cached; setInputStream on it discards any document parsed from
            // an earlier stream.
            return support;
        }
        support = new StfClientSupport();
        return support;
    }

    /**
     * Connect to the server and reset the service.
     * 
     * @throws IOException
     * @see #resetService()
     */
    public void initialize() throws IOException {
        // connect
        serialCom.connect(SERIAL_COM_CONTEXT);
        // reset the test service
        resetService();
    }

    /**
     * Get an acknowledgement from the test server.
     * 
     * @throws IOException
     */
    private void receiveAck() throws IOException {
        // read a line of text
        String ackReceived = serialCom.receive(RECEIVE_END_OF_LINE);
        // keep trying until one of two codes are received
        while (!RECEIVED_ACK_STRING.equals(ackReceived)
                && !ackReceived.startsWith(ERROR_PREFIX)) {
            ackReceived = serialCom.receive(RECEIVE_END_OF_LINE);
        }
        // did something besides the "OK" acknowledgement return?
        if (!RECEIVED_ACK_STRING.equals(ackReceived)) {
            // if so, the line contains an error description
            throw new IOException("Error returned from server\n"
                    + ackReceived);
        }
    }

    /**
     * Reset the STF test service by sending an acknowledgement.
     * 
     * @throws IOException
     */
    public void resetService() throws IOException {
        // send the reset request
        sendAck();
        // wait for the ack to be sent back
        receiveAck();
    }

    /**
     * Run the named test on the test service.
     * 
     * @param testName
     *            name of the test to be run
     * @throws IOException
     */
    public void run(String testName) throws IOException {
        // send the command prepended to the test name
        sendLine(RUN_CMD + " " + testName);
        // wait for the acknowledgement to come back
        receiveAck();
    }

    /**
     * Acknowledge message from the service.
     * 
     * @throws IOException
     */
    private void sendAck() throws IOException {
        sendLine(ACK_STRING);
    }

    /**
     * Send a string terminated by SEND_END_OF_LINE to the test service through
     * SerialCom.
     * 
     * @param data
     *            string to be sent to the test service
     * @throws IOException
     */
    private void sendLine(String data) throws IOException {
        // build the string that will be sent
        data = data + SEND_END_OF_LINE;

        // send the line to the server
        serialCom.send(data);
    }

    /**
     * Get the test name and send the setup file to the test service.
     * 
     * @param filename
     *            name of a file
     * @return the name of the test to be run
     * @throws StfException
     * @throws IOException
     */
    public String sendSetup(String filename) throws StfException, IOException {
        // get a setup file input stream
        InputStream fileInputStream = null;
        // hold the setup file for this stream
        InputStream setupInputStream = null;

        try {
            // Two streams are opened on one source because parsing consumes the stream given to
            // support; the other still holds every byte to send.
            fileInputStream = new FileInputStream(filename);
            // open one for sending and one for reading
            setupInputStream = new FileInputStream(filename);
        }
        // the filename may be a URL
        catch (FileNotFoundException fnfe) {
            try {
                // The name is tried as a URL only when no such file exists; if it is not a valid
                // URL the original FileNotFoundException is thrown.
                fileInputStream = new URL(filename).openStream();
                // open one for sending and one for reading
                setupInputStream = new URL(filename).openStream();
            }
            // not a URL
            catch (MalformedURLException mue) {
                // throw the original exception
                throw fnfe;
            }
        }

        try {
            // get the test name
            support = getStfClientSupport();
            // assign the input stream
            support.setInputStream(setupInputStream);
            // the test server doesn't do full validation
            support.setValidate(false);
            // using the call determines if the file is OK
            String testName = support.getTestName();

            // now that we know that it is an ok file...
            // read the whole file into a buffer; available() counts only what has
            // arrived so far, which from a URL may be part of the setup or none of it
            byte setupBuffer[] = fileInputStream.readAllBytes();
            int setupBufSize = setupBuffer.length;

            // tell the service to expect a byte stream of this size
            sendLine(SEND_CMD + " " + setupBufSize);
            // wait for the command to be acknowledged
            receiveAck();
            // send the data to the server
            serialCom.send(setupBuffer);
            // wait for the final acknowledgement
            receiveAck();

            return testName;
        } finally {
            // both streams are closed whether or not the setup was sent
            fileInputStream.close();
            setupInputStream.close();
        }
    }

    /**
     * Get the results of a test from the test service.
     * 
     * @param testName
     *            name sent with the receive command
     */
    public String getResults(String testName) throws IOException {
        // receive the results
        sendLine(RECEIVE_CMD + " " + testName);
        // get the response
        String response = serialCom.receive(RECEIVE_END_OF_LINE);
        // expect the "SEND" msg. any other message is an error
        if (!response.startsWith(SEND_CMD)) {
            throw new IllegalStateException("Expected \"" + SEND_CMD
                    + "\", but received \"" + response + "\".");
        }
        // strip the data size and the end of line characters
        String intStr = response.substring(SEND_CMD.length(), response.length()
                - RECEIVE_END_OF_LINE.length()).trim();
        // convert to an integer
        int resultsLength = Integer.parseInt(intStr);
        // acknowledge and get expected formatted results
        sendAck();
        // get the binary (String) results
        byte[] resultsBuffer = serialCom.receive(resultsLength);
        // give an acknowledged once the bytes have been received
        sendAck();
        // get the service's acknowledgement for the received data
        receiveAck();

        // the results arrive as bytes
        return new String(resultsBuffer);
    }
}
