package icecube.daq.db.domprodtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database login information.
 */
public class DBConnectionInfo
{
    /** JDBC driver class name. */
    private String driver;
    /** JDBC URL. */
    private String url;
    /** Database user name. */
    private String user;
    /** Database password. */
    private String password;

    public String getDriver()
    {
        return driver;
    }

    public String getPassword()
    {
        return password;
    }

    public String getURL()
    {
        return url;
    }

    public String getUser()
    {
        return user;
    }

    public void setDriver(String driver)
    {
        this.driver = driver;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Have the login values been loaded?
     *
     * @return <tt>true</tt> if the database URL is known
     */
    public boolean isInitialized()
    {
        return url != null;
    }

    /**
     * Open a new connection; the caller closes it.
     *
     * @return database connection
     *
     * @throws SQLException if there is a problem
     */
    public Connection getConnection()
        throws SQLException
    {
        if (!isInitialized()) {
            throw new SQLException("Database login values have not been set");
        }

        if (driver != null) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException("Couldn't load database driver " +
                                       driver);
            }
        }

        return DriverManager.getConnection(url, user, password);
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
        return conn.createStatement();
    }

    /**
     * Nothing is held between calls, since every caller closes the
     * connection it was given.
     *
     * @throws SQLException never
     */
    public void close()
        throws SQLException
    {
    }
}
