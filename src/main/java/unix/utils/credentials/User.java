package unix.utils.credentials;

/**
 * A user account: name, home directory, login shell, and whether it came from an LDAP directory.
 * Two users are equal when their names are.
 */
public class User
{
   private final String userName;
   private final String home;
   private final String shell;
   private boolean ldapUser = false;

   public User (String userName, String home, String shell)
   {
      this.userName = userName;
      this.home = home;
      this.shell = shell;
   }

   public String getUserName ()
   {
      return userName;
   }

   public String getHome ()
   {
      return home;
   }

   public String getShell ()
   {
      return shell;
   }

   public boolean isLDAPUser ()
   {
      return ldapUser;
   }

   public void setLDAPUser (boolean ldapUser)
   {
      this.ldapUser = ldapUser;
   }

   public boolean equals (Object o)
   {
      return (o instanceof User) && java.util.Objects.equals (userName, ((User)o).userName);
   }

   public int hashCode ()
   {
      return java.util.Objects.hashCode (userName);
   }
}
