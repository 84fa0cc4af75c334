package icecube.daq.db.domprodtest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A technician working in a laboratory.
 */
public class Technician
{
    private int id;
    private String name;
    private Laboratory lab;

    /**
     * Get the technician in that laboratory named as the login user.
     *
     * @throws DOMProdTestException if there is no such technician
     * @throws SQLException if there is a database problem
     */
    public Technician(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        this(stmt, lab, System.getProperty("user.name"));
    }

    /**
     * Get the named technician in that laboratory.
     *
     * @throws DOMProdTestException if there is no such technician
     * @throws SQLException if there is a database problem
     */
    public Technician(Statement stmt, Laboratory lab, String name)
        throws DOMProdTestException, SQLException
    {
        this.id = find(stmt, "select tech_id,name,lab_id from Technician" +
                       " where lab_id=? and name=?",
                       new Object[] { new Integer(lab.getId()), name });
        this.lab = lab;
    }

    /**
     * Get a technician by ID.
     *
     * @throws DOMProdTestException if there is no such technician
     * @throws SQLException if there is a database problem
     */
    public Technician(Statement stmt, int techId)
        throws DOMProdTestException, SQLException
    {
        int labId = find(stmt, "select lab_id,name from Technician" +
                         " where tech_id=?",
                         new Object[] { new Integer(techId) });
        this.id = techId;
        this.lab = new Laboratory(stmt, labId);
    }

    /** Read the name and return the first column of the only match. */
    private int find(Statement stmt, String query, Object[] values)
        throws DOMProdTestException, SQLException
    {
        PreparedStatement pstmt =
            stmt.getConnection().prepareStatement(query);
        try {
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new DOMProdTestException("Unknown technician " +
                                               values[values.length - 1]);
            }
            name = rs.getString(2);
            return rs.getInt(1);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Add a technician to a laboratory.
     *
     * @return new technician ID
     *
     * @throws SQLException if there is a problem
     */
    public static int create(Statement stmt, Laboratory lab, String name)
        throws SQLException
    {
        return DOMProdTestUtil.addId(stmt, "Technician", "tech_id",
                                     new String[] { "lab_id", "name" },
                                     new Object[] { new Integer(lab.getId()),
                                                    name },
                                     lab.getMinimumId(), lab.getMaximumId());
    }

    public int getId()
    {
        return id;
    }

    public Laboratory getLab()
    {
        return lab;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name + "#" + id;
    }
}
