/*
 * Runs a stand-alone Swing window that subscribes to JMS topics, turns each BytesMessage into a
 * Stats object, and shows it as a row in a set of tabbed, sortable tables. At startup it reads
 * either the brace-delimited config or the older line-based one. That sets the broker,
 * credentials, selector, topics, reap interval and any predeclared rows. It then connects and, if
 * the reap interval is positive, starts a thread that flags rows not heard from since its last
 * pass. Rows are keyed by "hostname:name" in statslist, which update, the Remove action and the
 * reaper change under that map's lock. tablist maps tab names to Tab components and backs the menu
 * actions and config saving.
 */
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

/* StatsTable runs stand-alone...it simply subscribes to a bunch of topics, and spits out a simple Swing JTable thingy */
public class StatsTable extends JFrame implements MessageListener, ExceptionListener, ListSelectionListener, ActionListener {
   /**
    * Prefix of the reap line in the old config format; the number after it is in minutes.
    */
   static final String REAPKWD="reap-interval=";
   
   /**
    * Maps each tab name to its Tab; addTable, Rename Tab and Delete Tab keep it in step with the
    * tabs in jtp.
    */
   HashMap tablist = new HashMap();
   /**
    * One renderer shared by every table that addTable builds.
    */
   DefaultTableCellRenderer renderer = new DebugRenderer();
   /**
    * Maps "hostname:name" keys to row objects; the reap thread walks it, so changes are made under
    * its lock.
    */
   HashMap statslist = new HashMap();
   JTabbedPane jtp;
   /**
    * Selected row range in the current tab, or -1 for none; set by valueChanged and on tab
    * switches, and read by Move and Remove.
    */
   int startSelectedIndex = -1;
   int endSelectedIndex = -1;

   String server;
   String userid=null, password=null;

   TopicConnectionFactory factory;
   TopicConnection connection;

   /**
    * A selector of "*" means subscribe with no message selector.
    */
   String selector="*";
   /**
    * Display form of topiclist, used as the window title when none is configured; onMessage also
    * locks on it to guard bytein.
    */
   String topicnames = "";
   
   String topiclist[] = {"Daedalus.Stats"};

   String title = null;

   String configFilename = null;
   /**
    * Receive buffer reused across messages, guarded by the topicnames lock.
    */
   byte[] bytein = null;
   
   /**
    * Reap interval in milliseconds; 120000 is two minutes, and zero or less means the reap thread
    * is never started.
    */
   long reap = 120000;
   
   /**
    * ODGTYPE and IOTYPE index into this array; index 0 is both the default tab type and the
    * default tab's name.
    */
   public static final String[] typeList = {"Default","ODG","I/O"};
   public static final int ODGTYPE=1;
   public static final int IOTYPE=2;
   
   /**
    * Returns the canonical spelling from typeList for a case-insensitive match, so "odg" gives
    * "ODG", or null when nothing matches.
    */
   public static String verifyType(String value) {
     for (int i=0; i<typeList.length; i++) {
       if (value.equalsIgnoreCase(typeList[i])) {
	 return typeList[i];
       }
     }
     return null;
   }
   
   /**
    * Maps a tab's model class back to its type name for saving; any model that is neither ODG nor
    * I/O reports "Default".
    */
   public static String getType (Tab t) {
       if (t.tablemodel instanceof ODGTableModel) 
	 return typeList[ODGTYPE];
       
       if (t.tablemodel instanceof IOTableModel) 
	 return typeList[IOTYPE];
       
       return typeList[0];
   }

   /**
    * Needs at least one argument; the constructor loads config and connects, so the frame appears
    * only after a broker connection succeeds.
    */
   public static void main(String args[]) throws InterruptedException, IOException {
      StatsTable st;

      if (args.length == 0) {
         System.out.println("usage: StatsTable [filename | <server> <selector>]");
         System.exit(1);
      }

      st = new StatsTable(args);

      st.setVisible(true);

   }

