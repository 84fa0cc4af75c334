/*
 * Runs the full STF window on two simulated DOMs reached through local DOR device nodes, driving
 * it from the test thread as a user would. Main-board IDs come from the clock, 50A's DOM gets a
 * name in the database, and STF.main starts with user.dir and user.home pointing at a temp folder
 * holding the database properties. The test loads the test directory through the file chooser and
 * runs the test on both DOMs. It then runs a DOM test on 50A, answering each serial dialog, and
 * checks the result file, the DOM list and the saved result count.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.*;

import icecube.daq.stf.STF;
import icecube.daq.stf.StandIns;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.stftest.STFRun;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STFWindowTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 50A's main board ID, new to the database, so its DOM is not stored. */
    private String mbA;

    @Test
    public void windowLoadsTestsAndRunsThemOnSelectedDOMs()
        throws Exception
    {
        // The low 44 bits of nanoTime as 11 hex digits, e.g. 0x1 gives 00000000001, so with a or b
        // appended each ID is 12 characters.
        String mb = String.format("%011x", System.nanoTime() & 0xfffffffffffL);
        mbA = mb + "a";
        // StandIns.boards takes the text after "50a=" as the board ID instead of deriving one from
        // the cwd.
        String[] cwds = { "50A=" + mbA, "50B=" + mb + "b" };
        StandIns.doms(15500, cwds, false);
        StandIns.boards(cwds);
        StandIns.schema("stfappatwd/schema/atwd_pulser.xml");
        Process links = StandIns.dorDevices(15500, cwds);
        try {
            runWindow();
        } finally {
            StandIns.stop(links);
        }
    }

    private void runWindow()
        throws Exception
    {
        // Written to the temp folder, which becomes user.home below, for the database connection.
        Files.write(tmp.newFile(".domcal.properties").toPath(), (
            "icecube.daq.domcal.db.url=jdbc:mysql://localhost/domprodtest\n" +
            "icecube.daq.domcal.db.user=domprodtest\n" +
            "icecube.daq.domcal.db.passwd=domprodtest\n").getBytes());
        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        // Stores the name Alpine for 50A's board, which the DOM list shows after its serial.
        PreparedStatement name =
            conn.prepareStatement("replace into doms values(?,'Alpine')");
        name.setString(1, mbA);
        name.executeUpdate();
        String userDir = System.getProperty("user.dir");
        String home = System.getProperty("user.home");
        System.setProperty("user.dir", tmp.getRoot().getPath());
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            // STF.main must return for the test to go on; the window it opened is then found among
            // the frames.
            STF.main(new String[] { "--doms=50A,50B" });
        } finally {
            System.setProperty("user.dir", userDir);
            System.setProperty("user.home", home);
        }

        STFAppGUI gui = null;
        Frame[] frames = Frame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            // Only a visible STFAppGUI is taken.
            if (frames[i] instanceof STFAppGUI && frames[i].isVisible()) {
                gui = (STFAppGUI) frames[i];
            }
        }
        JList doms = (JList) StandIns.find(gui, JList.class, null);
        assertEquals(2, doms.getModel().getSize());
        // Entries are the stored tag serial, followed by the DOM name when one is stored.
        assertEquals("MB-50A Alpine", doms.getModel().getElementAt(0));
        assertEquals("MB-50B", doms.getModel().getElementAt(1));

        final JButton load = (JButton) StandIns.find(gui, JButton.class,
                                                     "Load tests...");
        // Clicked via invokeLater because the modal chooser blocks until closed; the loop below
        // polls up to 10 s for it to appear.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    load.doClick();
                }
            });
        JFileChooser chooser = null;
        for (int t = 0; t < 100 && chooser == null; t++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i].isVisible()) {
                    JFileChooser c = (JFileChooser)
                        StandIns.find(windows[i], JFileChooser.class, null);
                    chooser = (c != null ? c : chooser);
                }
            }
        }
        final JFileChooser dirChooser = chooser;
        // Selects and approves the directory on the event thread, and waits until that is done.
        SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    dirChooser.setSelectedFile(new File(StandIns.ROOT,
                        "stfappatwd/std-atwd-tests"));
                    dirChooser.approveSelection();
                }
            });

        // The test list is the second scroll pane of the first content-pane component, in the
        // order run() adds them.
        JList tests = (JList) ((JScrollPane) ((Container) gui.getContentPane()
            .getComponent(0)).getComponent(1)).getViewport().getView();
        File results = new File(tmp.getRoot(), "stf_results.txt");
        // Waits up to 5 s for loadTests to fill the list.
        for (int t = 0; t < 50 && tests.getModel().getSize() == 0; t++) {
            Thread.sleep(100);
        }
        assertEquals("atwd_pulser.xml", tests.getModel().getElementAt(0));
        doms.setSelectionInterval(0, 1);
        tests.setSelectionInterval(0, 0);
        ((JButton) StandIns.find(gui, JButton.class, "Start")).doClick();

        // Waits up to 60 s for both DOMs' lines; exists() is checked first because the file may
        // not be there yet.
        for (int t = 0; t < 600 && (!results.exists() ||
                                    Files.readAllLines(results.toPath()).size() < 2); t++) {
            Thread.sleep(100);
        }
        assertEquals(2, Files.readAllLines(results.toPath()).size());

        // a DOM test on 50A, whose DOM is not stored: answer each serial dialog
        doms.setSelectionInterval(0, 0);
        ((JCheckBox) StandIns.find(gui, JCheckBox.class, "DOM test"))
            .setSelected(true);
        final JButton start = (JButton) StandIns.find(gui, JButton.class,
                                                      "Start");
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    start.doClick();
                }
            });
        // Each poll answers any visible input dialog: a message starting with 50A's board ID gets
        // AE5P0001, any other gets AE5P0002, until a third result line appears.
        for (int t = 0; t < 600 &&
                 Files.readAllLines(results.toPath()).size() < 3; t++) {
            Thread.sleep(100);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                final JOptionPane pane = (JOptionPane)
                    StandIns.find(windows[i], JOptionPane.class, null);
                if (windows[i].isVisible() && pane != null &&
                    pane.getWantsInput())
                {
                    SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                pane.setInputValue(((String) pane.getMessage())
                                    .startsWith(mbA) ? "AE5P0001" : "AE5P0002");
                                // Setting the value closes the dialog as if OK were pressed, so
                                // showInputDialog returns the entered serial.
                                pane.setValue(new Integer(JOptionPane.OK_OPTION));
                            }
                        });
                }
            }
        }
        assertEquals(3, Files.readAllLines(results.toPath()).size());
        // After the DOM test, 50A's list entry starts with its new DOM serial.
        assertTrue((String) doms.getModel().getElementAt(0),
                   ((String) doms.getModel().getElementAt(0))
                   .startsWith("AE5P0001"));
        PreparedStatement saved = conn.prepareStatement
            ("select count(*) from STFResult where prod_id=?");
        // Exactly one STFResult row is counted for 50A's main board, though 50A ran twice.
        saved.setInt(1, DOMProduct.getId(run.getStatement(conn), mbA));
        ResultSet rs = saved.executeQuery();
        rs.next();
        assertEquals(1, rs.getInt(1));
        conn.close();
        gui.dispose();
    }
}
