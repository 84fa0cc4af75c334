/*
 * Builds a random fake stf:test schema XML document. get starts from the shared XML declaration,
 * and addFakeTest adds a test with a random lowercase name. The test has between 1 and 25 input
 * parameters and between 1 and 25 output parameters. Each parameter gets a random name and a type
 * code, and the type's tag name comes from STFParameterType.getName. Input parameters carry no
 * attributes. Output parameters carry default, minValue and maxValue attributes, or a length
 * attribute for arrays.
 */
package icecube.daq.db.app;

import icecube.daq.db.stftest.STFParameterType;

/**
 * Fake XML string builder for STF tests.
 */
class FakeTestString
	extends FakeXMLString
{
	/**
	 * Appends one inputParameter or outputParameter element. Nothing is appended if the type has
	 * no name.
	 */
	private static final void addFakeParameter(StringBuffer xmlBuf,
											   boolean isInput)
	{
		String paramTag = (isInput ? "inputParameter" : "outputParameter");
		String paramName = getRandomString(3, 10);

		int paramType;
		// getRandomInt(6) gives 0 to 5, so codes run from 1 to 6. Inputs redraw on 6, so input
		// codes are 1 to 5.
		do {
			// get random parameter type
			paramType = getRandomInt(6) + 1;

			// loop if the parameter is array and this is an input parameter
		} while (isInput && paramType == 6);

		String paramTypeName = STFParameterType.getName(paramType);
		if (paramTypeName == null) {
			System.err.println("Couldn't get name for STFParameterType #" +
							   paramType);
			return;
		}

		String mods;
		if (isInput) {
			// Every code that can be drawn here leaves input parameters without attributes.
			switch (paramType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				mods = "";
				break;
			default:
				System.err.println("Couldn't get arguments" +
								   " for STFParameterType \"" + paramTypeName +
								   "\"");
				return;
			}
		} else {
			// A null mods means the attributes are built from def, min and max below. The array
			// case sets mods directly and so skips that step.
			mods = null;

			// get the default value
			String def = null;

			String minStr = null;
			int minVal = 0;
			long minLong = 0;

			String maxStr = null;
			int maxVal = 0;
			long maxLong = 0;

			switch (paramType) {
			case 1:
				def = (getRandomInt(0, 1) == 0 ? "false" : "true");
				break;
			case 2:
				// integers
				minVal = getRandomInt();
				minStr = Integer.toString(minVal);

				maxVal = getRandomInt(minVal, Integer.MAX_VALUE);
				maxStr = Integer.toString(maxVal);

				if (minVal > maxVal) {
					throw new Error("INT min " + minVal + " is greater than max " + maxVal);
				}

				def = Integer.toString(getRandomInt(minVal, maxVal));
				break;
			case 3:
				// longs
				minLong = getRandomInt();
				minStr = Long.toString(minLong);

				maxLong = minLong + getRandomInt(Integer.MAX_VALUE);
				maxStr = Long.toString(maxLong);

				if (minLong > maxLong) {
					throw new Error("LONG min " + minLong + " is greater than max " + maxLong);
				}

				def = Long.toString(getRandomLong(minLong, maxLong));
				break;
			case 4:
				// strings have a default but no min/max values
				def = getRandomString(5, 25);
				break;
			case 5:
				// unsigned integers
				minVal = getRandomInt(0, Integer.MAX_VALUE);
				minStr = Integer.toString(minVal);

				maxVal = getRandomInt(minVal, Integer.MAX_VALUE);
				maxStr = Integer.toString(maxVal);

				if (minVal > maxVal) {
					throw new Error("UNSIGNED_INT min " + minVal + " is greater than max " + maxVal);
				}

				def = Integer.toString(getRandomInt(minVal, maxVal));
				break;
			case 6:
				// array
				mods = " length=\"" + (getRandomInt(99) + 1) + "\"";
				break;
			case 7:
				// unsigned longs
				minLong = getRandomLong();
				minStr = Long.toString(minLong);

				maxLong = minLong + getRandomInt(Integer.MAX_VALUE);
				maxStr = Long.toString(maxLong);

				if (minLong > maxLong) {
					throw new Error("UNSIGNED_LONG min " + minLong + " is greater than max " + maxLong);
				}

				def = Long.toString(getRandomLong(minLong, maxLong));
				break;
			default:
				mods = "";
				break;
			}

			if (mods == null) {
				// Only attributes that were set appear. For example, an int with min -5, max 10
				// and default 3 gives ` default="3" minValue="-5" maxValue="10"`, while a boolean
				// gets only default.
				mods = ((def == null ? "" : (" default=\"" + def + "\"")) +
						(minStr == null ? "" : (" minValue=\"" + minStr + "\"")) +
						(maxStr == null ? "" : (" maxValue=\"" + maxStr + "\"")));
			}
		}

		xmlBuf.append("  <");
		xmlBuf.append(paramTag);
		xmlBuf.append(">\n");

		xmlBuf.append("   <name>");
		xmlBuf.append(paramName);
		xmlBuf.append("</name>\n");

		xmlBuf.append("   <description>Fake ");
		xmlBuf.append(paramName);
		xmlBuf.append(" parameter</description>\n");

		xmlBuf.append("   <");
		xmlBuf.append(paramTypeName);
		xmlBuf.append(mods);
		xmlBuf.append("/>\n");

		xmlBuf.append("  </");
		xmlBuf.append(paramTag);
		xmlBuf.append(">\n");
	}

	private static final void addFakeTest(StringBuffer xmlBuf)
	{
		xmlBuf.append(" <");
		xmlBuf.append("stf:test xmlns:stf=\"http://glacier.lbl.gov/icecube/daq/stf\"");
		xmlBuf.append(">\n");

		String testName = getRandomString(3, 10);

		xmlBuf.append("  <name>");
		xmlBuf.append(testName);
		xmlBuf.append("</name>\n");

		xmlBuf.append("  <description>Fake ");
		xmlBuf.append(testName);
		xmlBuf.append(" Tests</description>\n");

		xmlBuf.append("  <version major=\"1\" minor=\"0\" />\n");

		// Both counts are inclusive from 1, so every test has at least two parameters.
		int numInputs = getRandomInt(1, 25);
		int numOutputs = getRandomInt(1, 25);

		if (numInputs + numOutputs == 0) {
			throw new Error("Test " + testName + " has no parameters");
		}

		for (int i = 0; i < numInputs; i++) {

			addFakeParameter(xmlBuf, true);

		}

		for (int i = 0; i < numOutputs; i++) {

			addFakeParameter(xmlBuf, false);

		}

		xmlBuf.append(" </stf:test>\n");
	}

	public static final String get()
	{
		StringBuffer xmlBuf = getXMLBuffer();
		addFakeTest(xmlBuf);
		return xmlBuf.toString();
	}
}
