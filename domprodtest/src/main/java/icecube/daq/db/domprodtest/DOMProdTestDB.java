package icecube.daq.db.domprodtest;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Utility methods used to access a DOMProdTest database.
 */
public abstract class DOMProdTestDB
{
    /** Reusable connection to the currently active database. */
    private static DOMProdTestInfo dbInfo;
    /** Number of objects referring to 'dbInfo'. */
    private static int numInfoRefs;
    /** Used to synchronize 'dbInfo' and 'numInfoRefs' usage. */
    private static Object infoLock = new Object();

    /**
     * Construct a DOMProdTestDB object.
     *
     * @throws DOMProdTestException if the properties file cannot be found
     *                              or the database has already been
     *                              initialized to different login values
     * @throws IOException if there is a problem reading the properties file
     */
    public DOMProdTestDB()
        throws DOMProdTestException, IOException
    {
        // if the DB info is already initialized, we don't need to find
        // and load the properties
        //
        this((dbInfo != null && dbInfo.isInitialized() ?
              null : findProperties()));
    }

    /**
     * Construct a DOMProdTestDB object with the specified properties.
     *
     * @param props database properties
     *
     * @throws DOMProdTestException if the database has already been
     *                              initialized to different login values
     */
    public DOMProdTestDB(Properties props)
        throws DOMProdTestException
    {
        // The first object to arrive creates the shared info. Every later object shares it and is
        // counted in numInfoRefs, so one connection serves all live DOMProdTestDB objects.
        synchronized (infoLock) {
            if (dbInfo == null) {
                dbInfo = new DOMProdTestInfo();
            }

            // Once login values are loaded, later objects may only repeat them; a mismatch throws
            // before numInfoRefs is incremented, so such an object holds no reference and must not
            // be closed. A null props is accepted as "nothing to compare".
            if (dbInfo.isInitialized()) {
                dbInfo.checkProperties(props);
            } else if (props != null) {
                // With null props and no earlier load, dbInfo stays uninitialized.
                dbInfo.loadProperties(props);
            }

            // account for another reference to the static DB info
            numInfoRefs++;
        }
    }

    /**
     * Close the current connection if there are no remaining objects
     * using this connection.
     *
     * @throws SQLException if there is a problem
     */
    public void close()
        throws SQLException
    {
        synchronized (infoLock) {
            // Each constructed object must call close exactly once. When the last reference goes,
            // the shared connection is closed and dbInfo is cleared, so the next constructor
            // starts with fresh login values.
            numInfoRefs--;
            if (numInfoRefs <= 0) {
                dbInfo.close();
                dbInfo = null;
            }
        }
    }

    /**
     * Load the first properties file found in a set of standard locations.
     *
     * @return loaded properties
     *
     * @throws DOMProdTestException if the properties file cannot be found
     * @throws IOException if the properties file could not be read
     */
    public static final Properties findProperties()
        throws DOMProdTestException, IOException
    {
        return DOMProdTestUtil.findProperties();
    }

    /**
     * Find the first properties file in a set of standard locations.
     *
     * @return properties file (or <tt>null</tt> if the file cannot be found)
     */
    public static final File findPropertiesFile()
    {
        return DOMProdTestUtil.findPropertiesFile();
    }

    /**
     * Get a connection to the currently active database.
     *
     * @return database connection
     *
     * @throws SQLException if there is a problem
     */
    public Connection getConnection()
        throws SQLException
    {
        // After the last close, every remaining object fails here instead of reopening the
        // connection.
        if (dbInfo == null) {
            throw new SQLException("Database is no longer accessible from" +
                                   " this object");
        }

        return dbInfo.getConnection();
    }

    /**
     * Get a statement object from the specified connection.
     *
     * @param conn database connection
     *
     * @return database statement
     *
     * @throws SQLException if there is a problem
     */
    public Statement getStatement(Connection conn)
        throws SQLException
    {
        if (dbInfo == null) {
            throw new SQLException("Database is no longer accessible from" +
                                   " this object");
        }

        return dbInfo.getStatement(conn);
    }
}
