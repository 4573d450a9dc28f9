package com.ibm.webos.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <code>TokenUtil</code> contains methods that help with
 * parsing strings and tokens.
 */
public class TokenUtil {
	/**
	 * Returns the first "word" of a string (anything before a space character).
	 * Note that if the argument is <code>null</code>, this routine returns
	 * <code>null</code> and if there are no spaces in the string, then
	 * the value of <code>value.trim()</code> is returned.
	 * @param value The string
	 * @return The first word in <code>value</code>
	 */
	static public String getFirst(String value) {
		// A null value passes through as null, where parseBoolean, parseInt and parseFloat throw
		// instead.
		if (value == null)
			return null;
		// tabs count as word separators too
		value = value.replace('\t',' ');
		// With tabs already turned into spaces, a leading space or tab gives index 0, so the
		// result is "" rather than the first word. parseString rejects that "".
		int index = value.indexOf(' ');
		if (index == -1)
			return value.trim();
		return value.substring(0, index).trim();
	}
	/**
	 * Parses a boolean value.
	 * @param value The string to parse
	 * @return The boolean value of the input string
	 * @exception ParseTokenException thrown if the string is
	 * null or not in the valid format
	 */
	static public boolean parseBoolean(String value)
		throws ParseTokenException {
		if (value == null)
			throw new ParseTokenException(
				"No data found while parsing boolean");
		String val = getFirst(value);
		// The match is case-sensitive and uses only the first word, so "on extra" is true and
		// "Yes" is rejected.
		if (val.equals("yes") || val.equals("true")
				|| val.equals("on") || val.equals("1")
				|| val.equals("enabled"))
			return true;
		else if (val.equals("no") || val.equals("false")
				|| val.equals("off") || val.equals("0")
				|| val.equals("disabled"))
			return false;
		else
			throw new ParseTokenException(
				"Invalid data found while parsing boolean: " + value);
	}

	/**
	 * Parses an integer. Only the first word of the
	 * argument string is used.
	 * @param value The string to parse
	 * @return The integer value of the input string
	 * @exception ParseTokenException thrown if the string is
	 * null or not in the valid format
	 */
	static public int parseInt(String value) throws ParseTokenException {
		if (value == null)
			throw new ParseTokenException(
				"No data found while parsing integer");
		try {
			// Only the first word is parsed, so "42 extra" gives 42. The format error is reported
			// below with the whole original value.
			return Integer.parseInt(getFirst(value));
		} catch (NumberFormatException e) {}
		throw new ParseTokenException(
			"Invalid data found while parsing integer: " + value);
	}

	/**
	 * Parses an array of integers. Tokens starting with the
	 * comment character are skipped.
	 * @param value The string to parse
	 * @return The integer array of the input string
	 * @exception ParseTokenException generated if the string
	 * cannot be parsed to an integer array
	 */
	static public int[] parseIntArray(String value)
		throws ParseTokenException {
		if (value == null)
			return null;
		StringTokenizer izer = new StringTokenizer(value);
		// The array is sized for every token, comment tokens included, and trimmed to the real
		// count afterwards.
		int ints[] = new int[izer.countTokens()];
		int cnt = 0;
		while (izer.hasMoreTokens()) {
			String token = izer.nextToken();
			// A comment token is skipped and parsing goes on with the next token, so "1 <comment>
			// 2" gives {1, 2}. parseStringArray stops at a comment instead.
			if (token.charAt(0) != IniFile.commentChar) {
				try {
					ints[cnt] = Integer.parseInt(token);
					cnt++;
				} catch (NumberFormatException e) {
					throw new ParseTokenException(
						"Invalid data found while parsing integer: " + token);
				}
			}
		}
		// An empty or all-comment value throws here, while a null value returned null above.
		if (cnt == 0)
			throw new ParseTokenException(
				"No data found while parsing integer array: "+value);
		// For example, four tokens with one comment give a three-element result.
		if (cnt < ints.length) {
			int oldints[] = ints;
			ints = new int[cnt];
			System.arraycopy(oldints, 0, ints, 0, cnt);
		}
		return ints;
	}

	/**
	 * Parses a float.
	 * @param value The string to parse
	 * @return The float value of the input string
	 * @exception ParseTokenException generated if the string
	 * cannot be parsed to a float
	 */
	static public float parseFloat(String value) throws ParseTokenException {
		if (value == null)
			throw new ParseTokenException("No data found while parsing float");
		try {
			// Only the first word is parsed, and Float.valueOf also accepts forms such as "1e3"
			// and "NaN".
			Float junk = Float.valueOf(getFirst(value));
			return junk.floatValue();
		} catch (NumberFormatException e) {}
		throw new ParseTokenException(
			"Invalid data found while parsing float: " + value);
	}

