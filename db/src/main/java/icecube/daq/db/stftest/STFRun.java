package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.ProductType;
import icecube.daq.db.domprodtest.Technician;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class handles communication with the STF test results database.
 *
 */
public class STFRun
    extends DOMProdTestDB
{
    /** Current lab. */
    private Laboratory lab;
    /** Current technician. */
    private Technician tech;
    /** Current bench/machine/jig ID. */
    private int bmjId;

    /**
     * Construct simple <tt>STFRun</tt> object.
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if the database element cannot be read
     * @throws SQLException if there is a problem with the database
     */
    public STFRun()
        throws DOMProdTestException, IOException, SQLException
    {
        // Relies on the superclass default setup, then looks up the default lab and technician;
        // either may end up null without failing construction.
        finishInitialization();
    }

    /**
     * Construct <tt>STFRun</tt> object using the contents of a properties
     * object.
     *
     * @param props object containing run configuration info
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if the database element cannot be read
     * @throws SQLException if there is a problem with the database
     */
    public STFRun(Properties props)
        throws DOMProdTestException, IOException, SQLException
    {
        super(props);

        finishInitialization();
    }

    /**
     * Finish <tt>STFRun</tt> initialization.
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if the database element cannot be read
     * @throws SQLException if there is a problem with the database
     */
    private void finishInitialization()
        throws DOMProdTestException, IOException, SQLException
    {
        // -1 means no bench/machine/jig is selected; it is passed as is to each saved result until
        // setBenchMachineJig succeeds.
        bmjId = -1;

        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        try {
            // A failed lab lookup is tolerated: the object is still built, but save, setTechnician
            // and setBenchMachineJig refuse to run until setLaboratory succeeds.
            try {
                lab = new Laboratory(stmt);
            } catch (DOMProdTestException e) {
                lab = null;
            }

            tech = null;
            // The technician lookup needs a lab, so it is skipped when none was found.
            if (lab != null) {
                try {
                    tech = new Technician(stmt, lab);
                } catch (DOMProdTestException e) {
                    tech = null;
                }
            }
        } finally {
            // Close errors are swallowed so they cannot replace the outcome of the lookups above.
            try {
                stmt.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }

            try {
                conn.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }
        }
    }

    /**
     * Get the default laboratory.
     *
     * @return default <tt>Laboratory</tt> object
     */
    public Laboratory getLaboratory()
    {
        return lab;
    }

    /**
     * Get list of results parameters for the specified results ID.
     *
     * @param id results ID
     *
     * @return result list
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem with the database
     */
    public Iterator getResultParameters(int id)
        throws DOMProdTestException, SQLException
    {
        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        Iterator results;
        try {
            results = STFResultParameter.list(stmt, id);
        } finally {
            try {
                stmt.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }

            try {
                conn.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }
        }

        return results;
    }

    /**
     * Split XML document into a list of results and/or errors
     *
     * @param xml XML document
     *
     * @return list of results and/or errors
     *
     * @throws DOMProdTestException if the XML cannot be parsed
     */
    public ArrayList getResults(String xml)
        throws DOMProdTestException
    {
        // Parser exceptions are wrapped so callers handle only DOMProdTestException.
        try {
            return STFResultParser.parse(xml);
        } catch (IOException ie) {
            throw new DOMProdTestException(ie);
        } catch (ParserConfigurationException pce) {
            throw new DOMProdTestException(pce);
        } catch (SAXException saxe) {
            throw new DOMProdTestException(saxe);
        }
    }

    /**
     * Get the default technician.
     *
     * @return default <tt>Technician</tt> object
     */
    public Technician getTechnician()
    {
        return tech;
    }

    /**
     * Get the results of prior test runs, listed by date.
     *
     * @param testId test ID
     *
     * @return results
     *
     * @throws SQLException if there is a problem
     */
    public Iterator listByDate(int testId)
        throws SQLException
    {
        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        Iterator results;
        try {
            results = STFResult.listByDate(stmt, testId);
        } finally {
            try {
                stmt.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }

            try {
                conn.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }
        }

        return results;
    }

    /**
     * Save string data
     *
     * @param xml XML document
     * @param finish <tt>true</tt> if this test will finish the run
     * @param duration run duration in seconds
     *
     * @return saved results and any errors that occurred
     *
     * @throws DOMProdTestException if there is a problem
     */
    public ArrayList save(String xml, boolean finish, double duration)
        throws DOMProdTestException
    {
        // Every result is saved with the lab and the technician's id, so both must be set; bmjId
        // may still be -1.
        if (lab == null) {
            throw new DOMProdTestException("Laboratory has not been set");
        } else if (tech == null) {
            throw new DOMProdTestException("Technician has not been set");
        }

        ArrayList list = getResults(xml);
        // Checked before a connection is opened, so a document with no entries costs no database
        // work.
        if (list == null || list.size() == 0) {
            throw new DOMProdTestException("No results found");
        }

        Connection conn;
        try {
            conn = getConnection();
        } catch (SQLException se) {
            throw new DOMProdTestException(se);
        }

        // list of saved results and errors
        ArrayList rtnList = new ArrayList();

        try {
            Statement stmt;
            try {
                stmt = getStatement(conn);
            } catch (SQLException se) {
                throw new DOMProdTestException(se);
            }

            // Counts only successful saves; used after the loop to decide whether a lone error is
            // thrown.
            int numSaved = 0;

            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object val = iter.next();
                // The parsed list mixes results and error objects; non-results are copied through
                // in their original order.
                if (!(val instanceof STFResult)) {
                    // save errors and continue
                    rtnList.add(val);
                    continue;
                }

                // One failing result does not stop the loop; its exception takes that result's
                // place in the returned list and the rest are still saved.
                try {
                    STFResult result = (STFResult) val;
                    result.save(stmt, lab, tech.getId(), bmjId, finish,
                                duration);
                    rtnList.add(result);
                    numSaved++;
                } catch (DOMProdTestException dpe) {
                    rtnList.add(dpe);
                    continue;
                } catch (SQLException se) {
                    // Wrapped so that entries from failed saves are always DOMProdTestException.
                    rtnList.add(new DOMProdTestException(se));
                    continue;
                }
            }

            // close and ignore errors on close
            try {
                stmt.close();
            } catch (SQLException se) {
                // ignore errors on close
            }

            // If no parameters were saved and only one error was received,
            // throw that error so the caller won't have to unpack it
            //
            if (numSaved == 0 && rtnList.size() == 1) {
                // For example, a document whose only entry fails to save throws that error. Two
                // failures with nothing saved are returned as a list, not thrown.
                Object val = rtnList.get(0);
                if (val instanceof DOMProdTestException) {
                    throw (DOMProdTestException) val;
                }

                throw new DOMProdTestException((Exception) val);
            }
        } finally {
            // Runs even when the lone error is thrown above, so the connection is always closed.
            try {
                conn.close();
            } catch (SQLException se) {
                // ignore errors on close
            }
        }

        return rtnList;
    }

    /**
     * Set the DOM/MB bench/machine/jig.
     *
     * @param name DOM/MB bench/machine/jig name
     * @param isDOM if <tt>true</tt> set DOM BMJ, else set MB BMJ
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem with the database
     */
    public void setBenchMachineJig(String name, boolean isDOM)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("BenchMachineJig cannot be set" +
                                           " to null string");
        }

        // The lookup below is scoped to lab_id, so a lab is required first.
        if (lab == null) {
            throw new DOMProdTestException("Laboratory must be set before" +
                                           " BenchMachineJig");
        }

        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        int prodType;
        int tmpId;
        try {
            // The same name is looked up separately for DOM and main-board product types.
            if (isDOM) {
                prodType = ProductType.getDOMType(stmt);
            } else {
                prodType = ProductType.getMainBoardType(stmt);
            }

            // The name goes through quoteString before it is put into the SQL; the lab and
            // product-type ids are ints added directly. A result of -1 means no matching row.
            tmpId = DOMProdTestUtil.getId(stmt,
                                          "select bmj_id from BenchMachineJig" +
                                          " where name=" +
                                          DOMProdTestUtil.quoteString(name) +
                                          " and lab_id=" + lab.getId() +
                                          " and prodtype_id=" + prodType);
        } finally {
            try {
                stmt.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }

            try {
                conn.close();
            } catch (SQLException ex) {
                // ignore errors on close
            }
        }

        if (tmpId == -1) {
            throw new DOMProdTestException("\"" + name + "\" is not a valid" +
                                           " bench/machine/jig");
        }

        // bmjId changes only on a successful lookup, so an invalid name keeps the previous
        // selection.
        bmjId = tmpId;
    }

    /**
     * Set the laboratory.
     *
     * @param name laboratory name
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem with the database
     */
    public void setLaboratory(String name)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("Laboratory cannot be set to" +
                                           " null string");
        }

        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        // Holds the lookup error until the statement and connection are closed.
        DOMProdTestException terr = null;

        Laboratory tmpLab;
        try {
            tmpLab = new Laboratory(stmt, name);
        } catch (DOMProdTestException dpe) {
            tmpLab = null;
            terr = dpe;
        }

        if (terr == null) {
            if (tmpLab == null) {
                terr = new DOMProdTestException("\"" + name + "\" is" +
                                                " not a valid laboratory");
            }

            // When the lab changes, the technician is looked up again by the same name in the new
            // lab. If that fails, tech becomes null and must be set again before saving.
            if (tech != null && tmpLab != null &&
                !tmpLab.equals(tech.getLab()))
            {
                try {
                    tech = new Technician(stmt, tmpLab, tech.getName());
                } catch (DOMProdTestException dpe) {
                    tech = null;
                }
            }
        }

        try {
            stmt.close();
        } catch (SQLException ex) {
            // ignore errors on close
        }

        try {
            conn.close();
        } catch (SQLException ex) {
            // ignore errors on close
        }

        // lab is replaced only after a successful lookup; on any error the old lab stays.
        if (terr != null) {
            throw terr;
        }

        lab = tmpLab;
    }

    /**
     * Set the technician.
     *
     * @param name technician name
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem with the database
     */
    public void setTechnician(String name)
        throws DOMProdTestException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("Technician cannot be set to" +
                                           " null string");
        } else if (lab == null) {
            // Technicians are looked up per lab, so a lab must be chosen first.
            throw new DOMProdTestException("Laboratory must be set before" +
                                           " Technician");
        }

        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        DOMProdTestException terr = null;

        Technician tmpTech;
        try {
            tmpTech = new Technician(stmt, lab, name);
        } catch (DOMProdTestException dpe) {
            tmpTech = null;
            terr = dpe;
        }

        try {
            stmt.close();
        } catch (SQLException ex) {
            // ignore errors on close
        }

        try {
            conn.close();
        } catch (SQLException ex) {
            // ignore errors on close
        }

        if (terr != null) {
            throw terr;
        } else if (tmpTech == null) {
            throw new DOMProdTestException("\"" + name + "\" is" +
                                           " not a valid technician");
        }

        // Replaced only on success; a bad name leaves the previous technician in place.
        tech = tmpTech;
    }

    /**
     * Clear the current bench/machine/jig ID.
     */
    public void unsetBenchMachineJig()
    {
        // Restores the "none selected" state used at construction.
        bmjId = -1;
    }
}
