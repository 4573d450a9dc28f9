/*
 * Base for plugins served over HTTP. service optionally authorizes a request through an http-auth
 * plugin, dispatches it by method name to a do-method that subclasses override, and then decides
 * whether to keep the connection open. Which configuration tokens a plugin accepts depends on the
 * interfaces it implements. Their values feed the thread count, initial status, retry limit,
 * keep-alive and timeout. getStats builds IO, task or plain statistics from the same interfaces
 * and from the isSource and isSink flags.
 */
package com.ibm.webos.plugin;

import com.ibm.webos.api.HttpAuthPluggable;
import com.ibm.webos.api.HttpDaemonRequest;
import com.ibm.webos.api.HttpDaemonResponse;
import com.ibm.webos.api.HttpHandler;
import com.ibm.webos.api.PluggableException;
import com.ibm.webos.api.SinkPluggable;
import com.ibm.webos.api.SourcePluggable;
import com.ibm.webos.api.dispatcher.SystemDispatching;
import com.ibm.webos.api.stats.Stats;
import com.ibm.webos.api.stats.TaskStats;
import com.ibm.webos.util.BooleanTokenData;
import com.ibm.webos.util.IntTokenData;
import com.ibm.webos.util.StringTokenData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class DaemonPluggable extends GenericPluggable
{
   public static final String METHOD_DELETE  = "DELETE";
   public static final String METHOD_HEAD    = "HEAD";
   public static final String METHOD_GET     = "GET";
   public static final String METHOD_OPTIONS = "OPTIONS";
   public static final String METHOD_POST    = "POST";
   public static final String METHOD_PUT     = "PUT";
   public static final String METHOD_TRACE   = "TRACE";

   /**
    * These values are set by configuration tokens; the defaults apply when a token is absent.
    */
   protected boolean enabled = true;
   protected int numthreads = 5;
   /**
    * maxfound tells an explicitly configured max-retry apart from the unset default, which
    * maxRetry relies on.
    */
   protected int maxretry = -1;
   protected boolean maxfound = false;
   protected boolean keepAlive = false;
   /**
    * In milliseconds, while the timeout token is given in seconds.
    */
   protected int timeout = 30000;

   protected localIOStats stats = new localIOStats();
   /**
    * When set, these flags choose the IO statistics type before the implemented interfaces are
    * considered.
    */
   protected boolean isSink = false;
   protected boolean isSource = false;

   /**
    * Stays null unless an http-auth token named a plugin that resolved. service skips
    * authorization while it is null.
    */
   protected HttpAuthPluggable auth = null;

   protected void setConfigTokens(Map tokens)
   {
      // Only SystemDispatching plugins get the status, num-threads and max-retry tokens.
      if (this instanceof SystemDispatching)
      {
         tokens.put("status",new BooleanTokenData()
         {
            protected boolean setValue(boolean newValue)
            {
               enabled = newValue;
               return(true);
            }
         });

         tokens.put("num-threads",new IntTokenData()
         {
            protected boolean setValue(int newValue)
            {
               numthreads = newValue;
               return(true);
            }
         });

         tokens.put("max-retry",new IntTokenData()
         {
            protected boolean setValue(int newValue)
            {
               maxretry = newValue;
               maxfound = true;
               return(true);
            }
         });
      }

      if (this instanceof HttpHandler)
      {
         tokens.put("http-auth",new StringTokenData()
         {
            protected boolean setValue(String newValue)
            {
               auth = getHttpAuthPluggable(newValue);
               // A name that cannot be resolved makes the token fail, rather than silently leaving
               // authorization off.
               if (auth == null)
               {
                  return(false);
               }
               return(true);
            }
         });

         // When isKeepAliveSupported returns false, neither keep-alive nor timeout is registered,
         // so keepAlive stays false.
         if (this.isKeepAliveSupported())
         {
            tokens.put("keep-alive",new BooleanTokenData()
            {
               protected boolean setValue(boolean newValue)
               {
                  keepAlive = newValue;
                  return(true);
               }
            });

            tokens.put("timeout",new IntTokenData()
            {
               protected boolean setValue(int newValue)
               {
                  // Seconds are converted to milliseconds, e.g. 45 becomes 45000.
                  timeout = newValue * 1000;
                  return(true);
               }
            });
         }
      }
   }

   /**
    * Allows implementation to disable support for keep alive connections.
    * This routine returns true by default.
    *
    * @return true if support for keep alive connections is enabled
    */
   public boolean isKeepAliveSupported()
   {
      return(true);
   }

   public void updateStats(int bytes)
   {
      stats.update(bytes);
   }

   public Stats getStats()
   {
      Stats s = null;

      String type = null;
      // The explicit flags take precedence. Otherwise SinkPluggable is checked before
      // SourcePluggable, so a plugin implementing both reports as sink.
      if (isSource)
      {
         type = "source";
      }
      else if (isSink)
      {
         type = "sink";
      }
      else if (this instanceof SinkPluggable)
      {
         type = "sink";
      }
      else if (this instanceof SourcePluggable)
      {
         type = "source";
      }

      if (type != null)
      {
         s = new IOStats(getName());
         s.type = type;
         getIOStats( (IOStats) s);
      }

      // A dispatching plugin adds task statistics, to the IO object if one was created or to a new
      // TaskStats otherwise.
      if (this instanceof SystemDispatching)
      {
         if (s == null)
         {
            s = new TaskStats(getName());
         }

         getTaskStats( (TaskStats) s);
      }

      // Plugins with no IO or dispatching role get plain Stats carrying only the name.
      if (s == null)
      {
         s = new Stats(getName());
      }

      return(s);
   }

   public void getIOStats(IOStats stats)
   {
      this.stats.getStats(stats);
   }

   public int getNumThreads()
   {
      return(numthreads);
   }

   public int getInitialStatus()
   {
      // Returns 0 unless the status token set enabled to false, in which case it returns 1.
      if (enabled)
      {
         return(0);
      }

      return(1);
   }

   /**
    * Get the configured maxretry value for the plugin.
    *
    * @return The value of max retry for the plugin. If no max retry has been configured
    * this method will return -1. If max retry has been explicitly set to -1 (infinite)
    * this will return Integer.MAX_VALUE. Otherwise this will return the configured value.
    */
   public int maxRetry()
   {
      if (maxfound)
      {
         // Any negative configured value, not only -1, maps to Integer.MAX_VALUE. For example, -5
         // gives MAX_VALUE, 3 gives 3, and no token gives -1.
         if (maxretry < 0)
         {
            return(Integer.MAX_VALUE);
         }

         return(maxretry);
      }

      return(-1);
   }

   public HttpAuthPluggable getHttpAuthPluggable(String name)
   {
      // Resolution failures are logged and produce null, which the http-auth token treats as a
      // rejected value.
      HttpAuthPluggable auth = null;
      try
      {
         auth = (HttpAuthPluggable) getCompletePluggable(name, HttpAuthPluggable.class);
      }
      catch (PluggableException e)
      {
         text(4L, "ERROR", null, e.getMessage(), null);
      }
      return(auth);
   }
   
   /**
    * Final, so every subclass goes through the same authorization, dispatch and keep-alive steps.
    */
   public final void service(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      if (auth != null)
      {
         // try to authorize the user
         if (!auth.authorize(req,resp))
         {
            // A refused request is neither dispatched nor given keep-alive handling.
            return;
         }
      }
      
      String meth = req.getMethod();

      // Method names match case-insensitively. The non-standard CONFIG method writes this plugin's
      // configuration, and any unlisted method goes to doOther.
      if (meth.equalsIgnoreCase(METHOD_POST))
      {
         doPost(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_GET))
      {
         doGet(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_HEAD))
      {
         doHead(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_PUT))
      {
         doPut(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_DELETE))
      {
         doDelete(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_OPTIONS))
      {
         doOptions(req,resp);
      }
      else if (meth.equalsIgnoreCase(METHOD_TRACE))
      {
         doTrace(req,resp);
      }
      else if (meth.equalsIgnoreCase("CONFIG"))
      {
         doConfig(req,resp);
      }
      else
      {
         doOther(req,resp);
      }
      
      // The connection gets timeout milliseconds for its next request only when keep-alive is
      // enabled and the client sent a Connection: keep-alive header.
      if (keepAlive)
      {
         String connection = req.getHeader("connection");
         if ((connection != null) && connection.equalsIgnoreCase("keep-alive"))
         {
            resp.setNextTimeout(timeout);
         }
         else
         {
            text(137438953472L, this, "KeepAlive","Client did not request keep-alive, closing socket", null, null);
         }
      }
   }

   public void doOther(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles other HTTP methods
      resp.setStatus(501);
   }

   public void doPost(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles POST
      resp.setStatus(501);
   }

   public void doGet(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles GET
      resp.setStatus(501);
   }

   public void doHead(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles HEAD
      resp.setStatus(501);
   }

   public void doPut(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles PUT
      resp.setStatus(501);
   }

   public void doDelete(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles DELETE
      resp.setStatus(501);
   }

   public void doOptions(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // plugin should override if it handles OPTIONS
      resp.setStatus(501);
   }

   /**
    * Like the other defaults, TRACE answers 501 unless a subclass overrides it.
    */
   public void doTrace(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      resp.setStatus(501);
   }

   public void doConfig(HttpDaemonRequest req,HttpDaemonResponse resp)
   {
      // Writes an optional '#'-prefixed info line, then whatever store writes to the same stream.
      // An I/O failure gives 500; success gives 200.
      OutputStream os = resp.getOutputStream();

      try
      {
         String info = getPluggableInfo();
         if (info != null)
         {
            os.write(new StringBuffer().append('#').append(info)
                                       .append('\n').toString().getBytes());
         }

         store(os);

         // The stream is closed before the status is set to 200, so a failure while closing still
         // ends in 500.
         os.close();
      }
      catch (IOException e)
      {
         text(4L, "ERROR", null, e.getMessage(), null);
         resp.setStatus(500);
         return;
      }

      resp.setStatus(200);
   }
}
