package com.ibm.events.gaf.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An output stream for writing XML. Instances of this class are not thread safe,
 * use only within synchronized blocks.
 */
public class XMLOutputStream extends FilterOutputStream {

	/*
	 * XML Syntax Definitions
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\"";

	/**
	 * Each nesting level adds three spaces.
	 */
	private static final String INDENT = "   ";

	private static final String SPACE = " ";

	private static final String COMMENT_OPEN_STRING = "<!-- ";

	private static final String COMMENT_CLOSE_STRING = " -->";

	private static final String NEWLINE = "\n";

	private static final char OPENTAG_OPEN_CHAR = '<';

	private static final char OPENTAG_CLOSE_CHAR = '>';

	private static final char EQUALS_CHAR = '=';

	private static final char QUOTE_CHAR = '"';

	private static final String CLOSETAG_OPEN_STRING = "</";

	private static final char CLOSETAG_CLOSE_CHAR = '>';

	private static final String HEADER_OPEN_STRING = "<?";

	private static final String HEADER_CLOSE_STRING = " ?>";

	private static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Used both in the header text and to encode every string written. An unsupported name fails
	 * with an UnsupportedEncodingException on the first write.
	 */
	private final String encoding;
	
	private final String xmlHeader;
	
	private int indentLevel = 0;

	/**
	 * A single shared scratch buffer, which is why instances need external synchronization. Every
	 * public writer clears it first.
	 */
	private final StringBuffer buffer;

	public XMLOutputStream( OutputStream out, String encoding ) {
		super( out );
		this.encoding = encoding;
		buffer = new StringBuffer( 200 );
		
		// With the default this yields <?xml version="1.0" encoding="UTF-8"?>.
		xmlHeader = new StringBuffer().append( XML_HEADER ).append( " encoding=\"" ).append( encoding).append("\"?>").toString();
	}


	public XMLOutputStream( OutputStream out ) {
		this( out, DEFAULT_ENCODING );
	}
	
	/**
	 * Write the standard xml header and newline;
	 *
	 * @throws IOException
	 */
	public void writeXMLHeader() throws IOException {		
		write( xmlHeader );
		write( NEWLINE );
	}

	/*
	 * Clear out the buffer for use.
	 */
	private final void clearBuffer() {
		buffer.delete( 0, buffer.length() );
	}

	/**
	 * Write a header.
	 *
	 * @param s -	String representing the header, without the starting <? or closing ?>
	 *
	 * @throws IOException
	 */

	public final void writeHeader( String s ) throws IOException {
		clearBuffer();
		// Headers and comments are indented to the current level but do not change it.
		indent();
		buffer.append( HEADER_OPEN_STRING );
		buffer.append( s );
		buffer.append( HEADER_CLOSE_STRING );
		buffer.append( NEWLINE );
		write( buffer.toString() );
	}

	/**
	 * Write a comment
	 *
	 * @param s	- String representing a comment, without the starting <!-- or closing -->
	 *
	 * @throws IOException
	 */
	public final void writeComment( String s ) throws IOException {
		clearBuffer();
		indent();
		buffer.append( COMMENT_OPEN_STRING );
		buffer.append( s );
		buffer.append( COMMENT_CLOSE_STRING );
		buffer.append( NEWLINE );
		write( buffer.toString() );
	}

	/**
	 * Write an open tag, indent a level and append a newline.
	 *
	 * @param tag	- String representing a tag.
	 *
	 * @throws IOException
	 */
	public final void openTag( String tag ) throws IOException {
		openTag( tag, null, true );
	}

	public final void openTag( String tag, boolean booNewline ) throws IOException {
		openTag( tag, null, booNewline );
	}

	/**
	 * Write an open tag with attributes. Indent a level
	 * and append a newline.
	 *
	 * @param tag	- String representing a tag.
	 * @param attributes - HashMap of attributes, with Key being attribute name and
	 *             Value being the attribute value
	 *
	 * @throws IOException
	 */
	public final void openTag( String tag, HashMap attributes ) throws IOException {
		openTag( tag, attributes, true );
	}

