/*
 * Collects file attributes for a configured set of files in the home directory of each accepted
 * user account and returns them as rows of one table. executeV2 checks that /etc/passwd exists,
 * then validates the FILES, SCAN_LOCAL, SCAN_REMOTE and PROCESS_LDAP_INFO parameters. It then
 * gathers users from the local credentials provider, adds LDAP users when asked, and groups users
 * that pass the ignore lists by home directory through getHomeDirectories. For every home
 * directory and requested file, UnixFile supplies the attributes and FileSystem supplies the mount
 * data, giving one row per user sharing that home. The first data row of the result message holds
 * the column names.
 */
package unix.any;

import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unix.utils.FileSystem;
import unix.utils.UnixFile;
import unix.utils.credentials.InvalidUserEntry;
import unix.utils.credentials.LocalCredentialsProvider;
import unix.utils.credentials.User;
import unix.utils.credentials.ldap.LDAPCredentialsProvider;

public class HomeFsV2 extends CollectorV2 {

   private static final int RELEASE = 1;
   /**
    * Index i of this array matches row i of TABLE_DEFINITION and element i of the msgs array built
    * in executeV2, so the three must keep the same length and order.
    */
   private static final String[] TABLENAME = { "UNIX_HOME_FS_V2" };
   private static final String DESCRIPTION = "Description: Collects the attributes of the " +
   "files in the specified set that exist in the $HOME directory of a user with a valid user account.";
   private static final String PARAM_FILES = "FILES";
   private static final String PARAM_IGNORED_USERS = "IGNORED_USERS";
   private static final String PARAM_IGNORED_SHELLS = "IGNORED_SHELLS";
   private static final String PARAM_PERM = "PERM";
   private static final String PARAM_OWNER = "OWNER";
   private static final String PARAM_GROUP = "GROUP";
   private static final String PARAM_SCAN_LOCAL= "SCAN_LOCAL";
   private static final String PARAM_SCAN_REMOTE= "SCAN_REMOTE";
   private static final String PARAM_PROCESS_LDAP_INFO = "PROCESS_LDAP_INFO";
   /**
    * getParameters reports the names in this order.
    */
   private static final String[] PARAMETERS = { PARAM_FILES,PARAM_IGNORED_USERS,
     PARAM_IGNORED_SHELLS,PARAM_PERM,PARAM_OWNER,PARAM_GROUP,PARAM_SCAN_LOCAL,PARAM_SCAN_REMOTE, PARAM_PROCESS_LDAP_INFO };

   /**
    * The column order is the contract for the row array filled in executeV2, where row[0] is USER
    * and row[9] is USER_TYPE; adding or moving a column means changing that index mapping too.
    */
   private static final CollectorTable.Column[][] TABLE_DEFINITION = {
      {
          new CollectorTable.Column("USER", Types.VARCHAR, 100),
          new CollectorTable.Column("FILE", Types.VARCHAR, 256),
          new CollectorTable.Column("TEXT_PERMISSIONS", Types.VARCHAR, 11),
          new CollectorTable.Column("OCTAL_PERMISSIONS", Types.VARCHAR, 4),
          new CollectorTable.Column("OWNER", Types.VARCHAR, 32),
          new CollectorTable.Column("GROUP", Types.VARCHAR, 32),
          new CollectorTable.Column("SIZE", Types.BIGINT, 0),
          new CollectorTable.Column("FILESYSTEM", Types.VARCHAR,                       256),
          new CollectorTable.Column("MOUNT_POINT", Types.VARCHAR,                         256),
          new CollectorTable.Column("USER_TYPE", Types.SMALLINT,            0)
      }
   };

   
   
   private static final String[] COMPATIBLE_OS = { "AIX", "HP-UX", "LINUX", "SUNOS" };
   /**
    * Only the existence of this path gates executeV2, since users come from credential providers;
    * the path is also used as the insert in error and warning messages.
    */
   private static final String DEFAULT_PASSWD = "/etc/passwd";

   private final String COLLECTOR_NAME = this.getClass().getName ();
   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
   /**
    * Derived from the runtime class name, so a subclass would look up a catalog named after
    * itself.
    */
   private final String COLLECTOR_MESSAGE_CATALOG
      = COLLECTOR_NAME + "Messages";
   private static final String EXECUTE_METHOD_NAME = "executeV2()";


