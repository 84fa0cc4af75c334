/*
 * Checks STFApp's setup loading and STFTester's handling of unusual setups, with user.dir pointed
 * at a temporary folder for each test. Setups are copies of the atwd_pulser file, sometimes
 * edited; runTester drives one STFTester directly on a TerminalDOM against a simulated DOM and
 * collects its result events. The last test also fills an STFOutputPanel detail view to check how
 * an empty value is shown.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.*;

import icecube.daq.stf.StandIns;
import icecube.daq.stf.domio.TerminalDOM;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STFAppRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String userDir;
    private STFApp stf;

    static final String SETUP = new File(StandIns.ROOT,
        "stfappatwd/std-atwd-tests/atwd_pulser.xml").getPath();

    @Before
    public void setUp()
    {
        userDir = System.getProperty("user.dir");
        // The STFApp is made while user.dir points at the temp folder; tearDown restores it for
        // later tests.
        System.setProperty("user.dir", tmp.getRoot().getPath());
        stf = new STFApp();
    }

    @After
    public void tearDown()
    {
        System.setProperty("user.dir", userDir);
    }

    private File copy(String to)
        throws Exception
    {
        File f = new File(tmp.getRoot(), to);
        // mkdirs creates nested folders such as tests/b/c before the copy.
        f.getParentFile().mkdirs();
        Files.copy(new File(SETUP).toPath(), f.toPath());
        return f;
    }

    @Test
    public void loadsNestedSetupsAndNumbersRepeatedNames()
        throws Exception
    {
        copy("tests/a/x.xml");
        copy("tests/b/x.xml");
        copy("tests/b/c/y.xml");
        // notes.xml sits in the tree but is not expected in the list; only the three setups are.
        Files.write(new File(tmp.getRoot(), "tests/b/notes.xml").toPath(),
                    "<notes/>".getBytes());

        stf.loadTestFiles(new File(tmp.getRoot(), "tests").getPath());
        List names = new ArrayList();
        for (Iterator i = stf.getTests(); i.hasNext(); ) {
            names.add(i.next());
        }
        // The repeated name gets a (2) suffix in load order, y.xml is found in a subfolder, and
        // x.xml(2) still maps to the atwd_pulser test.
        assertEquals(Arrays.asList(new String[] { "x.xml", "x.xml(2)",
                                                  "y.xml" }), names);
        assertEquals("atwd_pulser", stf.getRealName("x.xml(2)"));
    }

    @Test
    public void setParametersRewritesTheSetup()
        throws Exception
    {
        copy("tests/x.xml");
        stf.loadTestFiles(new File(tmp.getRoot(), "tests").getPath());
        HashMap params = stf.getParameters("x.xml");
        // The setup's default parameters, as a map.
        assertEquals("{clock_mhz=20, loop_count=100}", params.toString());

        params.put("loop_count", "7");
        stf.setParameters("x.xml", params);
        // Reloading reads the file again, so the 7 can only come from what setParameters wrote to
        // it.
        stf.loadTestFiles(new File(tmp.getRoot(), "tests").getPath());
        assertEquals("7", stf.getParameters("x.xml").get("loop_count"));
    }

    private List runTester(String cwd, int port, String setup,
                           DatabaseManager db)
        throws Exception
    {
        StandIns.doms(port, new String[] { cwd }, false);
        TerminalDOM dom = new TerminalDOM(cwd, "localhost", port);
        dom.setRunState((byte) 3);
        final List events = new ArrayList();
        STFTester tester = new STFTester(dom, db, Arrays.asList(
            new STFTest[] { new STFTest("atwd_pulser", "x.xml", setup) })
            .iterator(), 20, false);
        tester.addResultListener(new STFDataListener() {
                public void testPerformed(TestEvent e) {
                    events.add(e);
                }
            });
        // run() is called on this thread, so every event is collected by the time it returns.
        tester.run();
        dom.dispose();
        return events;
    }

    @Test
    public void setupOfAnotherNamespaceFails()
        throws Exception
    {
        File bad = tmp.newFile("bad.xml");
        // Replacing "glacier" changes the setup's namespace, so the tester must reject it with one
        // failed event.
        Files.write(bad.toPath(), new String(Files.readAllBytes(
            new File(SETUP).toPath())).replace("glacier", "elsewhere")
                    .getBytes());
        List events = runTester("60A", 15600, bad.getPath(), stf);
        assertEquals(1, events.size());
        TestEvent e = (TestEvent) events.get(0);
        assertFalse(e.getResult());
        // The DOM ID has the form StandIns.boards derives from a cwd: 60A gives 00000000600a.
        assertEquals("00000000600a", e.getDOM());
        assertTrue(e.getError().getMessage(),
                   e.getError().getMessage().contains("not STL setup file"));
    }

    @Test
    public void resultOfUnknownBoardIsNotSaved()
        throws Exception
    {
        // The schema is stored but no board for 61A is, so the single event fails and its error
        // names 00000000610a.
        StandIns.schema("stfappatwd/schema/atwd_pulser.xml");
        List events = runTester("61A", 15610, SETUP, stf);
        assertEquals(1, events.size());
        TestEvent e = (TestEvent) events.get(0);
        assertFalse(e.getResult());
        assertTrue(e.getError().getMessage(),
                   e.getError().getMessage().contains("00000000610a"));
    }

    @Test
    public void emptyPassedIsAFailureAndEmptyValuesShow()
        throws Exception
    {
        File empty = tmp.newFile("empty.xml");
        Files.write(empty.toPath(), new String(Files.readAllBytes(
            new File(SETUP).toPath())).replace("<loop_count>",
                                               "<passed/><loop_count>")
                    .getBytes());
        // A no-op lambda replaces the database, so only the empty passed element decides the
        // result.
        List events = runTester("62A", 15620, empty.getPath(),
                                (xml, isDomTest, temperature) -> { });
        assertEquals(1, events.size());
        assertFalse(((TestEvent) events.get(0)).getResult());

        // double-clicking such a result shows it, though no test
        // registered its input parameters
        STFOutputPanel grid = new STFOutputPanel("root", new JScrollPane());
        STFOutputPanel.TestPanel detail =
            new STFOutputPanel.TestPanel(grid, new JScrollPane(grid));
        detail.fill("<stf:result xmlns:stf=\"http://glacier.lbl.gov/icecube/daq/stf\">" +
                    "<atwd_pulser><parameters><passed/><loop_count>100" +
                    "</loop_count></parameters></atwd_pulser></stf:result>");
        // One row per parameter, and the empty passed element shows an empty string in column 2.
        JTable table = (JTable) StandIns.find(detail, JTable.class, null);
        assertEquals(2, table.getRowCount());
        assertEquals("", table.getValueAt(0, 2));
    }
}
