/*
 * Runs laboratory, technician and product lookups against a live database. Every row the tests
 * make gets its ID inside MIN..MAX, because the test laboratory's range is passed to each create
 * call. That lets tearDown delete by range from each table. setUp also calls tearDown first, to
 * clear rows left by a run that stopped early.
 */
package icecube.daq.db.domprodtest;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs the database set up as the README says.
 */
public class ProductDBTest
{
    /**
     * A block of one thousand IDs; Laboratory.create draws the laboratory's own ID from it too, so
     * the laboratory row is deleted along with the rest.
     */
    private static final int MIN = 700000000;
    private static final int MAX = 700000999;

    private DOMProdTestDB db;
    private Connection conn;
    private Statement stmt;
    private Laboratory lab;

    @Before
    public void setUp()
        throws Exception
    {
        db = new DOMProdTestDB() { };
        conn = db.getConnection();
        stmt = db.getStatement(conn);
        // Clears leftovers before TESTLAB is created, so the new rows don't meet rows from an
        // interrupted run.
        tearDown();
        lab = new Laboratory(stmt, Laboratory.create(stmt, "TESTLAB", 'T',
                                                     MIN, MAX));
    }

    @After
    public void tearDown()
        throws Exception
    {
        String[][] tables = {
            { "Laboratory", "lab_id" }, { "Technician", "tech_id" },
            { "Product", "prod_id" }, { "Assembly", "assem_id" },
            { "AssemblyProduct", "assem_id" } };
        for (int i = 0; i < tables.length; i++) {
            // The between bounds are inclusive, which matches the range checks the tests make on
            // returned IDs.
            stmt.executeUpdate("delete from " + tables[i][0] + " where " +
                               tables[i][1] + " between " + MIN + " and " +
                               MAX);
        }
    }

    @Test
    public void laboratoryAndTechnicianLookups()
        throws Exception
    {
        assertTrue(lab.getId() >= MIN && lab.getId() <= MAX);
        assertEquals("TESTLAB", lab.getName());
        assertEquals(lab, new Laboratory(stmt, "TESTLAB"));
        assertEquals(MAX, lab.getMaximumId());

        int techId = Technician.create(stmt, lab, "tester");
        assertTrue(techId >= MIN && techId <= MAX);
        assertEquals(techId, new Technician(stmt, lab, "tester").getId());
        Technician byId = new Technician(stmt, techId);
        assertEquals("tester", byId.getName());
        assertEquals(lab, byId.getLab());

        // TESTLAB is created without a domain, so the host lookup has to find some other
        // laboratory, and the login user has to be a technician there.
        Laboratory local = new Laboratory(stmt);
        assertFalse(local.equals(lab));
        assertEquals(System.getProperty("user.name"),
                     new Technician(stmt, local).getName());

        try {
            new Laboratory(stmt, "NOSUCHLAB");
            fail("unknown laboratory was found");
        } catch (DOMProdTestException expected) {
        }
        try {
            // The login user is expected only in the host's laboratory, so the lookup scoped to
            // TESTLAB has to fail.
            new Technician(stmt, lab);
            fail("technician of another laboratory was found");
        } catch (DOMProdTestException expected) {
        }
    }

    @Test
    public void badIdleSecondsAreRefused()
    {
        Properties props = new Properties();
        props.setProperty("database.domprodtest.idleSecs", "ten");
        try {
            new DOMProdTestInfo().loadProperties(props);
            fail("idle seconds \"ten\" were taken");
        } catch (DOMProdTestException expected) {
        }
    }

    @Test
    public void domHoldsItsMainBoard()
        throws Exception
    {
        try {
            MainBoardProduct.create(stmt, lab, "not-hex!");
            fail("bad main board serial was stored");
        } catch (DOMProdTestException expected) {
        }

        MainBoardProduct mb = MainBoardProduct.create(stmt, lab,
                                                      "7e57ab1e0001");
        assertEquals(mb.getId(), MainBoardProduct.getId(stmt, "7e57ab1e0001"));
        try {
            // The main board row exists, but no AssemblyProduct row points at it yet, so the first
            // lookup returns ILLEGAL_ID and getId throws.
            DOMProduct.getId(stmt, "7e57ab1e0001");
            fail("DOM found before it was assembled");
        } catch (DOMProdTestException expected) {
        }

        Technician tech =
            new Technician(stmt, Technician.create(stmt, lab, "tester"));
        DOMProduct dom = DOMProduct.create(stmt, lab, tech, mb.getId(),
                                           "XX401P0002");
        assertTrue(dom.getId() >= MIN && dom.getId() <= MAX);
        assertEquals(dom.getId(), DOMProduct.getId(stmt, "7e57ab1e0001"));
        assertEquals("7e57ab1e0001", dom.getMainBoardHardwareSerial(stmt));
        assertTrue(dom.getAssemblyId(stmt) >= MIN);
        // Passes the same assembly columns in another order with a fresh now() value, and expects
        // the existing assembly ID back instead of a new row.
        assertEquals(dom.getAssemblyId(stmt), DOMProdTestUtil.getOrAddId(
            stmt, "Assembly", "assem_id",
            new String[] { "datetime", "prod_id", "tech_id" },
            new Object[] { new NowFunction(), new Integer(dom.getId()),
                           new Integer(tech.getId()) }, MIN, MAX));

        try {
            // A well-formed serial that has no row, unlike the malformed serial that was refused
            // before any query.
            MainBoardProduct.getId(stmt, "fedcba987654");
            fail("unknown main board was found");
        } catch (DOMProdTestException expected) {
        }
    }
}