   private Logger log = new Logger(this);   

   /**
    * Kept as a field, not a local: it starts at 0 and changes only when PROCESS_LDAP_INFO has
    * exactly one valid value. A later executeV2 on the same instance without that parameter
    * therefore reuses the earlier value.
    */
   private int processLDAPInfo=0; 

   public String[] getCompatibleOS ()
   {
      return COMPATIBLE_OS;
   }

   public int getReleaseNumber ()
   {
      return RELEASE;
   }

   public String getDescription ()
   {
      return DESCRIPTION;
   }

   /**
    * Builds a new Vector on each call, so a caller that changes it does not affect PARAMETERS.
    */
   public Vector getParameters ()
   {
      Vector v = new Vector ();
      v.addAll (Arrays.asList (PARAMETERS));
      return v;
   }

   /**
    * Builds fresh tables on every call; executeV2 reads their columns to produce the header row of
    * each message.
    */
   public CollectorTable[] getTables ()
   {
      CollectorTable[] ct = new CollectorTable[TABLENAME.length];
      for (int i=0; i < ct.length; i++)
      {
         ct[i] = new CollectorTable (TABLENAME[i]);
         for (int j=0; j < TABLE_DEFINITION[i].length; j++)
         {
            ct[i].addColumn (TABLE_DEFINITION[i][j]);
         }
      }
      return ct;
   }

   /**
    * Example: [" a ", null, "  "] becomes ["a"]. Each element is cast to String, so a non-String
    * entry throws ClassCastException.
    */
   private Vector removeEmptyValues (Vector v)
   {
      // Removes all null and white-space-only entries and copies 
      // all entries to the new Vector instance.

      Vector vec = new Vector ();
      for (int i=0; i < v.size (); i++)
      {
         String str = (String)v.elementAt (i);
         if (str != null)
         {
            str = str.trim ();
            if (str.length () > 0)
            {
               vec.add (str);
            }
         }
      }
      return vec;
   }

   /**
    * Joins the trimmed entries with commas and no spaces, e.g. ["755", " 644"] gives "755,644". An
    * empty vector gives null instead of "". Callers pass the output of removeEmptyValues, so no
    * element is null here.
    */
   private String buildCommaSeparatedList (Vector vec)
   {
      String str = "";
      for (int i=0; i < vec.size (); i++)
      {
         String st = ((String)vec.elementAt (i)).trim ();
         if (!str.equals (""))
         {
            str = str + ",";
         }
         str = str + st.trim ();
      }
      if (str.equals (""))
      {
         str = null;
      }
      return str;
   }

