package com.ibm.webos.draravel;

import com.ibm.gryphon.Gryphon;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  StatsTable is a visual table containing beans data. 
 */
public class StatsTable extends JFrame
  implements MessageListener, ExceptionListener, ListSelectionListener, ActionListener {

  static final String REAPKWD = "reap-interval=";
  
  // Map of tab name to Tab.  Each one contains its own TableModel
  HashMap tablist = new HashMap();

  // Cell renderer used for every table, shows red timestamps
  DefaultTableCellRenderer renderer = new DebugRenderer();

	/**
	 *  Map of "hostname:name" to the StatsContainer displayed for it. 
	 */
	HashMap statslist = new HashMap();

	/**
	 *  Tabbed pane housing the views. 
	 */
  JTabbedPane jtp;
  
  // Track selected cells so we know which to move or delete
  int startSelectedIndex = -1;
  int endSelectedIndex = -1;

	/**
	 *  Name of the broker. 
	 */
	String server;

	/**
	 *  Userid to connect to broker, or null if not using 
	 */
	String userid = null;

	/**
	 *  Password for userid -- or null if none 
	 */
	String password = null;

  // Jms-thingys
	/**
	 *  TopicConnectionFactory for connecting to the broker 
	 */
	TopicConnectionFactory factory;

	/**
	 *  Topic connection to broker 
	 */
	TopicConnection connection;

	/**
	 *  Selector statement, "*" means to select everything 
	 */
	String selector = "*";
  
	/**
	 *  Text name of topics 
	 */
	String topicnames = "";
  
	/**
	 *  List of topic names as array 
	 */
	String[] topiclist = {"Daedalus.Stats"};

	/**
	 *  Window title, or null to use the topic names instead. 
	 */
	String title = null;

  // Name of current config file, or null if none
  String configFilename = null;
  
  // Holder for incoming data
	/**
	 *  Byte array for inputting data records 
	 */
	byte[] bytein = null;

  // reap interval in millis, default is 2 minutes, specified in minutes
  long reap = 2*60*1000;
   
  // Builds the window from the command line arguments and shows it
  public static void main(String args[]) 
  throws InterruptedException, IOException
  {

    if (args.length == 0) {
      System.out.println("usage: StatsTable [filename | <server> <selector>]");
      System.exit(1);
    }
    
    StatsTable st = new StatsTable(args);

    st.setVisible(true);
    
  }  // end of main

  //-----------------------------------------------------------------------
 public StatsTable(String[] args) throws IOException
  {

    setSize(800,300);
    // For exiting immediately
    addWindowListener( new BasicWindowMonitor() );

    // Needs a menubar
    JMenu fileMenu = new JMenu("File");
    JMenu editMenu = new JMenu("Edit");
    JMenu tabMenu = new JMenu("Tabs");
    JMenu helpMenu = new JMenu("Help");
    
    // Lists used to populate the menu items
    String[] fileItems = { "Save Config", "Add Tab", "Rename Tab", "Delete Tab",
    "Sort Tabs", "Exit"};
    char[] fileShortcuts = {'S', 'C', 'R', 'D', 'O', 'X'};
    
    String[] editItems =   {"Move", "Remove"};
    char[]  editShortcuts = {'M', 'R'};
    int i;
     
    String[] helpItems = { "What do the darned colors mean?"};
    char[] helpShortcuts = { 'W'};
    
    JMenuItem item;

    // File menu items
    for (i = 0; i < fileItems.length; i++) {
      item = new JMenuItem(fileItems[i], fileShortcuts[i]);
      item.addActionListener(this);
      fileMenu.add(item);
    }
    
    // Edit menu items (move, remove)
    for (i = 0; i < editItems.length; i++) {
      item = new JMenuItem(editItems[i], editShortcuts[i]);
      item.addActionListener(this);
      editMenu.add(item);
    } 
    
    // Help menu -- what do the colors mean
    item = new JMenuItem( helpItems[0], helpShortcuts[0]);
    item.addActionListener(this);
    helpMenu.add(item);
    
    // Attach file menu to top level menubar
    JMenuBar jmb = new JMenuBar();
    jmb.add(fileMenu);
    jmb.add(editMenu);
    jmb.add(helpMenu);
    setJMenuBar(jmb);

    // Create a new tabbed pane to hold all the dynamic tables
    jtp= new JTabbedPane();
    // The selected rows are those of the tab now shown
    jtp.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent ce) {
        Tab t = (Tab)jtp.getSelectedComponent();
        startSelectedIndex = (t == null) ? -1 : t.table.getSelectionModel().getMinSelectionIndex();
        endSelectedIndex = (t == null) ? -1 : t.table.getSelectionModel().getMaxSelectionIndex();
      }
    });

    // Arg can say "-old <fname>" to parse old file format
    if (args.length > 2) {
      System.out.println("StatsTable [inifile|-old oldversioninifile]");
      System.exit(0);
    }
    if (args.length == 2) {
      if (args[0].equalsIgnoreCase("-old")) {
        parseOldConfig(args[1]);
        configFilename = args[1];  
      } else {
        System.out.println("StatsTable [inifile|-old oldversioninifile]");
        System.exit(0);  
      }
    }
    
    // New style config file uses curly braces
    if (args.length == 1) {
      if (!(parseConfig(args[0])))
      {
        System.out.println("*** EXITING BECAUSE OF CONFIG ERROR ***");
        System.exit(0);
      }
      configFilename = args[0];
    }
    
    if (title != null) setTitle(title);
    else setTitle(topicnames);

    // Create default tab card if we don't have one already.
    if (tablist.get("Default") == null) {
      BaseTableModel deftable = new TaskTableModel();
      addTable(deftable, typeList[0]);
    }
    
    getContentPane().add(jtp, BorderLayout.CENTER);

    if (!connect()) reconnect();

    // If reap interval is greater than zero, then startup our
    // reap thread (which looks for dead processes)
    if (reap > 0) {
      ReapThread rt = new ReapThread(this);
      rt.start();
    }
  }

  // @return true if successful connection was established, or false if could not
  // connect.  This is not fatal -- we can retry.
  boolean connect() {
  try {
    
    // Connect to the broker
    factory = Gryphon.createTopicConnectionFactory(server);
    
    System.out.println("got factory for " + server);
    
    // If userid specified, then use that.  Otherwise connect without credentials.
		if (null == userid) {
			connection = factory.createTopicConnection();
		} else {
			connection = factory.createTopicConnection(userid, password);
		}
    
    // Catch errors so we can display warnings, eg topic does not
    // exist, etc.
    connection.setExceptionListener( this );
    
    System.out.println("got  connection");
    
    // Now start getting events for particular topic
    connection.start();
    
    System.out.println("connection to broker successful");
    
    // Subscribe to all topics.
    TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE );
    for (int i = 0; i < topiclist.length; i++) {
      subscribeAll( session, topiclist[i]);
    }
    
    System.out.println("Connected: topics=" + topicnames + " select=" + selector);
		return true;
	} catch (Throwable e) {
		System.out.println("Exception trying to connect " + e.toString());
		return false;
	}

  }

 // Listener for table selections, called when a row is clicked.  We need to
 // record the index because the user can pick rows, then menu, and then
 // move or delete
	public void valueChanged(ListSelectionEvent e) {
			//Ignore extra messages.
			if (e.getValueIsAdjusting()) return;

			ListSelectionModel lsm =
				(ListSelectionModel)e.getSource();
			if (lsm.isSelectionEmpty()) {
				startSelectedIndex = -1;
				endSelectedIndex = -1;
				return;
			}

      int selectedRow = lsm.getMinSelectionIndex();
      startSelectedIndex = selectedRow;
      endSelectedIndex = lsm.getMaxSelectionIndex();
    }

	/**
	 *  Called when a menu item is selected. 
	 * 
	 * @param  event  MenuItem selected. 
	 */
	public void actionPerformed(ActionEvent event) {

    if (event.getActionCommand().equals("Save Config")) {
      String newname = (String)JOptionPane.showInputDialog(this, "Enter config file name", 
        "Enter File Name", JOptionPane.QUESTION_MESSAGE, null, null, 
        configFilename);
      if (newname == null) return;
      saveConfig(newname);
      configFilename = newname;
    }
    
    else if (event.getActionCommand().equals("Sort Tabs")) {
       n2sort();
    }
    
    else if (event.getActionCommand().equals("Exit")) {
       setVisible(false);
       dispose();
       System.exit(0);
    } 
    
    else if (event.getActionCommand().equals("Add Tab")) {
        // Ask the user what type of table
        Object rc = JOptionPane.showInputDialog( this,
           "Select type of table", "Table type selection", JOptionPane.QUESTION_MESSAGE,
           null, typeList, typeList[0]);
       
       if (rc == null) return;
       
       // Add the table using the specified type
       String name = "New_Tab";
       for (int n = 2; tablist.get(name) != null; n++) {
         name = "New_Tab" + n;
       }
       addNewTab(name, rc);
    }
    
     else if (event.getActionCommand().equals("Rename Tab")) {
        String newname = null;
        while(true) {
          newname = (String)JOptionPane.showInputDialog( this,
            "Enter new name for the current tab");
          if (newname == null) return;
      
          if (tablist.get(newname) != null && tablist.get(newname) != jtp.getSelectedComponent()) {
            JOptionPane.showMessageDialog(this, 
              "A tab named " + newname + " already exists",
              "Invalid Name",
              JOptionPane.ERROR_MESSAGE);
            continue;
          }

          // No blanks in name
          if (newname.indexOf(' ') >= 0) {
            JOptionPane.showMessageDialog(this, 
              "Please do not include blanks in the name",
              "Invalid Name",
              JOptionPane.ERROR_MESSAGE);
          } else {
            break;
          }
        }  // end of while loop
        
		    Tab tab = ((Tab)jtp.getSelectedComponent());
        
        // Remove table from map and put under new name
          int index = jtp.indexOfComponent(tab);
          jtp.remove(tab);
          tablist.remove(tab.getName());
          tab.name=newname;
          jtp.insertTab(newname, null, tab, null, index);
          tablist.put(newname, tab);
          jtp.setSelectedComponent(tab);
      }
      
    //Delete table only allowed if there are no currently monitored
    // clients in that tab.
    else if (event.getActionCommand().equals("Delete Tab")) {
        Tab tab = ((Tab)jtp.getSelectedComponent());
        if (tab.tablemodel.getRowCount() != 0) {
          JOptionPane.showMessageDialog(this, 
              "Cannot remove the selected tab because it contains " +
              tab.tablemodel.getRowCount()
              + " rows (must be empty to delete)",
              "Error Deleting Tab",
              JOptionPane.ERROR_MESSAGE);
          
        } else {
          jtp.remove(tab);
          tablist.remove(tab.getName());
        }
      }
    // Move is only allowed if we know which rows are selected
    // "Move" case 
    else if (event.getActionCommand().equals("Move")) {
        if (startSelectedIndex == -1 || endSelectedIndex == -1) {
          JOptionPane.showMessageDialog(this, 
              "Cannot move rows because no rows are selected ",
              "Rows not selected",
              JOptionPane.ERROR_MESSAGE);
        } else {
          
          // Popup dialog with list
          // Build the list of tabs
          Tab tab = (Tab)jtp.getSelectedComponent();
        
          // Display list
          Iterator it = tablist.keySet().iterator();
          Object[] choices = new Object[tablist.size()];
          int j = 0;
          while (it.hasNext()) {
            choices[j] = it.next();
            j++;
          }
          Object rc = JOptionPane.showInputDialog(this, 
              "Select tab to move to",
              "Tab selection", 
              JOptionPane.PLAIN_MESSAGE,
              null, choices, choices[0] );
          
          // Selected the tab to move to 
          if (rc != null) {
           
              Tab newtab = (Tab)tablist.get(rc);
              StatsContainer[] list = tab.tablemodel.remove(startSelectedIndex,
                    endSelectedIndex);
              for (int i = 0; i < list.length; i++) {
                newtab.tablemodel.addRow(list[i]);
              }
              startSelectedIndex = -1;
              endSelectedIndex = -1;
           }         
        }
      }
       
       // "Remove" case 
      else if (event.getActionCommand().equals("Remove")) {
        if (startSelectedIndex == -1 || endSelectedIndex == -1) {
          JOptionPane.showMessageDialog(this, 
              "Cannot remove rows because no rows are selected ",
              "Rows not selected",
              JOptionPane.ERROR_MESSAGE);
        } else {
          Tab tab = ((Tab)jtp.getSelectedComponent());
          int i = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to remove rows " + startSelectedIndex +" through "
            + endSelectedIndex + "?", 
            "Confirm remove", 
            JOptionPane.YES_NO_OPTION, 
            JOptionPane.QUESTION_MESSAGE );
            
            
          if (i == JOptionPane.YES_OPTION) {
            StatsContainer[] list = tab.tablemodel.remove(startSelectedIndex,
                  endSelectedIndex);
            for (int ind = 0; ind < list.length; ind++) {
              StatsContainer s = list[ind];
              statslist.remove(s.hostname + ":" + s.getName() );
            }
            startSelectedIndex = -1;
            endSelectedIndex = -1;
            
          }
        }
      }
    // Explain what the row colours mean
    else if (event.getActionCommand().startsWith("What do the")) {
      JOptionPane.showMessageDialog(this, "Wish I could do this in color but...teal = auto suspend, magenta = disabled, orange (looks like yellow to me) = suspended");
    }
  }

  // Highly experimental...doesn't do anything yet.
	/**
	 *  Shows a dialog listing the given options; always returns null. 
	 * 
	 * @param  base      Unused
	 * @param  message   Message to display in the dialog
	 * @param  options   List of options to be displayed 
	 * @param  def       Unused
	 */
	Object showListDialog(Component base, String message, Object[] options, Object def) {

    JOptionPane jo = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
                         JOptionPane.YES_NO_OPTION);

    jo.setSelectionValues( options);
    jo.setAlignmentX(0.0f);

  JDialog diag = jo.createDialog(this, "Tab selection");
  diag.setSize(200, 500);
  diag.show();
  
    System.out.println("Selected " + jo.getInputValue());
    return null;
 }

	/**
	 *  Creates a table model of the requested type and adds it as a new
	 *  selected tab. 
	 * 
	 * @return    Tab just added
           @param name Name of new tab
           @param rc   Type of table: ODG, I/O, anything else gives the default type
	 */
  private Tab addNewTab(String name, Object rc) {

          // Construct new table of the specified type
          BaseTableModel tmptable = null;
          if (rc.equals("I/O")) {
            tmptable = new IOTableModel();
          }
          else if (rc.equals("ODG")) {
            tmptable = new ODGTableModel();
          }
          else {
            tmptable = new TaskTableModel();
          }
          
          // Call helper method to do the rest
          Tab tmp = addTable( tmptable, name);
          jtp.setSelectedComponent(tmp);

          return tmp;
}

	/**
	 *  Add a tab and table to the tab card pane 
	 * 
	 * @param  tm    Non-renderered table model (we render it here so we
	 *  know the class). 
	 * @param  name  Name of the new tab. 
	 * @return       Tab just added. 
	 */
	Tab addTable(BaseTableModel tm, String name) {
    
    // Sorter wraps the model so columns can be sorted from the header
    TableSorter sorter = new TableSorter( tm );
    tm.setSorter(sorter);

    JTable jt = new JTable(sorter);

    jt.setDefaultRenderer(Object.class, renderer);
    sorter.addMouseListenerToHeaderInTable(jt);

    // Add row selection listener
	  ListSelectionModel rowSM = jt.getSelectionModel();
	  rowSM.addListSelectionListener(this);

    // Tab class is used for memory representation.  Note that Tab is a bit
    // of a misnomer; it is actually a scrollpane.
		Tab tab = new Tab(name, jt, tm);
    jtp.addTab(name, tab);
    tablist.put( name, tab);
    return tab;
  }

  // Subscribe to one topic using the current selector
	/**
	 * @param  session           Session to subscribe in
	 * @param  topicname         Name of the topic
	 * @exception  JMSException  If the subscription fails
	 */
	void subscribeAll(TopicSession session, String topicname) throws JMSException {
    
    Topic topic = session.createTopic(topicname);
    TopicSubscriber subscriber = null; 
    if (selector.equals("*")) {
      subscriber = session.createSubscriber(topic);
    } else {
      
      subscriber = session.createSubscriber(topic, selector, false);
    }
    
    subscriber.setMessageListener(this);
  }
 
  // Called on stream of incoming messages
	/**
	 *  Reads the serialized stats object from the message and updates the table 
	 * 
	 * @param  message  Incoming message, typically containing BytesMessage 
	 */
	public void onMessage(Message message) {
    int len;
    Object obj;

    try {
      BytesMessage m = (BytesMessage )message;
      len = m.readInt();
      // Only synchronize to save a small amount of space and make things
      // more efficient.  We are using single threaded processing, but
      // this will protect things in case we use multithreads later.
      synchronized(topicnames) {

        if ((bytein == null) || (bytein.length < len)) {
          bytein = new byte[(int) Math.min(len, m.getBodyLength())];
        }
        m.readBytes(bytein);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytein);
        
        ObjectInputStream in = new ObjectInputStream(bais);
        in.setObjectInputFilter(LogStatsPluggable.STATS_FILTER);
        try {
          obj = in.readObject();
          in.close();
        } catch (InvalidClassException e) {
          System.out.println("Couldn't read object: " + e.toString());
          return;
        }
        
        // Null input only if object is getting too big
        if (bytein.length > (100000)) {
          bytein = null;
        }
      }
      
      // Other methods are serialized if necessary to provide
      // protection even if we start using multithread.
      String p2 = m.getStringProperty("hostname");
      long timestamp = m.getLongProperty("timestamp");
      update(p2, (Stats)obj, timestamp);
      
    } catch (Exception je) {
         je.printStackTrace();
    }
    
  }

  // Called with updated stats data.  Must synchronize on statslist before
  // adding or removing items, because the reap method is called periodically
  // and occurs in a separate thread.
	/**
	 *  Update table with new stats data 
	 * 
	 * @param  hostname   Host the stats came from
	 * @param  news       New stats
	 * @param  timestamp  Time of the stats
	 */
	public void update(String hostname, Stats news, long timestamp) {

    // Concatenate host and name with ":" separator so that we can get the one
    // we're looking for.
    String key = hostname + ":" + news.getName();

    synchronized (statslist) {
    
      StatsContainer s = (StatsContainer)statslist.get(key);

      if (s != null) {
        s.setStats(news);
        s.timestamp = timestamp;
        
        // Cause repaint (remove redness of timestamp) and also keep track of last
        // time it was updated so we can reap dead processes
        s.updated();
        return;
      }

      s = new StatsContainer(hostname, news, timestamp);
      
      addRow(s);
      statslist.put(key, s);
    }
  }

 public void addRow(StatsContainer s) {
 
   Tab t = (Tab)tablist.get("Default");
    if (t == null) {
      t = addNewTab("Default", typeList[0]);
    }
    t.tablemodel.addRow(s);
  }

  // Exception detected
	/**
	 *  Exception listener detected the jms-topic is down (or some other
	 *  exception) 
	 * 
	 * @param  e  The exception
	 */
	public void onException(JMSException e) {
     System.out.println("Go Exception " + e.toString());
  }
     
	/**
	 *  Retries connecting until it succeeds 
	 */
	private void reconnect() {
 
 		// Try reconnection with backoff to avoid killing the broker with reconnection requests.
     // We start with 1 second and then double the wait after every failure.
     long waittime = 1000;
    
     while (true) { 
      if (connect()) {
        break;
      }
      System.out.println("Waiting " + (waittime/1000) + " seconds to try reconnecting");

      try {
        Thread.currentThread().sleep(waittime);
      }
      catch (InterruptedException e2) {
      }

      waittime *= 2;
    }
  }
      
	/**
	 *  Saves the config, reporting errors in a dialog 
	 * 
	 * @param  filename  File to write
	 */
	void saveConfig(String filename) {
    try {
      doSaveConfig(filename);
      System.out.println("Saved config info to " + filename);
    } catch (IOException e) {
      JOptionPane.showConfirmDialog(this, "Error writing config:" + e.toString());
    }
  }

  // Obsolete save method
   
	/**
	 *  Saves "old" style config file 
	 * 
	 * @param  filename         File to write
	 * @exception  IOException  If writing fails
	 */
	void doOldSaveConfig(String filename) throws IOException {
		PrintWriter pw = new PrintWriter(new FileOutputStream(filename));

		if (userid == null) {
			pw.println(server);
		} else {
			pw.println(server + "/" + userid + "/" + password);
		}

		pw.println(selector);
   
    pw.println(REAPKWD + ((reap/60)/1000));
	
    Iterator it = tablist.keySet().iterator();
    while (it.hasNext()) {
      String name = (String)it.next();
      Tab tab = (Tab)tablist.get(name);
      
      pw.println("Table " + name + " " + getType(tab)); 
      tab.tablemodel.writeEntries(pw);
    }
    
		pw.close();
	}
  
	/**
	 *  Save latest config information 
	 * 
	 * @param  filename         File to write
	 * @exception  IOException  If writing fails
	 */
	void doSaveConfig(String filename) throws IOException {

		PrintWriter pw = new PrintWriter(new FileOutputStream(filename));

    pw.println("{");
    pw.println("name = stats");
    pw.println("broker = " + server);
 		if (userid != null) pw.println("user = " + userid);
		if (password != null) pw.println("password = " + password);
    pw.println("reap-interval = " + ((reap/60)/1000));
    pw.println("select =" + selector);
    pw.println("topic =" + topicnames);
    if (title != null)pw.println("title = " + title);
    pw.println("}");
	
    Iterator it = tablist.keySet().iterator();
    while (it.hasNext()) {
      String name = (String)it.next();
      Tab tab = (Tab)tablist.get(name);
      
      pw.println("{");
      pw.println("name = " + name);
      pw.println("tabtype = " + getType(tab)); 
      tab.tablemodel.writeEntries(pw);
      pw.println("}");
    }
    
		pw.close();
	}

