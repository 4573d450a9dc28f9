package com.ibm.webos.daedalus;

import com.ibm.webos.api.APIException;
import com.ibm.webos.api.ExtensionPluggable;
import com.ibm.webos.daemon.Content;
import com.ibm.webos.odg.BuildObject;
import com.ibm.webos.odg.InvalidEdgeException;
import com.ibm.webos.odg.NoSuchObjectException;
import com.ibm.webos.odg.ODGFatalException;
import com.ibm.webos.plugin.Extension;
import com.ibm.webos.util.CharArray;
import com.ibm.webos.util.DataInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PageBlock represents asynchronously published data.
 * 
 * 
 */
public class PageBlock extends BuildObject {

	PublishRequest daedr;

	Content data = null; // result content (not server header or footer)

	ExtensionPluggable ext; // extensionPluggble, possibly wrapped

	private String name; // object name. Not final for non-root wrapped objects.

	private Content headers = null;

	private Content assembled = null;

	private HashMap dependencyEdges = null;

	/**
	 * Constructor that registers this block with daedr
	 * 
	 * @throws InstantiationException
	 *                  duplicate name
	 */
	public PageBlock(String pagename, PublishRequest daedr)
			throws InstantiationException {
		this.name = pagename;
		this.daedr = daedr;

		// Registration happens before the extension lookup. On a duplicate name clearRefs nulls
		// daedr before the exception is thrown.
		if (!this.daedr.addPageBlock(this)) {
			clearRefs();
			throw new InstantiationException("'" + name
					+ "' is a duplicate name");
		}
		this.ext = getExtensionPluggable(this.name);
	}

	/**
	 * Constructor used to build asyn request objects already added to daedr
	 * 
	 * @param pagename
	 * @param daedr
	 */
	public PageBlock(String pagename, int predecessor, PublishRequest daedr)
			throws InstantiationException {
		// Unlike the other constructor, this one does not register the block with daedr.
		super(pagename, predecessor);
		this.name = pagename;
		this.daedr = daedr;
		this.ext = getExtensionPluggable(this.name);
	}

	/**
	 * Allows PubReqBlocks to be preconfigured, so they can be put in heaps used
	 * as proxies until more details about a request are known.
	 * 
	 * @param pagename
	 * @param predecessors
	 */
	public void setBuildObject(String pagename, int predecessors) {
		init(pagename, predecessors);
	}

	/**
	 * setNewName creates a new name for this pageblock, and changes the
	 * extension pluggable
	 * 
	 * @param s
	 *                  The new name for this pageblock
	 * @throws InstantiationException
	 */
	public void setNewName(String s) throws InstantiationException {

		// daedr is updated while this block still has its old name, then the name and extension
		// are switched.
		daedr.updatePageBlockName(this.name, s, this);
		this.name = s;
		this.ext = getExtensionPluggable(this.name);
	}

	public String toString() {
		return getPageName();
	}

	// Use getPageName when we really want the name
	public String getPageName() {
		return name;
	}

	/**
	 * A String holding the page name also compares equal.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof String) {
			if (((String) o).equals(this.name)) {
				return true;
			}
		} else if (o instanceof PageBlock) {
			if (((PageBlock) o).name.equals(this.name)) {
				return true;
			}
		}
		return false;
	}

	// release all referenced objects for gc

	public void clearRefs() {
		data = relRefContent(data);
		headers = relRefContent(headers);
		assembled = relRefContent(assembled);
		ext = null;
		dependencyEdges = null;
		daedr = null;
	}

	/**
	 * Add all the edges marked as new in the PageBlock. Any preexisting edges
	 * of those types are marked for deletion in case they dropped out of the
	 * updated object.
	 * 
	 * @param odg
	 *                  Old ODG
	 */
	public boolean updateODG(DaedalusODG odg) throws ODGFatalException,
			NoSuchObjectException, InvalidEdgeException {

		// A block with no edge types declared has nothing to update and succeeds.
		if (dependencyEdges == null)
			return true;

		Iterator edgeIter = dependencyEdges.entrySet().iterator();
		while (edgeIter.hasNext()) {
			Map.Entry entry = (Map.Entry) edgeIter.next();
			String edgeName = (String) entry.getKey();
			ArrayList edgeList = (ArrayList) entry.getValue();

			if (!odg.validateEdgeName(edgeName)) {

				daedr.setError("M9132", new Object[] { edgeName});
				return false;
			}

			List oldSrc = null;
			// Arrays.asList gives a fixed-size list backed by the array; only set() is used on it
			// below, which such a list allows.
			String[] t = odg.getPredecessors(this.name, edgeName);
			if (t != null)
				oldSrc = Arrays.asList(t);
			else
				oldSrc = new ArrayList(0);

			/*
			 * Add edges in this ODG. For each edge type, first check for
			 * duplicates.
			 */

			// Now add edgename to new or reused objects
			for (int i = 0; i < edgeList.size(); i++) {
				Object edgeObj = edgeList.get(i);
				String preTargName = null; // preexisting target object

				// An entry is a String from the two-argument setDependency or a {source, target}
				// pair from the three-argument one.
				if (edgeObj instanceof String) { // added dependency to this
												 // object
					preTargName = (String) edgeObj;
				} else { // wrapped this object. A wrapped edge can wrap
						 // multiple
					// objects.
					String[] list = (String[]) edgeObj;
					// A pair whose target is this block is handled like a plain predecessor. Any
					// other pair is added directly, without the old-edge bookkeeping.
					if (list[1].equals(this.name))
						preTargName = list[0]; // wrapped self
					else {
						odg.addEdge(list[0], list[1], edgeName, true); // Add
																	   // wrapped
																	   // object
																	   // and
																	   // extra
																	   // edge
						continue;
					}
				}

				// An edge from a block to itself is rejected.
				if (preTargName.equals(this.name)) {
					daedr.setError("M9131", new Object[] { preTargName });
					return false;
				}

				// Look through the preexisting objects to see if it was used
				// already
				int j = oldSrc.indexOf(preTargName);
				// Nulling a reused source keeps it out of the deletion pass. Example: old sources
				// [A, B] and new [B, C]: B is kept, C is added and A is deleted.
				if (j >= 0) // use preexisting target
				{
					// Remove from list of inbound edges so it doesn't get
					// deleted
					oldSrc.set(j, null);
				} else { // just add edge
					odg.addEdge(preTargName, this.name, edgeName, true);
				}
			}

			// For edge definitions that are in the old version, but not in
			// the new version, delete those edge definitions.
			for (int i = 0; i < oldSrc.size(); i++) {
				String s = (String) oldSrc.get(i);
				if (s != null) // non-null == preexisting object no longer
							   // linked
					odg.deleteEdge(s, this.name, edgeName, false);
			}
		}
		return true;
	}