   /**
    * Builds the menus and tab pane, loads config from args, makes sure a Default tab exists,
    * connects (blocking until a broker is reached), and then starts the reap thread.
    */
   public StatsTable(String args[]) throws IOException {
      setSize(800, 300);
      addWindowListener(new BasicWindowMonitor());

      JMenu fileMenu, editMenu, tabMenu, helpMenu;

      fileMenu = new JMenu("File");

      editMenu = new JMenu("Edit");

      tabMenu = new JMenu("Tabs");

      helpMenu = new JMenu("Help");
      
      // The labels double as action commands, so actionPerformed must match these exact strings.
      String[] fileItems = {"Save Config", "Add Tab", "Rename Tab", "Delete Tab", "Sort Tabs", "Exit"};
      char[] fileShortcuts = {'S','C','R','D','O','X'};

      String[] editItems = {"Move", "Remove"};
      char[] editShortcuts = {'M', 'R'};

      JMenuItem item;

      for (int i=0; i<fileItems.length; i++) {
	item = new JMenuItem(fileItems[i], fileShortcuts[i]);
	item.addActionListener(this);
	fileMenu.add(item);
      }

      for (int i=0; i<editItems.length; i++) {
	item = new JMenuItem(editItems[i], editShortcuts[i]);
	item.addActionListener(this);
	editMenu.add(item);
      }
      
      // Only this item's label starts with "What do the", which is how actionPerformed recognizes
      // it.
      item = new JMenuItem("What do the darned colors mean?", 'W');
      item.addActionListener(this);
      helpMenu.add(item);

      JMenuBar jmb = new JMenuBar();
      jmb.add(fileMenu);
      jmb.add(editMenu);
      jmb.add(helpMenu);
      setJMenuBar(jmb);

      jtp = new JTabbedPane();
      // On a tab switch, the stored range is reloaded from the new tab's table, so Move and Remove
      // act on what that tab shows.
      jtp.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent ce) {
          Tab t = (Tab)jtp.getSelectedComponent();
          startSelectedIndex = (t==null) ? -1 : t.table.getSelectionModel().getMinSelectionIndex();
          endSelectedIndex = (t==null) ? -1 : t.table.getSelectionModel().getMaxSelectionIndex();
        }
      });

      // Accepted forms: one argument is a new-format file, and two must be "-old" followed by an
      // old-format file.
      if (args.length > 2) {
	System.out.println("StatsTable [inifile|-old oldversioninifile]");
	System.exit(0);
      }

      if (args.length == 2) {
	if (args[0].equalsIgnoreCase("-old")) {
	  parseOldConfig(args[1]);
	  configFilename = args[1];
	}
	else {
	  System.out.println("StatsTable [inifile|-old oldversioninifile]");
	  System.exit(0);
	}
      }

      if (args.length == 1) {
	if (!parseConfig(args[0])) {
	   System.out.println("*** EXITING BECAUSE OF CONFIG ERROR ***");
	   System.exit(0);
	}
	configFilename = args[0];
      }

 
      if (title != null)
         setTitle(title);
      else
         setTitle(topicnames);
      
      // A Default tab is needed because addRow files every newly seen stat there.
      if ((Tab)tablist.get(typeList[0])==null) {
	BaseTableModel deftable = new TaskTableModel();
	addTable(deftable, typeList[0]);
      }
      
      getContentPane().add(jtp, BorderLayout.CENTER);

      // reconnect returns only once connect succeeds, so startup waits here while the broker
      // cannot be reached.
      if (connect() == false) {
	reconnect();
      }

      if (reap > 0) {
	ReapThread rt = new ReapThread(this);
	rt.start();
      }
      
   }
    
   /**
    * Creates the connection for server, registers this object as its exception listener, starts
    * it, and subscribes to each topic in topiclist on one auto-acknowledge session. On any
    * failure, a partial connection is closed and nulled, and false is returned so reconnect can
    * retry.
    */
   boolean connect() {
      TopicSession session;

      try {
	factory = Gryphon.createTopicConnectionFactory(server);
         System.out.println("got factory for "+server);
         if (userid==null)
           connection = factory.createTopicConnection();
         else
           connection = factory.createTopicConnection(userid, password);
         connection.setExceptionListener(this);
         System.out.println("got  connection");
         connection.start();

         System.out.println("connection to broker successful");

         session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);

         //get whatever subscribers you want to here
	 for (int i=0; i<topiclist.length; i++)
            subscribeAll(session, topiclist[i]);

	 System.out.println("Connected: topics="+topicnames+" select="+selector);
      } catch (Throwable e) {
         System.out.println("Exception trying to connect "+e.toString());
         if (connection != null) {
           try {
             connection.close();
           } catch (Throwable ce) {}
           connection = null;
         }
	 return false;
      }
 
      return true;
   }

  /**
   * Records the row range of whichever table fired; events still adjusting are skipped, so only
   * the final selection is stored.
   */
  public void valueChanged(ListSelectionEvent e) {
    //Ignore extra messages.
    if (e.getValueIsAdjusting()) return;
    
    ListSelectionModel lsm = (ListSelectionModel)e.getSource();
    if (!lsm.isSelectionEmpty()) {
      // Find out which indexes are selected.
      int selectedRow = lsm.getMinSelectionIndex();
      startSelectedIndex = selectedRow;
      endSelectedIndex = lsm.getMaxSelectionIndex();
    } else {
      startSelectedIndex = -1;
      endSelectedIndex = -1;
    }
    
  }
  
  /**
   * Dispatches on the menu label; each branch runs on the Swing event thread.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getActionCommand().equals("Save Config") ) {
      String newname = (String)JOptionPane.showInputDialog(this, "Enter config file name", "Enter File Name", 
							   JOptionPane.QUESTION_MESSAGE, null, null, configFilename);
      if (newname == null)
	return;

      saveConfig(newname);

      // The entered name becomes the default for the next Save Config prompt.
      configFilename = newname;
      
    } else if (event.getActionCommand().equals("Sort Tabs") ) {
      n2sort();
    } else if (event.getActionCommand().equals("Exit")) {
      setVisible(false);
      dispose();
      System.exit(0);
    } else if (event.getActionCommand().equals("Add Tab")) {
      Object rc = JOptionPane.showInputDialog(this, "Select type of table", "Table type selection", JOptionPane.QUESTION_MESSAGE, null, typeList, typeList[0]);
      if (rc==null)
	return;
      String name = "New_Tab";
      // Picks the first unused name: New_Tab, then New_Tab2, New_Tab3 and so on.
      for (int n=2; tablist.get(name)!=null; n++)
	name = "New_Tab"+n;
      addNewTab(name, rc);
    } else if (event.getActionCommand().equals("Rename Tab")) {
      String newname=null;
      // Repeats until the dialog is cancelled or the name is both blank-free and unused (or is the
      // current tab's own name). A blank would split the name in the old format's "Table name
      // type" line.
      while (true) {
	newname = JOptionPane.showInputDialog(this, "Enter new name for the current tab");
	if (newname==null)
	  return;

	if (tablist.get(newname)!=null && tablist.get(newname)!=jtp.getSelectedComponent()) {
	  JOptionPane.showMessageDialog(this, "A tab named "+newname+" already exists", "Invalid Name", JOptionPane.ERROR_MESSAGE);
	  continue;
	}

	if (newname.indexOf(' ') < 0)
	  break;

	JOptionPane.showMessageDialog(this, "Please do not include blanks in the name", "Invalid Name", JOptionPane.ERROR_MESSAGE);
      }

      Tab tab = (Tab)jtp.getSelectedComponent();
      int index = jtp.indexOfComponent(tab);
      // The old tablist key is dropped before the name changes, and the tab is reinserted at the
      // same index so its place in the pane is kept.
      jtp.remove(tab);
      tablist.remove(tab.getName());

      // this is definitely a hack...i remove the tab, and then add it back
      tab.name=newname;
      jtp.insertTab(newname, null, tab, null, index);
      tablist.put(newname, tab);
      jtp.setSelectedComponent(tab);

    } else if (event.getActionCommand().equals("Delete Tab")) {
      Tab tab = (Tab)jtp.getSelectedComponent();
      // Only tabs with no rows may be deleted.
      if (tab.tablemodel.getRowCount() != 0) {
	JOptionPane.showMessageDialog(this, "Cannot remove the selected tab because it contains "+tab.tablemodel.getRowCount()+" rows (must be empty to delete)", "Error Deleting Tab", JOptionPane.ERROR_MESSAGE);
	return;
      }

      jtp.remove(tab);
      tablist.remove(tab.getName());
    } else if (event.getActionCommand().equals("Move")) {
      // -1 means nothing is selected.
      if (startSelectedIndex == -1 || endSelectedIndex == -1) {
	JOptionPane.showMessageDialog(this, "Cannot move rows because no rows are selected ", "Rows not selected", JOptionPane.ERROR_MESSAGE);
	return;
      }

      
      Tab tab = (Tab)jtp.getSelectedComponent();

      // Every tab name is offered as a destination, including the current tab's; the order follows
      // the HashMap.
      Iterator it = tablist.keySet().iterator();
      Object[] choices = new Object[tablist.size()];
      int j=0;
      while (it.hasNext()) {
	choices[j++] = it.next();
      }

      Object rc = JOptionPane.showInputDialog(this, "Select tab to move to", "Tab selection", -1, null, choices, choices[0]);

      if (rc==null)
	return;

      Tab newtab = (Tab)tablist.get(rc);

      // Rows leave the source model as a block and are appended to the destination. statslist
      // still holds the same objects, so later updates reach the moved rows.
      StatsContainer[] list = tab.tablemodel.remove(startSelectedIndex, endSelectedIndex);
      for (int i=0; i<list.length; i++) {
	newtab.tablemodel.addRow(list[i]);
      }
      // Cleared because the old indexes no longer refer to the moved rows.
      startSelectedIndex = -1;
      endSelectedIndex = -1;

    } else if (event.getActionCommand().equals("Remove")) {
      if (startSelectedIndex == -1 || endSelectedIndex == -1) {
	JOptionPane.showMessageDialog(this, "Cannot remove rows because no rows are selected ", "Rows not selected", JOptionPane.ERROR_MESSAGE);
	return;
      }
      
      Tab tab = (Tab)jtp.getSelectedComponent();

      int i = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove rows "+startSelectedIndex+" through "+endSelectedIndex+"?", "Confirm remove", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (i==JOptionPane.YES_OPTION) {
	// Held so that update cannot refresh or re-add a row in the middle of removal. Once its key is
	// dropped, a later message for that stat creates a fresh row in the Default tab.
	synchronized (statslist) {
	StatsContainer[] list = tab.tablemodel.remove(startSelectedIndex, endSelectedIndex);
	for (int ind=0; ind<list.length; ind++) {
	  StatsContainer s = list[ind];
	  statslist.remove(s.hostname+":"+s.getName());
	}
	}
	startSelectedIndex = -1;
	endSelectedIndex = -1;
      }

      
    } else if (event.getActionCommand().startsWith("What do the")) {
      JOptionPane.showMessageDialog(this, "Wish I could do this in color but...teal = auto suspend, magenta = disabled, orange (looks like yellow to me) = suspended");
    }
  }
  
  Object showListDialog(Component base, String message, Object[] options, Object def) {
    JOptionPane jo = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
    jo.setSelectionValues(options);
    jo.setAlignmentX(LEFT_ALIGNMENT);
    JDialog diag = jo.createDialog(this, "Tab selection");
    diag.setSize(200, 500);
    diag.show();

    System.out.println("Selected "+jo.getInputValue());

    return null;


  }
  
  /**
   * Builds the model for the chosen type name, with any other name giving a TaskTableModel, then
   * adds it as a tab and selects it.
   */
  private Tab addNewTab (String name, Object rc) {
    BaseTableModel tmptable=null;
    if (rc.equals(typeList[IOTYPE])) {
      tmptable = new IOTableModel();
    }
    else
      if (rc.equals(typeList[ODGTYPE])) {
	tmptable = new ODGTableModel();
      }
      else 
	tmptable = new TaskTableModel();

    Tab tmp = addTable(tmptable, name);
    jtp.setSelectedComponent(tmp);

    return tmp;
    
  }

  /**
   * Wraps the model in a TableSorter, which the JTable displays and whose header clicks sort it.
   * It also installs the shared renderer for Object columns and registers this frame for row
   * selection. The tab goes into both jtp and tablist, and replaces any tablist entry of the same
   * name.
   */
  Tab addTable(BaseTableModel tm, String name) {
      TableSorter sorter = new TableSorter(tm);
      tm.setSorter(sorter);
      JTable jt = new JTable(sorter);
      // objectClass is loaded on first use and then cached for later tables.
      jt.setDefaultRenderer(objectClass==null?(objectClass=loadClass("java.lang.Object")):objectClass, renderer);
      sorter.addMouseListenerToHeaderInTable(jt);
      ListSelectionModel rowSM = jt.getSelectionModel();
      rowSM.addListSelectionListener(this);
      Tab tab = new Tab(name, jt, tm);
      jtp.addTab(name, tab);
      tablist.put(name, tab);
      return tab;
  }

  /**
   * Subscribes this listener to one topic, using the configured selector unless it is "*".
   */
  void subscribeAll(TopicSession session, String topicname) throws JMSException {
    Topic topic = session.createTopic(topicname);
    TopicSubscriber subscriber;
    if (selector.equals("*"))
      subscriber = session.createSubscriber(topic);
    else
      subscriber = session.createSubscriber(topic, selector, false);
    subscriber.setMessageListener(this);
  }
     
  /**
   * The message body is an int length followed by a serialized Stats object, read through an input
   * filter; host and timestamp come from message properties. Any exception is printed and the
   * message dropped.
   */
  public void onMessage(Message message) {
    try {
      BytesMessage m = (BytesMessage)message;
      int len = m.readInt();

      Object obj;

      synchronized (topicnames) {
        // reuse the buffer, growing it when a longer message arrives
        if (bytein==null || bytein.length < len)
          bytein = new byte[(int) Math.min(len, m.getBodyLength())];

        m.readBytes(bytein);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytein);
        ObjectInputStream in = new ObjectInputStream(bais);
        // Deserialization is limited by the filter defined in LogStatsPluggable.
        in.setObjectInputFilter(LogStatsPluggable.STATS_FILTER);

        try {
  	  obj = in.readObject();
          in.close();
        } catch (InvalidClassException e) {
          System.out.println("Couldn't read object: "+e.toString());
	    return;
        }

        // don't keep a very large buffer around
        if (bytein.length > 100000)
          bytein=null;
      }

      String host = message.getStringProperty("hostname");
      long timestamp = message.getLongProperty("timestamp");

      update(host, (Stats)obj, timestamp);
      
    } catch (Exception je) {
      je.printStackTrace();
    }
  }

  /**
   * Refreshes the existing row for the key or creates one; host "a" with stat "cpu" uses key
   * "a:cpu". Runs under the statslist lock, so the reap thread never sees a refresh half done.
   */
  public void update(String hostname, Stats news, long timestamp) {
    
   String key = hostname+":"+news.getName();

   synchronized(statslist) {
     
    StatsContainer s = (StatsContainer)statslist.get(key);
    if (s!=null) {
      s.setStats(news);
      s.timestamp=timestamp;
      s.updated();
      return;
    }

    // we got a new one...add it to the list
     
    s = new StatsContainer(hostname, news, timestamp);
    
    // New rows always go to the Default tab; the user can move them afterward.
    addRow(s);

    statslist.put(key, s);
   }
  }

  /**
   * Recreates the Default tab on demand if it has been renamed or deleted.
   */
  public void addRow(StatsContainer s) {
    Tab t;
    if ((t=(Tab)tablist.get(typeList[0]))==null) {
      t=addNewTab(typeList[0], typeList[0]);
    }
    t.tablemodel.addRow(s);
  }

  /**
   * Closes the failed connection, then blocks in reconnect on the calling thread until a new
   * connection succeeds.
   */
  public void onException(JMSException e) {
    System.out.println("Go Exception "+e.toString());
    if (connection != null) {
      try {
        connection.close();
      } catch (Throwable ce) {}
    }
    reconnect();
  }

  /**
   * Retries connect with doubling waits of 1, 2, 4, 8 seconds and so on, with no upper limit,
   * until it succeeds.
   */
  private void reconnect() {
    long waittime;

    waittime = 1000L;

    while (connect() == false) {
      System.out.println("Waiting "+(waittime/1000L)+" seconds to try reconnecting");

      try {
	Thread.currentThread().sleep(waittime);
      } catch (InterruptedException e) {}

      waittime *= 2L;
    }
  }

  /**
   * Writes the new format, and shows any write error in a dialog instead of throwing it.
   */
  void saveConfig(String filename) {
    try {
      doSaveConfig(filename);
      System.out.println("Saved config info to "+filename);
    } catch (IOException e) {
      JOptionPane.showConfirmDialog(this, "Error writing config:"+e.toString());
    }
  }

  /**
   * Old line format: server or server/userid/password, then the selector, the reap line in
   * minutes, and for each tab a "Table name type" line followed by its entries.
   */
  void doOldSaveConfig(String filename) throws IOException {
    PrintWriter pw = new PrintWriter(new FileOutputStream(filename));

    if (userid==null)
      pw.println(server);
    else
      pw.println(server+"/"+userid+"/"+password);

    pw.println(selector);
    pw.println(REAPKWD+(reap/60000L));

    Iterator it = tablist.keySet().iterator();
    while (it.hasNext()) {
      String name = (String)it.next();
      Tab tab = (Tab)tablist.get(name);
      pw.println("Table "+name+" "+getType(tab));
      tab.tablemodel.writeEntries(pw);
    }

    pw.close();
  }

  /**
   * New format: a brace block of broker settings, then one brace block per tab with its name, type
   * and entries. Reap is written in whole minutes, so 90000 ms is saved as 1.
   */
  void doSaveConfig(String filename) throws IOException {
    PrintWriter pw = new PrintWriter(new FileOutputStream(filename));

    pw.println("{");
    pw.println("name = stats");
    pw.println("broker = "+server);
    if (userid != null)
     pw.println("user = "+userid);

    if (password != null)
      pw.println("password = "+password);

    pw.println("reap-interval = "+(reap/60000L));
    pw.println("select ="+selector);
    pw.println("topic ="+topicnames);
    if (title != null)
      pw.println("title = "+title);
    pw.println("}");

    Iterator it = tablist.keySet().iterator();
    while (it.hasNext()) {
      String name = (String)it.next();
      Tab tab = (Tab)tablist.get(name);
      pw.println("{");
      pw.println("name = "+name);
      pw.println("tabtype = "+getType(tab));
      tab.tablemodel.writeEntries(pw);
      pw.println("}");
    }

    pw.close();
  }

  /**
   * Loads the new format through StatsIni. Returns false on a parse error or when any listed entry
   * lacks a colon, though tabs and valid rows are still added. reapInterval is in minutes, so 2
   * becomes 120000 ms.
   */
  boolean parseConfig(String filename) {
      
     StatsIni ini = new StatsIni(filename);

     if (ini.error)
      return false;

    server = ini.brokername;
    userid = ini.username;
    password = ini.password;
    selector = ini.selectstmt;
    reap = ini.reapInterval*60L*1000L;
    topiclist = ini.topic;
    topicnames = StringUtil.concat(topiclist).toString();
    title = ini.title;

    boolean rc = true;
     
     Iterator it = ini.tabs.entrySet().iterator();
     while (it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        String name = (String)entry.getKey();
        IniTab tabstuff = (IniTab)entry.getValue();
        Tab curtab = addNewTab(tabstuff.name, tabstuff.tabtype);
        if (tabstuff.list != null) {
	      for (int i=0; i<tabstuff.list.length; i++) {
              StatsContainer sc = createContainer(tabstuff.list[i]);
              if (sc == null)
                rc = false;
              else 
                curtab.tablemodel.addRow(sc);
            }
        }
        
        // Saved sort order is applied after the rows are in place.
        if (tabstuff.sortList!=null)
           curtab.tablemodel.setSortIndexes(tabstuff.sortList);
     }

     return rc;
  }

  /**
   * Splits at the first colon, so "h1:disk:0" gives host "h1" and name "disk:0". The row is
   * registered under the whole entry, so matching messages update it.
   */
  StatsContainer createContainer(String entry) {
    int cindex = entry.indexOf(':');
    if (cindex==-1) {
      System.out.println("Invalid entry "+entry+", must be format hostname:name");
      return null;
    }
    String hostname = entry.substring(0, cindex);
    String name = entry.substring(cindex+1);
    
    StatsContainer s = new StatsContainer(hostname, name);
    statslist.put(entry, s);
    return s;
  }

  /**
   * Line one is the server, line two the selector. Each later line is a Table declaration, a
   * reap-interval setting, or a host:name row for the most recent table; anything else is skipped
   * with a message.
   */
  void parseOldConfig(String filename) throws IOException {
    System.out.println("Reading in old format config file");

    BufferedReader rdr = new BufferedReader(new FileReader(filename));
    try {
    server = rdr.readLine();

    // check for embedded userid/password
    server=server.trim();
    int index = server.indexOf('/');
    // Requires a non-empty server before the first slash; "b/u/p" gives server b, user u and
    // password p.
    if (index > 0) {
      System.out.println("Using specified userid/password");
      int index2 = server.indexOf('/', index+1);
      if (index2==-1) {
	System.out.println("Error, please specify server as 'server/userid/password'");
	System.exit(0);
      }
      userid = server.substring(index+1, index2);
      password = server.substring(index2+1);
      server = server.substring(0, index);
      System.out.println("Using server="+server+",user="+userid+",password=*****");
    }

    selector = rdr.readLine();

    String line;

    Tab curtab = null;

    while ((line = rdr.readLine()) != null) {
      int cindex = line.indexOf(':');
      if (cindex == -1) {
	StringTokenizer izer = new StringTokenizer(line);
	if (izer.countTokens()==3) {
	  if (izer.nextToken().equals("Table")) {
	    String tabname = izer.nextToken();
	    String tabtype = izer.nextToken();
	    System.out.println("Adding table name="+tabname+", type="+tabtype);
	    curtab = addNewTab(tabname, tabtype);
	    continue;
	  }
	  System.out.println("Skipping line '"+line+"', not Table declaration");
	  continue;
	}
	else if (izer.countTokens()==1) {
	  String value = izer.nextToken();
	  if (value.startsWith(REAPKWD)) {
	    // For example, "reap-interval=5" gives 300000 ms.
	    int minutes = Integer.parseInt(value.substring(REAPKWD.length()));
	    reap = minutes*60L*1000L;
	    continue;
	  }
	}

	System.out.println("Skipping line '"+line+"', unknown");
	continue;
      }
      
      // Rows before any Table line have no tab to go into.
      if (curtab == null) {
	System.out.println("Skipping line '"+line+"', no table defined");
	continue;
      }
      String hostname = line.substring(0, cindex);
      String name = line.substring(cindex+1);
    
      StatsContainer s = new StatsContainer(hostname, name);
      curtab.tablemodel.addRow(s);
      statslist.put(line, s);
    }
    } finally {
      rdr.close();
    }
  }

  /** sort the tabs based on their names.  this code is a cheesy
      n**2, but the n is small anyway.
  **/

  public synchronized void n2sort() {
    // Copies the titles and components, orders them by title with a pairwise exchange sort, then
    // rebuilds the pane. tablist is not touched, since the same components keep their names.
    String[] namesort = new String[jtp.getTabCount()];
    Component[] compsort = new Component[jtp.getTabCount()];

    for (int i=0; i<jtp.getTabCount(); i++) {
      namesort[i]=jtp.getTitleAt(i);
      compsort[i]=jtp.getComponentAt(i);
    }

    for (int i=0; i<namesort.length; i++) {
      for (int j=i+1; j<namesort.length; j++) {
	if (compare(namesort[i], namesort[j]) > 0) {
	  // swap them
	  String tmp = namesort[i];
	  namesort[i] = namesort[j];
	  namesort[j] = tmp;

	  Component ctmp = compsort[i];
	  compsort[i] = compsort[j];
	  compsort[j] = ctmp;
	}
      }
    }

    // Rebuilding from the sorted arrays is why every tab is removed first.
    jtp.removeAll();

    for (int i=0; i<namesort.length; i++) {
      jtp.addTab(namesort[i], compsort[i]);
    }
  }
  
  private int compare(String s1, String s2) {

    int rc = s1.compareTo(s2);
    return rc;
  }
  

  /**
   * Cached class object used as the default-renderer key.
   */
  static Class objectClass;
  
  static Class loadClass(String className){
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

   /**
    * Each reap interval, calls setTimestampRed on every row whose updated flag is still clear,
    * then clears all flags. A row is therefore flagged after a full interval with no message. The
    * loop never ends, and an interrupt only cuts a sleep short.
    */
   static class ReapThread extends Thread {
       private final StatsTable outer;
       
    ReapThread(StatsTable outer) {
        this.outer = outer;
    }
    
    public void run() {
      while (true) {
	try {
	  Thread.currentThread().sleep(outer.reap);
	} catch (InterruptedException e) {}

	// Same lock as update, so no refresh is lost between reading and clearing a flag.
	synchronized (outer.statslist) {
	  // walk through the statslist, and mark the ones i haven't heard from since the last pass
	  Iterator it = outer.statslist.values().iterator();
	  while (it.hasNext()) {
	    StatsContainer s = (StatsContainer)it.next();
	    if (!s.updated)
	      s.setTimestampRed();
	    s.updated=false;
	  }
	}
      }
    }
   }
 }
