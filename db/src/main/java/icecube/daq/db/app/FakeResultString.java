/*
 * Builds a random fake stf:result XML document for a given STF test and product. get starts the
 * buffer with the XML declaration from FakeXMLString, and addFakeResult appends the result
 * element. That element holds a random runnable flag, a value for each parameter chosen by its
 * numeric type code, and the product's main board serial as boardID. A missing serial or an
 * unparseable limit surfaces as a NumberFormatException, which get turns into a null return.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.stftest.STFParameter;
import icecube.daq.db.stftest.STFTest;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Fake XML string builder for STF results.
 */
class FakeResultString
	extends FakeXMLString
{
	/**
	 * Appends one complete stf:result element to xmlBuf. Failures are thrown as
	 * NumberFormatException so that get can handle them all in one place.
	 */
	private static final void
		addFakeResult(Statement sql, StringBuffer xmlBuf, STFTest testName,
					  final Product pr)
		throws NumberFormatException
	{
		String mbId;
		// A main board supplies its own serial. Any other product is cast to DOMProduct and asked
		// through sql. Any exception there, including a failed cast, is rewrapped so that get
		// catches it.
		if (pr instanceof MainBoardProduct) {
			mbId = ((MainBoardProduct )pr).getHardwareSerial();
		} else {
			try {
				mbId = ((DOMProduct )pr).getMainBoardHardwareSerial(sql);
			} catch (Exception ex) {
				throw new NumberFormatException("Couldn't get hardware" +
												" serial number from " + pr +
												": " + ex.getMessage());
			}
		}

		xmlBuf.append(' ');
		xmlBuf.append('<');
		xmlBuf.append("stf:result xmlns:stf=\"http://glacier.lbl.gov/icecube/daq/stf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		xmlBuf.append(" xsi:schemaLocation=\"http://glacier.lbl.gov/icecube/daq/stf stf.xsd\"");
		xmlBuf.append(">\n");

		// getRandomInt(10) yields 0 to 9 and only 1 counts, so about one result in ten is
		// runnable.
		boolean pass = getRandomInt(10) == 1;

		String testNam = testName.getName();

		xmlBuf.append("  <");
		xmlBuf.append(testNam);
		xmlBuf.append(">\n");

		xmlBuf.append("   <description>Fake ");
		xmlBuf.append(testNam);
		xmlBuf.append(" result</description>\n");
		xmlBuf.append("   <version major=\"1\" minor=\"0\" />\n");

		xmlBuf.append("    <parameters>\n");

		ArrayList params = new ArrayList();
		for (Iterator iter = testName.listParameters(); iter.hasNext(); ) {
			params.add(iter.next());
		}

		// Sorting needs the parameters to be mutually Comparable. It gives a stable parameter
		// order in the output.
		Collections.sort(params);

		// The check is made on all parameters, before output parameters are dropped for
		// non-runnable results.
		if (params.size() == 0) {
			throw new NumberFormatException("Test " + testNam + " has no parameters");
		}

	    for (Iterator iter = params.iterator(); iter.hasNext(); ) {
			STFParameter p = (STFParameter )iter.next();

			// skip output parameters if test was not runnable
			if (!pass && p.isOutput()) continue;

			final String parName = p.getName();

			String valStr = null;
			int valMin = 0, valMax = 0;
			long longMin = 0, longMax = 0;

			switch (p.getType()) {
			case 1:
				valStr = getRandomBoolean();
				break;
			case 2:
			case 5:
				// INTs
				if (!p.isOutput()) {
					valMin = 0;
					valMax = 1234567;
				} else {
					valMin = Integer.parseInt(p.getMinValue());
					valMax = Integer.parseInt(p.getMaxValue());
				}
				valStr = Integer.toString(getRandomInt(valMin, valMax));
				break;
			case 3:
			case 7:
				// LONGs
				if (!p.isOutput()) {
					longMin = 0;
					longMax = 1234567;
				} else {
					longMin = Long.parseLong(p.getMinValue());
					longMax = Long.parseLong(p.getMaxValue());
				}
				valStr = Long.toString(getRandomLong(longMin, longMax));
				break;
			case 4:
				// strings
				valStr = getRandomString(5, 15);
				break;
			case 6:
				// array
				valMax = Integer.parseInt(p.getMaxValue());

				StringBuffer nums = new StringBuffer();
				for (int i = 0; i < valMax; i++) {
					if (nums.length() > 0) nums.append(' ');

					int val = getRandomInt(0, valMax * 4);
					nums.append(val);
				}
				valStr = nums.toString();
				break;
			default:
				System.err.println("Couldn't get value(s) for " +
						testNam + " parameter \"" + parName + "\"");
				return;
			}

			xmlBuf.append('<');
			xmlBuf.append(parName);
			xmlBuf.append('>');

			xmlBuf.append(valStr);

			xmlBuf.append("</");
			xmlBuf.append(parName);
			xmlBuf.append(">\n");
		}

		// A passed element appears only for runnable results, and its value is random and separate
		// from the runnable flag.
		if (pass) {
			xmlBuf.append("     <passed>");
			xmlBuf.append(getRandomBoolean());
			xmlBuf.append("</passed>\n");
		}

		xmlBuf.append("     <testRunnable>");
		xmlBuf.append(pass ? "true" : "false");
		xmlBuf.append("</testRunnable>\n");

		xmlBuf.append("     <boardID>");
		xmlBuf.append(mbId);
		xmlBuf.append("</boardID>\n");

		xmlBuf.append("    </parameters>\n");

		xmlBuf.append("  </");
		xmlBuf.append(testNam);
		xmlBuf.append(">\n");

		xmlBuf.append(" </stf:result>\n");
	}

	/**
	 * Returns the full XML text, or null after printing the cause if a number or serial could not
	 * be obtained.
	 */
	public static final String get(Statement sql, STFTest testName, Product pr)
	{
		StringBuffer xmlBuf = getXMLBuffer();

		try {
			addFakeResult(sql, xmlBuf, testName, pr);
		} catch (NumberFormatException nfe) {
			System.err.println("Yikes, test " +
							   testName.getName() +
							   " contains one or more unparseable numbers!");
			nfe.printStackTrace();
			return null;
		}

		return xmlBuf.toString();
	}

	/**
	 * The inclusive range 0 to 1 gives "true" or "false" with even odds.
	 */
	private static final String getRandomBoolean()
	{
		return (getRandomInt(0, 1) == 1 ? "true" : "false");
	}
}
