package unix.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;

/**
 * Reads the attributes of a file as ls -ld shows them.
 */
public class UnixFile
{
   private static final String[] REMOTE_TYPES = { "nfs", "nfs4", "cifs", "smb3", "smbfs", "afs",
      "ncpfs", "ceph", "glusterfs", "lustre", "gpfs", "fuse.sshfs" };

   /**
    * Returns {path, text permissions, octal permissions, owner, group, size as a Long} of the file
    * itself (a symbolic link is reported as the link), or null when the file does not exist, lies
    * on a local or remote filesystem that is not to be scanned, or does not pass a filter. perm,
    * owner and group are comma-separated lists, or null for no filter; a perm value that is not an
    * octal number throws NumberFormatException.
    */
   public static Object[] getAttributesWithSize (String path, String perm, String owner, String group,
      boolean scanLocal, boolean scanRemote) throws IOException
   {
      Path p = Paths.get (path);
      if (!Files.exists (p, LinkOption.NOFOLLOW_LINKS))
      {
         return null;
      }

      Object[] fsData = FileSystem.getFSData (path, System.getProperty ("os.name"));
      boolean remote = fsData != null && Arrays.asList (REMOTE_TYPES).contains (fsData[0]);
      if (remote ? !scanRemote : !scanLocal)
      {
         return null;
      }

      PosixFileAttributes attrs = Files.readAttributes (p, PosixFileAttributes.class,
         LinkOption.NOFOLLOW_LINKS);
      int mode = ((Integer)Files.getAttribute (p, "unix:mode", LinkOption.NOFOLLOW_LINKS)).intValue ();
      String ownerName = attrs.owner ().getName ();
      String groupName = attrs.group ().getName ();

      if (perm != null && !matchesPermission (perm, mode & 07777))
      {
         return null;
      }
      if ((owner != null && !Arrays.asList (owner.split (",")).contains (ownerName))
         || (group != null && !Arrays.asList (group.split (",")).contains (groupName)))
      {
         return null;
      }

      return new Object[] { path, textPermissions (mode), String.format ("%04o", mode & 07777),
         ownerName, groupName, Long.valueOf (attrs.size ()) };
   }

   private static boolean matchesPermission (String perm, int bits)
   {
      String[] values = perm.split (",");
      boolean matched = false;
      for (int i = 0; i < values.length; i++)
      {
         // every value is parsed, so one that is not octal throws even after a match
         matched |= Integer.parseInt (values[i].trim (), 8) == bits;
      }
      return matched;
   }

   /** The ten-character mode string of ls -l, e.g. "drwxr-xr-x" or "-rwsr-xr-t". */
   private static String textPermissions (int mode)
   {
      char type;
      switch (mode & 0170000)
      {
         case 0040000: type = 'd'; break;
         case 0120000: type = 'l'; break;
         case 0020000: type = 'c'; break;
         case 0060000: type = 'b'; break;
         case 0010000: type = 'p'; break;
         case 0140000: type = 's'; break;
         default: type = '-';
      }
      StringBuilder text = new StringBuilder ().append (type);
      String special = "sst";
      for (int shift = 6; shift >= 0; shift -= 3)
      {
         int bits = mode >> shift;
         boolean specialSet = (mode & (04000 >> (2 - shift / 3))) != 0;
         text.append ((bits & 4) != 0 ? 'r' : '-').append ((bits & 2) != 0 ? 'w' : '-');
         char x = (bits & 1) != 0 ? 'x' : '-';
         if (specialSet)
         {
            char s = special.charAt (2 - shift / 3);
            x = x == 'x' ? s : Character.toUpperCase (s);
         }
         text.append (x);
      }
      return text.toString ();
   }
}
