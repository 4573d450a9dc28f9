package com.ibm.events.bnimble.plugin.distributor;

import com.ibm.events.bnimble.common.ExceptionMessages;
import com.ibm.events.gaf.util.StringUtils;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class takes an Allnodes XML File and parses it looking for a list of
 * hostnames.  URLs are build off of the individual hostnames.
 * <p>
 * Configuration Input Tokens
 * <li>Allnodes-XML-Enabled			(Value: TRUE/FALSE) - If set true add the default
 * 		URIs to the collection.
 * <li>Allnodes-XML-Protocol		(Value: Protocol) - Protocol for URIs to use. (e.g. HTTP)</li>
 * <li>Allnodes-XML-URI				(Value: URI) - URI for nodes in the XML Provider.</li>
 * <li>Allnodes-XML-Port			(Value: Port) - Port number for the XML Provider.</li>
 * <li>Allnodes-XML-File			(Value: XML File Provider Location) - Where XML File is located.</li>
 * <li>Allnodes-XML-Prefixes		(Value: An array of comma delimited prefixes to match hostnames.)</li>
 * <li>Allnodes-XML-Sites			(Value: An array of comma delimited sites to be used to select sites.)</li>
 * <li>Allnodes-XML-Host-Pattern	(Value: A reg-ex that will be used to match hostnames.)</li>
 * <li>Allnodes-XML-Site-Pattern	(Value: A reg-ex that will be used to match sites.)</li>
 * <li>Allnodes-XML-Comment-Pattern	(Value: A reg-ex that will be used to match comments associated with hostnames.)</li>
 * 
 */
public class AllNodesParser	implements DistributorLogMessages, ExceptionMessages {

	/**
	 * Whether the AllNodes Ip should be added to the collection. 
	 */
	public static final String ENABLED_DIRECTIVE = "Allnodes-XML-Enabled";
	
	/**
	 * The default protocol to be used when creating URIs based off of web
	 * service address.
	 */
	public static final String PROTOCOL_DIRECTIVE = "Allnodes-XML-Protocol";
	
	/**
	 * The name of the URI directive used to access the Allnodes XML document.
	 */
	public static final String URI_DIRECTIVE = "Allnodes-XML-URI";
	
	/**
	 * The port that should be used to access the Allnodes XML document.
	 */
	public static final String PORT_DIRECTIVE = "Allnodes-XML-Port";
	
	/**
	 * The directive you need to set to get hostname prefixes.
	 */
	public static final String PREFIXES_DIRECTIVE =  "Allnodes-XML-Prefixes";
	
	public static final String SITES_DIRECTIVE = "Allnodes-XML-Sites";
	
	
	/**
	 * The name of the directive used to specify the XML document that Allnodes
	 * data should be found in.
	 */
	public static final String FILE_DIRECTIVE = "Allnodes-XML-File";
	
	/**
	 * Comma-delimited comment texts, combined like the sites array and used only when the comment
	 * pattern is unset.
	 */
	public static final String COMMENTS_DIRECTIVE = "Allnodes-XML-Comments";
	
	/**
	 * Takes precedence over the prefixes array when both are configured.
	 */
	public static final String HOST_PATTERN_DIRECTIVE = "Allnodes-XML-Host-Pattern";
	
	/**
	 * Takes precedence over the sites array when both are configured.
	 */
	public static final String SITE_PATTERN_DIRECTIVE = "Allnodes-XML-Site-Pattern";
	
	/**
	 * Takes precedence over the comments array. If neither is set, every comment is accepted.
	 */
	public static final String COMMENT_PATTERN_DIRECTIVE = "Allnodes-XML-Comment-Pattern";
	
	
	private final static String THIS_CLASS_NAME = "AllNodesParser"; //$NON-NLS-1$
			
	protected final static Logger logger = Logger.getLogger("com.ibm.events.bnimble.plugin.distributor.AllNodesParser"); //$NON-NLS-1$
	private SAXParser saxParser;
	private final AllNodesSaxHandler saxHandler;
	private Set matchingURLSet;
	
