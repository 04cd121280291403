/*
 * Stand-in for the monitoring agent's collector framework, which can't be had here: an exception
 * carrying a message id, its catalog, its default text and the inserts. No catalog is looked up;
 * getMessage () gives the default text formatted with the inserts.
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception
{
   private final String messageId;
   private final String catalog;
   private final String defaultText;
   private final Object[] inserts;

   public LocalizedException (String messageId, String catalog, String defaultText, Object[] inserts)
   {
      super (MessageFormat.format (defaultText, inserts));
      this.messageId = messageId;
      this.catalog = catalog;
      this.defaultText = defaultText;
      this.inserts = inserts;
   }

   public String getMessageId ()
   {
      return messageId;
   }

   public String getCatalog ()
   {
      return catalog;
   }

   public String getDefaultText ()
   {
      return defaultText;
   }

   public Object[] getInserts ()
   {
      return inserts;
   }
}
