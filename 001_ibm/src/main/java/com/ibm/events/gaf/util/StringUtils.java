package com.ibm.events.gaf.util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common string utilities for formatting and other miscellaneous operations.
 */
public class StringUtils
{
	/**
	 * Maximum cache size for message formatters.
	 */
	protected static final int CACHE_SIZE = 500;

	/**
	 * This map contains message formatters for strings.
	 * The key value for the map is the unformatted string and the value
	 * is a MessageFormat capable of parsing the argument string.
	 */
	private static final Map formatterCache =
		new LinkedHashMap(CACHE_SIZE, 0.75F, true)
		{
			private static final long serialVersionUID = 1L;
	
			// Called after each put. Because the map is in access order, returning true drops the
			// least recently used formatter, which caps the cache at CACHE_SIZE entries.
			protected boolean removeEldestEntry(Map.Entry eldest)
			{
				if (size() > CACHE_SIZE)
				{
					return true;
				}
				return false;
			}
		};

	/** Constant <code>String</code> representing an empty value. */
	public static final String EMPTY_STRING = "";

	/**
	 * Formats a message using a <code>MessageFormat</code>.
	 * The string will be formatted using the Java {@link MessageFormat}
	 * class.
	 *
	 * {@link MessageFormat}s are created once and cached since they are
	 * very expensive to create.
	 *
	 * @param baseMessage The base message to convert.
	 * @param values The values to merge into the message.
	 * @return Returns the formatted message as a new String object.
	 */
	public static final String format(String baseMessage, Object[] values)
	{
		MessageFormat formatter = null;

		// Attempt to pull out an existing formatter so we don't have to
		// create/synchronize a new one.
		synchronized (formatterCache)
		{
			formatter = (MessageFormat)formatterCache.get(baseMessage);
		}
		
		// If the formatter is null then it doesn't exist in the cache
		// and we need to create, format, and store one.
		if (formatter == null)
		{
			// The cache is shared, so creation and insertion are
			// synchronized on it.
			synchronized (formatterCache)
			{
				// Re-check to see if the formatter has been created while
				// we were waiting to synch on the creation.
				formatter = (MessageFormat)formatterCache.get(baseMessage);
				if (formatter == null)
				{
					// The pattern text is the key, so every call with an identical pattern shares
					// this one formatter.
					formatter = new MessageFormat(baseMessage);
					// This put may evict another formatter; threads already holding that formatter
					// keep using it until their call finishes.
					formatterCache.put(baseMessage, formatter);
				}
			}
		}

		// As the formatters are not thread safe we need to synchronize
		// on the formatter while formatting.
		String formatted;
		synchronized (formatter)
		{
			formatted = formatter.format(values);
		}
		
		return formatted;
	}

	/**
	 * This is a convenience format method to provide formatting.
	 *
	 * @param baseMessage The string to format.
	 * @param values The value to merge.
	 * @return Returns the formatted string.
	 */
	public static final String format(String baseMessage, Object values)
	{
		// The single value is wrapped so that it fills {0}; an argument whose static type is
		// Object[] selects the array overload instead.
		return format(baseMessage, new Object[] { values });
	}

	/**
	 * This is a convenience format method to provide formatting.
	 *
	 * @param baseMessage The string to format.
	 * @param value1 The first object to merge.
	 * @param value2 The second object to merge.
	 * @return Returns the formatted string.
	 */
	public static final String format(
		String baseMessage,
		Object value1,
		Object value2)
	{
		return format(baseMessage, new Object[] { value1, value2 });
	}

	/**
	 * This is a convenience format method to provide formatting.
	 *
	 * @param baseMessage The string to format.
	 * @param value1 The first object to merge.
	 * @param value2 The second object to merge.
	 * @param value3 The third object to merge.
	 * @return Returns the formatted string.
	 */
	public static final String format(
		String baseMessage,
		Object value1,
		Object value2,
		Object value3)
	{
		return format(baseMessage, new Object[] { value1, value2, value3 });
	}

	/**
	 * Converts an iterable set of objects into a single delimited String.
	 *
	 * @param iterator An input iterator.
	 * @param delimiter The delimiter string.
	 * @return Returns the delimited string of all the members of the
	 * input iterator.
	 */
	public static final String convertIterableToString(
		Iterator iterator, String delimiter)
	{
		String tempString = null;

		// An empty iterator yields an empty string. Elements a, b, c with ", " yield "a, b, c",
		// with no trailing delimiter.
		StringBuffer conversionBuffer = new StringBuffer();
		Object nextObject;

		while (iterator.hasNext() == true)
		{
			nextObject = iterator.next();
			// A null element throws NullPointerException here, and nothing is returned.
			tempString = nextObject.toString();
			conversionBuffer.append(tempString);
			
			// Check for has next in order to exclude the delimiter on the last
			// element.
			if (iterator.hasNext() == true)
			{
				conversionBuffer.append(delimiter);
			}
		}

		// Pull out the string representation of the newly created string.
		tempString = conversionBuffer.toString();

		return tempString;
	}
}
