package unix.utils.credentials;

/**
 * A password file line that lacks the seven colon-separated fields of a user entry.
 */
public class InvalidUserEntry extends User
{
   private final String line;

   public InvalidUserEntry (String line)
   {
      super (null, null, null);
      this.line = line;
   }

   public String toString ()
   {
      return line;
   }
}
