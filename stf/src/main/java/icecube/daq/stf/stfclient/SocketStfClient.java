package icecube.daq.stf.stfclient;

import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;

/**
 * Use SerialCom to interface with the test service.
 */
public class SocketStfClient {
    /** Do not allow this object to be created without arguments. */
    private SocketStfClient() {
    }

    /**
     * Use the command line interface to send a setup file to the test service.
     * 
     * @param argv
     *            command line argument vector
     * @throws StfException
     * @throws IOException
     */
    public static void main(String[] argv) throws StfException, IOException {
        // must accept at least two arguments
        if (2 > argv.length) {
            System.err
                    .println("usage: SocketStfClient host port [-send file | -go testname | -rcv test file]");
            return;
        }
        // skip over the first two args
        String[] newArgv = new String[argv.length - 2];
        // create the client objects
        SocketSerialCom socketClient = new SocketSerialCom(argv[0], Integer
                .parseInt(argv[1]));
        SerialClient serialClient = new SerialClient(socketClient);
        CmdStfClient cmdClient = new CmdStfClient(serialClient);
        // discard the host and port values
        System.arraycopy(argv, 2, newArgv, 0, argv.length - 2);
        // execute the commands
        cmdClient.execute(newArgv);
    }
}
