package unix.utils.netstat;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lists the TCP and UDP sockets of one address family with net-tools' netstat.
 */
public class Netstat
{

	private final CollectorV2 collector;

	public Netstat(CollectorV2 collector)
	{
		this.collector = collector;
	}

	/**
	 * Runs netstat for all TCP and UDP sockets, listening and connected, of IPv4 (ipVersion 1) or
	 * IPv6 (ipVersion 2). Addresses are resolved to names when resolveAddresses is true; ports stay
	 * numbers.
	 */
	public NetstatLine[] gather(boolean resolveAddresses, int ipVersion) throws CollectorException
	{
		collector.entry(this, "gather");
		List<String> command = new ArrayList<String>();
		command.add("netstat");
		command.add("-a");
		command.add("--tcp");
		command.add("--udp");
		command.add("--wide");
		command.add("-A");
		command.add(ipVersion == 1 ? "inet" : "inet6");
		command.add(resolveAddresses ? "--numeric-ports" : "-n");

		List<NetstatLine> lines = new ArrayList<NetstatLine>();
		int status;
		try
		{
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// the first two lines are the title and the column headers
			for (int n = 0; (line = reader.readLine()) != null; n++)
			{
				String[] f = line.trim().split("\\s+");
				if (n >= 2 && f.length >= 5)
				{
					lines.add(new NetstatLine(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f[4],
							f.length > 5 ? f[5] : ""));
				}
			}
			status = p.waitFor();
		}
		catch (Exception e)
		{
			throw failure(command, e.toString());
		}
		finally
		{
			collector.exit(this, "gather");
		}
		if (status != 0)
		{
			throw failure(command, "exit status " + status);
		}
		return lines.toArray(new NetstatLine[lines.size()]);
	}

	private static CollectorException failure(List<String> command, String reason)
	{
		return new CollectorException("HCVHC0012E", "com.ibm.jac.msg.CollectorMessages",
				"The command {0} failed: {1}.", new Object[]
				{ String.join(" ", command), reason });
	}

	/**
	 * Appends one row per line in the column order of the UNIX_NETSTAT_V1 table; the addresses go
	 * to the IPV4_ columns for ipVersion 1 and to the IPV6_ columns for ipVersion 2.
	 */
	public void touaNetstatV1Message(NetstatLine[] lines, int ipVersion, Vector<Object[]> rows)
	{
		for (int i = 0; i < lines.length; i++)
		{
			NetstatLine l = lines[i];
			boolean v4 = ipVersion == 1;
			rows.add(new Object[]
			{ l.protocol, Integer.valueOf(l.recvQueue), Integer.valueOf(l.sendQueue),
					v4 ? l.localAddress : null, v4 ? null : l.localAddress, l.localPort,
					v4 ? l.foreignAddress : null, v4 ? null : l.foreignAddress, l.foreignPort, l.state });
		}
	}

}