	/**
	 * Parses a String.
	 * Only the first word of the argument string is used.
	 * @param value The string to parse
	 * @return The string value of the input string
	 * @exception ParseTokenException generated if the string
	 * cannot be parsed to a String
	 */
	static public String parseString(String value) throws ParseTokenException {
		if (value == null)
			return null;
		String arg = getFirst(value);
		if (arg.equals(""))
			throw new ParseTokenException("No data found while parsing string "+value);
		return arg;
	}
	
	/**
	 * Parses an array of Strings ala .ini files.
	 * @param value The string to parse
	 * @return The String array of the input string
	 * @exception ParseTokenException generated if the string
	 * cannot be parsed to a String array
	 */
	static public String[] parseStringArray(String value)
		throws ParseTokenException {
		if (value == null)
			return null;
		StringTokenizer izer = new StringTokenizer(value);
		String strings[] = new String[izer.countTokens()];
		int i=0;
		while (izer.hasMoreTokens()) {
			String token = izer.nextToken();
			// The first comment token ends the list, so "a b <comment> c" gives {"a", "b"}.
			if (token.charAt(0) == IniFile.commentChar)
				break;
			strings[i]=token;
			i++;
		}
		// A blank value, or one that starts with a comment, throws.
		if (i == 0)
			throw new ParseTokenException(
				"No data found while parsing string array " + value);
		if (i < strings.length) {
			String oldstrings[] = strings;
			strings = new String[i];
			System.arraycopy(oldstrings, 0, strings, 0, i);
		}
		return strings;
	}

	/**
	 * Ensures that the stanza data is there and properly formatted.
	 * Here is how it works.  Run through the Properties object. For
	 * each key-value pair apply the corresponding TokenData's
	 * <code>parseValue</code>. Keys that have no TokenData are
	 * collected and returned.
	 * @param tokens Mapping of the TokenData object to the key names
	 * @param properties Properties object
	 * @return A list of the missing Keys, <code>null</code> is returned
	 * if everything is found ok.
	 * @exception ParseTokenException generated if any of the values
	 * cannot be parsed
	 */
	public static String[] verifyStanza(
		Map tokens,
		Properties properties)
		throws ParseTokenException {
		// The Properties are wrapped as a TokenMap, so both overloads check keys the same way.
		return verifyStanza(tokens, new PropertiesTokenMap(properties));
	}
	/**
	 * Ensures that the stanza data is there and properly formatted.
	 * Here is how it works.  Run through the TokenMap. For
	 * each key-value pair apply the corresponding TokenData's
	 * <code>parseValue</code>. Keys that have no TokenData are
	 * collected and returned.
	 * @param tokens Mapping of the TokenData object to the key names
	 * @param tokenMap the key-value pairs to check
	 * @return A list of the missing Keys, <code>null</code> is returned
	 * if everything is found ok.
	 * @exception ParseTokenException generated if any of the values
	 * cannot be parsed
	 */
	public static String[] verifyStanza(
		Map tokens,
		TokenMap tokenMap)
		throws ParseTokenException {
		// this is returned
		ArrayList missinglist = new ArrayList();
		// lets combine as many errors as we can
		ArrayList exceptions = new ArrayList();
		Iterator it = tokenMap.getInitParameterNames();
		while (it.hasNext()) {
			String key = (String) it.next();
			// we can skip these guys
			if (key.equals(Keywords.lineKey)
				|| key.equals(Keywords.nameKey)
				|| key.equals(Keywords.classKey)
				|| key.equals(Keywords.typeKey)
				|| key.equals(Keywords.extendsKey))
				continue;
			// Keys without a TokenData are only recorded and never parsed. The lookup ignores
			// case.
			if (!containsNoCase(tokens, key)) {
				missinglist.add(key);
				continue;
			}
			TokenData td = (TokenData) getNoCase(tokens, key);
			String value = tokenMap.getInitParameter(key);
			try {
				// A false result stops the whole scan. Keys after it are neither parsed nor
				// reported as missing.
				if (!td.parseValue(value)) {
					break;
				}
			} catch (ParseTokenException exception) {
				exception.key=key;
				exception.value=value;
				exceptions.add(exception);
			}
		}
		// Any parse failure takes precedence, and the missing-key list is then never returned.
		if (exceptions.size() > 0) {
			ParseTokenException excepts[] = new ParseTokenException[exceptions.size()];
			exceptions.toArray(excepts);
			throw new ParseTokenException(excepts);
		}
		// Callers get null rather than an empty array when nothing is missing.
		if (missinglist.size() == 0)
			return null;
		String rc[] = new String[missinglist.size()];
		missinglist.toArray(rc);
		return rc;
	}


