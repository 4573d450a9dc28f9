package com.ibm.webos.cddo;

import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.plugin.Savefile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringArrayTokenData;

import java.util.HashMap;

/**
 * Savefile that also queues each saved object to the configured CDDODistributors.
 */
public class CDDOSavefile extends Savefile {
	/** The distributors to use */
	protected String[] distnames = null;
	/** The pluggables from those names */
	protected CDDODistributor[] dists = null;
	/** Forward paths */
	protected String[] forwardPaths = null;
	/** Priority assigned by Savefile.  Lower number is higher priority */
	protected int priority = Integer.MAX_VALUE;

	/**
	 * Initialize the pluggable
 	 *
	 * @exception PluggableException Initialization error
	 */
	public void init(PluggableConfig config) throws PluggableException {

		super.init(config);
		stats.type = "hubsavefile";

		/* find the distributor object */
		if ( distnames != null ) {
			dists = new CDDODistributor[distnames.length];
			boolean needuncompressed = false;
			for (int i = 0; i < distnames.length;  i++) {
				dists[i] = (CDDODistributor)getPluggableContext( ).getPluggable(distnames[i], CDDODistributor.class);
				if ( dists[i] == null ) {
					logConfigError("Save002", "CDDODistributor", distnames[i], "com_ibm_webos_cddo_CDDOLog");
					throw new PluggableException("Missing pluggable "+distnames[i] );
				}
				if (!dists[i].sendCompressed())
					needuncompressed=true;
			}
			// A distributor sending uncompressed copies needs the uncompressed file kept on disk,
			// so this combination is rejected at startup.
			if (needuncompressed && !keepUncompressed) {
				logConfigError("Save003", "CDDODistributor", null, "com_ibm_webos_cddo_CDDOLog");
				throw new PluggableException("Inconsistent configuration");
			}
		}
		else
			message(  2L, this.getClass().getName(), "Warning", "Save001", null, "com_ibm_webos_cddo_CDDOLog");
	}

	/**
	 * Set up input tokens
	 */
	public HashMap getTokens(int num) {
		HashMap tokens;
		/* get the tokens set in Savefile */
		tokens = super.getTokens(num+2);	
		/* names of distributors */
		tokens.put("distributor", new StringArrayTokenData() {
			protected boolean setValue(String[] value){
				distnames = value;
				return true;
			}
		});
		/* Set the forward paths */
		tokens.put("forward-paths", new StringArrayTokenData() {
			protected boolean setValue(String[] value){
				forwardPaths = value;
				return true;
			}
		});
		/* Set the priority */
		tokens.put("priority", new IntTokenData() {
			protected boolean setValue(int value){
				priority = value;
				return true;
			}
		});
		return tokens;
	}
	
    /**
	 * Handle a post method and queue the saved object to the distributors.
	 * @see com.ibm.webos.api.HttpHandler
	 */
    public void doPost(HttpDaemonRequest req, HttpDaemonResponse res) {
        super.doPost(req, res);
		// A status above 299 means the save failed, so nothing is queued.
		if ( res.getStatus( ) > 299 )
			return;

		/* Build the key data */
		if ( dists == null )
			return;
		String pathInfo = req.getPathInfo();
		String id = req.getHeader("x-daedalus-id");
		// Missing id headers become empty strings, not null.
		if (id == null) { id=""; }
		KeyData dd = new KeyData(getAbsolutePath(pathInfo), id );

		String eid = req.getHeader("x-daedalus-external-id");
		if (eid == null) { eid=""; }
		dd.eid = eid;

		String zipsuf = null;
		// A zip suffix is recorded only when the request body was compressed and the compressed
		// copy is kept.
		if (isCompressed(req) && keepCompressed)
			zipsuf = gzipSuffix;
		dd.zipsuffix = zipsuf;

		String ps = req.getHeader("x-daedalus-priority");
		if (ps != null) {
			try {
				dd.priority = Integer.parseInt(ps);
				text(2251799813685248L,
					getClass().getName(),
					dd.id,
					"{0} queued with priority {1}",
					pathInfo,
					ps);
			} catch (NumberFormatException e) {
				/* If could not parse, then leave as default */
			}
		}
		if ( !queue( pathInfo, dd ) )
			res.setStatus(500,"Error distributing");
	}

	/**
	 * Render a decision as to whether or not to queue a request.
	 * @param name The object name
	 * @param dd The key data of the object
	 * @return false if queueing to a distributor failed.
	 */
	protected boolean queue(String name, KeyData dd) {
		if ( dists == null )
			return true;

		if ((name == null) || !needsForwarding( name ) ) {
			text(1125899906842624L, getClass().getName(), dd.id, "{2}: {1} {0}", new Object[] { name, "Not forwarded", getName() });
			return true;
		} else {
			// Lower numbers win, so the configured priority acts as a ceiling. Configured 5 with
			// header 10 gives 5, while header 2 stays 2.
			if ( priority < dd.priority )
				dd.priority = priority;
			for (int i = 0; i < dists.length;  i++) {
				// Stops at the first distributor that fails. Earlier distributors keep the object
				// already queued.
				if ( !dists[i].queue( name, dd ) ) {
					text(4L, getClass().getName(), dd.id, "Could not queue to {0}", dists[i].getName( ), null );
					return( false );
				}
			}
			return true;
		}
	}

	/**
	 * See if this name should be forwarded
	 */
	private boolean needsForwarding( String path ) {
		// With no forward-paths configured, every name is forwarded. Otherwise a plain prefix
		// match on the path decides.
		if ( forwardPaths == null )
			return true;

		for ( int i = 0; i < forwardPaths.length; i++ ) {
			if ( path.startsWith( forwardPaths[i] ) )
				return true;
		}
		return false;
	}
}
