package unix.utils.credentials;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the local user accounts from /etc/passwd.
 */
public class LocalCredentialsProvider
{
   private static final String PASSWD = "/etc/passwd";

   private final CollectorV2 collector;

   public LocalCredentialsProvider (CollectorV2 collector, boolean unused)
   {
      this.collector = collector;
   }

   /**
    * Returns one User per line of /etc/passwd, in file order, in a list the caller may change.
    */
   public List retrieveUsers (boolean unused1, boolean unused2) throws IOException
   {
      collector.entry (this, "retrieveUsers");
      BufferedReader reader = new BufferedReader (new FileReader (PASSWD));
      try
      {
         return parseUsers (reader);
      }
      finally
      {
         reader.close ();
         collector.exit (this, "retrieveUsers");
      }
   }

   /**
    * Parses passwd-format lines: name from field 1, home from field 6, shell from field 7. Blank
    * lines and lines starting with "+" or "-" are passed over; a line with fewer than six colons
    * gives an InvalidUserEntry.
    */
   public static List parseUsers (BufferedReader reader) throws IOException
   {
      List users = new ArrayList ();
      String line;
      while ((line = reader.readLine ()) != null)
      {
         line = line.trim ();
         if (line.length () == 0 || line.startsWith ("+") || line.startsWith ("-"))
         {
            continue;
         }
         String[] fields = line.split (":", -1);
         if (fields.length < 7)
         {
            users.add (new InvalidUserEntry (line));
         }
         else
         {
            users.add (new User (fields[0], fields[5], fields[6]));
         }
      }
      return users;
   }
}
