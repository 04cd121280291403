/*
 * Gathers the host's netstat entries for IPv4 and then IPv6 and returns them as rows of the single
 * UNIX_NETSTAT_V1 table, optionally narrowed by the PROTOCOL and STATE parameters. executeV2
 * delegates to internalExecute. internalExecute builds a title row from the columns that getTables
 * derives from TABLE_DEFINITION. It then cleans and validates the parameters, and runs
 * Netstat.gather, filter and touaNetstatV1Message once per IP version, collecting rows into one
 * shared vector. Any parameter error or exception replaces the normal result with an error message
 * instead of partial data.
 */
package unix.any;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import unix.utils.netstat.Netstat;
import unix.utils.netstat.NetstatLine;

public class NetstatV1 extends CollectorV2
{

	private static final int RELEASE = 3;

	/**
	 * Table names and TABLE_DEFINITION are indexed in parallel: TABLE_DEFINITION[i] lists the
	 * columns of TABLENAME[i], and with one table every data row goes into msg[0].
	 */
	private static final String TABLENAME[] =
	{ "UNIX_NETSTAT_V1" };

	private static final String DESCRIPTION = 
			"Description: Collects a list of currently listening TCP and UDP ports. \n" + 
			"Command: netstat \n" + 
			"Default Parameters: RESOLVE_ADDRESSES \n" + 
			"Default value(s): 0(false)";

	private static final String PARAMETERS[] =
	{ "RESOLVE_ADDRESSES", "PROTOCOL", "STATE" };

	private static final String COMPATIBLE_OS[] =
	{ "LINUX", "SUNOS", "HP-UX", "AIX" };

	/**
	 * The order of these columns fixes the order of the title row that internalExecute writes
	 * first into the message.
	 */
	private static final CollectorTable.Column TABLE_DEFINITION[][] =
		{
			{
				new CollectorTable.Column("PROTOCOL", Types.VARCHAR, 12),
				new CollectorTable.Column("RECV_QUEUE", Types.INTEGER, 0),
				new CollectorTable.Column("SEND_QUEUE", Types.INTEGER, 0),
				new CollectorTable.Column("IPV4_LOCAL_ADDRESS", Types.VARCHAR, 128),
				new CollectorTable.Column("IPV6_LOCAL_ADDRESS", Types.VARCHAR, 128),
				new CollectorTable.Column("LOCAL_PORT", Types.VARCHAR, 32),
				new CollectorTable.Column("IPV4_FOREIGN_ADDRESS", Types.VARCHAR, 128),
				new CollectorTable.Column("IPV6_FOREIGN_ADDRESS", Types.VARCHAR, 128),
				new CollectorTable.Column("FOREIGN_PORT", Types.VARCHAR, 32),
				new CollectorTable.Column("STATE", Types.VARCHAR, 32)}};

