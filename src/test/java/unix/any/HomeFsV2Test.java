/*
 * Tests the HomeFsV2 collector end to end through RunCollector, with two files it creates in the
 * test user's home directory, and also calls getHomeDirectories directly on passwd text. makeFiles
 * finds that home from the machine's /etc/passwd before each test and sets the files' sizes and
 * modes, and removeFiles deletes them afterwards. The expected rows are built from the output of
 * stat and df, so the machine must have those commands. Each run passes parameters as NAME=value
 * strings and reads back one Message: a table whose row 0 holds the titles, or a single error.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.jac.Message;

import host.RunCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs HomeFsV2 through the runner against the machine's /etc/passwd, on two files made in the
 * home of the user running the tests.
 */
public class HomeFsV2Test
{
   private static final String USER = System.getProperty ("user.name");
   private static final String A = ".homefs_test_a";
   private static final String B = ".homefs_test_b";

   private String home;

   @Before
   public void makeFiles () throws Exception
   {
      for (String line : Files.readAllLines (new File ("/etc/passwd").toPath ()))
      {
         if (line.startsWith (USER + ":"))
         {
            // Field 6 of the passwd line is the home directory; a trailing '/' is removed and one
            // is added back, so "/home/u" and "/home/u/" both give "/home/u/", matching the paths
            // the collector reports.
            home = line.split (":")[5].replaceAll ("/$", "") + "/";
         }
      }
      // The contents are 3 and 6 bytes long, which the size column is checked against.
      Files.write (new File (home + A).toPath (), "abc".getBytes ());
      Files.write (new File (home + B).toPath (), "hello!".getBytes ());
      // 4640 sets setuid with no owner execute, so ls shows "-rwSr-----"; 1701 sets sticky with
      // other execute, giving "-rwx-----t".
      sh ("chmod", "4640", home + A);
      sh ("chmod", "1701", home + B);
   }

   @After
   public void removeFiles ()
   {
      new File (home + A).delete ();
      new File (home + B).delete ();
   }

   /**
    * Fails the test when the command exits with a status other than 0; returns its standard
    * output, trimmed.
    */
   private static String sh (String... command) throws Exception
   {
      Process p = new ProcessBuilder (command).start ();
      BufferedReader r = new BufferedReader (new InputStreamReader (p.getInputStream ()));
      StringBuilder out = new StringBuilder ();
      for (String line; (line = r.readLine ()) != null; )
      {
         out.append (line).append ('\n');
      }
      assertEquals (String.join (" ", command), 0, p.waitFor ());
      return out.toString ().trim ();
   }

   /**
    * The collector's class name goes first, followed by the parameters, which is how RunCollector
    * is given its arguments.
    */
   private static Message[] run (String... params) throws Exception
   {
      String[] args = new String[params.length + 1];
      args[0] = "unix.any.HomeFsV2";
      System.arraycopy (params, 0, args, 1, params.length);
      return RunCollector.load (args).executeV2 ();
   }

   /** The data rows, after the title row, of one of the test's files. */
   private List rowsOf (Message[] msgs, String file)
   {
      assertEquals (1, msgs.length);
      // Shows the message text if the run returned an error id instead of data.
      assertNull (msgs[0].getMessageId (), msgs[0].getText ());
      List rows = new ArrayList ();
      Vector data = msgs[0].getDataVector ();
      for (int i = 1; i < data.size (); i++)
      {
         Object[] row = (Object[])data.get (i);
         // Column 1 holds the file path.
         if (row[1].equals (home + file))
         {
            rows.add (row);
         }
      }
      return rows;
   }

   private static void assertError (String id, Message[] msgs)
   {
      assertEquals (1, msgs.length);
      assertEquals (msgs[0].getText (), id, msgs[0].getMessageId ());
   }

   @Test
   public void reportsTheAttributesOfEachFileInTheHome () throws Exception
   {
      // The spaces around B are expected to be trimmed, since B's row is later matched on home +
      // B.
      Message[] msgs = run ("FILES=" + A, "FILES= " + B + " ");
      String[] titles = (String[])msgs[0].getDataVector ().get (0);
      assertEquals ("USER_TYPE", titles[9]);

      String group = sh ("stat", "-c", "%G", home + A);
      // The second line of df output gives the filesystem and mount point, which are compared with
      // columns 7 and 8.
      String[] df = sh ("df", "--output=source,target", home + A).split ("\n")[1].trim ().split ("\\s+");
      List a = rowsOf (msgs, A);
      assertEquals (1, a.size ());
      // Row order: user, path, text mode, octal mode, owner, group, size, filesystem, mount point,
      // user type.
      assertArrayEquals (new Object[] { USER, home + A, "-rwSr-----", "4640", USER, group,
         Long.valueOf (3), df[0], df[1], Short.valueOf ((short)0) }, (Object[])a.get (0));
      List b = rowsOf (msgs, B);
      assertEquals (1, b.size ());
      assertArrayEquals (new Object[] { USER, home + B, "-rwx-----t", "1701", USER, group,
         Long.valueOf (6), df[0], df[1], Short.valueOf ((short)0) }, (Object[])b.get (0));
   }