	/**
	 * This File object should point at the XML that is provided by Allnodes.
	 */
	protected File xmlFile;
	
	
	
	/**
	 * Sentinel for "port not configured"; init refuses to run with it when enabled.
	 */
	private static final int PORT_NOT_SET = -1;
	
	
	
	/**
	 * The protocol to be used when creating URIs. (e.g. HTTP, FTP)
	 */
	protected String protocol = "http"; //$NON-NLS-1$
	
	
	/**
	 * The URI to be used when creating URLs.
	 */
	protected String uri;
	
	/**
	 * The port number to be used when creating URIs.
	 */
	protected int port = PORT_NOT_SET;
	
	private Pattern siteMatchPattern;

	private Pattern hostMatchPattern;
	
	private Pattern commentMatchPattern;

	/**
	 * Pattern used to select accepted hostnames.
	 */
	protected String hostPattern;

	/**
	 * Pattern used to select accepted sites.
	 */
	protected String sitePattern;
	
	/**
	 * Pattern used to select acceptable comments.
	 */
	protected String commentPattern;
	
	/**
	 * Wildcard comment pattern used when the comment pattern is not set and
	 * no comments are specified.
	 */
	private static final String DEFAULT_COMMENT_PATTERN = ".*"; //$NON-NLS-1$

	/**
	 * This array is used to hold the list of sites that can be selected.  It
	 * is only used when sitePattern is not set.
	 */
	protected String [] siteArray = null;

	/**
	 * List of hostname prefixes that are used to select hosts when hostPattern
	 * directive is not used.
	 */
	protected String [] hostPrefixes = null;
	
	/**
	 * List of comments that will be accepted.  If commentPattern is specified
	 * this is not used.
	 */
	protected String [] comments = null;	
	
	/**
	 * Whether the AllNodes Collection was added to the Distributor plugin. 
	 */
	protected boolean enabled;
	
	/**
	 * Placeholders {0} to {7} follow the order of the argument array logged at the end of init.
	 */
	private static final String CONFIGURATION_STRING = "Allnodes-XML-Enabled: {0}\nAllnodes-XML-Protocol: {1}\nAllnodes-XML-URI: {2}\nAllnodes-XML-Port: {3}\nAllnodes-XML-File: {4}\nSite Pattern: {5}\nHost Pattern: {6}\nComment Pattern: {7}\n"; //$NON-NLS-1$
	

		
	public AllNodesParser() {
		//  When matching URLs are found, add them to this set.
		//  Duplicate URLs are not allowed.
		matchingURLSet = new HashSet();
		
		saxHandler = new AllNodesSaxHandler();		
	}
	
