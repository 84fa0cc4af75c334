/*
 * Runs STF end to end as a separate JVM in a temporary working directory, against simulated DOMs
 * reached three ways: a terminal server, a hub and local DOR device nodes. The atwd_pulser schema
 * is stored once for the class; each batch test stores the boards, starts the DOMs, runs STF with
 * command-line options and checks stf_results.txt and stf_fail.txt. usage checks that three
 * argument lists each print the usage text.
 */
package icecube.daq.stf;

import static org.junit.Assert.*;

import icecube.daq.db.stftest.STFResult;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.stf.dorutil.DORSerialCom;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * STF's batch runs and usage, started as a user starts them, on the
 * stand-ins.
 */
public class STFRunsTest
{
    static final String TESTS = "stfappatwd/std-atwd-tests";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void schema()
        throws Exception
    {
        StandIns.schema("stfappatwd/schema/atwd_pulser.xml");
    }

    /**
     * Run STF in its own process and check stf_results.txt and stf_fail.txt:
     * only the failing board (if any) fails.
     */
    private void run(String[] cwds, String failing, String[] args)
        throws Exception
    {
        StandIns.boards(cwds);
        // Four fixed entries (java binary, -cp, the classpath, the main class) come before the
        // args, hence length + 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "icecube.daq.stf.STF";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // The temp folder is the working directory, so STF writes its result files there; stdout
        // and stderr both go to stf.log in the same folder.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot())
            .redirectOutput(tmp.newFile("stf.log")).redirectErrorStream(true)
            .start();
        // A timed waitFor returns false if STF still runs after 150 s, failing the test instead of
        // hanging it.
        assertTrue("STF did not exit", p.waitFor(150, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        List lines = Files.readAllLines(new File(tmp.getRoot(),
                                                 "stf_results.txt").toPath());
        // Exactly one result line per board.
        assertEquals(lines.toString(), cwds.length, lines.size());
        for (Iterator i = lines.iterator(); i.hasNext(); ) {
            String line = (String) i.next();
            // Each line must name the setup file and end in F if it contains the failing board ID,
            // else P; with failing null every line must end in P.
            assertTrue(line, line.contains("atwd_pulser.xml") && line.endsWith(
                failing != null && line.contains(failing) ? "F" : "P"));
        }
        List fails = Files.readAllLines(new File(tmp.getRoot(),
                                                 "stf_fail.txt").toPath());
        // One line when a board fails, none otherwise, and that line must name the failing board.
        assertEquals(fails.toString(), failing == null ? 0 : 1, fails.size());
        for (Iterator i = fails.iterator(); i.hasNext(); ) {
            String line = (String) i.next();
            assertTrue(line, line.contains(failing) && line.endsWith("F"));
        }
    }

    @Test
    public void batchThroughTerminalServerSavesResultsAndScreenshot()
        throws Exception
    {
        String[] cwds = { "10A", "10B" };
        // The simulator gets "10B!" where boards gets "10B", and the run expects the 10B board,
        // 00000000100b, to be the one that fails.
        StandIns.doms(15100, new String[] { "10A", "10B!" }, false);
        File png = new File(tmp.getRoot(), "grid.png");
        run(cwds, "00000000100b", new String[] { "--tests-dir=" + new File(StandIns.ROOT, TESTS),
                                 "--terminal-address=localhost,15100,2",
                                 "--screenshot=" + png });
        assertTrue(png.length() > 0);

        STFRun db = new STFRun();
        // The two newest saved results must be atwd_pulser on the 10A/10B boards, passed exactly
        // when the board is not 00000000100b.
        Iterator saved = db.listByDate(2);
        for (int i = 0; i < 2; i++) {
            STFResult r = (STFResult) saved.next();
            assertEquals("atwd_pulser", r.getName());
            assertTrue(r.getBoardId().startsWith("00000000100"));
            assertEquals(!r.getBoardId().equals("00000000100b"), r.isPassed());
        }
        db.close();
    }

    @Test
    public void batchThroughHub()
        throws Exception
    {
        String[] cwds = { "20A", "20B" };
        // true also starts the hub on port 1099, which --domhub-address=localhost reaches.
        StandIns.doms(15200, cwds, true);
        run(cwds, null, new String[] { "--tests-dir=" + new File(StandIns.ROOT, TESTS),
                                 "--domhub-address=localhost" });
    }

    @Test
    public void batchOnLocalDORs()
        throws Exception
    {
        String[] cwds = { "30A", "30B" };
        StandIns.doms(15300, cwds, false);
        // Device nodes are linked before the run and unlinked in finally, even when an assertion
        // fails.
        Process links = StandIns.dorDevices(15300, cwds);
        try {
            run(cwds, null, new String[] { "--tests-dir=" + new File(StandIns.ROOT, TESTS),
                                     "--batch", "--doms=30A,30B" });
            // After the batch run, 30A's DOR connection still opens, closes, reopens and answers a
            // carriage return with a "> " prompt.
            DORSerialCom com = new DORSerialCom("30A");
            com.connect("first");
            com.disconnect();
            com.connect("again");
            com.send("\r");
            assertTrue(com.receive("> ").endsWith("> "));
            com.disconnect();
        } finally {
            StandIns.stop(links);
        }
    }

    @Test
    public void usage()
    {
        String[][] calls = { { "--help" }, { "--no-such-option" },
                             { "--batch" } };
        for (int i = 0; i < calls.length; i++) {
            final String[] args = calls[i];
            // STF.main runs in this JVM with System.out captured by StandIns.output.
            String out = StandIns.output(new Runnable() {
                    public void run() {
                        STF.main(args);
                    }
                });
            assertTrue(out, out.contains("Usage:") &&
                       out.contains("--tests-dir=directory"));
        }
    }
}