	/**
	 * Case-insensitive lookup, which doesn't seem to exist in the Map class.
	 * The caller is responsible for making sure a single key is not found
	 * in 2 different cases.
	 * @param tokens a map of TokenData objects.
	 * @param key the key in question
	 * @return The value for the case-insensitive key, if found. Otherwise, null.
	 */
	protected static Object getNoCase(Map tokens, String key) {
		// The scan is linear. If keys differ only by case, the match depends on the map's
		// iteration order. A key mapped to null is treated as absent.
		Object value = null;
		Iterator entryIterator = tokens.entrySet().iterator();
		while (entryIterator.hasNext() && value == null) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			String tokenKey = (String) entry.getKey();
			if (tokenKey.equalsIgnoreCase(key))
				value = entry.getValue();
		}
		return value;
	}
	/*
	 * Case-insensitive check for the presence of a key.
	 * @param tokens a map of TokenData objects.
	 * @param key the key in question
	 * @return true if the case-insensitive key is present, false otherwise.
	 */
	protected static boolean containsNoCase(Map tokens, String key) {
		boolean contains = false;
		// Every key must be a String, or the cast below throws ClassCastException.
		Iterator keyIterator = tokens.keySet().iterator();
		while (keyIterator.hasNext() && !contains) {
			String tokenKey = (String) keyIterator.next();
			if (tokenKey.equalsIgnoreCase(key))
				contains = true;
		}
		return contains;
	}
	
	/**
	 * Process the command line the same as for properties strings.
	 *
	 * Note: this really isn't a token class but the parsing
	 * "vibe" fits here. The command line is parsed the same as
	 * for a properties file, except that:<br>
	 * following an "-" up to but not including the
	 * rest of the arguments or up to but not-including the next
	 * argument beginning with "-", is joined together as the value.
	 *
	 * The following command line:
	 * <pre>
	 *    -debug 1 -data fred barney -name wilma betty
	 * </pre>
	 * would yield three properties:
	 * <pre>
	 *    (debug, "1")
	 *    (data, "fred barney")
	 *    (name, "wilma betty").
	 * </pre>
	 *
	 *
	 * @param args the command line arguments
	 * @return a Properties object
	 * @exception ParseTokenException thrown for duplicate or missing keys.
	 * @see TokenUtil#abbrev
	 */

	public static Properties parseCommandLineArgs(String[] args) throws ParseTokenException {
		String val, key;
		Properties p=new Properties();
		// With no arguments the result is an empty Properties and no exception.
		if (args.length==0)
			return p;
		// Every argument must be non-empty, or charAt(0) throws StringIndexOutOfBoundsException.
		if (args[0].charAt(0)!='-')
			throw new ParseTokenException("First argument ("+args[0]+") is not a key (does not start with '-')");
		// A lone "-" gives the key "".
		key=args[0].substring(1);
		int startIndex=1;
		int count=0;
		for (int i=1; i < args.length; i++) {
			// Any argument starting with '-' opens a new key, so a value such as "-5" cannot be
			// passed.
			if (args[i].charAt(0)=='-') {
				// The previous key is stored only when the next key appears. For "-debug 1 -data
				// fred barney", at i=2 this stores debug from startIndex 1, count 1.
				val=getVal(args, startIndex, count);
				p.put(key, val);
				key=args[i].substring(1);
				// The new key is checked against every key already stored, so a repeat anywhere on
				// the line throws.
				if (p.getProperty(key) != null) {
					throw new ParseTokenException("Value for '" + key + "' specified twice");
				}
				startIndex=i+1;
				count=0;
			}
			else
				count++;
		}
		// The last key has no following '-' to trigger its store. In the example above, data takes
		// count 2 values starting at index 3.
		val=getVal(args, startIndex, count);
		p.put(key, val);
		return p;
	}

	private static String getVal(String[] args, int startIndex, int count) {
		String val;
		// A key followed by no values still appears, with an empty value.
		if (count==0)
			val="";
		else {
			val=StringUtil.concat(args, startIndex, count).toString();
			val=val.trim();
		}
		return val;
	}


	/**
	 * Determine whether s1 contains an abbreviation of s2 and starts with the
	 * same letter as s2.  The match is minimum-length and case insensitive.
	 * @param s1 one of the args
	 * @param s2 the other one of the args
	 * @param min the minimum number of characters that must match
	 * @return whether there is an abreviation match at the minimum number of characters
	 */
	public static boolean abbrev(String s1, String s2, int min) {
		// An s1 longer than s2 can never be an abbreviation of it.
		if (s1.length() > s2.length())
			return false;
		// All of s1 must match, and at least min characters. abbrev("DEB","debug",2) is true,
		// while abbrev("d","debug",2) is false because s1 is shorter than min.
		if (s1.length() > min)
			min=s1.length();
		if (s1.regionMatches(true, 0, s2, 0, min))
			return true;
		return false;
	}
}
