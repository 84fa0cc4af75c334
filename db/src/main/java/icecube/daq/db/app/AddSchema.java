/*
 * Loads STF test schema files into the database. main only checks that some file names were given
 * and then builds an AddSchema, whose constructor does all the work. The constructor takes a
 * connection and statement from the inherited DOMProdTestDB helpers and builds one Laboratory from
 * that statement. Each file's text is parsed with STFSchemaParser and saved together with that
 * lab. Statement, connection and the inherited close() are released in a finally block even if
 * loading fails.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.stftest.STFSchemaParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Add an STF schema to the database.
 */
public final class AddSchema
	extends DOMProdTestDB
{
	/**
	 * Load an XML-formatted STF schema
	 * @param args XML file names
	 */
	private AddSchema(final String[] args)
		throws DOMProdTestException,
			   IOException,
			   SQLException
	{
		Connection c   = getConnection();
		Statement  sql = getStatement(c);

		try {
			// A failure while processing the arguments still reaches the cleanup below.
			processArgs(sql, args);
		} finally {
			try {
				sql.close();
			} catch (SQLException sqle) {}

			try {
				c.close();
			} catch (SQLException sqle) {}

			close();
		}
	}

	private void processArgs(final Statement sql, final String[] args)
	{
		Laboratory lab;
		try {
			// The lab is looked up once for all files. If that lookup fails, no file is loaded at
			// all.
			lab = new Laboratory(sql);
		} catch (Exception exc) {
			System.err.println("AddSchema: unable to get lab info: " +
							   exc.getMessage());
			return;
		}

	    // each argument is the name of a schema file
		for (int i = 0; i < args.length; i++) {

			try {
				String xmlTxt = readFile(args[i]);
				if (xmlTxt == null) continue;

				// Parse or save errors are caught per file, so one bad schema does not stop the
				// later ones.
				STFSchemaParser.parse(xmlTxt).save(sql, lab);
			} catch (Exception e) {
				System.err.println("AddSchema: unable to add '" +
								   args[i] + "': " + e.getMessage());
			}
		}
	}

	/**
	 * Works the same way as AddResult.readFile: lines are joined with no separator, and null means
	 * the file could not be opened or read.
	 */
	private static final String readFile(final String fileName) {
		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException fnfe) {
			System.err.println("\"" + fileName + "\" does not exist!");
			return null;
		} catch (IOException ioe) {
			System.err.println("While opening \"" + fileName + "\":");
			ioe.printStackTrace();
			return null;
		}

		StringBuffer fileData = new StringBuffer();
		String line;
		try {
			while (true) {
				try {
					line = rdr.readLine();
				} catch (IOException ioe) {
					System.err.println("While reading \"" + fileName + "\":");
					ioe.printStackTrace();
					return null;
				}
				if (line == null) break;

				fileData.append(line);
			}
		} finally {
			try {
				rdr.close();
			} catch (IOException ioe) {
				// ignore errors on close
			}
		}

		return fileData.toString();
	}

	/**
	 * Load one or more stf:test schema files.
	 * @param args schema file names
	 */
	public static final void main(String[] args)
		throws DOMProdTestException,
			   IOException,
			   ParserConfigurationException,
			   SAXException,
			   SQLException
	{
		// Exits before any database connection is opened.
		if (args.length == 0) {
			System.err.println("Please specify one or more" +
							   " stf:test schema files to load");
			System.exit(1);
		}

		new AddSchema(args);
	}
}