   /**
    * Checks run in a fixed order, and each early return calls exit before building a one-element
    * error array. On success the result holds one message per table: the column-name row followed
    * by one data row per user and file found.
    */
   public Message[] executeV2 ()
   {
      BufferedReader pwFile = null;
      Hashtable home = null;
      
      log.setAppendToStdout(true);
      log.logCollectorEntryInformation();
      this.entry (this,EXECUTE_METHOD_NAME);

      // Only existence is checked; the file itself is not read on this path.
      File pwFileName = new File (DEFAULT_PASSWD);
      if (! pwFileName.exists ())
      {
         this.exit (this,EXECUTE_METHOD_NAME);
         Message msgs[] = new Message[1];
         Object[] inserts = new Object[1];
         inserts[0] = DEFAULT_PASSWD;
         msgs[0] = this.errorMessage ("HCVHC0003E", COMMON_MESSAGE_CATALOG,
            "File {0} does not exist.", inserts);
         return (msgs);
      }

      // FILES is the only required parameter; an absent value, or one made only of blanks, gives
      // the missing-parameter error.
      Vector filesList = removeEmptyValues (
         this.getParameterValues (PARAM_FILES));
      if (filesList.isEmpty ())
      {
         this.exit (this,EXECUTE_METHOD_NAME);
         Message msgs[] = new Message[1];
         Object[] inserts = new Object[1];
         inserts[0] = PARAM_FILES;
         msgs[0] = this.errorMessage ("HCVHC0008E", COMMON_MESSAGE_CATALOG,
            "Required parameter {0} is missing.", inserts);
         return (msgs);
      }

      CollectorTable table[] = this.getTables ();

      Vector[] colheaders = new Vector[TABLENAME.length];
      Message msgs[] = new Message[TABLENAME.length];
      for (int i=0; i < TABLENAME.length; i++)
      {
         msgs[i] = new Message (TABLENAME[i]);
         colheaders[i] = table[i].getColumns ();
         String colnames[] = new String[colheaders[i].size ()];
         for (int j=0; j < colheaders[i].size (); j++)
         {
            colnames[j] = ((CollectorTable.Column)colheaders[i]
            .elementAt (j)).getName ();
         }
         // The header is stored as a String array in the data vector, ahead of any data row, so
         // consumers must skip index 0 when reading rows.
         msgs[i].getDataVector ().addElement (colnames);
      }

      try
      {

         Vector permParameter = removeEmptyValues (
         this.getParameterValues (PARAM_PERM));
         Vector ownerParameter = removeEmptyValues (
         this.getParameterValues (PARAM_OWNER));
         Vector groupParameter = removeEmptyValues (
         this.getParameterValues (PARAM_GROUP));
         Vector scanLocalParameter = removeEmptyValues (
         this.getParameterValues (PARAM_SCAN_LOCAL));
         Vector scanRemoteParameter = removeEmptyValues (
         this.getParameterValues (PARAM_SCAN_REMOTE));

         // Counted after blank values are removed, so extra empty entries do not cause this error.
         if (scanLocalParameter.size ()>1)      // only one value can be specifed for SCAN_LOCAL parameter!
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0010E", COMMON_MESSAGE_CATALOG,"Parameter {0} cannot have more than one value.",new Object[] {"SCAN_LOCAL"});
            return errmsg;
         }

         if (scanRemoteParameter.size () >1)      // only one value can be specifed for SCAN_REMOTE parameter!
         {
            this.exit (this,EXECUTE_METHOD_NAME);         
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0010E", COMMON_MESSAGE_CATALOG,"Parameter {0} cannot have more than one value.",new Object[] {"SCAN_REMOTE"});
            return errmsg;
         }

         // Defaults to 1 (scan) when the parameter is absent. A non-numeric value such as "yes"
         // throws NumberFormatException and is caught below; a number such as "2" parses but is
         // rejected by the range check that follows.
         int scanLocal=1;

         try
         {
            if (scanLocalParameter.size() != 0)
            {
               scanLocal = Integer.parseInt ((scanLocalParameter.elementAt(0)).toString ());
            }
         }
         catch (NumberFormatException nfe)      // SCAN_LOCAL integer conversion was not successful!
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0009E", COMMON_MESSAGE_CATALOG,"Incorrect values for parameter {0} were specified.",new Object[] {"SCAN_LOCAL"});
            return errmsg;
         }

