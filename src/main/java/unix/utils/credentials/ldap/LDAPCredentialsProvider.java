package unix.utils.credentials.ldap;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.User;

/**
 * Reads the user accounts of the LDAP directory: on AIX from its LDAP registry with lsuser, on the
 * other systems from the name service with getent, which lists the directory's users where
 * nsswitch.conf names it.
 */
public class LDAPCredentialsProvider
{
   private final CollectorV2 collector;

   public LDAPCredentialsProvider (CollectorV2 collector)
   {
      this.collector = collector;
   }

   public List retrieveUsers (boolean unused1, boolean unused2) throws IOException, InterruptedException
   {
      collector.entry (this, "retrieveUsers");
      try
      {
         if (!"AIX".equalsIgnoreCase (System.getProperty ("os.name")))
         {
            return LocalCredentialsProvider.parseUsers (run ("getent", "passwd"));
         }
         // lsuser -c prints a "#name:home:shell" header, then one "name:home:shell" line a user
         List users = new ArrayList ();
         BufferedReader reader = run ("lsuser", "-R", "LDAP", "-c", "-a", "home", "shell", "ALL");
         String line;
         while ((line = reader.readLine ()) != null)
         {
            String[] fields = line.trim ().split (":", -1);
            if (!line.startsWith ("#") && fields.length == 3)
            {
               users.add (new User (fields[0], fields[1], fields[2]));
            }
         }
         return users;
      }
      finally
      {
         collector.exit (this, "retrieveUsers");
      }
   }

   /**
    * Runs the command and returns its standard output; an exit status other than 0 raises an
    * IOException naming the command.
    */
   private static BufferedReader run (String... command) throws IOException, InterruptedException
   {
      Process p = new ProcessBuilder (command).redirectError (ProcessBuilder.Redirect.INHERIT).start ();
      StringBuilder out = new StringBuilder ();
      BufferedReader reader = new BufferedReader (new InputStreamReader (p.getInputStream ()));
      String line;
      while ((line = reader.readLine ()) != null)
      {
         out.append (line).append ('\n');
      }
      int status = p.waitFor ();
      if (status != 0)
      {
         throw new IOException (String.join (" ", command) + " exited with status " + status);
      }
      return new BufferedReader (new StringReader (out.toString ()));
   }
}
