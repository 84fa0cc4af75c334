/*
 * Loads STF test results from XML files into the database from the command line. Options and file
 * names are parsed first, and -t sets the technician on the shared STFRun during that pass. Every
 * argument error is collected before the program exits with a usage message. Each readable file is
 * then passed whole to STFRun.save. Each item returned is printed, either as a stack trace or as a
 * saved record, and the STFRun is closed at the end.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.STFResult;
import icecube.daq.db.stftest.STFRun;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Load STF testing results into the database.
 */
public
abstract class AddResult
{

	/**
	 * Reads the whole file and joins its lines with no separator between them. Any failure to open
	 * or read the file is reported on stderr and gives null, so callers treat null as "skip this
	 * file".
	 */
	private static final String readFile(String fileName) {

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

	public static final void main(String[] args) throws DOMProdTestException, IOException, SQLException {

		STFRun sr = new STFRun();

		ArrayList files = new ArrayList();
		boolean printResultId = false;
		boolean isDOMTest = false;
		double celsius = Double.NaN;
		int nextArg;

		boolean error = false;
		if (args.length == 0) {
			System.err.println("Please specify one or more XML files to load");
			error = true;
		} else {
			for (nextArg = 0; nextArg < args.length; nextArg++) {

				// arguments not starting with '-' are file names
				if (args[nextArg].length() < 2 || args[nextArg].charAt(0) != '-') {
					// Only an argument of two or more characters that starts with '-' counts as an
					// option, so a lone "-" is taken as a file name.
					files.add(args[nextArg]);
					continue;
				}

				// Only the second character is checked, so "-tech" acts the same as "-t".
				if (args[nextArg].charAt(1) == 't') { // set technician
					nextArg ++;
					if (nextArg >= args.length) {
						System.err.println("No argument found for '-t(echnician)'");
						error = true;
						break;
					}

					String techName = args[nextArg];

					try {
						sr.setTechnician(techName);
					} catch (Exception e) {
						System.err.println("Couldn't set technician  to '" + techName + "':");
						e.printStackTrace();
						error = true;
						break;
					}

					System.out.println("Set technician to " + techName);

				} else if (args[nextArg].charAt(1) == 'r') { // print resultid

					printResultId = true;
				} else if (args[nextArg].charAt(1) == 'd') { // this is a DOM test

					isDOMTest = true;

				} else if (args[nextArg].charAt(1) == 'c') { // set temperature

					nextArg++;
					if (nextArg >= args.length) {
						System.err.println("No argument found for '-c(entigradeTemp)");
						error = true;
						break;
					}

					String tempStr = args[nextArg];

					try {
						celsius = (new Double(tempStr)).doubleValue();
						System.out.println("Set temperature to " + celsius);
					} catch (NumberFormatException nfe) {
						// ignore error; an unset temperature is reported below
					}
				} else {
					System.err.println("Unknown argument '" + args[nextArg] + "'");
					error = true;
					break;
				}
			}
		}

		// NaN marks an unset temperature, because NaN never compares equal to itself and needs
		// Double.isNaN to detect it. The -c option is therefore required.
		if (Double.isNaN(celsius)) {
			System.err.println("Temperature was not set");
			error = true;
		}
		if (files.size() == 0) {
			System.err.println("No files were specified");
			error = true;
		}

		// Every check above has already run, so all problems are printed before the single exit.
		if (error) {
			System.err.println("Usage: AddResult" +
				" -c(entigrade) temperature [-d(om test)] [-r(esultid)] [-t(echnician) name] fileName [fileName ...]");
			System.exit(1);
		}

	    for (Iterator i = files.iterator(); i.hasNext(); ) {
			final String curFile = (String )i.next();

			String xmlTxt = readFile(curFile);
			// An unreadable file is skipped and the remaining files are still loaded.
			if (xmlTxt == null) continue;

			// save returns a collection that mixes Exceptions with saved objects. Exceptions are
			// printed and skipped, and the other items are reported.
			final Object[] rtnVals = sr.save(xmlTxt, isDOMTest, celsius).toArray();
			for (int ro = 0; ro < rtnVals.length; ro++) {
				if (rtnVals[ro] instanceof Exception) {
					((Exception )rtnVals[ro]).printStackTrace();
					continue;
				}

				// With -r, only STFResult items print as "resultid<TAB>id". Every other item, and
				// every item when -r is not given, prints as "Saved ...".
				if (printResultId && rtnVals[ro] instanceof STFResult) {
					final STFResult res = (STFResult )rtnVals[ro];
					System.out.println("resultid\t" + res.getId());
				} else {
					System.out.println("Saved " + rtnVals[ro]);
				}
			}
		}

		try {
			sr.close();
		} catch (SQLException sqle) {
			// ignore
		}
	}
}
