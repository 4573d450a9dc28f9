package com.ibm.events.gaf.util;

/**
 * Appends the decimal form of a long to a StringBuffer.
 */
public final class LongToStringBuffer
{
	/**
	 * Only the first ten entries are reached, because every index passed in is a single decimal
	 * digit from 0 to 9.
	 */
	private static final char[] charForDigit =
	{
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
		'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
		'u', 'v', 'w', 'x', 'y', 'z'
	};

	/**
	 * Appends the signed decimal form of the long to the StringBuffer.
	 *
	 * @param sbuf the StringBuffer to append the result on
	 * @param le the long we wish to convert to String
	 */
	public static final void append(StringBuffer sbuf, long le)
	{
		if (le < 0)
		{
			if (le == Long.MIN_VALUE)
			{
				// Because the absolute value of MIN_VALUE is not positive, all
				// common tasks, such as division, casting, using as an index,
				// etc, will fail for MIN_VALUE.
				// So, the only feasible solution is to handle it here itself.
				sbuf.append("-9223372036854775808");
				return;
			}
			else
			{
				sbuf.append('-');
				le = -le;
			}
		}

		// Example: 305 starts with mag 100 and appends '3', leaving 5. At mag 10 it appends '0'
		// and still leaves 5. The loop stops at mag 1, and '5' is appended after it.
		long mag;
		// mag holds the magnitude of the below-expected digit.
		// if mag == 1, then the digit to its left must be displayed.
		for (mag = lMagnitude(le); mag > 1; mag /= 10)
		{
			// The digit that goes here will be the integer part of
			// (le / mag)
			long digit = (le / (mag));
			sbuf.append(charForDigit[(int)digit]);
			// Equivalent of (le %= mag);
			digit *= mag;
			if (digit <= le)
			{
				le -= digit;
			}
		}
		// Show the last digit.
		sbuf.append(charForDigit[(int)le]);
	}

	/**
	 * Returns the largest power of ten not greater than the value.
	 *
	 * @param le the long, whose magnitude is sought
	 * @return the magnitude of the long
	 */
	private static final long lMagnitude(long le)
	{
		// Values 0 to 9 give 1, so append skips its loop for them. Anything at or above 10^18
		// gives 10^18, the largest power of ten a long holds.
		if (le < 10)
		{
			return 1;
		}
		else if (le < 100)
		{
			return 10;
		}
		else if (le < 1000)
		{
			return 100;
		}
		else if (le < 10000)
		{
			return 1000;
		}
		else if (le < 100000)
		{
			return 10000;
		}
		else if (le < 1000000)
		{
			return 100000;
		}
		else if (le < 10000000)
		{
			return 1000000;
		}
		else if (le < 100000000)
		{
			return 10000000;
		}
		else if (le < 1000000000)
		{
			return 100000000;
		}
		else if (le < 10000000000L)
		{
			return 1000000000;
		}
		else if (le < 100000000000L)
		{
			return 10000000000L;
		}
		else if (le < 1000000000000L)
		{
			return 100000000000L;
		}
		else if (le < 10000000000000L)
		{
			return 1000000000000L;
		}
		else if (le < 100000000000000L)
		{
			return 10000000000000L;
		}
		else if (le < 1000000000000000L)
		{
			return 100000000000000L;
		}
		else if (le < 10000000000000000L)
		{
			return 1000000000000000L;
		}
		else if (le < 100000000000000000L)
		{
			return 10000000000000000L;
		}
		else if (le < 1000000000000000000L)
		{
			return 100000000000000000L;
		}
		else
		{
			return 1000000000000000000L;
		}
	}
}
