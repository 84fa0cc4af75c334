package icecube.daq.stf.stfclient;

import static org.junit.Assert.*;

import icecube.daq.domhub.common.messaging.SocketSerialCom;
import icecube.daq.stf.StandIns;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The STF clients against a simulated DOM in its test service.
 */
public class StfClientsTest
{
    static final String SETUP = new File(StandIns.ROOT,
        "005_stfappatwd/std-atwd-tests/atwd_pulser.xml").getPath();

    @BeforeClass
    public static void startTestService()
        throws Exception
    {
        StandIns.doms(15400, new String[] { "40A" }, false);
        SocketSerialCom com = new SocketSerialCom("localhost", 15400);
        com.connect("test");
        com.send("stf\r");
        com.receive("stf\r\n");
        com.disconnect();
    }

    @Test
    public void socketClientSendsRunsAndPrintsResults()
    {
        String out = StandIns.output(new Runnable() {
                public void run() {
                    try {
                        SocketStfClient.main(new String[] {
                            "localhost", "15400", "-send", SETUP,
                            "-go", "atwd_pulser", "-rcv", "atwd_pulser",
                            "out.xml" });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        assertTrue(out, out.startsWith("<stf:result") &&
                   out.contains("<clock_mhz>20</clock_mhz>") &&
                   out.contains("<boardID>00000000400a</boardID>"));
    }

    @Test
    public void swingClientRunsTheTestItsSetupNames()
        throws Exception
    {
        SerialClient client =
            new SerialClient(new SocketSerialCom("localhost", 15400));
        client.initialize();
        SwingStfClient panel = new SwingStfClient(client);
        JFrame frame = new JFrame("STF client");
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);

        panel.setupText.setText(SETUP);
        panel.setupText.postActionEvent();
        assertEquals("atwd_pulser", panel.currentTest);

        JButton execute = (JButton) StandIns.find(panel, JButton.class,
                                                  "Execute atwd_pulser");
        execute.doClick();
        assertTrue(panel.log.getText(),
                   panel.log.getText().contains("Executed atwd_pulser."));
        frame.dispose();
        client.dispose();
    }
}
