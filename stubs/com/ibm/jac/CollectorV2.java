/*
 * Stand-in for the monitoring agent's collector framework, which can't be had here: the base class
 * that the agent loads a collector through, with only the members that the collectors call. Trace
 * and log lines go to standard error; no message catalog is looked up.
 */
package com.ibm.jac;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 implements Collector
{
   private final Hashtable parameterValues = new Hashtable ();

   public abstract String[] getCompatibleOS ();

   public abstract CollectorTable[] getTables ();

   public abstract Message[] executeV2 ();

   /** Called by the agent to give a parameter its values. */
   public void setParameterValues (String name, Vector values)
   {
      parameterValues.put (name, new Vector (values));
   }

   public Vector getParameterValues (String name)
   {
      Vector values = (Vector)parameterValues.get (name);
      return values == null ? new Vector () : new Vector (values);
   }

   public void entry (Object caller, String method)
   {
      System.err.println ("ENTRY " + caller.getClass ().getName () + "." + method);
   }

   public void exit (Object caller, String method)
   {
      System.err.println ("EXIT " + caller.getClass ().getName () + "." + method);
   }

   public void stackTrace (Throwable t, Object caller, String method)
   {
      System.err.println ("EXCEPTION in " + caller.getClass ().getName () + "." + method);
      t.printStackTrace ();
   }

   public void logMessage (String messageId, String catalog, String defaultText, Object[] inserts)
   {
      LocalizedException le = new LocalizedException (messageId, catalog, defaultText, inserts);
      System.err.println (messageId + " " + le.getMessage ());
   }

   public Message errorMessage (String messageId, String catalog, String defaultText, Object[] inserts)
   {
      return errorMessage (new LocalizedException (messageId, catalog, defaultText, inserts));
   }

   public Message errorMessage (LocalizedException le)
   {
      return Message.error (le.getMessageId (), le.getMessage ());
   }

   public static class CollectorTable
   {
      private final Vector columns = new Vector ();

      /** The agent names the table by its Message; the name is not kept here. */
      public CollectorTable (String name)
      {
      }

      public void addColumn (Column column)
      {
         columns.add (column);
      }

      public Vector getColumns ()
      {
         return columns;
      }

      public static class Column
      {
         private final String name;

         /** The SQL type and size are the agent's, for its database; the stand-in keeps the name. */
         public Column (String name, int sqlType, int size)
         {
            this.name = name;
         }

         public String getName ()
         {
            return name;
         }
      }
   }
}