	/**
	 * get the number of predecessors left
	 * 
	 * @return number of predecessors left
	 */
	public synchronized int getPredecessor() {
		return getPredecessorCount();
	}

	/**
	 * Decrement, and if 0, makeReady and return 0 else return number of
	 * predecessors left.
	 * 
	 * @return number of predecessors left
	 */
	public synchronized int decrementPredecessor() {
		// Example: a count of 2 returns 1, then 0 and stores -1. Any further call throws, because
		// -1 is not positive.
		int preds = getPredecessor();

		if (preds <= 0) { // some programming error
			throw new IllegalStateException("predecessor_count for "
					+ toString() + " is " + preds);
		}
		preds--;
		if (preds == 0) {
			preds = -1; // so we don't try again
			setPredecessorCount(preds);
			return 0;
		}
		setPredecessorCount(preds);
		return preds;
	}

	/**
	 * Set and ref the page content.
	 * 
	 * @param c
	 *                  the content of the output
	 */
	public void setContent(Content c) {
		data = getRefContent(c, data);
	}

	/**
	 * Set and ref the assembled content.
	 * 
	 * @param c
	 */
	public void setAssembledContent(Content c) {
		assembled = getRefContent(c, assembled);
	}

	/**
	 * Set and ref header content.
	 * 
	 * @param c
	 */
	public void setHeaders(Content c) {
		headers = getRefContent(c, headers);
	}

	/**
	 * release v if not null, then increase ref of c and return it
	 * 
	 * @param c
	 * @param v
	 * @return c
	 */
	private static Content getRefContent(Content c, Content v) {
		// The old content is released before the new one is referenced; c must not be null.
		if (v != null) {
			v.relRef();
		}
		c.getRef();
		return c;
	}

	private static Content relRefContent(Content c) {
		if (c != null) {
			c.relRef();
		}
		return null;
	}

	/**
	 * Get the result content
	 * 
	 * @return null if no content was set
	 */
	public DataInterface getContent() {
		return data;
	}

	/**
	 * Get the assembled content
	 * 
	 * @return null if no assembled content was set
	 */
	public Content getAssembledContent() {
		return assembled;
	}

	/**
	 * Get the header content
	 * 
	 * @return
	 */
	public DataInterface getHeaders() {
		return headers;
	}

	/**
	 * Return the content we were assigned to process, or the source content
	 * from the ODG when none was assigned.
	 * 
	 * @return the source content
	 */
	public Content getSourceContent() {
		// When data is set, an extra reference is taken for the caller.
		Content c = data;
		if (c != null)
			c.getRef();
		else {
			PublishHandler handler = getPublishHandler();
			c = handler.odg.getSourceContent(getPageName());
		}
		return c;
	}

	/**
	 * Get included content and set up dependency
	 * 
	 * @param filename
	 *                  short name (real or virtual)
	 * @return Content
	 */
	public Content getIncludedContent(String filename)
			throws FileNotFoundException {
		filename = daedr.makeAbsolute(filename); // internal full pathname

		// The dependency is recorded before the lookup, so it is kept even when the file is not
		// found.
		daedr.setDependencyMsg(filename, this.name);
		Content c = daedr.getIncludedContent(filename);
		if (c == null)
			throw new FileNotFoundException("File not found " + filename);

		return c;
	}

