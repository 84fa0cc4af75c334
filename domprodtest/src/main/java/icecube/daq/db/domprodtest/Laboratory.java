package icecube.daq.db.domprodtest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A laboratory; every ID its programs create lies in its ID range.
 */
public class Laboratory
{
    private static final String COLUMNS =
        "select lab_id,name,min_id,max_id,domain from Laboratory";

    private int id;
    private String name;
    private int minId;
    private int maxId;

    /**
     * Get the laboratory whose domain ends this machine's host name.
     *
     * @param stmt database statement
     *
     * @throws DOMProdTestException if there is no such laboratory
     * @throws SQLException if there is a database problem
     */
    public Laboratory(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            throw new DOMProdTestException(uhe);
        }

        ResultSet rs = stmt.executeQuery(COLUMNS + " where domain is not null");
        try {
            while (rs.next()) {
                if (host.endsWith(rs.getString(5))) {
                    load(rs);
                    return;
                }
            }
        } finally {
            rs.close();
        }

        throw new DOMProdTestException("No laboratory for host " + host);
    }

    /**
     * Get the named laboratory.
     *
     * @param stmt database statement
     * @param name laboratory name
     *
     * @throws DOMProdTestException if there is no such laboratory
     * @throws SQLException if there is a database problem
     */
    public Laboratory(Statement stmt, String name)
        throws DOMProdTestException, SQLException
    {
        find(stmt, " where name=?", name);
    }

    /**
     * Get a laboratory by ID.
     *
     * @param stmt database statement
     * @param labId laboratory ID
     *
     * @throws DOMProdTestException if there is no such laboratory
     * @throws SQLException if there is a database problem
     */
    public Laboratory(Statement stmt, int labId)
        throws DOMProdTestException, SQLException
    {
        find(stmt, " where lab_id=?", new Integer(labId));
    }

    private void find(Statement stmt, String where, Object value)
        throws DOMProdTestException, SQLException
    {
        PreparedStatement pstmt =
            stmt.getConnection().prepareStatement(COLUMNS + where);
        try {
            pstmt.setObject(1, value);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new DOMProdTestException("Unknown laboratory " + value);
            }
            load(rs);
        } finally {
            pstmt.close();
        }
    }

    private void load(ResultSet rs)
        throws SQLException
    {
        id = rs.getInt(1);
        name = rs.getString(2);
        minId = rs.getInt(3);
        maxId = rs.getInt(4);
    }

    /**
     * Add a laboratory, whose own ID comes from its range.
     *
     * @return new laboratory ID
     *
     * @throws SQLException if there is a problem
     */
    public static int create(Statement stmt, String name, char tag,
                             int minId, int maxId)
        throws SQLException
    {
        return DOMProdTestUtil.addId(stmt, "Laboratory", "lab_id",
                                     new String[] { "name", "tag", "min_id",
                                                    "max_id" },
                                     new Object[] { name, String.valueOf(tag),
                                                    new Integer(minId),
                                                    new Integer(maxId) },
                                     minId, maxId);
    }

    public boolean equals(Object obj)
    {
        return obj instanceof Laboratory && ((Laboratory) obj).id == id;
    }

    public int hashCode()
    {
        return id;
    }

    public int getId()
    {
        return id;
    }

    public int getMaximumId()
    {
        return maxId;
    }

    public int getMinimumId()
    {
        return minId;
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