         boolean scanLocalEnabled = true;
         if (scanLocal ==0) 
         {
            scanLocalEnabled = false;
         }
         else if (scanLocal != 1)
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0009E", COMMON_MESSAGE_CATALOG,"Incorrect values for parameter {0} were specified.",new Object[] {"SCAN_LOCAL"});
            return errmsg;
         }


         // Same rules as SCAN_LOCAL: absent means 1, only 0 or 1 is accepted.
         int scanRemote=1;
         try
         {
            if (scanRemoteParameter.size () != 0)
            {
               scanRemote = Integer.parseInt ((scanRemoteParameter.elementAt(0)).toString ());
            }
         }
         catch (NumberFormatException nfe1)      // SCAN_REMOTE integer conversion was not successful!
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0009E", COMMON_MESSAGE_CATALOG,"Incorrect values for parameter {0} were specified.",new Object[] {"SCAN_REMOTE"});
            return errmsg;
         }

         boolean scanRemoteEnabled = true;
         if (scanRemote == 0)
         {
            scanRemoteEnabled = false;
         }
         else if (scanRemote != 1)
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0009E", COMMON_MESSAGE_CATALOG,"Incorrect values for parameter {0} were specified.",new Object[] {"SCAN_REMOTE"});
            return errmsg;
         }


         // Both flags are passed to UnixFile for every file, so at least one scan kind must stay
         // on.
         if (!scanLocalEnabled && !scanRemoteEnabled)
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            Message[] errmsg = new Message[1];
            errmsg[0] = this.errorMessage ("HCVHC0015E", COMMON_MESSAGE_CATALOG,"Both the {0} and {1} parameters have been set to 0 (false). At least one must be set to 1 (true).",new Object[] {"SCAN_LOCAL", "SCAN_REMOTE"});
            return errmsg;
         }

         // A null result for an empty parameter is passed on unchanged to
         // UnixFile.getAttributesWithSize.
         String perm = buildCommaSeparatedList (permParameter);
         String owner = buildCommaSeparatedList (ownerParameter);
         String group = buildCommaSeparatedList (groupParameter);

         // get shells to be ignored
         Vector ignoredShells = removeEmptyValues (
         this.getParameterValues (PARAM_IGNORED_SHELLS));

         // get users to be ignored
         Vector ignoredUsers = removeEmptyValues (
         this.getParameterValues (PARAM_IGNORED_USERS));

         // Reused for every row and set to 1 for an LDAP user or 0 for a local one just before the
         // row is stored.
         int userType = -1;
         List ldapUsersList=null;
         
         
         // 2 - (LDAP on AIX); 1 - LDAP on all OS's except AIX. 
         String osName = System.getProperty("os.name");
         
         log.debug("osName: " + osName);

         Vector ldapParameter = removeEmptyValues (
                 this.getParameterValues (PARAM_PROCESS_LDAP_INFO));

         // With no value, processLDAPInfo keeps its current field value; with one value, only the
         // exact strings "0", "1" and "2" are accepted.
         int size = ldapParameter.size();
         
         if ( size == 1){
             String processL = ((String) ldapParameter.get(0)).trim();
             if (processL.equals("0") || processL.equals("1") || processL.equals("2")){
                  processLDAPInfo = Integer.parseInt(processL); 
             }else{
                  this.exit (this,EXECUTE_METHOD_NAME);
                  // These error paths overwrite msgs[0], which held the header message, and return
                  // the same array, so the caller gets only the error.
                  msgs[0] = this.errorMessage ("HCVHC0030E", COMMON_MESSAGE_CATALOG,"An incorrect value {0} for parameter {1} was specified.",new Object[] {processL,PARAM_PROCESS_LDAP_INFO});              
                  return msgs;
              }                   
         }else if (size > 1){
             this.exit (this,EXECUTE_METHOD_NAME);
             msgs[0] = this.errorMessage ("HCVHC0010E", COMMON_MESSAGE_CATALOG,"Parameter {0} cannot have more than one value.",new Object[] {PARAM_PROCESS_LDAP_INFO});
             return msgs;            
         }
         
               
         log.debug("ldapParameter: " + ldapParameter);
         
         LocalCredentialsProvider localCredentialsProvider = new LocalCredentialsProvider(this, false);
         List localUsersList = localCredentialsProvider.retrieveUsers(false, false);
        
         log.debug("localUsersList contains..." + ((null != localUsersList) ? localUsersList.size() : 0));

         // allUsersList is the same list object as localUsersList, so LDAP users added below land
         // in the local list too. The contains check therefore also sees LDAP users added earlier
         // in the loop, and an LDAP user equal to one already added is skipped.
         List allUsersList = localUsersList;

         // Value 1 fetches LDAP users only on systems other than AIX, and value 2 only on AIX. A
         // mismatch, such as 2 on Linux, leaves ldapUsersList null, so only local users are
         // processed.
         if (processLDAPInfo == 1 && !"AIX".equalsIgnoreCase(osName)) {
             log.debug("Retrieving LDAP users for OS: " + osName);
             LDAPCredentialsProvider ldapCredentialsProvider = new LDAPCredentialsProvider(this);
             ldapUsersList = ldapCredentialsProvider.retrieveUsers(false, false);
         }

         if (processLDAPInfo == 2 && "AIX".equalsIgnoreCase(osName)) {
             log.debug("Retrieving LDAP users for AIX");
             LDAPCredentialsProvider ldapCredentialsProvider = new LDAPCredentialsProvider(this);
             ldapUsersList = ldapCredentialsProvider.retrieveUsers(false, false);
         }
         
         log.debug("ldapUsersList contains..." +  ((null != ldapUsersList) ? ldapUsersList.size() : 0));
         if (ldapUsersList != null) { 
            // only add those users that are not in users list
            for (int i = 0; i < ldapUsersList.size(); i++) {
                  User u = (User) ldapUsersList.get(i);
                  // Equality is decided by User.equals; when an LDAP user matches a local one, the
                  // local entry wins and its row gets USER_TYPE 0.
                  if (!localUsersList.contains(u)){
                      u.setLDAPUser(true);
                      allUsersList.add(u);
                  }         
   
            }
         }   
            
         try
         {

            // Calls the private List overload. An IOException is reported as a failure to read
            // /etc/passwd, even though the users came from the credential providers.
            home = getHomeDirectories (allUsersList,ignoredShells,ignoredUsers);

         }

         catch (IOException ioe)
         {
            this.exit (this,EXECUTE_METHOD_NAME);
            this.stackTrace (ioe, this, EXECUTE_METHOD_NAME);
            msgs[0] = this.errorMessage ("HCVHC0002E",
               COMMON_MESSAGE_CATALOG,
               "An error occurred reading the file {0}.", new Object[] {DEFAULT_PASSWD});
            return msgs;
         }
         // Hashtable key order is unspecified, so the order of data rows can vary between runs.
         Enumeration keys = home.keys ();
         while (keys.hasMoreElements ())
         {
            String homedir = (String)keys.nextElement ();
            Vector users = (Vector)home.get (homedir);
            // Each element is a two-item Vector built by getHomeDirectories: the username at index
            // 0 and a Boolean LDAP flag at index 1.
            Vector[] usersArray = new Vector[users.size()];

            for (int i=0; i < usersArray.length; i++)
            {
               usersArray[i] = (Vector)users.get (i);
            }
            

            for (int j=0; j < filesList.size (); j++)
            {
               Object[] attributes = null;
               try
               {
            	  // Every home key ends with "/", so plain concatenation forms the path, e.g.
            	  // "/home/ann/" + ".profile" gives "/home/ann/.profile". Attributes are fetched
            	  // once per home and file and then shared by all users of that home.
            	  attributes = UnixFile.getAttributesWithSize(homedir+filesList.get (j), perm, owner, group,scanLocalEnabled,scanRemoteEnabled);
            	  
               }
               catch (NumberFormatException nfe)
               {
                   // A NumberFormatException affects only this file: it is logged, attributes is
                   // set to null so no row is written, and the loop goes on. If any user of this
                   // home has a name longer than 8 characters, an invalid-entry warning listing
                   // those names is logged as well.
                   this.stackTrace (nfe, this, EXECUTE_METHOD_NAME);  
                   boolean longUserExists = false;
                   Vector userList = new Vector();
                   for(int i=0; i < usersArray.length; i++){
                       String crt_user = (String)usersArray[i].get(0);
                       if (crt_user.length() >8){
                           longUserExists = true;
                           userList.add(crt_user);
                       }
                       
                   }

                  if (longUserExists == true)  {
                      this.logMessage ("HCVHC0000E", COMMON_MESSAGE_CATALOG,"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",new Object[] {COLLECTOR_NAME,EXECUTE_METHOD_NAME,nfe.getClass().getName()});
                      this.logMessage ("HCVUA0110W", COLLECTOR_MESSAGE_CATALOG, "An entry that is not valid was found in the password configuration " +
                          "file: {0}. The unrecognized entry is: {1}.",new Object[] {DEFAULT_PASSWD,  userList});
                  }
                  else{
                      this.logMessage ("HCVHC0000E", COMMON_MESSAGE_CATALOG,"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",new Object[] {COLLECTOR_NAME,EXECUTE_METHOD_NAME,nfe.getClass().getName()});      
                  }
                  attributes = null;
               }

               // A null from either UnixFile or the catch block above yields no rows for this
               // file.
               if (attributes != null)
               {
                  for (int z=0; z < usersArray.length; z++)
                  {
                     // get the filesystem data for the located file name (attributes[0])
                     Object[] fsData = FileSystem.getFSData ((attributes[0].toString ()),System.getProperty ("os.name"));
                     if (fsData == null)
                     {
                        // Three empty strings stand in for failed lookup results, so row[7] and
                        // row[8] become "" and indexing fsData does not fail.
                        fsData = new Object[3]; // size of data elements returned by getFSData method
                        fsData[0] = "";
                        fsData[1] = "";
                        fsData[2] = "";
                     }

                     // attributes[0..5] map in order to FILE, TEXT_PERMISSIONS, OCTAL_PERMISSIONS,
                     // OWNER, GROUP and SIZE; USER comes from the user entry, and FILESYSTEM and
                     // MOUNT_POINT come from fsData[1] and fsData[2].
                     Object[] row = new Object[TABLE_DEFINITION[0].length];
                     row[0] = usersArray[z].get(0);
                     row[1] = attributes[0];
                     row[2] = attributes[1];
                     row[3] = attributes[2];
                     row[4] = attributes[3];
                     row[5] = attributes[4];
                     row[6] = attributes[5];
                     row[7] = fsData[1];
                     row[8] = fsData[2];
                     if (((Boolean)usersArray[z].get(1)).booleanValue())
                    	 userType = 1;
                     else userType = 0;
                     row[9] = new Short((short)userType);
                     // Rows always go to msgs[0] because the collector defines a single table.
                     msgs[0].getDataVector ().addElement (row);
                  }
               }
            }
         }
      }
      catch (LocalizedException le)
      {
         this.exit (this,EXECUTE_METHOD_NAME);
         this.stackTrace (le, this, EXECUTE_METHOD_NAME);
         // Replaces the result array, so rows gathered before the failure are dropped and only the
         // localized error is returned.
         msgs = new Message[1];
         msgs[0] = this.errorMessage (le);
         return msgs;
      }
      catch (Exception e)
      {
         this.exit (this,EXECUTE_METHOD_NAME);
         this.stackTrace(e, this, EXECUTE_METHOD_NAME);
         // Any other exception, including runtime ones, ends the run with a generic message that
         // names only the exception class.
         msgs = new Message[1];
         msgs[0] = this.errorMessage("HCVHC0000E",
            COMMON_MESSAGE_CATALOG,
            "The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
            new Object[] {COLLECTOR_NAME, EXECUTE_METHOD_NAME, e.getClass().getName()});
         return msgs;
      }
      finally
      {
         try
         {
            if (pwFile != null)
            {
               pwFile.close ();
            }
         }
         catch (Exception E)
         {
            this.stackTrace (E, this, EXECUTE_METHOD_NAME);
         }
      }
      this.exit (this,EXECUTE_METHOD_NAME);

      return msgs;
   }
   

   /**
    * Groups users by home directory, with a trailing slash added. Each value is a Vector of
    * [username, Boolean isLDAP] entries in list order. InvalidUserEntry objects are skipped, and a
    * null list gives an empty table. Example: ann and bob, both with home /home/shared, give
    * "/home/shared/" -> [[ann,false],[bob,false]].
    */
   private Hashtable getHomeDirectories(List usersList, Vector ignoredShells, Vector ignoredUsers)throws Exception{
       
       Hashtable results = new Hashtable ();
       Vector tmpHomedirs = null;
       
       String username = "";
       String shell = "";
       String home = "";
       Vector userEntry ;
       
       this.entry (this, "getHomeDirectories");
       
       if ( null != usersList)
           for (Iterator iter=usersList.iterator();iter.hasNext();){
            User crtObject = (User) iter.next();
            if ( ! (crtObject instanceof InvalidUserEntry)){
                username = crtObject.getUserName();
                shell = crtObject.getShell();
                home = crtObject.getHome();
                boolean ldapUserEntry = crtObject.isLDAPUser();   
                
                // "/home/ann" becomes "/home/ann/", while "/" and "/home/ann/" stay as they are;
                // so every key ends with "/", which executeV2 depends on when appending file
                // names.
                if (!home.endsWith ("/") && !home.equals ("/"))
                {
                   home = home + "/";
                }
                
                log.debug("Crt user info:" + username + "||" + shell + "||" + home);
                
                // Matching is exact and case-sensitive; a user is dropped if either its shell or
                // its name appears in the matching list.
                if (vectorContainsString(ignoredShells,shell) || vectorContainsString(ignoredUsers,username)){
                    log.debug("Crt user shell or username is ignored....");                    
                }
                else{
                    userEntry = new Vector();
                    userEntry.add(username);
                    userEntry.add(new Boolean(ldapUserEntry));
                    // The first user of a home creates the Vector; later users sharing that home
                    // are appended to it, so one file lookup serves them all.
                    if (!results.containsKey(home))
                    {
                        tmpHomedirs = new Vector ();
                        tmpHomedirs.add(userEntry);
                        results.put(home,tmpHomedirs);
                    }
                    else{
                        tmpHomedirs = (Vector) results.get(home);
                        tmpHomedirs.add(userEntry);
                    }                
                }
            }else{
                log.debug( "invalid user " + crtObject );
            }       
       }
       this.exit (this, "getHomeDirectories");    
       return results;
   }
       
 
   // Checks to see if the needle string is present within the haystack vector
    private boolean vectorContainsString(Vector v, String needle){
        // A null vector counts as an empty one; a null needle would throw NullPointerException
        // once the vector has entries.
        if (null !=  v)
        for (int i=0; i< v.size(); i++){
            if (needle.equals(v.elementAt(i)))
                return true;
        }
        return false;
    }


   /**
    * Parses passwd-format text from the reader into a table that maps each home directory (ending
    * in "/") to a comma-joined list of usernames. This differs from the private overload, which
    * stores Vectors of username and LDAP flag. Blank lines and lines starting with "+" or "-" are
    * skipped without a warning.
    */
   public Hashtable getHomeDirectories (BufferedReader bR, Vector ignoredShells,
      Vector ignoredUsers) throws Exception
   {
      Hashtable results = new Hashtable ();
      String str = null;

      this.entry (this,"getHomeDirectories");

      while ((str = bR.readLine ()) != null)
      {
         str = str.trim ();
         if ((str.length () != 0) && (!str.startsWith ("+")) && (!str.startsWith ("-")))
         {
            // Counts every colon in the line; a standard seven-field line such as
            // "ann:x:100:10:Ann:/home/ann:/bin/sh" has six.
            int colons = 0;
            int offset = 0;

            // Count colons to ensure that the line contains all of the necessary fields
            while ((offset=str.indexOf (":",offset)) != -1)
            {
               colons++;
               offset++;
            }

            if (colons > 5) // valid entry in /etc/passwd must include at least six colons!
            {
               // For the example line, the shell after the last colon is "/bin/sh" and the
               // username before the first colon is "ann"; an empty shell field yields "".
               int userSeparator = str.lastIndexOf (":"); // Shell is after last colon
               String shell = str.substring (userSeparator + 1);
               String username = str.substring (0, str.indexOf (":")); // Username is substring before first colon

               if (vectorContainsString(ignoredShells,shell) || vectorContainsString(ignoredUsers,username)) continue;

               String homedir = null;
               // Searching back from just before the last colon finds the colon in front of the
               // home field, so the substring between the two is "/home/ann".
               userSeparator = str.lastIndexOf (":", userSeparator - 1);
               homedir = str.substring (userSeparator + 1, str.lastIndexOf (":"));

               if (!homedir.endsWith ("/") && !homedir.equals ("/"))
               {
                  homedir = homedir + "/";
               }

               if (!results.containsKey (homedir))
               {
                  results.put (homedir, username);
               }
               else
               {
                  // A second user sharing a home extends the value, e.g. "ann" becomes "ann,bob".
                  results.put (homedir,(String)results.get (homedir)
                  + "," + username);
               }
            }
            else
            {
               // tell the user that an invalid entry was found in /etc/passwd and the line will
               // be skipped
               this.logMessage ("HCVUA0110W", COLLECTOR_MESSAGE_CATALOG,"An entry that is not valid was found in the password configuration " +
               		 "file: {0}. The unrecognized entry is: {1}.",new Object[] {DEFAULT_PASSWD,   str});
               // Lines with fewer than six colons are logged with their full text and skipped, and
               // reading continues with the next line.
               continue;
            }
         }
      }

      this.exit (this,"getHomeDirectories");

      return results;
   }
}