	/**
	 * Return extensionPluggable
	 * 
	 * @return
	 */
	ExtensionPluggable getExtensionPluggable() {
		return this.ext;
	}

	/**
	 * determine if this is a toplevel
	 * 
	 * @return
	 */
	public boolean isToplevel() {
		if (this.ext instanceof Extension) {
			Extension e = (Extension) this.ext;
			return e.topLevel;
		}
		return false;
	}

	/**
	 * Set wrapping information for this object.
	 * 
	 * @param index
	 *                  0 = top, just change properties of this object 1+ =
	 *                  lower, create new
	 * @param wrapName
	 *                  name of the wrapped object
	 * @param ba
	 *                  the data for the wrapped object
	 * @return this, or a new wrapped object
	 * @throws InstantiationException
	 *                  duplicate name
	 */
	public PageBlock setWrapInfo(int index, String wrapName, CharArray ba)
			throws InstantiationException {
		wrapName = daedr.makeAbsolute(wrapName);
		// Index 0 reuses this block. Other indexes create a new registered block, which throws on
		// a duplicate name. Headers are shared, with the new block taking its own reference.
		if (index == 0) { // change name and content of this block

			setNewName(wrapName);
			this.setContent(new Content(this.getID(), ba));
			return this;
		} else {
			PageBlock b = new PageBlock(wrapName, daedr);
			b.setContent(new Content(this.getID(), ba));
			if (this.headers != null)
				b.setHeaders(this.headers);

			return b;
		}
	}

	/**
	 * Add a list of edge names
	 * 
	 * @param edgetypes
	 */
	public void setEdgetypes(String[] edgetypes) {
		// Edge types may be set only once per block.
		if (dependencyEdges != null) {
			throw new IllegalStateException(
					"setEdgetypes: dependencyEdges != null");
		}
		dependencyEdges = new HashMap(edgetypes.length);
		for (int i = 0; i < edgetypes.length; i++) {
			dependencyEdges.put(edgetypes[i], new ArrayList());
		}
	}

	/**
	 * Add a new edge of the given type between the given pageblocks.
	 * 
	 * @param a
	 *                  pageblock name, or this object
	 * @param b
	 *                  pageblock name, or this object
	 * @param edgeType
	 *                  global name for edge type
	 */
	public void setDependency(String a, String b, String edgeType)
			throws APIException {
		if (a == null) {
			throw new APIException(
					"setDependency: unexpected null value for first argument");
		}
		if (b == null) {
			throw new APIException(
					"setDependency: unexpected null value for second argument");
		}
		if (edgeType == null) {
			throw new APIException(
					"setDependency: unexpected null value for third argument");
		}

		if (dependencyEdges == null) {
			throw new IllegalStateException(
					"setDependency: dependencyEdges == null");
		}

		// Validate type
		ArrayList type = (ArrayList) dependencyEdges.get(edgeType);
		if (type == null) {
			throw new APIException("Specified edgetype '" + edgeType + "' is "
					+ "not a valid edgetype for this parser");
		}

		// Canonicalize names
		a = daedr.makeAbsolute(a);
		b = daedr.makeAbsolute(b);

		String[] ba = new String[2];
		ba[0] = a;
		ba[1] = b;
		type.add(ba);
	}

	/**
	 * Add a new dependency of the given type to this pageblocks
	 * 
	 * @param a
	 *                  pageblock name, or this object
	 * @param edgeType
	 *                  global name for edge type
	 */
	public void setDependency(String a, String edgeType) throws APIException {
		if (a == null) {
			throw new APIException(
					"setDependency: unexpected null value for first argument");
		}
		if (edgeType == null) {
			throw new APIException(
					"setDependency: unexpected null value for second argument");
		}

		if (dependencyEdges == null) {
			throw new IllegalStateException(
					"setDependency: dependencyEdges == null");
		}

		// Validate type
		ArrayList type = (ArrayList) dependencyEdges.get(edgeType);
		if (type == null) {
			throw new APIException("Specified edgetype '" + edgeType + "' is "
					+ "not a valid edgetype for this parser");
		}

		type.add(daedr.makeAbsolute(a));
	}

	/**
	 * This method gives an extension the ability to set the error message.
	 * 
	 * @param code
	 *                  error code
	 * @param params
	 *                  parameters for message
	 */
	public void setError(String code, Object[] params) {
		daedr.setError(code, params);
	}

	/**
	 * Get our ID
	 * 
	 * @return
	 */
	public String getID() {
		return daedr.getID();
	}

	private ExtensionPluggable getExtensionPluggable(String name) {
		return this.getPublishHandler().getExtensionPluggable(name);
	}

	public PublishHandler getPublishHandler() {
		return daedr.getPublishHandler();
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// Both directions throw, so a PageBlock can be neither written nor read by Java
		// serialization.
		throw new IllegalStateException("Serializing PageBlock '"
				+ getPageName() + "' which should never be serialized");
	}

	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		throw new IllegalStateException("Serializing PageBlock '"
				+ getPageName() + "' which should never be serialized");
	}

} // end of PageBlock
