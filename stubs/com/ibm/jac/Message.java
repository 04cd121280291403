/*
 * Stand-in for the monitoring agent's collector framework, which can't be had here: the rows of
 * one table, or an error with its id and text.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
   private final String tableName;
   private final Vector dataVector = new Vector ();
   private String messageId;
   private String text;

   public Message (String tableName)
   {
      this.tableName = tableName;
   }

   static Message error (String messageId, String text)
   {
      Message msg = new Message (null);
      msg.messageId = messageId;
      msg.text = text;
      return msg;
   }

   public String getTableName ()
   {
      return tableName;
   }

   public Vector getDataVector ()
   {
      return dataVector;
   }

   public boolean isError ()
   {
      return messageId != null;
   }

   public String getMessageId ()
   {
      return messageId;
   }

   public String getText ()
   {
      return text;
   }
}
