package com.ibm.webos.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * <code>UrlArrayTokenData</code> is a very common TokenData type associated
 * key-value pair.
 * @see TokenData
 */
public abstract class UrlArrayTokenData extends TokenData {
	/**
	* Constructs the TokenData object
	*/
	public UrlArrayTokenData() {
		// token type code for URL arrays
		super(8);
	}

	/** 
	* Parses the argument and calls the setValue(URL[]) method.
	* The string data must be in the following format for this
	* call: one or more space-seperated URL's, each with a port set.
	* @param value The value of the key in the IniFile
	* @return true if the attempt was successful, false otherwise
	* @exception ParseTokenException if string parsing errors occurred
	*/
	public boolean parseValue(String value) throws ParseTokenException {
		if (value != null) {
			try {
				StringTokenizer spaceTokenizer = new StringTokenizer(value);
				// A blank value yields a zero-length array that is passed on to setValue without
				// error.
				URL urls[] = new URL[spaceTokenizer.countTokens()];
				int i = 0;
				while (spaceTokenizer.hasMoreTokens()) {
					String urlString=spaceTokenizer.nextToken();
					urls[i] = new URL(TokenUtil.getFirst(urlString));
					// getPort is -1 whenever the URL names no explicit port, even for schemes that
					// have a default port.
					if (urls[i].getPort() == -1)
						throw new ParseTokenException("No port set for URL: "+value);
					i++;
				}
				// A false result makes verifyStanza stop checking the remaining keys.
				return setValue(urls);
			} catch (MalformedURLException urlException) {}
			throw new ParseTokenException(
				"Invalid data found while parsing URL: " + value);
		}
		throw new ParseTokenException("No data found while parsing URL");
	}

	/**
	* Sets the array of <code>value</code> Url's to the value field of the given object
	* if valid data is found.
	* @param value the Url's to set.
	* @return true if the attempt to set the value was successful, false otherwise
	*/
	abstract protected boolean setValue(URL value[]);

}