	/**
	 * Attributes follow HashMap iteration order, which is unspecified. Keys are written via toString
	 * as given and values are escaped, so a null key or value throws NullPointerException.
	 */
	private final void openTag( String tag, HashMap attributes, boolean booNewline ) throws IOException {
		clearBuffer();
		indent();
		buffer.append( OPENTAG_OPEN_CHAR );
		buffer.append( tag );
		if ( attributes != null ) {
			Iterator iter = attributes.entrySet().iterator();
			while( iter.hasNext() ) {
				buffer.append( SPACE );
				Map.Entry entry = (Map.Entry) iter.next();
				String name = entry.getKey().toString();
				String value = entry.getValue().toString();
				buffer.append( name );
				buffer.append( EQUALS_CHAR );
				buffer.append( QUOTE_CHAR );
				buffer.append( escape( value ) );
				buffer.append( QUOTE_CHAR );
			}
		}
		buffer.append( OPENTAG_CLOSE_CHAR );

		if ( booNewline ) buffer.append( NEWLINE );

		write( buffer.toString() );
		// The level is raised only after the write succeeds, so a failed write leaves the indent
		// unchanged.
		indentLevel++;
	}

	/**
	 * Write a close tag, un-indent a level and append a newline
	 *
	 * @param tag	- String representing a tag
	 *
	 * @throws IOException
	 */
	public final void closeTag( String tag ) throws IOException {
		closeTag( tag, true );
	}

	private final void closeTag( String tag, boolean booIndent ) throws IOException {
		// Lowered before indenting so the close tag lines up with its open tag. Opens and closes
		// are not matched against each other; an extra close makes the level negative, which
		// indents nothing.
		indentLevel--;
		clearBuffer();
		// The element form passes false so the close tag follows the content on the same line.
		if ( booIndent ) {
			indent();
		}
		buffer.append( CLOSETAG_OPEN_STRING );
		buffer.append( tag );
		buffer.append( CLOSETAG_CLOSE_CHAR );
		buffer.append( NEWLINE );
		write( buffer.toString() );
	}

	/**
	 * Skip a line.
	 *
	 * @throws IOException
	 */
	public final void skipLine() throws IOException {
		skipLine( 1 );
	}

	/**
	 * A count of zero or less writes nothing.
	 */
	public final void skipLine( int lines ) throws IOException {
		for( int i = 0; i < lines; i++ )
			write( NEWLINE );
	}

	/**
	 * Write an XML element as tag:/tag. For example, passing the tag "Build" and the
	 * contents "Unknown" would produce:
	 * <Build>Unknown</Build>
	 *
	 * @param tag - String representing a tag
	 * @param contents - String representing a tag's content
	 *
	 * @throws IOException
	 */
	public final void writeElement( String tag, String contents ) throws IOException {
		// At indent level 1 this writes "   <Build>Unknown</Build>" and a newline, and leaves the
		// level as it was.
		openTag( tag, false );
		write( escape( contents ) );
		closeTag( tag, false );
	}

	/**
	 * Write an XML element as &lt;tag attribute1Name="attribute1 value">Contents&lt/tag>
	 *
	 * @param tag	- String representing a tag
	 * @param attributes - HashMap of attributes, with Key being attribute name and
	 *             Value being the attribute value
	 * @param contents - String representing a tag's content.
	 *
	 * @throws IOException
	 */
	public final void writeElement( String tag, HashMap attributes, String contents ) throws IOException {
		openTag( tag, attributes, false );
		write( escape( contents ) );
		closeTag( tag, false );
	}

	/**
	 * Append the current indent to the buffer.
	 */
	private final void indent() {
		for( int i = 0; i < indentLevel; i++ )
			buffer.append( INDENT );
	}

	/**
	 * Replace XML markup characters with their entity references.
	 */
	private static String escape( String s ) {
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Write the string using this stream's encoding.
	 */
	private final void write(String s) throws IOException {
		// Goes straight to the wrapped stream. FilterOutputStream passes byte arrays on one byte
		// at a time.
		super.write( s.getBytes( encoding ) );
	}

}
