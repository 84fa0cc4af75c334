/*
 * Runs AddSchema, ListSchema, AddResult and STFTorture through their main methods, capturing
 * standard output where needed. The stored rows are then read back through STFRun and the parsers.
 * Test names and board IDs are built from System.nanoTime, so runs against the same database do
 * not collide with rows left by earlier runs.
 */
package icecube.daq.db.app;

import static org.junit.Assert.*;

import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.stftest.STFParameter;
import icecube.daq.db.stftest.STFResult;
import icecube.daq.db.stftest.STFResultParameter;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.db.stftest.STFSchemaParser;
import icecube.daq.db.stftest.STFTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database programs, run through their main methods against the
 * database the README sets up.
 */
public class DBProgramsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String schema(String name)
    {
        // Three parameters, which the round-trip test counts. unsignedIntArray is type 6, so
        // STFParameter.dump writes it back as a length attribute taken from minValue.
        return "<stf:test xmlns:stf=\"http://stf.example/icecube/daq/stf\">" +
            "<name>" + name + "</name><description>a test</description>" +
            "<version major=\"1\" minor=\"0\"/>" +
            "<inputParameter><name>loops</name>" +
            "<unsignedInt default=\"10\" minValue=\"1\" maxValue=\"99\"/>" +
            "</inputParameter>" +
            "<inputParameter><name>on</name><boolean default=\"true\"/>" +
            "</inputParameter>" +
            "<outputParameter><name>counts</name>" +
            "<unsignedIntArray length=\"3\"/></outputParameter></stf:test>";
    }

    private String file(String text)
        throws Exception
    {
        // The programs read their input from a file path, so the text goes to a temporary file
        // that the rule removes afterwards.
        File f = tmp.newFile();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
        return f.getPath();
    }

    private interface Main
    {
        void run() throws Exception;
    }

    /** Run a main method and return what it printed. */
    private static String printed(Main main)
        throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflush PrintStream. The finally puts the real stdout back even when main throws,
        // so later tests still print.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }

    private static String unique(String prefix)
    {
        // For example, prefix rt and a nanoTime of 0x1a2b give rt1a2b.
        return prefix + Long.toHexString(System.nanoTime());
    }

    @Test
    public void listedSchemaLoadsBackWithSameParameters()
        throws Exception
    {
        String name = unique("rt");
        AddSchema.main(new String[] { file(schema(name)) });

        // ListSchema prints the stored test in schema form, which must parse back into a test with
        // the same parameters.
        STFTest listed = STFSchemaParser.parse(printed(
            () -> ListSchema.main(new String[] { name })));
        STFTest orig = STFSchemaParser.parse(schema(name));
        assertEquals(name, listed.getName());
        // The version is expected as major.minor, built from the version element's attributes.
        assertEquals("1.0", listed.getVersion());
        int n = 0;
        for (Iterator it = orig.listParameters(); it.hasNext(); n++) {
            STFParameter p = (STFParameter) it.next();
            STFParameter q = listed.getParameter(p.getName());
            assertEquals(p.getType(), q.getType());
            assertEquals(p.isOutput(), q.isOutput());
            assertEquals(p.getDefaultValue(), q.getDefaultValue());
            assertEquals(p.getMinValue(), q.getMinValue());
            assertEquals(p.getMaxValue(), q.getMaxValue());
        }
        // The loop ran once per parameter of the original schema: loops, on and counts.
        assertEquals(3, n);
    }

    @Test
    public void addResultSavesReadableResult()
        throws Exception
    {
        String name = unique("ar");
        // The low 48 bits of nanoTime as twelve zero-padded hex digits; for example, 0x1234 gives
        // 000000001234.
        String board = String.format("%012x",
                                     System.nanoTime() & 0xffffffffffffL);
        AddSchema.main(new String[] { file(schema(name)) });
        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        // The result below names this board, so it is stored first.
        MainBoardProduct.create(run.getStatement(conn), run.getLaboratory(),
                                board);
        conn.close();

        AddResult.main(new String[] { "-c", "21.5", file(
            "<stf:result xmlns:stf=\"http://stf.example/icecube/daq/stf\"><" +
            name + "><version major=\"1\" minor=\"0\"/><parameters>" +
            "<boardID>" + board + "</boardID><testRunnable>true" +
            "</testRunnable><passed>true</passed><loops>5</loops>" +
            "<counts>4 5 6</counts></parameters></" + name +
            "></stf:result>") });

        // The test takes the first entry that listByDate(1) returns as the result just added.
        STFResult res = (STFResult) run.listByDate(1).next();
        assertEquals(name, res.getName());
        assertEquals(board, res.getBoardId());
        assertTrue(res.isPassed());
        ArrayList values = new ArrayList();
        for (Iterator it = run.getResultParameters(res.getId());
             it.hasNext(); )
        {
            STFResultParameter p = (STFResultParameter) it.next();
            if (p.isArray()) {
                for (Iterator v = p.getValues(); v.hasNext(); ) {
                    values.add(p.getName() + "=" + v.next());
                }
            } else {
                values.add(p.getName() + "=" + p.getValue());
            }
        }
        // boardID, testRunnable and passed are not among the result parameters, and the array
        // gives one entry per value, in order.
        assertEquals("[loops=5, counts=4, counts=5, counts=6]",
                     values.toString());
        run.close();
    }

    private static String counts(Statement stmt)
        throws Exception
    {
        StringBuffer buf = new StringBuffer();
        // One count per table, as in Laboratory=1 Technician=4 and so on. The whole string changes
        // if any listed table gains or loses a row.
        String[] tables = { "Laboratory", "Technician", "Product", "Assembly",
                            "AssemblyProduct", "STFTest", "STFTestType",
                            "STFParameter", "STFResult", "STFResultXML",
                            "STFResultParameter" };
        for (int i = 0; i < tables.length; i++) {
            ResultSet rs = stmt.executeQuery("select count(*) from " +
                                             tables[i]);
            rs.next();
            buf.append(tables[i]).append('=').append(rs.getInt(1)).append(' ');
        }
        return buf.toString();
    }

    @Test
    public void tortureLeavesNoRowsBehind()
        throws Exception
    {
        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        Statement stmt = run.getStatement(conn);
        String before = counts(stmt);

        String out = printed(() -> STFTorture.main(
            new String[] { "-r", "10", "-t", "2", "-s", "3" }));

        // Each table ends the run with the row count it started with.
        assertEquals(before, counts(stmt));
        // a delete is only chosen once a test and a result were saved
        assertTrue(out, out.matches("(?s).*Added [1-9]\\d* tests, [1-9]\\d* " +
                                    "results\\s+Deleted \\d+ tests, \\d+ results.*"));
        // The regular expression allows both delete counts to be zero; this line refuses that
        // case.
        assertFalse(out, out.contains("Deleted 0 tests, 0 results"));
        conn.close();
        run.close();
    }
}
