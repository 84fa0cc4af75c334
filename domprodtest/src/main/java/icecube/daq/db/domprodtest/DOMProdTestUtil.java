package icecube.daq.db.domprodtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Miscellaneous database utility methods.
 */
public abstract class DOMProdTestUtil
{
    /** Illegal ID */
    public static final int ILLEGAL_ID = -1;

    /** Base property name */
    public static final String PROP_TOP = "database";
    /** Default group name */
    public static final String DEFAULT_GROUP = "domprodtest";

    /** Database driver name property name without group name */
    public static final String BASENAME_DRIVER = "driver";
    /** Database URL property name without group name */
    public static final String BASENAME_URL = "url";
    /** Database user name property name without group name */
    public static final String BASENAME_USER = "user";
    /** Database password property name without group name */
    public static final String BASENAME_PASSWORD = "password";
    /** Timer delay (in seconds) for database connection pool property name */
    public static final String BASENAME_IDLESECS = "idlesecs";

    /** Database driver name property if using default group */
    public static final String PROP_DRIVER =
        PROP_TOP + "." + DEFAULT_GROUP + "." + BASENAME_DRIVER;
    /** Database URL property if using default group */
    public static final String PROP_URL =
        PROP_TOP + "." + DEFAULT_GROUP + "." + BASENAME_URL;
    /** Database user name property if using default group */
    public static final String PROP_USER =
        PROP_TOP + "." + DEFAULT_GROUP + "." + BASENAME_USER;
    /** Database password property if using default group */
    public static final String PROP_PASSWORD =
        PROP_TOP + "." + DEFAULT_GROUP + "." + BASENAME_PASSWORD;
    /** Timer delay for database connection pool property if using default
        group */
    public static final String PROP_IDLESECS =
        PROP_TOP + "." + DEFAULT_GROUP + "." + BASENAME_IDLESECS;

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private DOMProdTestUtil()
    {
    }

    /**
     * Add a value to the specified table using a known-to-be-unique column
     * to determine the next valid ID.
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns column names
     *                (if <tt>null</tt>, only the "idCol" value is set)
     * @param values column values
     *               (if <tt>null</tt>, only the "idCol" value is set)
     * @param minId minimum ID value
     * @param maxId maximum ID value
     *
     * @return the new ID
     *
     * @throws SQLException if there is a problem
     */
    public static final int addId(Statement stmt, String table, String idCol,
                                  String[] columns, Object[] values,
                                  int minId, int maxId)
        throws SQLException
    {
        return addId(stmt, table, idCol, columns, values, minId, maxId, false,
                     false);
    }

    /**
     * Add a value to the specified table using a known-to-be-unique column
     * to determine the next valid ID.
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns column names
     *                (if <tt>null</tt>, only the "idCol" value is set)
     * @param values column values
     *               (if <tt>null</tt>, only the "idCol" value is set)
     * @param minId minimum ID value
     * @param maxId maximum ID value
     * @param tryMinId if <tt>true</tt>, try using 'minId' as the new ID
     * @param printOnly if <tt>true</tt>, only print the resulting command
     *                  without actually executing the insert
     *
     * @return the new ID
     *
     * @throws SQLException if there is a problem
     */
    public static final int addId(Statement stmt, String table, String idCol,
                                  String[] columns, Object[] values,
                                  int minId, int maxId, boolean tryMinId,
                                  boolean printOnly)
        throws SQLException
    {
        // IDs must be at least 1 because getId reports 0 and NULL as -1. A lower bound of 1 keeps
        // new IDs apart from ILLEGAL_ID and from "no row".
        if (minId < 1) {
            throw new SQLException("Minimum ID " + minId + " is too small");
        }
        if (maxId < 1) {
            throw new SQLException("Maximum ID " + maxId + " is too small");
        }
        if (minId > maxId) {
            throw new SQLException("Minimum ID " + minId +
                                   " is too large for maximum ID " + maxId);
        }

        if (columns == null && values != null) {
            throw new SQLException("Column list is null");
        } else if (columns != null && values == null) {
            throw new SQLException("Value list is null");
        } else if (columns != null && values != null &&
                   columns.length != values.length)
        {
            throw new SQLException("Number of columns does not match" +
                                   " number of values");
        }

        // lock the table so at least we're safe against ourselves
        stmt.executeUpdate("lock tables " + table + " write");

        // The highest-ID lookup and the insert both run while the table is write-locked, so the
        // new ID is chosen and used without another writer in between.
        try {
            return addIdInternal(stmt, table, idCol, columns, values, minId,
                                 maxId, tryMinId, printOnly);
        } finally {
            // make sure the table is always unlocked when we leave
            try {
                // Unlock errors are swallowed so they cannot replace the returned ID or the
                // exception from the insert.
                stmt.executeUpdate("unlock tables");
            } catch (SQLException se) {
                // ignore unlock problems
            }
        }
    }

