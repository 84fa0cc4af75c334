/*
 * Checks rules of the STF parsers and storage. Bad schema parameters are refused, and a bad result
 * in a batch is reported in its place without stopping the rest. Saving needs a technician,
 * deleting a test keeps a parameter another test shares, and ProductUtil stores a DOM only around
 * a stored main board.
 */
package icecube.daq.db.stftest;

import static org.junit.Assert.*;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.Test;

public class STFRulesTest
{
    /**
     * The opening of a schema for a test named t; callers append the parameters and the closing
     * tag.
     */
    private static final String HEAD =
        "<stf:test xmlns:stf=\"http://stf.example/icecube/daq/stf\">" +
        "<name>t</name><version major=\"1\" minor=\"0\"/>";

    private static void refusedSchema(String param, String why)
        throws Exception
    {
        try {
            // Parsing must throw DOMProdTestException; any other exception fails the test.
            STFSchemaParser.parse(HEAD + param + "</stf:test>");
            fail("accepted a schema with " + why);
        } catch (DOMProdTestException expected) {
        }
    }

    @Test
    public void schemaParserRefusesBadParameters()
        throws Exception
    {
        // The three cases are an int element with an attribute it does not take, a long default
        // that is not a number, and a parameter with no type element.
        refusedSchema("<inputParameter><name>a</name><int size=\"3\"/>" +
                      "</inputParameter>", "an unknown attribute");
        refusedSchema("<inputParameter><name>a</name><long default=\"x1\"/>" +
                      "</inputParameter>", "a bad number");
        refusedSchema("<inputParameter><name>a</name></inputParameter>",
                      "a parameter without type");
    }

    private static String result(String test, String params)
    {
        return "<" + test + "><version major=\"1\" minor=\"0\"/><parameters>" +
            params + "</parameters></" + test + ">";
    }

    @Test
    public void resultParserKeepsGoodResultsBesideBadOnes()
        throws Exception
    {
        String good = "<boardID>0123456789ab</boardID><passed>true</passed>" +
            "<testRunnable>true</testRunnable><x>1</x>";
        // Four results: first and last are complete, noBoard lacks boardID and testRunnable, and
        // badBool has passed set to maybe.
        ArrayList list = STFResultParser.parse
            ("<stf:result xmlns:stf=\"http://stf.example/icecube/daq/stf\">" +
             result("first", good) +
             result("noBoard", "<passed>true</passed><x>1</x>") +
             result("badBool", good.replaceAll("<passed>true",
                                               "<passed>maybe")) +
             result("last", good) + "</stf:result>");

        // The list keeps one entry per result in document order: either an STFResult or the
        // DOMProdTestException that refused it.
        assertEquals(4, list.size());
        assertEquals("first", ((STFResult) list.get(0)).getName());
        assertTrue(list.get(1).toString(),
                   list.get(1) instanceof DOMProdTestException);
        assertTrue(list.get(2).toString(),
                   list.get(2) instanceof DOMProdTestException);
        assertEquals("last", ((STFResult) list.get(3)).getName());
    }

    @Test
    public void saveNeedsTechnician()
        throws Exception
    {
        String user = System.getProperty("user.name");
        // A user name that belongs to no technician. The finally restores the real name for later
        // tests.
        System.setProperty("user.name", "nobody-in-this-lab");
        STFRun run;
        try {
            run = new STFRun();
        } finally {
            System.setProperty("user.name", user);
        }
        assertNotNull(run.getLaboratory());
        try {
            // The expected message is the same text that ProductUtil.addDOM throws without a
            // technician.
            run.save("<stf:result/>", false, 1.0);
            fail("saved without technician");
        } catch (DOMProdTestException expected) {
            assertEquals("Technician has not been set", expected.getMessage());
        }
        run.close();
    }

    @Test
    public void deleteKeepsParametersAnotherTestUses()
        throws Exception
    {
        String shared = "<inputParameter><name>shared</name>" +
            "<int default=\"3\"/></inputParameter>";
        String own = "<inputParameter><name>own</name>" +
            "<string default=\"s\"/></inputParameter>";
        long stamp = System.nanoTime();
        // Names d1 and d2 with one shared stamp make both tests new; both declare the same shared
        // parameter.
        STFTest first = STFSchemaParser.parse
            (HEAD.replaceFirst(">t<", ">d1" + stamp + "<") + shared + own +
             "</stf:test>");
        STFTest second = STFSchemaParser.parse
            (HEAD.replaceFirst(">t<", ">d2" + stamp + "<") + shared +
             "</stf:test>");

        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        Statement stmt = run.getStatement(conn);
        first.save(stmt, run.getLaboratory());
        second.save(stmt, run.getLaboratory());
        // STFParameter.getId reads the laboratory only while its id is unset, so passing null here
        // expects save to have set the id already.
        int sharedId = first.getParameter("shared").getId(stmt, null);
        // One definition stored by two tests gives one row and one ID.
        assertEquals(sharedId,
                     second.getParameter("shared").getId(stmt, null));
        int ownId = first.getParameter("own").getId(stmt, null);

        first.delete(stmt);

        String query = "select stf_param_id from STFParameter" +
            " where stf_param_id=";
        assertEquals(sharedId, DOMProdTestUtil.getId(stmt, query + sharedId));
        // DOMProdTestUtil.getId is expected to give -1 for no row, so own went with the first test
        // while shared stayed.
        assertEquals(-1, DOMProdTestUtil.getId(stmt, query + ownId));
        second.delete(stmt);
        conn.close();
        run.close();
    }

    @Test
    public void productUtilAssemblesDOMAroundStoredMainBoard()
        throws Exception
    {
        String mb = String.format("%012x", System.nanoTime() & 0xffffffffffffL);
        STFRun run = new STFRun();
        ProductUtil util = new ProductUtil(run);
        assertFalse(util.verifyMainboardId(mb));
        // getTagSerial turns any failure, here the unknown board, into null.
        assertNull(util.getMainboardTagSerial(mb));
        try {
            // MainBoardProduct.getId fails for the unknown board, and its DOMProdTestException
            // reaches the caller.
            util.addDOM(mb, "UP401P0001");
            fail("DOM stored around an unknown main board");
        } catch (DOMProdTestException expected) {
        }

        util.addMainboard(mb, "MB-1");
        // The second call finds the stored board and only overwrites its tag serial, so MB-2 is
        // kept.
        util.addMainboard(mb, "MB-2");
        assertTrue(util.verifyMainboardId(mb));
        assertEquals("MB-2", util.getMainboardTagSerial(mb));
        assertFalse(util.verifyDOMId(mb));

        util.addDOM(mb, "UP401P0001");
        assertTrue(util.verifyDOMId(mb));
        // The DOM's tag serial is expected to equal the serial number given to addDOM.
        assertEquals("UP401P0001", util.getDOMTagSerial(mb));
        run.close();
    }
}
