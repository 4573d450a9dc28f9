package com.ibm.webos.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * <code>UrlTokenData</code> is a very common TokenData type associated
 * key-value pair.
 * @see TokenData
 */
public abstract class UrlTokenData extends TokenData {
	/**
	* Constructs the TokenData object
	*/
	public UrlTokenData() {
		// token type code for URLs
		super(7);
	}

	/** 
	* Called by the <code>IniFile</code> routines.
	* Parses the argument and calls the setValue(URL) method.
	* The string data must be in the following format for this
	* call: a single line containing a URL with a port set. Only the
	* first word of the line is used.
	* @param value The value of the key in the IniFile
	* @return true if the attempt was successful, false otherwise
	* @exception ParseTokenException if string parsing errors occurred
	* (for example, data conversion error).
	*/
	public boolean parseValue(String value) throws ParseTokenException {
		if (value != null) {
			try {
				// Only the first word is used, so trailing text after the URL is ignored.
				URL url = new URL(TokenUtil.getFirst(value));
				if (url.getPort() == -1)
					throw new ParseTokenException("No port set for URL: "+value);
				return setValue(url);
			} catch (MalformedURLException urlException) {}
			throw new ParseTokenException(
				"Invalid data found while parsing URL: " + value);
		}
		// A null value throws rather than leaving the field unset.
		throw new ParseTokenException("No data found while parsing URL");
	}
	/**
	* Sets the URL <code>value</code> to the value field of the given object.
	* @param value the Url to set.
	* @return true if the attempt to set the value was successful, false otherwise
	*/
	abstract protected boolean setValue(URL value);
}
