/*
 * Prints a stored STF test definition to standard output. main accepts a test name and an optional
 * version, which defaults to "1.0". The constructor opens the database, loads the STFTest through
 * a statement and releases the database resources. Only then does it dump the test.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.STFTest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Print an STF schema from the database.
 */
public final class ListSchema
	extends DOMProdTestDB
{

	private ListSchema(final String testName, final String testVers)
		throws DOMProdTestException,
			   IOException,
			   SQLException
	{
		Connection c   = getConnection();
		Statement  sql = getStatement(c);

		STFTest test;
		try {
			// The inherited close() runs even if the lookup throws. The dump below happens only
			// after the statement and connection are closed.
			test = new STFTest(sql, testName, testVers);
		} finally {
			close();
		}

		try {
			sql.close();
		} catch (SQLException sqle) {}

		try {
			c.close();
		} catch (SQLException sqle) {}

		test.dump(System.out);
	}

	public static final void main(final String[] args)
		throws DOMProdTestException,
			   IOException,
			   SQLException
	{
		String testName = null;
		String testVers = null;
		// Only one or two arguments are accepted. Any other count leaves testName null and leads
		// to the usage message.
		if (args != null && args.length > 0 && args.length <= 2) {
		    testName = args[0];
			if (args.length == 1) {
				testVers = "1.0";
			} else {
				testVers = args[1];
			}
		}

		if (testName == null || testVers == null) {
			System.err.println("Usage: ListSchema name [version]");
			System.exit(1);
		}

		new ListSchema(testName, testVers);
	}
}
