package any.common;

import com.ibm.jac.Collector;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * A collector's log, handed on to java.util.logging under the name of the owner's class: debug
 * at FINE, warn at WARNING.
 */
public class Logger
{
   private final Object owner;
   private final java.util.logging.Logger log;

   public Logger (Object owner)
   {
      this.owner = owner;
      this.log = java.util.logging.Logger.getLogger (owner.getClass ().getName ());
   }

   /**
    * With true, the records go to standard output instead of the parent handlers (standard error);
    * the handler is added once however often this is called.
    */
   public void setAppendToStdout (boolean append)
   {
      synchronized (log)
      {
         if (!append)
         {
            return;
         }
         for (Handler h : log.getHandlers ())
         {
            if (h instanceof StdoutHandler)
            {
               return;
            }
         }
         log.addHandler (new StdoutHandler ());
         log.setUseParentHandlers (false);
      }
   }

   public void logCollectorEntryInformation ()
   {
      Collector collector = (Collector)owner;
      log.info ("Collector " + owner.getClass ().getName () + ", release "
         + collector.getReleaseNumber () + ": " + collector.getDescription ());
   }

   public void debug (String text)
   {
      log.fine (text);
   }

   public void warn (String text)
   {
      log.warning (text);
   }

   private static class StdoutHandler extends StreamHandler
   {
      StdoutHandler ()
      {
         super (System.out, new SimpleFormatter ());
         setLevel (Level.ALL);
      }

      public synchronized void publish (java.util.logging.LogRecord record)
      {
         super.publish (record);
         flush ();
      }
   }
}
