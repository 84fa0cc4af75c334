/*
 * Starts the GUI with DOMs 70A and 70B in its first list and 80A in its second, clicks Start1, and
 * collects everything printed to standard output until two verdict lines appear. Standard output
 * and user.dir are replaced for the run and restored in finally, so later tests see the usual
 * values.
 */
package icecube.daq.stf.stfapp_atwd;

import static org.junit.Assert.*;

import icecube.daq.stf.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs from this module's folder, which holds the test lists and t.se.
 */
public class STFAppATWDGUITest
{
    /**
     * Gives each run a fresh empty folder that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startRunsBothListsAndPrintsVerdictPerDOM()
        throws Exception
    {
        String[] cwds = { "70A", "70B", "80A" };
        StandIns.doms(15700, cwds, false);
        StandIns.boards(cwds);
        StandIns.schema("stfappatwd/schema/atwd_pulser.xml");
        Process links = StandIns.dorDevices(15700, cwds);

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Passes output on to the real stream and also copies it into buf; writes and the polling
        // reads both lock on buf, because the GUI prints from other threads.
        System.setOut(new PrintStream(stdout, true) {
                public void write(byte[] b, int off, int len) {
                    super.write(b, off, len);
                    synchronized (buf) {
                        buf.write(b, off, len);
                    }
                }
            });
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.getRoot().getPath());
        STFAppATWDGUI gui;
        String out = "";
        try {
            gui = new STFAppATWDGUI(new String[] { "70A", "70B" },
                                    new String[] { "80A" });
            gui.run();
            ((JButton) StandIns.find(gui, JButton.class, "Start1")).doClick();
            // Polls every 100 ms, for at most 1200 tries or 120 s. split yields one more part than
            // there are separators, so a length of 3 means two ATWD   MB- verdict lines were seen,
            // one each for 70A and 70B.
            for (int t = 0; t < 1200 && out.split("ATWD   MB-").length < 3; t++) {
                Thread.sleep(100);
                synchronized (buf) {
                    out = buf.toString();
                }
            }
        } finally {
            System.setOut(stdout);
            System.setProperty("user.dir", userDir);
            // The process from dorDevices is handed to StandIns.stop even when the GUI run fails.
            StandIns.stop(links);
        }
        assertTrue(out, out.contains("ATWD   MB-70A  PASSED"));
        assertTrue(out, out.contains("ATWD   MB-70B  PASSED"));
        assertTrue(out, out.contains("pwr: on 7 0123"));
        assertTrue(out, out.contains("se 70A: 2 command lines"));
        // 80A is only in the second list, so no line for it may appear.
        assertFalse(out, out.contains("MB-80A"));
        gui.dispose();
    }
}
