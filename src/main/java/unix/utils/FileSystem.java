package unix.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * Finds the mounted filesystem that holds a path.
 */
public class FileSystem
{
   private static final String MOUNTS = "/proc/mounts";

   /**
    * Returns {filesystem type, filesystem (the mount's source), mount point} of the mount that holds
    * the path: on Linux, the /proc/mounts entry whose mount point is the longest prefix of the
    * path's real path, the later entry winning between equal ones. Returns null when none is found,
    * the path can't be resolved or the OS is not Linux.
    */
   public static Object[] getFSData (String path, String osName)
   {
      if (!"Linux".equalsIgnoreCase (osName))
      {
         return null;
      }
      Object[] found = null;
      try
      {
         String real = Paths.get (path).toRealPath ().toString ();
         BufferedReader reader = new BufferedReader (new FileReader (MOUNTS));
         try
         {
            String line;
            while ((line = reader.readLine ()) != null)
            {
               // source mount-point type options dump pass
               String[] fields = line.split (" ");
               if (fields.length < 3)
               {
                  continue;
               }
               String mount = fields[1];
               boolean holds = real.equals (mount) || mount.equals ("/")
                  || real.startsWith (mount + "/");
               if (holds && (found == null || mount.length () >= ((String)found[2]).length ()))
               {
                  found = new Object[] { fields[2], fields[0], mount };
               }
            }
         }
         finally
         {
            reader.close ();
         }
      }
      catch (IOException ioe)
      {
         return null;
      }
      return found;
   }
}
