/*
 * Runs the command-line and Swing STF clients, and a client fetching its setup over HTTP, against
 * one DOM on port 15400. startTestService runs once for the whole class, so the DOM's state is
 * shared by all tests. SimulatedDOM keeps that state after a client disconnects, so the DOM stays
 * in its test service for every later connection. Each test sends its own setup before going or
 * receiving, so it does not depend on the order the tests run in.
 */
package icecube.daq.stf.stfclient;

import static org.junit.Assert.*;

import icecube.daq.domhub.common.messaging.SocketSerialCom;
import icecube.daq.stf.StandIns;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JFrame;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The STF clients against a simulated DOM in its test service.
 */
public class StfClientsTest
{
    /**
     * The setup names the test atwd_pulser, so SimulatedDOM will answer GO and RCV only for that
     * name once the setup is loaded.
     */
    static final String SETUP = new File(StandIns.ROOT,
        "stfappatwd/std-atwd-tests/atwd_pulser.xml").getPath();

    @BeforeClass
    public static void startTestService()
        throws Exception
    {
        StandIns.doms(15400, new String[] { "40A" }, false);
        SocketSerialCom com = new SocketSerialCom("localhost", 15400);
        com.connect("test");
        // At an iceboot prompt SimulatedDOM echoes each character, turning \r into \r\n, so the
        // echo stf\r\n shows the command arrived; the DOM then switches to its test service.
        com.send("stf\r");
        com.receive("stf\r\n");
        // Disconnecting is needed because SimulatedDOM serves only one client at a time.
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
                        // Runnable.run cannot throw checked exceptions, so they are wrapped.
                        throw new RuntimeException(e);
                    }
                }
            });
        // SimulatedDOM copies every setup parameter into its result, so clock_mhz comes from the
        // setup. The board ID matches DOMSimulator's default rule for 40A: 00000000 + 40 + 0 + a =
        // 00000000400a.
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
        // postActionEvent fires the field's action listeners as if Enter were pressed, which makes
        // the panel load the setup and take its test name.
        panel.setupText.postActionEvent();
        assertEquals("atwd_pulser", panel.currentTest);

        JButton execute = (JButton) StandIns.find(panel, JButton.class,
                                                  "Execute atwd_pulser");
        // doClick runs the action listeners on this thread before returning, so the log is checked
        // without waiting.
        execute.doClick();
        assertTrue(panel.log.getText(),
                   panel.log.getText().contains("Executed atwd_pulser."));
        frame.dispose();
        // Releases the connection so the DOM can accept the next test's client.
        client.dispose();
    }

    @Test
    public void setupFromAWebServerIsSentWhole()
        throws Exception
    {
        final byte[] setup = Files.readAllBytes(new File(SETUP).toPath());
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; getAddress then reports the port actually
        // bound.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost",
                                                                 0), 0);
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/", exchange -> {
                // Only the first request is delayed; any later one gets the whole body at once.
                boolean slow = requests.getAndIncrement() == 0;
                // The full length is announced up front, so a client that stops after the first
                // flushed chunk gets a truncated setup. SimulatedDOM rejects a truncated setup as
                // not a setup file.
                exchange.sendResponseHeaders(200, setup.length);
                OutputStream out = exchange.getResponseBody();
                // The setup file must be longer than 40 bytes, or this write throws.
                out.write(setup, 0, 40);
                out.flush();
                try {
                    Thread.sleep(slow ? 1000 : 0);
                } catch (InterruptedException e) {
                }
                out.write(setup, 40, setup.length - 40);
                exchange.close();
            });
        web.start();
        SerialClient client =
            new SerialClient(new SocketSerialCom("localhost", 15400));
        client.initialize();
        try {
            // sendSetup returns the setup's test name. Run then needs the DOM to have loaded the
            // whole setup, because GO fails when no setup names the test.
            assertEquals("atwd_pulser", client.sendSetup("http://localhost:" +
                web.getAddress().getPort() + "/atwd_pulser.xml"));
            client.run("atwd_pulser");
        } finally {
            client.dispose();
            web.stop(0);
        }
    }
}