    /**
     * Add a value to the specified table using a known-to-be-unique column
     * to determine the next valid ID.
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns column names
     *                (if <tt>null</tt>, only the "idCol" value is set)
     * @param values column values
     *               (if <tt>null</tt>, only the "idCol" value is set)
     * @param minId minimum ID value
     * @param maxId maximum ID value
     * @param tryMinId if <tt>true</tt>, try using 'minId' as the new ID
     * @param printOnly if <tt>true</tt>, only print the resulting command
     *                  without actually executing the insert
     *
     * @return the new ID
     *
     * @throws SQLException if there is a problem
     */
    public static final int addIdInternal(Statement stmt, String table,
                                          String idCol, String[] columns,
                                          Object[] values, int minId,
                                          int maxId, boolean tryMinId,
                                          boolean printOnly)
        throws SQLException
    {
        // The caller must hold the table lock; this method does no locking or range checks itself.
        int newId = ILLEGAL_ID;

        // if a value is a NowFunction, order the query by that column
        // and limit it to a single row
        String limit = "";
        // The first NowFunction column found decides the ordering clause appended to the ID
        // queries below.
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                if (values[i] instanceof NowFunction) {
                    limit = " order by " + columns[i] + " desc limit 1";
                    break;
                }
            }
        }

        // try to use the minimum ID
        if (tryMinId) {
            // A range of minId..minId asks only whether minId itself is taken. If it is free (-1),
            // minId is used; otherwise the code falls through to max+1 over the whole range.
            int maxId2 = getId(stmt, "select max(" + idCol + ") from " +
                               table + " where " + idCol + ">=" + minId +
                               " and " + idCol + "<=" + minId + limit);
            if (maxId2 == -1) {
                newId = minId;
            } else {
                newId = ILLEGAL_ID;
            }
        }

        // new ID hasn't been set, so get the highest current ID
        // and increment it
        if (ILLEGAL_ID == newId) {
            // Only the highest existing ID counts, and gaps below it are never reused. Example:
            // with minId 100 and maxId 199, no rows gives 100, a highest of 142 gives 143, and a
            // highest of 199 gives 200, which throws.
            int maxId2 = getId(stmt, "select max(" + idCol + ") from " +
                               table + " where " + idCol + ">=" + minId +
                               " and " + idCol + "<=" + maxId + limit);
            if (maxId2 == -1) {
                newId = minId;
            } else {
                newId = maxId2 + 1;
                if (newId > maxId) {
                    throw new SQLException("New ID would exceed maximum ID " +
                                           maxId);
                }
            }
        }

        StringBuffer buf = new StringBuffer("insert into ");
        buf.append(table);
        buf.append('(');
        buf.append(idCol);
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                buf.append(',');
                buf.append(columns[i]);
            }
        }
        buf.append(")values(");
        buf.append(newId);

        // This is copied before any values are appended. buf keeps "?" placeholders for execution,
        // while text inlines the values for printOnly output.
        StringBuffer text = new StringBuffer(buf.toString());

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    buf.append(",null");
                    text.append(",null");
                } else if (values[i] instanceof NowFunction) {
                    buf.append(",");
                    buf.append(values[i].toString());
                    text.append(",");
                    text.append(values[i].toString());
                } else {
                    buf.append(",?");
                    text.append(",");
                    text.append(formatValue(values[i]));
                }
            }
        }
        buf.append(')');
        text.append(')');

        String cmd = buf.toString();

        // Nothing is inserted, yet the ID queries have already run and newId is still returned as
        // if the row existed.
        if (printOnly) {
            System.err.println("SQL: " + text);
        } else {
            int numRows;

            try {
                PreparedStatement pstmt =
                    stmt.getConnection().prepareStatement(cmd);
                try {
                    if (values != null) {
                        int idx = 1;
                        for (int i = 0; i < values.length; i++) {
                            if (values[i] != null &&
                                !(values[i] instanceof NowFunction))
                            {
                                setValue(pstmt, idx++, values[i]);
                            }
                        }
                    }
                    numRows = pstmt.executeUpdate();
                } finally {
                    pstmt.close();
                }
            } catch (SQLException se) {
                // Only the message is kept, prefixed with cmd, which shows placeholders rather
                // than the bound values.
                throw new SQLException(cmd + ": " + se.getMessage());
            }

            // A single-row insert must report exactly one affected row.
            if (numRows != 1) {
                throw new SQLException("Expected to insert 1 row, not " +
                                       numRows);
            }
        }

        return newId;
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
        // Null means no standard location held the file.
        File propsFile = findPropertiesFile();
        if (propsFile == null) {
            throw new DOMProdTestException("Couldn't find configuration file");
        }

        return readProperties(propsFile);
    }

    /**
     * Find the first properties file in a set of standard locations.
     *
     * @return properties file (or <tt>null</tt> if the file cannot be found)
     */
    public static final File findPropertiesFile()
    {
        String[] paths = new String[] {"$HOME", "/usr/local/etc", "."};
        String[] names = new String[] {"domprodtest.properties"};

        return FileFinder.findFile(paths, names);
    }

    /**
     * Convenience method to get the first matching integerID from a
     * <tt>SELECT</tt> command.
     *
     * @param stmt SQL statement
     * @param query <tt>SELECT</tt> query
     *
     * @return database integerID
     *
     * @throws SQLException if there is a problem
     */
    public static final int getId(Statement stmt, String query)
        throws SQLException
    {
        // The error is held so the result set is still closed before it is rethrown.
        SQLException sqlEx = null;

        ResultSet rs;
        try {
            rs = stmt.executeQuery(query);
        } catch (SQLException se) {
            rs = null;
            sqlEx = se;
        }

        int id = -1;
        if (rs != null) {
            try {
                if (rs.next()) {
                    id = rs.getInt(1);

                    // Zero and SQL NULL both mean "none". max() over an empty range returns NULL,
                    // so it comes back as -1, and a stored ID of 0 can never be returned.
                    if (id == 0 || rs.wasNull()) {
                        id = -1;
                    }

                    // A second row is an error, not a case where the first row is taken.
                    if (rs.next()) {
                        throw new SQLException("Found multiple matches" +
                                               " for '" + query + "'");
                    }
                }
            } catch (SQLException se) {
                // A read error or a multiple-match error discards any ID found; the error is
                // thrown after close.
                sqlEx = se;
                id = -1;
            }

            try {
                rs.close();
            } catch (SQLException se) {
                // ignore close errors
            }
        }

        if (sqlEx != null) {
            throw sqlEx;
        }

        return id;
    }

    /**
     * Find an expected ID using all the requested column values as query
     * paramaters
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns not-null column names
     * @param values not-null column values
     *
     * @throws SQLException if there is a problem
     */
    public static final int getIdInternal(Statement stmt, String table,
                                          String idCol, String[] columns,
                                          Object[] values)
        throws SQLException
    {
        StringBuffer buf = new StringBuffer("select ");
        buf.append(idCol);
        buf.append(" from ");
        buf.append(table);

        String limit = null;

        // params is sized for the worst case, but only the first numParams entries are filled,
        // because nulls and NowFunctions bind nothing.
        Object[] params = new Object[columns.length];
        int numParams = 0;
        // Columns written to the where clause so far; a NowFunction column writes none.
        int numFilters = 0;

        for (int i = 0; i < columns.length; i++) {
            // A NowFunction column is not a filter. It only orders matches newest-first on that
            // column and keeps one, so duplicates yield the latest row instead of an error.
            if (values[i] instanceof NowFunction) {
                limit = " order by " + columns[i] + " desc limit 1";
                continue;
            }

            buf.append(numFilters++ == 0 ? " where " : " and ");

            // Doubles are compared after both sides are rounded to 9 decimal places. For example,
            // a stored 0.3 matches a computed 0.30000000000000004.
            if (values[i] != null && values[i] instanceof Double) {
                buf.append("round(");
                buf.append(columns[i]);
                buf.append(',');
                buf.append(9);
                buf.append(")=round(?");
                buf.append(',');
                buf.append(9);
                buf.append(")");
                params[numParams++] = values[i];
            } else {
                buf.append(columns[i]);
                // "= NULL" never matches in SQL, so nulls need "is null" and bind no parameter.
                if (values[i] == null) {
                    buf.append(" is null");
                } else {
                    buf.append("=?");
                    params[numParams++] = values[i];
                }
            }
        }

        if (limit != null) {
            buf.append(limit);
        }

        return getPreparedId(stmt, buf.toString(), params, numParams);
    }

    /**
     * Run a parameterized <tt>SELECT</tt> query and return the first
     * matching integerID.
     *
     * @param stmt database statement
     * @param query <tt>SELECT</tt> query
     * @param params query parameters
     * @param numParams number of query parameters
     *
     * @return database integerID
     *
     * @throws SQLException if there is a problem
     */
    private static int getPreparedId(Statement stmt, String query,
                                     Object[] params, int numParams)
        throws SQLException
    {
        PreparedStatement pstmt = stmt.getConnection().prepareStatement(query);
        try {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < numParams; i++) {
                setValue(pstmt, i + 1, params[i]);
            }

            ResultSet rs = pstmt.executeQuery();
            try {
                int id = -1;
                if (rs.next()) {
                    id = rs.getInt(1);

                    if (id == 0 || rs.wasNull()) {
                        id = -1;
                    }

                    if (rs.next()) {
                        throw new SQLException("Found multiple matches" +
                                               " for '" + query + "'");
                    }
                }
                return id;
            } finally {
                try {
                    rs.close();
                } catch (SQLException se) {
                    // ignore close errors
                }
            }
        } finally {
            pstmt.close();
        }
    }

    /**
     * Bind a column value to a statement parameter.
     *
     * @param pstmt prepared statement
     * @param idx parameter index
     * @param value column value
     *
     * @throws SQLException if there is a problem
     */
    private static void setValue(PreparedStatement pstmt, int idx,
                                 Object value)
        throws SQLException
    {
        if (value instanceof String) {
            pstmt.setString(idx, (String )value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, and formatValue prints them the same way so the
            // printed SQL matches what is bound.
            pstmt.setInt(idx, ((Boolean )value).booleanValue() ? 1 : 0);
        } else {
            pstmt.setObject(idx, value);
        }
    }

    /**
     * Format a column value as SQL text for display.
     *
     * @param value column value
     *
     * @return SQL text
     */
    private static String formatValue(Object value)
    {
        if (value instanceof String) {
            return quoteString((String )value);
        } else if (value instanceof Boolean) {
            return ((Boolean )value).booleanValue() ? "1" : "0";
        }
        // value must be non-null; callers write nulls themselves before reaching this.
        return value.toString();
    }

    /**
     * Get the ID for the row which contains the specified column values.
     * If no such row exists, add a new row with the specified column values
     * and uniquely and return that new ID.
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns column names
     *                (if <tt>null</tt>, only the "idCol" value is set)
     * @param values column values
     *               (if <tt>null</tt>, only the "idCol" value is set)
     * @param minId minimum ID value
     * @param maxId maximum ID value
     *
     * @return the new ID
     *
     * @throws SQLException if there is a problem
     */
    public static final int getOrAddId(Statement stmt, String table,
                                       String idCol, String[] columns,
                                       Object[] values, int minId, int maxId)
        throws SQLException
    {
        return getOrAddId(stmt, table, idCol, columns, values, minId, maxId,
                          false);
    }

    /**
     * Get the ID for the row which contains the specified column values.
     * If no such row exists, add a new row with the specified column values
     * and uniquely and return that new ID.
     *
     * @param stmt database statement
     * @param table table name
     * @param idCol ID column name
     * @param columns column names
     *                (if <tt>null</tt>, only the "idCol" value is set)
     * @param values column values
     *               (if <tt>null</tt>, only the "idCol" value is set)
     * @param minId minimum ID value
     * @param maxId maximum ID value
     * @param printOnly if <tt>true</tt>, only print the insert command
     *                  without actually executing it
     *
     * @return the new ID
     *
     * @throws SQLException if there is a problem
     */
    public static final int getOrAddId(Statement stmt, String table,
                                       String idCol, String[] columns,
                                       Object[] values, int minId, int maxId,
                                       boolean printOnly)
        throws SQLException
    {
        if (columns == null && values != null) {
            throw new SQLException("Column list is null");
        } else if (columns != null && values == null) {
            throw new SQLException("Value list is null");
        } else if (columns != null && values != null &&
                   columns.length != values.length)
        {
            throw new SQLException("Number of columns does not match" +
                                   " number of values");
        }

        // lock the table so at least we're safe against ourselves
        stmt.executeUpdate("lock tables " + table + " write");

        try {
            // find any matching row IDs
            int id;
            // With no columns there is nothing to match on, so a new row is always inserted.
            if (columns == null) {
                id = ILLEGAL_ID;
            } else {
                id = getIdInternal(stmt, table, idCol, columns, values);
            }

            // Ranges are checked only when a row must be added. Here minId must be strictly below
            // maxId.
            if (id == ILLEGAL_ID) {
                // attempt to add a new row

                if (minId < 1) {
                    throw new SQLException("Minimum ID " + minId +
                                           " is too small");
                } else if (maxId < 1) {
                    throw new SQLException("Maximum ID " + maxId +
                                           " is too small");
                } else if (minId >= maxId) {
                    throw new SQLException("Minimum ID " + minId +
                                           " is too large for maximum ID " +
                                           maxId);
                }

                // This runs under the lock taken above, so the lookup and the insert form one
                // locked step.
                id = addIdInternal(stmt, table, idCol, columns, values, minId,
                                   maxId, false, printOnly);
            }
            return id;
        } finally {
            // make sure the table is always unlocked when we leave
            try {
                stmt.executeUpdate("unlock tables");
            } catch (SQLException se) {
                // ignore unlock problems
            }
        }
    }

    /**
     * Is this a proper DOM serial number?
     *
     * @param str DOM serial number
     *
     * @return <tt>true</tt> if string is a DOM serial number.
     */
    public static final boolean isDOMSerial(String str)
    {
        String[] skipStrings = new String[] { "Ref", "Tst", "Syn" };

        if (str == null) {
            return false;
        }

        int numDigits;

        final int len = str.length();
        if (len < 8 || len > 10) {
            return false;
        } else {
            numDigits = -1;

            // With length at least 8, substring(3, 6) is always in range.
            for (int i = 0; i < skipStrings.length; i++) {
                String curStr =
                    str.substring(3, 3 + skipStrings[i].length());
                if (curStr.equalsIgnoreCase(skipStrings[i])) {
                    // A Ref/Tst/Syn marker skips the letter checks below; only the last two
                    // characters must parse as a number.
                    numDigits = 2;
                    break;
                }
            }

            if (numDigits < 0) {
                if ("ATUX".indexOf(str.charAt(0)) < 0) {
                    return false;
                }

                if ("EKPVX".indexOf(str.charAt(1)) < 0) {
                    return false;
                }

                if ("3456789ABCD".indexOf(str.charAt(2)) < 0) {
                    return false;
                }

                numDigits = 4;

                // This is the character just before the four digits: index 3 for length 8, index 4
                // for length 9 and index 5 for length 10.
                if ("PHY".indexOf(str.charAt(len - numDigits - 1)) < 0) {
                    return false;
                }
            }

            try {
                Integer.parseInt(str.substring(len - numDigits));
            } catch (NumberFormatException nfe) {
                return false;
            }

            // In 10-character serials, characters 3 and 4 must be a number from 1 to 12. A
            // 10-character Ref/Tst/Syn serial fails here, because those positions hold letters.
            if (len == 10) {
                try {
                    int num = Integer.parseInt(str.substring(3, 5));
                    if (num < 1 || num > 12) {
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Is this a proper DOM mainboard serial number?
     *
     * @param str DOM mainboard serial number
     *
     * @return <tt>true</tt> if string is a DOM mainboard serial number.
     */
    public static final boolean isMainBoardSerial(String str)
    {
        if (str == null) {
            return false;
        }

        final int len = str.length();
        // The serial must be exactly 8 or 12 hex digits, in either case.
        if (len != 8 && len != 12) {
            return false;
        } else {
            for (int i = 0; i < len; i++) {
                if ("0123456789abcdefABCDEF".indexOf(str.charAt(i)) < 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Quote a string.
     *
     * @param str input string
     *
     * @return a MySQL-quoted version of the string
     */
    public static final String quoteString(String str)
    {
        if (str == null) {
            return null;
        }

        boolean needHex = false;
        // NUL, character 26 and backslash cannot be left bare, so they force the escaped form
        // below.
        if (str.indexOf((char )0) >= 0 || str.indexOf((char )26) >= 0 ||
            str.indexOf('\\') >= 0)
        {
            needHex = true;
        }

        // Without those characters, a plain wrap is used: abc becomes 'abc', and it's becomes
        // "it's". Text holding both quote kinds is escaped instead, so it's "x" becomes 'it\'s
        // "x"'.
        if (!needHex) {
            if (str.indexOf('\'') < 0) {
                return "'" + str + "'";
            } else if (str.indexOf('\"') < 0) {
                return "\"" + str + "\"";
            }
        }

        final int len = str.length();
        // len + 3 is only an initial capacity; escapes may grow the buffer.
        StringBuffer buf = new StringBuffer(len + 3);
        buf.append('\'');
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);

            switch (c) {
            case 0:
                buf.append("\\0");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            case '\'':
                buf.append("\\'");
                break;
            case 26:
                buf.append("\\z");
                break;
            default:
                buf.append(c);
            }
        }

        buf.append('\'');

        return buf.toString();
    }

    /**
     * Load properties from the specified file.
     *
     * @param propsFile properties file
     *
     * @return loaded properties
     *
     * @throws DOMProdTestException if the properties file cannot be opened
     * @throws IOException if there is a problem reading the properties file
     */
    public static final Properties readProperties(File propsFile)
        throws DOMProdTestException, IOException
    {
        FileInputStream fis;
        try {
            // Failing to open the file becomes a DOMProdTestException, while read errors from load
            // propagate as IOException.
            fis = new FileInputStream(propsFile);
        } catch (IOException ioe) {
            throw new DOMProdTestException("Couldn't open " + propsFile +
                                           ": " + ioe.getMessage());
        }

        Properties props = new Properties();
        try {
            props.load(fis);
        } finally {
            try {
                // Close errors are ignored so they cannot hide a load failure or discard the
                // loaded properties.
                fis.close();
            } catch (IOException ioe) {
                // ignore close errors
            }
        }
        return props;
    }
}
