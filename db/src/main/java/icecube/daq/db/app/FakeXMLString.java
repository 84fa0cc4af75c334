/*
 * Shared random helpers for the fake XML builders. One static Random serves every subclass.
 * Helpers give an XML declaration buffer, lowercase strings and ints or longs within inclusive
 * ranges. The range helpers throw Error if a result would fall outside the requested bounds.
 */
package icecube.daq.db.app;

import java.util.Random;

/**
 * XML string builder.
 */
abstract class FakeXMLString
{
	private static Random random;

	static {
		random = new Random();
	}

	static StringBuffer getXMLBuffer()
	{
		StringBuffer xmlBuf = new StringBuffer();

		xmlBuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		return xmlBuf;
	}

	static final String getRandomString(int minLen, int maxLen)
	{
		// The length is inclusive of both bounds, and each character is a letter from 'a' to 'z'.
		int strLen = getRandomInt(minLen, maxLen);

		StringBuffer buf = new StringBuffer(strLen);

		int i;
		for (i = 0; i < strLen; i++) {
			buf.append((char )('a' + random.nextInt(26)));
		}

		return buf.toString();
	}

	static final int getRandomInt()
	{
		return random.nextInt();
	}

	/**
	 * Get random integer using <tt>random.nextInt()</tt>.
	 * @param maxVal exclusive upper bound
	 * @return random value
	 */
	static final int getRandomInt(int maxVal)
	{
		return random.nextInt(maxVal);
	}

	/**
	 * Get random integer in the inclusive range using
	 * <tt>random.nextLong()</tt>.
	 * @param minVal minimum allowed value
	 * @param maxVal maximum allowed value
	 * @return random value
	 */
	static final int getRandomInt(int minVal, int maxVal)
	{
		// The span is computed in long so the full int range fits. For example, MIN_VALUE to
		// MAX_VALUE gives 2^32. Math.abs keeps the modulus positive if the bounds are swapped.
		long modulus = Math.abs((long )maxVal - (long )minVal + 1L);

		long rndVal = random.nextLong();
		if (rndVal < 0L) {
			// Maps a negative value to a non-negative one without overflowing as Math.abs would at
			// Long.MIN_VALUE. For example, -1 becomes Long.MAX_VALUE, and Long.MIN_VALUE becomes
			// 0.
			rndVal = -(Long.MIN_VALUE - rndVal);
		}

		// The remainder lies in [0, modulus) and is shifted by minVal. For example, bounds 5 and 7
		// give modulus 3, remainders 0 to 2 and results 5 to 7.
		int retVal = (int )(rndVal % modulus) + minVal;
		if (retVal < minVal || retVal > maxVal) {
			throw new Error("Random value " + retVal + " is outside range [" +
							minVal + "=>" + maxVal + "] (0-" + modulus + ")");
		}

		return retVal;
	}

	static final long getRandomLong()
	{
		return random.nextLong();
	}

	/**
	 * Both bounds are clamped into the int range, so results always fit in an int. The range must
	 * overlap the int range, or the check below throws.
	 */
	static final long getRandomLong(long minVal, long maxVal)
	{
		int maxInt;
		if (maxVal > (long )Integer.MAX_VALUE) {
			maxInt = Integer.MAX_VALUE;
		} else if (maxVal < (long )Integer.MIN_VALUE) {
			maxInt = Integer.MIN_VALUE;
		} else {
			maxInt = (int )maxVal;
		}

		int minInt;
		if (minVal < (long )Integer.MIN_VALUE) {
			minInt = Integer.MIN_VALUE;
		} else if (minVal > (long )Integer.MAX_VALUE) {
			minInt = Integer.MAX_VALUE;
		} else {
			minInt = (int )minVal;
		}

		long retVal = getRandomInt(minInt, maxInt);
		if (retVal < minVal || retVal > maxVal) {
			throw new Error("Random value " + retVal + " is outside range [" +
							minVal + "=>" + maxVal + "]");
		}

		return retVal;
	}
}
