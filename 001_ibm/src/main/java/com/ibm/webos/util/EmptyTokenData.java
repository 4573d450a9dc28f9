package com.ibm.webos.util;

/**
 * A low level container that describes tokens accepted by the main interface
 * that carry no value.
 */
public abstract class EmptyTokenData
	extends TokenData 
{
	/**
	 * Constructor for tokens that take no value
	 */
	public EmptyTokenData()
	{
		super(4);
	}

	/**
	 * Parse the value as an empty string
	 * 
	 * @param value needs to be empty or null
	 * @return the result of setValue().
	 * @exception ParseTokenException thrown if the value is not empty
	 *
	 */
	public boolean parseValue(String value)
		throws ParseTokenException
	{
		// Both null and "" count as no value; any other text is rejected.
		if ((value == null) || (value.equals("")))
		{
			// The subclass keeps the seen state; this class stores none.
			return setValue();
		}
		else
		{
			throw new ParseTokenException("Unexpected data found while parsing string " + value);
		}
	}

	/**
	 * Set our sub-class value saying it was seen.  This must be created
	 * since we do not retain the state ourselves.
	 * 
	 * @return true if the value was seen
	 */
	protected abstract boolean setValue();

}