//  Parse new config format
  boolean parseConfig(String filename)
  {

    StatsIni ini = new StatsIni(filename);
     
    if (ini.error) return false;
  
    // Obtain broker, userid, password, selector, and reap    
    server=ini.brokername;
    userid = ini.username;
    password = ini.password;
    selector = ini.selectstmt;
    reap = (ini.reapInterval*60L*1000L);

    topiclist = ini.topic;
    topicnames = StringUtil.concat(topiclist).toString();
    title = ini.title;
    
//  Now read out the tables
    boolean rc = true;
    Iterator it = ini.tabs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String name = (String)entry.getKey();
      IniTab tabstuff = (IniTab)entry.getValue();
    
      // Now add to tab
      Tab curtab = addNewTab( tabstuff.name, tabstuff.tabtype);
    
      // Have to create containers which go in the table and map
      if (tabstuff.list != null) {
        for (int i = 0; i < tabstuff.list.length; i++) {
          StatsContainer sc = createContainer( tabstuff.list[i]);
          if (sc == null) rc = false;
          else curtab.tablemodel.addRow(sc);
        }
      } // end of if list not null
      if (tabstuff.sortList != null) {
          curtab.tablemodel.setSortIndexes(tabstuff.sortList);
      }
   } // end of while loop moving through tables
   return rc;
  }

  // Create the stats container for the specified config item.
	/**
	 * @param  entry  Config entry in the form hostname:name
	 * @return        New container, or null if the entry is invalid
	 */
	StatsContainer createContainer(String entry) {

    // We have to parse into host name and service.
    int cindex = entry.indexOf(':');
    if (cindex == -1) {
      System.out.println("Invalid entry " + entry + ", must be format hostname:name");
      return null;
    }
    
    String hostname = entry.substring(0, cindex);
    String name = entry.substring(cindex+1);
    StatsContainer s = new StatsContainer(hostname, name);
    statslist.put(entry, s);

    return s;
  }
	 
	/**
	 *  Parse OLD style config file 
	 * 
	 * @param  filename         File to read
	 * @exception  IOException  If reading fails
	 */
	void parseOldConfig(String filename) throws IOException {
 
    System.out.println("Reading in old format config file");
    
		BufferedReader rdr = new BufferedReader(new FileReader(filename));
		
		// Read the first line -- either the server alone or server/userid/password
		server = rdr.readLine();
		server = server.trim();
		int index = server.indexOf('/');

		if (index > 0) {
			System.out.println("Using specified userid/password");
			
			int index2 = server.indexOf('/', index+1);
			if (index2 == -1) {
				System.out.println("Error, please specify server as 'server/userid/password'");
				System.exit(0);
			}

			userid = server.substring(index+1, index2);
			password = server.substring(index2+1);
			server = server.substring(0, index);
			System.out.println("Using server=" + server + ",user=" + userid + ",password=****");
		}

    // Next select stmt -- just store this away at at the overall level
	  selector = rdr.readLine();
    
    // Now each line is either a name:value pair or "Table <name>" heading.
    Tab curtab = null;
    while(true) {
      String line = rdr.readLine();
      if (line == null) break;
      
      int cindex = line.indexOf(':');
      if (cindex == -1) {
        // Non-name-value -- better be "Table xxx" or else skip the line!
        // We actually need this now for the reap-interval.
        StringTokenizer izer = new StringTokenizer(line);
        if (izer.countTokens() != 3) {
          if (izer.countTokens() == 1) {
             // Allow 1 token to be specified on line for reap-interval
             String value = izer.nextToken();
             if (value.startsWith(REAPKWD)) {
                int minutes = Integer.parseInt(value.substring(REAPKWD.length()));
                reap = ((minutes*60L)*1000L);
                continue;
             }
          }  
          System.out.println("Skipping line '" + line + "', unknown");
          continue;
        }
        if (izer.nextToken().equals("Table")) {
          String tabname = izer.nextToken();
          String tabtype = izer.nextToken();
          System.out.println("Adding table name=" + tabname + ", type=" + tabtype);
          curtab = addNewTab(tabname, tabtype);
        }
        
        else {
          System.out.println("Skipping line '" + line + "', not Table declaration");
        }
        // Continue either thats what we wanted or not!
        continue;
      }
      
      // Entries before table declaration are ignored
      if (curtab == null) {
         System.out.println("Skipping line '" + line + "', no table defined");
         continue;
      }

      // Have to parse into host name and service.   
      String hostname = line.substring(0, cindex);
      String name = line.substring(cindex+1);
      StatsContainer s = new StatsContainer(hostname, name);

      // Add row to table.
      curtab.tablemodel.addRow(s);
      statslist.put(line, s);
      } 
  }
  /** 
   * Simple n^2 sort method for sorting tab names.
   */
  public synchronized void n2sort()
  {
    // Simple n^2 sort -- typically this will only be called with few items.
    String[] namesort = new String[jtp.getTabCount()];
    Component[] compsort = new Component[jtp.getTabCount()];

    for(int i=0; i<jtp.getTabCount(); i++) {
      namesort[i] = jtp.getTitleAt(i);
      compsort[i] = jtp.getComponentAt(i);
    }
    
    // Put names in order, swapping corresponding components
    for (int i = 0; i < namesort.length; i++) {
      
      for (int j = i+1; j <namesort.length; j++) {
        if (compare(namesort[i], namesort[j]) > 0) {
          String tmp = namesort[i];
          namesort[i] = namesort[j];
          namesort[j] = tmp;
          
          Component ctmp = compsort[i];
          compsort[i] = compsort[j];
          compsort[j] = ctmp;
        }
      }
    }
    
    //Now add them in the specified order
    jtp.removeAll();
    for (int i = 0; i < namesort.length; i++) {
      jtp.addTab(namesort[i], compsort[i]);
    }
  }
  
  // Plain string comparison of tab names
  private int compare(String s1, String s2)
  {
    int rc = s1.compareTo(s2);
    return rc;
  }

	/**
	 *  verify if type is valid 
	 * 
	 * @return    one of the strings or null if invalid 
   * @param value Value representing type
   */
  public static String verifyType( String value)
  {
    for (int i = 0; i < typeList.length; i++) {
        if (value.equalsIgnoreCase(typeList[i]))
          return typeList[i];
     }
     return null; 
  }
  public static String getType( Tab t)
  {
    // Only three types; anything else is the default table.
      if (t.tablemodel instanceof ODGTableModel) return typeList[ODGTYPE];
      else if (t.tablemodel instanceof IOTableModel) return typeList[IOTYPE];
      else return typeList[0];
  }
	/**
	 *  Types of table 
	 */
	public final static String[] typeList = { "Default", "ODG", "I/O"};
	/**
	 *  ODG table 
	 */
	public final static int ODGTYPE = 1;
	/**
	 *  I/O table 
	 */
	public final static int IOTYPE = 2;
  
  
  static class ReapThread extends Thread {

  StatsTable statsTable;

  ReapThread( StatsTable table) {statsTable = table;}
  
  public void run() {
    
    while(true) {
      try {Thread.currentThread().sleep(statsTable.reap);} catch (InterruptedException e) {}
      synchronized(statsTable.statslist) {
        Iterator it = statsTable.statslist.values().iterator();
        while (it.hasNext()) {
          StatsContainer s = (StatsContainer)it.next();
          
          // If timestamp not updated, then the process is dead
          if (s.updated == false) s.setTimestampRed();
          s.updated = false;
          
        }
      }
    }
    
  }
}
}
