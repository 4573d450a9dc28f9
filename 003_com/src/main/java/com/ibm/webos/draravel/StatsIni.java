package com.ibm.webos.draravel;

import com.ibm.webos.daemon.Daemon;
import com.ibm.webos.util.IniFile;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.LineTokenData;
import com.ibm.webos.util.StdoutLog;
import com.ibm.webos.util.StringArrayTokenData;
import com.ibm.webos.util.StringTokenData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

	/**
	 * This class reads the .ini file for Draravel.
	 * The .ini file is stanza based.  The stanza called "stats" is the global
	 * stanza and contains keywords that influence the entire program.  Other
	 * stanzas are called tabs and are each parsed into an IniTab object.
	 */

public class StatsIni
{
/**	Main routine, for testing purposes	*/
	public static void main(String[] args)
	{
		new StatsIni (args[0]);
	}


	public static final String globalstanzaname = "stats";
	public String brokername   = null;
	public String selectstmt   = "*";
	public String[] topic      = { "Daedalus.Stats" };
	public String title        = null;
	public String username     = null;
	public String password     = null;
	/**
	 * Stays true on every early return in the constructor, and becomes false only when the global
	 * stanza and every tab stanza verify.
	 */
	public boolean error       = true;		// start by assuming there was an error
	public int reapInterval    = 2;
	public HashMap tabs=new HashMap();		// will hold IniTab objects


/**	Constructor: reads the Draravel .ini file into the global stanza
 *	and the collection of tab objects.
 */
	public StatsIni(String inifile)
	{
		super();
		IniFile ini = new IniFile(inifile, StdoutLog.stdoutLog);
		// An unreadable .ini file leaves error set to true.
		if (ini.isError()) return;

		Properties prop = (Properties)ini.get(globalstanzaname);
		if (prop==null)
		{
			System.out.println("Missing global stanza named "+globalstanzaname);
			return;
		}
		if (!verifyGlobal(prop)) return;
		if (verifyTabs(ini.iterateEntries())) error = false;
	}


/**	Verifies the global stanza parameters.
 *	Returns true if ok, false if error.
 */
	protected boolean verifyGlobal(Properties prop)
	{
		HashMap gltoks = new HashMap();
		gltoks.put("broker", new StringTokenData()
			{ protected boolean setValue(String v) { brokername = v; return true; } } );
		gltoks.put("user", new StringTokenData()
			{ protected boolean setValue(String v) { username = v; return true; } } );
		gltoks.put("password", new StringTokenData()
			{ protected boolean setValue(String v) { password = v; return true; } } );
		gltoks.put("select", new LineTokenData()
			{ protected boolean setValue(String v) { selectstmt = v; return true; } } );
		gltoks.put("topic", new StringArrayTokenData()
			{ protected boolean setValue(String[] v) { topic = v; return true; } } );
		gltoks.put("title", new LineTokenData()
			{ protected boolean setValue(String v) { title = v; return true; } } );
		// Keywords that are absent keep the field initializer values shown above.
		gltoks.put("reap-interval", new IntTokenData()
			{ protected boolean setValue(int v) { reapInterval = v; return true; } } );

		if (!Daemon.verifyCompleteStanza(gltoks, prop)) return false;
		// Broker has no default, so the global stanza must supply it.
		if (brokername==null)
		{
			System.out.println("Missing broker keyword in global stanza");
			return false;
		}
		return true;
	}


/**	This iterates all the tab stanzas in the .ini file.
 *	Returns true if ok, false if error.
 */
	public boolean verifyTabs(Iterator it)
	{
		// A bad tab does not stop the loop, so every tab is parsed and each problem is reported.
		// Only tabs that parse are put in the map.
		boolean rc = true;
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			// The global stanza is in the same entry set but is not a tab.
			if (name.equals(globalstanzaname))		// skip global stanza
				continue;
			Properties prop = (Properties)entry.getValue();
			IniTab tab = new IniTab(name);
			if (tab.parseTab(prop))
				tabs.put(name,tab);
			else
				rc = false;
		}
		return rc;
	}


} // end class StatsIni
