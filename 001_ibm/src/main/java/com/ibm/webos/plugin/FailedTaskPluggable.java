/*
 * init resolves the file token against the server home, opens that file for appending and prepares
 * a timestamp formatter. handleFailedTask then writes one timestamped line naming the pluggable
 * and the task's class, flushing after each. init must complete first, since both the writer and
 * the formatter are created there. An invalid stanza or a file that cannot be opened aborts init
 * with a PluggableException.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HandleFailedTask;
import com.ibm.webos.api.PluggableConfig;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.dispatcher.Task;
import com.ibm.webos.util.FileUtil;
import com.ibm.webos.util.StringTokenData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/*
 * Records each failed task as a line in a log file.
 */
public class FailedTaskPluggable
    extends GenericPluggable
    implements HandleFailedTask
{
  /**
   * Relative names are resolved against the server home during init.
   */
  protected String file = "taskfailed.log";

  public void init(PluggableConfig config)
      throws PluggableException
  {

    super.init(config);

    HashMap tokens = new HashMap(1);

    tokens.put( "file", new StringTokenData()
      { protected boolean setValue(String value)
        { file = value; return true;}}); 

    if (!verifyCompleteStanza(tokens))
      throw new PluggableException(config, "failed initialization: invalid configuration stanza");

    String home = getPluggableContext().getServerHome();
    file = FileUtil.makeRelativeToHome(home, file);

    try {

      // Append mode keeps earlier entries when the file already exists.
      log = new PrintWriter(new FileOutputStream(file, true));
      
    } catch(IOException e) {
      
      throw new PluggableException(config, "failed initialization: " + e.toString());

    }


    dateFormatter = new SimpleDateFormat();

    String dateFormat = "MM/dd kk:mm:ss.SSS";

    dateFormatter.applyPattern(dateFormat);

  } // End init

    /**
     * Static, so one formatter is shared by all instances and replaced on each init.
     */
    private static SimpleDateFormat dateFormatter;
    PrintWriter log;

  public void handleFailedTask (String pluggable_name, Task failing_task) 
  {
      
    String time = dateFormatter.format(new Date());

    // Only the task's runtime class name is recorded, not its contents.
    log.println( time + " Task Failed: pluggable=" + pluggable_name + ", task=" + failing_task.getClass().getName() );
    // Flushing per entry puts each line in the file without waiting for the writer to close.
    log.flush();

  }

}