	private Logger log = new Logger(this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.jac.CollectorV1#getCompatibleOS()
	 */
	public String[] getCompatibleOS()
	{

		return COMPATIBLE_OS;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.jac.Collector#getReleaseNumber()
	 */
	public int getReleaseNumber()
	{
		return RELEASE;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.jac.Collector#getDescription()
	 */
	public String getDescription()
	{
		return DESCRIPTION;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.jac.Collector#getParameters()
	 */
	public Vector getParameters()
	{

		// Copies the names into a new Vector on every call, so a caller that edits the result
		// leaves PARAMETERS untouched.
		Vector v = new Vector();
		v.addAll(Arrays.asList(PARAMETERS));
		return v;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.jac.CollectorV2#getTables()
	 */
	public CollectorTable[] getTables()
	{
		// Builds fresh table objects on each call, adding columns in TABLE_DEFINITION order.
		CollectorTable output[] = new CollectorTable[TABLENAME.length];

		for (int i = 0; i < TABLENAME.length; i++)
		{
			output[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++)
			{
				output[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return output;
	}

	/**
	 * Purpose: intenal executeV2() method
	 * 
	 * @return Message[]
	 */
	public Message[] internalExecute()
	{
		Vector columns[] = null;
		Message msg[] = null;
		CollectorTable[] output = null;

		entry(this, "internalExecute");

		/*
		 * Create the Messages and supporting objects and initialize the titles
		 */
		output = getTables();
		columns = new Vector[TABLENAME.length];
		msg = new Message[TABLENAME.length];

		for (int x = 0; x < TABLENAME.length; x++)
		{

			msg[x] = new Message(TABLENAME[x]);
			columns[x] = output[x].getColumns();

			String titleRow[] = new String[columns[x].size()];
			for (int y = 0; y < columns[x].size(); y++)
			{
				titleRow[y] = ((CollectorTable.Column) columns[x].elementAt(y)).getName();
			}
			// The title row is the first element of the data vector; collected rows are appended
			// after it.
			msg[x].getDataVector().addElement(titleRow);
		}

		try
		{
			// ----------------------------------------------------------------
			// Get the parameters
			// ----------------------------------------------------------------
			// get RESOLVE_ADDRESSES parameter
			boolean resolve_addresses = false;

			Vector vResolveAddresses = getParameterValues("RESOLVE_ADDRESSES");
			// ---drop null and empty RESOLVE_ADDRESSES values
			for (int i = 0; i < vResolveAddresses.size(); i++)
			{
				// After a removal the next element shifts into index i, so i is stepped back to
				// check it too; for ["", "", "1"] both blanks are removed and only "1" remains.
				if (vResolveAddresses.elementAt(i) == null || vResolveAddresses.elementAt(i).equals(""))
				{
					vResolveAddresses.remove(i);
					i--;
				}
			}

			// get PROTOCOL parameter
			Vector vProtocol = getParameterValues("PROTOCOL");
			// ---drop null and empty PROTOCOL values
			for (int i = 0; i < vProtocol.size(); i++)
			{
				if (vProtocol.elementAt(i) == null || vProtocol.elementAt(i).equals(""))
				{
					vProtocol.remove(i);
					i--;

				}
			}

			// get STATE parameter
			Vector vState = getParameterValues("STATE");
			// ---drop null and empty STATE values
			for (int i = 0; i < vState.size(); i++)
			{
				if (vState.elementAt(i) == null || vState.elementAt(i).equals(""))
				{
					vState.remove(i);
					i--;
				}
			}

			// ---validate the parameters
			// resolve_addresses parameter
			if (!vResolveAddresses.isEmpty())
			{
				// Only one non-empty value is allowed; a second value rejects the whole run with
				// HCVHC0010E.
				if (vResolveAddresses.size() > 1)
				{
					exit(this, "executeV2");
					return new Message[] { errorMessage(
							"HCVHC0010E",
							"com.ibm.jac.msg.CollectorMessages",
							"Parameter {0} cannot have more than one value.",
							new Object[]
							{ "RESOLVE_ADDRESSES" }) };
				}
				else
				{
					// Only the exact strings "1" and "0" are accepted, so a value such as "true"
					// returns HCVHC0009E.
					if (vResolveAddresses.elementAt(0).equals("1"))
					{
						resolve_addresses = true;
					}
					else if (vResolveAddresses.elementAt(0).equals("0"))
					{
						resolve_addresses = false;
					}
					else
					{
						exit(this, "executeV2");
						return new Message[] { errorMessage(
								"HCVHC0009E",
								"com.ibm.jac.msg.CollectorMessages",
								"Incorrect values for parameter {0} were specified.",
								new Object[]
								{ "RESOLVE_ADDRESSES" }) };
					}
				}
			}

			// the protocol parameter
			Vector allowedTypes = new Vector();

			if (!vProtocol.isEmpty())
			{
				// Values are checked case-insensitively but stored in their given case. The first
				// value that is not tcp, udp or sctp aborts collection with HCVHC0030E naming that
				// value.
				for (int i = 0, numVals = vProtocol.size(); i < numVals; i++)
				{
					String protocol = (String) vProtocol.elementAt(i);

					if ((protocol.equalsIgnoreCase("tcp"))
							|| (protocol.equalsIgnoreCase("udp"))
							|| (protocol.equalsIgnoreCase("sctp")))
					{
						allowedTypes.add(protocol);
					}
					else
					{
						exit(this, "executeV2");

						return new Message[] { errorMessage(
								"HCVHC0030E",
								"com.ibm.jac.msg.CollectorMessages",
								"An incorrect value {0} for parameter {1} was specified.",
								new Object[]
								{ protocol, "PROTOCOL" }) };
					}
				}

			}

			// ----------------------------------------------------------------
			// Call the Netstat Utility
			// ----------------------------------------------------------------
			/*
			 * Call netstat to gather the information
			 */
			Netstat ns = new Netstat(this);
			NetstatLine nsout[] = null, nsflt[] = null;
			// ----------------------------------------------------------------
			// data result rows Vector
			// ----------------------------------------------------------------
			Vector<Object[]> dataRowsV2 = new Vector<Object[]>();
			// ---------------------------------------------------------------------------------------------
			// Handle IPV4 netstat information (IP version id 1)
			// ---------------------------------------------------------------------------------------------
			log.debug("Trying to get ports from IPv4...");
			// The resolve flag chosen above is passed to both gather calls.
			nsout = ns.gather(resolve_addresses, 1);
			log.debug("Done geting ports from IPv4, " + nsout.length + " connection(s) found");
			// ----------------------------------------------------------------
			// filter data according to PROTOCOL and STATE parameters
			// ----------------------------------------------------------------
			nsflt = filter(allowedTypes, vState, nsout);
			// Converts the kept lines into row arrays tagged with the IP version id and appends
			// them to dataRowsV2, so IPv4 rows come before IPv6 rows.
			ns.touaNetstatV1Message(nsflt, 1, dataRowsV2);

			// ---------------------------------------------------------------------------------------------
			// Handle IPV6 netstat information (IP version id 2)
			// ---------------------------------------------------------------------------------------------
			log.debug("Trying to get ports from IPv6...");
			nsout = ns.gather(resolve_addresses, 2);
			log.debug("Done geting ports from IPv6, " + nsout.length + " connection(s) found");
			// ----------------------------------------------------------------
			// filter data according to PROTOCOL and STATE parameters
			// ----------------------------------------------------------------
			nsflt = filter(allowedTypes, vState, nsout);
			ns.touaNetstatV1Message(nsflt, 2, dataRowsV2);

			// Fill-in messages
			Iterator<Object[]> data = dataRowsV2.iterator();
			while (data.hasNext())
			{
				// Every collected row is appended after the title row in the single table's
				// message.
				msg[0].getDataVector().addElement(data.next());
			}

		}
		catch (CollectorException ce)
		{
			// A CollectorException from either gather replaces the result with its error message.
			log.warn("Collector exception while getting ports: " + ce.toString());
			ce.logMessage(this, "executeV2");
			// msg is replaced by the exception's error messages, so the title row and any rows
			// already built are dropped; the method then exits normally.
			msg = CollectorException.createErrorMessagesFromException(this, ce);
		}
		catch (Exception e)
		{
			stackTrace(e, this, "executeV2");
			exit(this, "executeV2");
			// Any other exception returns HCVHC0000E carrying the exception's class name instead
			// of its message.
			return new Message[] { errorMessage("HCVHC0000E", "com.ibm.jac.msg.CollectorMessages",
					"The {0} collector encountered an exception in the executeV2 method."
							+ " The following exception was not handled: {2}", new Object[]
					{ "unix.any.NetstatV1", "executeV2", e.getClass().getName() }) };
		}

		exit(this, "executeV2");

		return msg;
	}

	/*
	 * Keeps the lines whose protocol starts with one of the allowed types
	 * and whose state is one of the requested states; a filter that is not
	 * given keeps every line.
	 */
	private NetstatLine[] filter(Vector allowedTypes, Vector vState, NetstatLine[] lines)
	{
		// With neither filter given, the input array itself is returned unchanged.
		boolean doFilter = false;

		if (allowedTypes != null && allowedTypes.size() > 0)
		{
			doFilter = true;
			// lower-case the protocol filters so they match the lower-cased protocol names
			int t = allowedTypes.size();
			int i = 0;
			while (i < t)
			{
				// Taking from the front and appending at the back t times keeps the original
				// order, so ["TCP","udp"] becomes ["tcp","udp"].
				allowedTypes.addElement(((String) allowedTypes.remove(0)).toLowerCase());
				i++;
			}
		}

		if (vState != null && vState.size() > 0)
		{
			doFilter = true;
		}

		if (!doFilter)
		{
			return lines;
		}
		ArrayList<NetstatLine> al = new ArrayList<NetstatLine>();

		for (int i = 0; i < lines.length; i++)
		{
			// Matching is by prefix, so a line whose protocol reads "TCP6" lowers to "tcp6" and is
			// kept by the filter "tcp".
			String protocol = lines[i].getProtocol().toLowerCase();
			boolean protocolMatched = false;

			// When no protocol filter was given this loop does not run, and the isEmpty test below
			// lets every line through.
			for (int j = 0; j < allowedTypes.size(); j++)
			{
				if (protocol.startsWith((String) allowedTypes.get(j)))
				{
					protocolMatched = true;
					break;
				}

			}
			// A line passes only if both its protocol and its state match, so the two parameters
			// narrow the result together.
			if (!protocolMatched && !allowedTypes.isEmpty())
			{
				continue;
			}
			// the protocol matched, check the state
			String state = lines[i].getState();
			// An empty state list accepts any state. Otherwise the line's state must equal one of
			// the values ignoring case; a null state never matches, because equalsIgnoreCase(null)
			// is false.
			boolean stateMatched = vState.isEmpty();
			for (int j = 0; j < vState.size(); j++)
			{
				if (((String) vState.get(j)).equalsIgnoreCase(state))
				{
					stateMatched = true;
				}
			}
			if (stateMatched)
			{
				al.add(lines[i]);
			}
		}

		// Copies the kept lines into an array in their original order.
		NetstatLine[] fLines = new NetstatLine[al.size()];

		int i = 0;
		for (Iterator it = al.iterator(); it.hasNext(); i++)
		{
			fLines[i] = (NetstatLine) it.next();
		}

		return fLines;
	}

	public Message[] executeV2()
	{
		// Logs the collector's entry information before running, then returns either
		// internalExecute's messages or error messages built from any exception that escapes it.
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();

		try
		{
			// ---call the internal method
			return internalExecute();
		}
		catch (Exception e)
		{
			stackTrace(e, this, "executeV2");
			// use the exception message
			return CollectorException.createErrorMessagesFromException(this, e);
		}
	}

}
