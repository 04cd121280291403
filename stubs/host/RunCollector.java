/*
 * Stand-in for the monitoring agent, which can't be had here: it loads one collector, gives it
 * its parameters, runs it and prints the messages it returns.
 *
 *    java -cp target/classes host.RunCollector <collector class> [NAME=VALUE ...]
 */
package host;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class RunCollector
{
   public static void main (String[] args) throws Exception
   {
      CollectorV2 collector = null;
      try
      {
         collector = load (args);
      }
      catch (IllegalArgumentException e)
      {
         System.err.println (e.getMessage ());
         System.exit (1);
      }

      Message[] msgs = collector.executeV2 ();
      for (int i = 0; i < msgs.length; i++)
      {
         if (msgs[i].isError ())
         {
            System.out.println (msgs[i].getMessageId () + " " + msgs[i].getText ());
            continue;
         }
         System.out.println (msgs[i].getTableName ());
         for (Object row : msgs[i].getDataVector ())
         {
            StringBuilder line = new StringBuilder ();
            Object[] cells = (Object[])row;
            for (int j = 0; j < cells.length; j++)
            {
               line.append (j > 0 ? "\t" : "").append (cells[j] == null ? "" : cells[j]);
            }
            System.out.println (line);
         }
      }
   }

   /**
    * Creates the collector named by args[0] and gives it the NAME=VALUE parameters of the other
    * arguments, a repeated NAME all its values in order. Refuses, with IllegalArgumentException,
    * an OS that the collector is not for and a NAME that it does not take.
    */
   public static CollectorV2 load (String[] args) throws Exception
   {
      if (args.length == 0)
      {
         throw new IllegalArgumentException ("usage: RunCollector <collector class> [NAME=VALUE ...]");
      }
      CollectorV2 collector = (CollectorV2)Class.forName (args[0]).getDeclaredConstructor ().newInstance ();

      String os = System.getProperty ("os.name").toUpperCase ();
      if (!Arrays.asList (collector.getCompatibleOS ()).contains (os))
      {
         throw new IllegalArgumentException (args[0] + " does not run on " + os);
      }

      Map values = new LinkedHashMap ();
      for (int i = 1; i < args.length; i++)
      {
         int eq = args[i].indexOf ('=');
         String name = eq < 0 ? args[i] : args[i].substring (0, eq);
         if (eq < 0 || !collector.getParameters ().contains (name))
         {
            throw new IllegalArgumentException ("unknown parameter: " + args[i]);
         }
         if (!values.containsKey (name))
         {
            values.put (name, new Vector ());
         }
         ((Vector)values.get (name)).add (args[i].substring (eq + 1));
      }
      for (Object name : values.keySet ())
      {
         collector.setParameterValues ((String)name, (Vector)values.get (name));
      }
      return collector;
   }
}