   @Test
   public void filtersKeepOnlyTheMatchingFilesAndUsers () throws Exception
   {
      // Repeated PERM values match when any one of them does; PERM=640 misses because the setuid
      // bit is part of the compared mode.
      assertEquals (1, rowsOf (run ("FILES=" + A, "PERM=600", "PERM=4640"), A).size ());
      assertEquals (0, rowsOf (run ("FILES=" + A, "PERM=640"), A).size ());
      // a PERM that is not octal skips the file, and the run goes on
      assertEquals (0, rowsOf (run ("FILES=" + A, "PERM=9x"), A).size ());
      assertEquals (1, rowsOf (run ("FILES=" + A, "OWNER=nobody", "OWNER=" + USER), A).size ());
      assertEquals (0, rowsOf (run ("FILES=" + A, "OWNER=nobody"), A).size ());
      assertEquals (0, rowsOf (run ("FILES=" + A, "GROUP=nogroup-x"), A).size ());
      // Listing the user in IGNORED_USERS drops every file in that user's home.
      assertEquals (0, rowsOf (run ("FILES=" + A, "IGNORED_USERS=" + USER), A).size ());
   }

   @Test
   public void scanLocalOffLeavesOutALocalFile () throws Exception
   {
      // Assumes the home lies on a local filesystem, so turning off local scanning removes it and
      // turning off remote scanning keeps it.
      assertEquals (0, rowsOf (run ("FILES=" + A, "SCAN_LOCAL=0"), A).size ());
      assertEquals (1, rowsOf (run ("FILES=" + A, "SCAN_REMOTE=0"), A).size ());
   }

   @Test
   public void ldapUsersThatAreLocalAreListedOnceAsLocal () throws Exception
   {
      List rows = rowsOf (run ("FILES=" + A, "PROCESS_LDAP_INFO=1"), A);
      assertEquals (1, rows.size ());
      assertEquals (Short.valueOf ((short)0), ((Object[])rows.get (0))[9]);
   }

   @Test
   public void badParametersGiveOneErrorMessage () throws Exception
   {
      // Expected error ids: a blank FILES, a flag that is not 0 or 1, a repeated flag, both scans
      // off, and a PROCESS_LDAP_INFO out of range.
      assertError ("HCVHC0008E", run ("FILES= "));
      assertError ("HCVHC0009E", run ("FILES=" + A, "SCAN_LOCAL=yes"));
      assertError ("HCVHC0009E", run ("FILES=" + A, "SCAN_REMOTE=2"));
      assertError ("HCVHC0010E", run ("FILES=" + A, "SCAN_LOCAL=1", "SCAN_LOCAL=0"));
      assertError ("HCVHC0015E", run ("FILES=" + A, "SCAN_LOCAL=0", "SCAN_REMOTE=0"));
      assertError ("HCVHC0030E", run ("FILES=" + A, "PROCESS_LDAP_INFO=3"));
      assertError ("HCVHC0010E", run ("FILES=" + A, "PROCESS_LDAP_INFO=0", "PROCESS_LDAP_INFO=1"));
   }

   @Test
   public void getHomeDirectoriesJoinsTheUsersOfASharedHome () throws Exception
   {
      // Expected: a and b share one home, as "/srv/share" and "/srv/share/", and are joined under
      // "/srv/share/" as "a,b" in file order. The blank line, "+nis" and "broken:line" add
      // nothing, c is dropped for its ignored shell, and d keeps "/". The comma in b's comment
      // field does not disturb the colon split.
      String passwd = "a:x:1:1:A:/srv/share:/bin/sh\n\n+nis\nbroken:line\n"
         + "b:x:2:2:B, room 1:/srv/share/:/bin/sh\nc:x:3:3::/home/c:/bin/false\nd:x:4:4::/:/bin/sh\n";
      Vector ignoredShells = new Vector ();
      ignoredShells.add ("/bin/false");
      Hashtable homes = new HomeFsV2 ().getHomeDirectories (
         new BufferedReader (new StringReader (passwd)), ignoredShells, new Vector ());
      Hashtable expected = new Hashtable ();
      expected.put ("/srv/share/", "a,b");
      expected.put ("/", "d");
      assertEquals (expected, homes);
   }
}