	/**
	 * Sets the different input tokens that are used to configure the AllNodes creation
	 * process.
	 * @param tokens
	 */
	public void setConfigurationTokens(Map tokens) {

		// These callbacks only store values. Nothing is validated until init, so the tokens must
		// be applied before init is called.
		tokens.put(FILE_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				xmlFile = new File(value);
				return true;
			}			
		});

		tokens.put(ENABLED_DIRECTIVE, new BooleanTokenData(){
			protected boolean setValue(boolean value) {
				enabled = value;
				return true;
			}
		});
		
		tokens.put(SITE_PATTERN_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				sitePattern = value;
				return true;
			}
		});
		tokens.put(SITES_DIRECTIVE, new StringArrayTokenData(){
			protected boolean setValue(String [] value) {
				siteArray = value;
				return true;
			}
		});
		
		tokens.put(HOST_PATTERN_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				hostPattern = value;
				return true;
			}
		});
		tokens.put(PREFIXES_DIRECTIVE, new StringArrayTokenData(){
			protected boolean setValue(String [] value) {
				hostPrefixes = value;
				return true;
			}
		});
		tokens.put(COMMENTS_DIRECTIVE, new StringArrayTokenData(){
			protected boolean setValue(String [] value) {
				comments = value;
				return true;
			}
		});
		tokens.put(COMMENT_PATTERN_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				commentPattern = value;
				return true;
			}
		});
		
		tokens.put(PORT_DIRECTIVE, new IntTokenData(){
			protected boolean setValue(int value) {
				port = value;
				return true;
			}
		});
		
		tokens.put(URI_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				uri = value;
				return true;
			}
		});
		
		tokens.put(PROTOCOL_DIRECTIVE, new StringTokenData(){
			protected boolean setValue(String value) {
				protocol = value;
				return true;
			}
		});
		
		
	}
		
	/**
	 * This method takes a String[] and will create a pattern that does an or
	 * match on all the strings in the array.
	 * @param stringArray Array of Strings that need to matched in a pattern
	 * @return A string representation of the new pattern.
	 */
	private String createOrPatternStringFromStringArray(String [] stringArray) {
		if(logger.isLoggable(Level.FINE)){
			logger.entering(THIS_CLASS_NAME, "createOrPatternStringFromStringArray", new Object [] {stringArray});
		}
		
		//  Create pattern to look for
		//  <PATTERN> ::= (?: <PATTERNS> ) 
		//  <PATTERNS> ::= (?:STRING) { | (?:STRING) }
		//  Example: (?:(?:prefix)|(?:prefix1)|(?:prefix2))
		
		StringBuffer pattern = new StringBuffer();
		pattern.append("(?:"); //$NON-NLS-1$
		// Each entry is inserted as a regular expression, not a literal, so a "." in a prefix
		// matches any character. An empty array yields "(?:)", which matches the empty string.
		for(int ctr = 0; ctr < stringArray.length; ctr++){
			pattern.append("(?:"); //$NON-NLS-1$
			pattern.append(stringArray[ctr]);
			pattern.append(")"); //$NON-NLS-1$
			// The separator goes only between entries, e.g. {"ab","cd"} gives "(?:(?:ab)|(?:cd))".
			if(!(ctr==stringArray.length-1)){
				pattern.append("|"); //$NON-NLS-1$
			}
		}
		pattern.append(")");//$NON-NLS-1$
		if(logger.isLoggable(Level.FINE)){
			logger.exiting(THIS_CLASS_NAME, "createOrPatternStringFromStringArray");
		}
		return pattern.toString();		
	}

	/**
	 * This method takes a string array and creates a Reg-ex pattern for it.
	 * The strings in the array are treated as regular expressions and
	 * a greedy pattern match is created using them.  (e.g. Strings in array are
	 * prefixed and suffixed with .*.)
	 * @param stringArray Array to be used to create a match pattern.
	 * @return A string representation of the new pattern.
	 */
	private String createGreedyOrPatternStringFromStringArray(String [] stringArray) {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(THIS_CLASS_NAME, "createOrPatternFromStringArray");
		}
		
		StringBuffer pattern = new StringBuffer();
		// Because callers use Matcher.matches(), the leading and trailing ".*" turn this into a
		// "contains any entry" test, e.g. {"x","y"} gives ".*(?:(?:x)|(?:y)).*$". With an empty
		// array it matches every input.
		pattern.append(".*");
		pattern.append(createOrPatternStringFromStringArray(stringArray));
		pattern.append(".*$");
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(THIS_CLASS_NAME, "createOrPatternFromStringArray");
		}
		return pattern.toString();
	}
	public void init(PluggableConfig config) throws PluggableException {
		
		if(logger.isLoggable(Level.FINER)){
			logger.entering(THIS_CLASS_NAME, "init");
		}
		
		// When disabled, nothing is validated or compiled. The match patterns and saxParser stay
		// null, so parseXML and the does*Match methods must not be called.
		if(enabled) {
					
			SAXParserFactory factory = SAXParserFactory.newInstance();
	
					
			// setFeature throws a SAXException subclass when the parser does not recognise or
			// support a feature, so such a parser makes init fail instead of running with entities
			// enabled.
			try {
				//  External entities are never resolved while reading the file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				saxParser = factory.newSAXParser();
			} catch (ParserConfigurationException exception) {
				logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage()); //$NON-NLS-1$
				logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", exception); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage())); //$NON-NLS-1$
				throw pluggableException;
			} catch (SAXException exception) {
				logger.log(Level.SEVERE, "Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage()); //$NON-NLS-1$
				logger.log(Level.FINE, "Exception occurred while creating XML Parser or Parsing XML.", exception); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Error Configuring XML Parser or Error Parsing XML: {0}", exception.getMessage())); //$NON-NLS-1$
				throw pluggableException;
			}
			
			// The file is checked in the order set, exists, readable. Only the first failing check
			// is reported.
			if(xmlFile == null) {
				logger.log(Level.SEVERE, "{0} must be specified and be valid. Operation cannot continue.", FILE_DIRECTIVE); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", FILE_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;				
			}else if(!xmlFile.exists()) {
				logger.log(Level.SEVERE, "Disk Object {0} does not exist.", xmlFile.getAbsolutePath()); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Disk Object ({0}) specified by {1} must exist.", xmlFile.getAbsolutePath(), FILE_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;				
			}else if(!xmlFile.canRead()) {
				logger.log(Level.SEVERE, DISK_OBJECT_MUST_BE_READABLE_LOG_MESSAGE, xmlFile.getAbsolutePath());
				PluggableException pluggableException = new PluggableException(config, StringUtils.format(SPECIFIED_DISK_OBJECT_MUST_BE_READABLE_EXCEPTION_MESSAGE, xmlFile.getAbsolutePath(), FILE_DIRECTIVE));
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;				
			}
	
			if(uri == null) {
				logger.log(Level.SEVERE, "{0} must be specified and be valid. Operation cannot continue.", URI_DIRECTIVE); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", URI_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;				
				
			}
			
			// -1 is the "not configured" sentinel, so an explicitly configured port of -1 is also
			// rejected.
			if(port == PORT_NOT_SET) {
				logger.log(Level.SEVERE, "{0} must be specified and be valid. Operation cannot continue.", PORT_DIRECTIVE); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", PORT_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;				
				
			}
			
			//  If there is no pattern to match the sites, then build one
			//  from the array of sites.
			if(sitePattern == null && siteArray != null) {
				sitePattern = createGreedyOrPatternStringFromStringArray(siteArray);
			}
			
			// An empty pattern is rejected here for sites and, below, for hosts. The comment
			// pattern gets no such check, and an empty one matches only empty comment text.
			if(sitePattern == null || sitePattern.equals("")){ //$NON-NLS-1$
				logger.log(Level.SEVERE, "{0} must be specified and be valid. Operation cannot continue.", SITES_DIRECTIVE + " or "+SITE_PATTERN_DIRECTIVE); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", SITES_DIRECTIVE + " or "+SITE_PATTERN_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;								
			}
			try {
				siteMatchPattern = Pattern.compile(sitePattern);
			}catch(PatternSyntaxException exception) {
				logger.log(Level.SEVERE, "Error occurred while compiling regular expression: {0}.", sitePattern); //$NON-NLS-1$
				logger.log(Level.FINE, "Error occurred while compiling regular expression.", exception); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Pattern {0} specified by {1} cannot be compiled because of {2}.", sitePattern, SITE_PATTERN_DIRECTIVE, exception.getMessage())); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;												
			}		
			//  Create pattern to look for
			//  <PATTERN> ::= ^ (?: <PATTERNS> ) .* $
			//  <PATTERNS> ::= (?:STRING) { | (?:STRING) }
			//  Example: ^(?:(?:prefix)|(?:prefix1)|(?:prefix2)).*$
			
			if(hostPattern == null && hostPrefixes !=null ) {
				//  If hostPatterns array is not null, then matching will be
				//  based upon the prefix array.  We need to create a pattern
				//  from the array of prefixes.				
				String orPattern = createOrPatternStringFromStringArray(hostPrefixes);
							
				// The result is anchored at the start, so hosts are selected by prefix, e.g.
				// {"ab","cd"} gives "^(?:(?:ab)|(?:cd)).*$". An empty prefix array accepts every
				// hostname.
				StringBuffer hostPatternBuffer = new StringBuffer();;
				hostPatternBuffer.append("^");//$NON-NLS-1$
				hostPatternBuffer.append(orPattern);
				hostPatternBuffer.append(".*$");//$NON-NLS-1$
				hostPattern = hostPatternBuffer.toString();			
			}
			
			if(hostPattern == null || hostPattern.equals("")){ //$NON-NLS-1$
				logger.log(Level.SEVERE, "{0} must be specified and be valid. Operation cannot continue.", PREFIXES_DIRECTIVE + " or "+HOST_PATTERN_DIRECTIVE); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("{0} must be specified and valid.", PREFIXES_DIRECTIVE + " or " + HOST_PATTERN_DIRECTIVE)); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;								
			}

			try {
				hostMatchPattern = Pattern.compile(hostPattern);
			}catch(PatternSyntaxException exception) {
				logger.log(Level.SEVERE, "Error occurred while compiling regular expression: {0}.", hostPattern ); //$NON-NLS-1$
				logger.log(Level.FINE, "Error occurred while compiling regular expression.", exception); //$NON-NLS-1$
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Pattern {0} specified by {1} cannot be compiled because of {2}.", hostPattern, HOST_PATTERN_DIRECTIVE, exception.getMessage())); //$NON-NLS-1$
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;					
			}
			
			// Precedence is the explicit comment pattern, then the comments array, then the ".*"
			// wildcard, so comments never block a host unless configured.
			if(commentPattern == null) {
				if(comments != null) {
					commentPattern = createGreedyOrPatternStringFromStringArray(comments);
				}else {
					commentPattern = DEFAULT_COMMENT_PATTERN;
				}
			}
			
			try {
				commentMatchPattern = Pattern.compile(commentPattern);
			}catch(PatternSyntaxException exception) {
				logger.log(Level.SEVERE, "Error occurred while compiling regular expression: {0}.", commentPattern );
				logger.log(Level.FINE, "Error occurred while compiling regular expression.", exception);
				PluggableException pluggableException = new PluggableException(config, StringUtils.format("Pattern {0} specified by {1} cannot be compiled because of {2}.", commentPattern, COMMENT_PATTERN_DIRECTIVE, exception.getMessage()));
				logger.throwing(THIS_CLASS_NAME, "init", pluggableException); //$NON-NLS-1$
				throw pluggableException;
				
			}
		}
		
		if(logger.isLoggable(Level.FINE)){
			String sitePatternString;
			if(siteMatchPattern != null) {
				sitePatternString = siteMatchPattern.pattern();
			}else {
				sitePatternString = null;
			}
			String hostPatternString;
			if(hostMatchPattern != null) {
				hostPatternString = hostMatchPattern.pattern();
			}else {
			hostPatternString = null;
			}
			String commentPatternString;
			if(commentMatchPattern != null) {
				commentPatternString = commentMatchPattern.pattern();
			}else {
			commentPatternString = null;
			}
			// This is logged even when disabled, in which case the pattern values are null.
			logger.log(Level.FINE, CONFIGURATION_STRING, new Object [] {Boolean.valueOf(enabled), protocol,
				uri, new Integer(port),
				xmlFile, sitePatternString, hostPatternString, commentPatternString});
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(THIS_CLASS_NAME, "init");
		}
	}
	protected final boolean doesSiteMatch(CharSequence site) {
		
		Matcher siteMatcher = siteMatchPattern.matcher(site);
		boolean matches = siteMatcher.matches();
		
		if(matches) {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} matches pattern {1} for acceptable sites.", new Object [] {site, siteMatchPattern.pattern()});
			}		
		}else {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} does not match pattern {1} for acceptable sites.", new Object [] {site, siteMatchPattern.pattern()});
			}	
		}
		
		return matches;		
	}
	
	protected final boolean doesHostnameMatch(CharSequence hostname) {
		
		Matcher hostMatcher = hostMatchPattern.matcher(hostname);	
		boolean matches = hostMatcher.matches();
		
		if(matches) {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} matches pattern {1} for acceptable hosts.", new Object [] {hostname, hostMatchPattern.pattern()});
			}		
		}else {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} does not match pattern {1} for acceptable hosts.", new Object [] {hostname, hostMatchPattern.pattern()});
			}	
		}
		
		return matches;
	}
	

	
	protected final boolean doesCommentMatch(CharSequence comment) {
		
		Matcher commentMatcher = commentMatchPattern.matcher(comment);
		boolean matches = commentMatcher.matches();
		
		if(matches) {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} matches pattern {1} for acceptable comments.", new Object [] {comment, commentMatchPattern.pattern()});
			}		
		}else {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "{0} does not match pattern {1} for acceptable comments.", new Object [] {comment, commentMatchPattern.pattern()});
			}	
		}
		
		return matches;
	}


	public List parseXML() throws SAXException, IOException{
		
			// Requires a prior successful init with the parser enabled; otherwise saxParser is
			// still null. The handler and URL set are shared per instance, so only one parse may
			// run at a time.
			matchingURLSet.clear();
			saxParser.parse(xmlFile, saxHandler);

			//  Convert the set to a list.  This will clear the set of URLs but
			//  they won't have gone away since they will belong to a list.
			ArrayList matchingURLsAsList = new ArrayList(matchingURLSet);
			// Clearing the set makes each call return only the URLs found by that call's parse.
			matchingURLSet.clear();
			return matchingURLsAsList;
	}

	/**
	 * Adds a new URL to the list of URLs that will be provided by this class
	 * to those who call parseXML()
	 * @param url URL to be added to the List.
	 * @return true if the URL was not already in the set.
	 */
	protected boolean addURL(URL url) {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(THIS_CLASS_NAME, "addURL"); //$NON-NLS-1$
		}		
		boolean added;		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(THIS_CLASS_NAME, "createURLFromHostname"); //$NON-NLS-1$
		}
		
		// A URL equal to one already collected during this parse is not stored again. URL equality
		// and hashing can trigger host-name lookups.
		added = matchingURLSet.add(url);
				
		if(added != false)	 {
			logger.log(Level.FINE, "{0} added to matching url set.", url);   //$NON-NLS-1$

		}else {
			logger.log(Level.WARNING, "{0} allready exists in matching url set.  Not adding duplicate.", url);   //$NON-NLS-1$

		}
		
		return added;
	}
	
	protected URL createURLFromHostname(String hostname) throws MalformedURLException{
		if(logger.isLoggable(Level.FINER)){
			logger.entering(THIS_CLASS_NAME, "createURLFromHostname"); //$NON-NLS-1$
		}
		//  Generated URL is in the form protocol://hostname:port/uri
		URL url;
							
		url = new URL(protocol, hostname, port, uri);
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(THIS_CLASS_NAME, "createURLFromHostname"); //$NON-NLS-1$
		}
		return url;			

	}

	
	
	/**
	 * Non-static so that it can use the enclosing parser's compiled patterns and URL set. One
	 * instance is reused for every parse.
	 */
	class AllNodesSaxHandler extends DefaultHandler {
		
		/**
		 * Tags are compared by qualified name, case-sensitively, so a namespace-prefixed element
		 * will not match.
		 */
		private static final String SITE_XML_TAG = "SITE";
		private static final String HOSTNAME_XML_TAG = "HOSTNAME";
		private static final String COMMENT_XML_TAG = "COMMENTS";

		private String currentHostname;

		private boolean siteMatch;
		private boolean hostMatch;
		private boolean commentMatch;
		private boolean insideCommentTag;

		private StringBuffer currentComments;
		private boolean ignoreRestOfHostTag = false;
		
		/**
		 * Called at the start of every new AllNodes document. 
		 *
		 * @see org.xml.sax.ContentHandler#startDocument()
		 */
		public void startDocument(){
			reset();
		}

		private void reset() {
			currentHostname = null;
			siteMatch = false;
			hostMatch = false;
			commentMatch = false;
			currentComments = new StringBuffer();
			insideCommentTag = false;
			ignoreRestOfHostTag = false;
		}

		public void characters(char[] ch, int start, int length) throws SAXException{
			if(insideCommentTag){
				// SAX may deliver one text node in several characters() calls, so the pieces are
				// appended rather than assigned.
				currentComments.append(ch, start, length);
			}
		}
		
		/**
		 * Called when a tag ends.
		 *
		 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
		 */
		public void endElement(String uri, String localName, String qname) {
			if (qname.equals(HOSTNAME_XML_TAG)) {
				// commentMatch starts false and is set only when a COMMENTS element ends. A
				// HOSTNAME with no COMMENTS child therefore never yields a URL, even under the
				// default wildcard comment pattern.
				if(siteMatch && hostMatch && commentMatch){
					try {			
						//  All the match criteria was met, now generate URL describing hostname
						URL url = createURLFromHostname(currentHostname);
						addURL(url);
					} catch (MalformedURLException exception) {
						logger.log(Level.SEVERE, "Error occurred while creating URL: {0}.",exception.getMessage()); //$NON-NLS-1$
						logger.log(Level.FINE, "Malformed URL submitted for creation.", exception); //$NON-NLS-1$
					}						
				}
				// State is cleared at the end of every HOSTNAME, whether or not a URL was
				// produced. SITE or COMMENTS elements seen before the next HOSTNAME still count
				// toward that next host.
				reset();
			} else if(qname.equals(COMMENT_XML_TAG)) {
				insideCommentTag = false;
				// The buffer holds the raw text of the COMMENTS element, including any surrounding
				// whitespace or line breaks, and the pattern must match all of it. The greedy
				// pattern built from an array tolerates this, but an explicit comment pattern has
				// to allow for it.
				commentMatch = doesCommentMatch(currentComments);
				if(!commentMatch){
					//  If the comment tag does not match, then there is
					//  nothing for this hostname tag.  Don't try to
					//  match anything else.
					ignoreRestOfHostTag = true;
				}
			}
		}

		
		/**
		 * Called when an element begins.  Hostname XML elements are extract from
		 * these entities.
		 *
		 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
		 */
 		public void startElement(String namespaceURI, String localName, String qname, Attributes attributes) throws SAXException{
			// After a failed host or comment match, every start tag is skipped until the enclosing
			// HOSTNAME ends and reset() runs. Comment text is then no longer gathered.
			if(!ignoreRestOfHostTag) {
				if (qname.equals(HOSTNAME_XML_TAG)) {
					currentHostname = attributes.getValue(NAME_ATTRIBUTE);
					// A host that fails here stops all further matching until this HOSTNAME ends.
					if(!doesHostnameMatch(currentHostname)){
						//  If hostname does not match, then we don't care the rest of the entity
						//  matters.
						ignoreRestOfHostTag = true;
						
					}else {
						hostMatch = true;
					}			
				} else if (qname.equals(SITE_XML_TAG)) {
					// A single matching SITE is enough. Once siteMatch is true it stays true until
					// reset, and later SITE elements are not tested.
					if(!siteMatch) {
						String site = attributes.getValue(NAME_ATTRIBUTE);
						if(doesSiteMatch(site)) {
							siteMatch=true;
						}
					}
				} else if (qname.equals(COMMENT_XML_TAG)){
					insideCommentTag = true;
				}
			}
		}
		
		private static final String NAME_ATTRIBUTE = "name";

		
	}

	public File getFile() {
	    return xmlFile;
	}
	
	public boolean isEnabled() {
	    return enabled;
	}
}
