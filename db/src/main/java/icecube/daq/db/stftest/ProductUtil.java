package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.MainBoardProduct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Main boards and DOMs known by main board ID, stored through an STF run's
 * connection, laboratory and technician.
 */
public class ProductUtil
{
    private STFRun run;

    public ProductUtil(STFRun run)
    {
        this.run = run;
    }

    /**
     * Store a main board if it is missing, and record its tag serial number.
     *
     * @throws DOMProdTestException if the main board ID is not valid
     * @throws SQLException if there is a database problem
     */
    public void addMainboard(String mbId, String tagSerial)
        throws DOMProdTestException, SQLException
    {
        Connection conn = run.getConnection();
        try {
            Statement stmt = run.getStatement(conn);
            int id;
            try {
                id = MainBoardProduct.getId(stmt, mbId);
            } catch (DOMProdTestException dpte) {
                id = MainBoardProduct.create(stmt, run.getLaboratory(),
                                             mbId).getId();
            }

            PreparedStatement pstmt = conn.prepareStatement
                ("update Product set tag_serial=? where prod_id=?");
            pstmt.setString(1, tagSerial);
            pstmt.setInt(2, id);
            pstmt.executeUpdate();
        } finally {
            conn.close();
        }
    }

    /**
     * Store a DOM holding the main board, assembled by the run's technician.
     *
     * @throws DOMProdTestException if the main board is unknown, the DOM
     *                              serial number is not valid or the
     *                              technician is not set
     * @throws SQLException if there is a database problem
     */
    public void addDOM(String mbId, String domSerial)
        throws DOMProdTestException, SQLException
    {
        if (run.getTechnician() == null) {
            throw new DOMProdTestException("Technician has not been set");
        }

        Connection conn = run.getConnection();
        try {
            Statement stmt = run.getStatement(conn);
            DOMProduct.create(stmt, run.getLaboratory(), run.getTechnician(),
                              MainBoardProduct.getId(stmt, mbId), domSerial);
        } finally {
            conn.close();
        }
    }

    /**
     * @return DOM tag serial number (<tt>null</tt> if there is none)
     */
    public String getDOMTagSerial(String mbId)
    {
        return getTagSerial(mbId, true);
    }

    /**
     * @return main board tag serial number (<tt>null</tt> if there is none)
     */
    public String getMainboardTagSerial(String mbId)
    {
        return getTagSerial(mbId, false);
    }

    private String getTagSerial(String mbId, boolean isDOM)
    {
        try {
            Connection conn = run.getConnection();
            try {
                PreparedStatement pstmt = conn.prepareStatement
                    ("select tag_serial from Product where prod_id=?");
                pstmt.setInt(1, getId(run.getStatement(conn), mbId, isDOM));
                ResultSet rs = pstmt.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            } finally {
                conn.close();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** Product ID of the main board, or of the DOM holding it. */
    private static int getId(Statement stmt, String mbId, boolean isDOM)
        throws DOMProdTestException, SQLException
    {
        return isDOM ? DOMProduct.getId(stmt, mbId) :
            MainBoardProduct.getId(stmt, mbId);
    }

    /**
     * @return <tt>true</tt> if a DOM holding the main board is stored
     */
    public boolean verifyDOMId(String mbId)
        throws DOMProdTestException, SQLException
    {
        return isStored(mbId, true);
    }

    /**
     * @return <tt>true</tt> if the main board is stored
     */
    public boolean verifyMainboardId(String mbId)
        throws DOMProdTestException, SQLException
    {
        return isStored(mbId, false);
    }

    private boolean isStored(String mbId, boolean isDOM)
        throws SQLException
    {
        Connection conn = run.getConnection();
        try {
            getId(run.getStatement(conn), mbId, isDOM);
            return true;
        } catch (DOMProdTestException dpte) {
            return false;
        } finally {
            conn.close();
        }
    }
}
