/*
 * Tests the NetstatV1 collector through RunCollector against TCP sockets it opens on IPv4 and IPv6
 * loopback and a UDP socket on IPv4, each bound to a port the system picks. Rows are picked out by
 * protocol and local port, so other sockets on the machine do not disturb the checks. Row columns
 * follow Netstat.touaNetstatV1Message. One test runs the collector in a separate JVM whose PATH
 * finds a netstat that always fails.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import host.RunCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs NetstatV1 through the runner on sockets the test opens on loopback.
 */
public class NetstatV1Test
{

	private ServerSocketChannel tcp4;
	private ServerSocketChannel tcp6;
	private DatagramChannel udp;

	@Before
	public void openSockets() throws Exception
	{
		// IPv4 sockets of their own: Java's plain sockets are IPv6 ones, which netstat lists as tcp6
		tcp4 = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
		// Port 0 lets the system choose a free port; port() reads back which one.
		tcp6 = ServerSocketChannel.open(StandardProtocolFamily.INET6).bind(new InetSocketAddress("::1", 0));
		udp = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
	}

	/**
	 * Returns the port as a String, because NetstatLine keeps ports as text.
	 */
	private static String port(java.nio.channels.NetworkChannel channel) throws Exception
	{
		return String.valueOf(((InetSocketAddress) channel.getLocalAddress()).getPort());
	}

	@After
	public void closeSockets() throws Exception
	{
		tcp4.close();
		tcp6.close();
		udp.close();
	}

	private static Message[] run(String... params) throws Exception
	{
		String[] args = new String[params.length + 1];
		args[0] = "unix.any.NetstatV1";
		System.arraycopy(params, 0, args, 1, params.length);
		Message[] msgs = RunCollector.load(args).executeV2();
		// Every run, data or error, is expected to give exactly one message.
		assertEquals(1, msgs.length);
		return msgs;
	}

	private static List<Object[]> rows(String... params) throws Exception
	{
		Message[] msgs = run(params);
		// A null message id marks a data result; row 0 holds the titles and is skipped.
		assertNull(msgs[0].getText(), msgs[0].getMessageId());
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 1; i < msgs[0].getDataVector().size(); i++)
		{
			rows.add((Object[]) msgs[0].getDataVector().get(i));
		}
		return rows;
	}

	/** The row of the socket with this local port and protocol, or null. */
	private static Object[] find(List<Object[]> rows, String protocol, String port)
	{
		for (Object[] row : rows)
		{
			// Column 0 is the protocol and column 5 the local port; the first matching row is
			// returned.
			if (row[0].equals(protocol) && row[5].equals(port))
			{
				return row;
			}
		}
		return null;
	}

	private static void assertError(String id, String... params) throws Exception
	{
		Message[] msgs = run(params);
		assertEquals(msgs[0].getText(), id, msgs[0].getMessageId());
	}

	@Test
	public void listsTheOpenSocketsOfBothFamilies() throws Exception
	{
		List<Object[]> rows = rows();
		assertArrayEquals(new Object[]
		{ "tcp", 0, 0, "127.0.0.1", null, port(tcp4), "0.0.0.0", null, "*", "LISTEN" },
				find(rows, "tcp", port(tcp4)));
		assertArrayEquals(new Object[]
		{ "tcp6", 0, 0, null, "::1", port(tcp6), null, "::", "*", "LISTEN" },
				find(rows, "tcp6", port(tcp6)));
		assertArrayEquals(new Object[]
		{ "udp", 0, 0, "127.0.0.1", null, port(udp), "0.0.0.0", null, "*", "" },
				find(rows, "udp", port(udp)));
	}

	@Test
	public void protocolAndStateKeepTheMatchingSockets() throws Exception
	{
		// Protocol and state values are expected to match regardless of case, and PROTOCOL=UDP may
		// also keep udp6 rows.
		List<Object[]> udpRows = rows("PROTOCOL=UDP");
		assertNotNull(find(udpRows, "udp", port(udp)));
		for (Object[] row : udpRows)
		{
			assertTrue(((String) row[0]).startsWith("udp"));
		}

		List<Object[]> tcpRows = rows("PROTOCOL=tcp");
		assertNotNull(find(tcpRows, "tcp", port(tcp4)));
		assertNotNull(find(tcpRows, "tcp6", port(tcp6)));
		assertNull(find(tcpRows, "udp", port(udp)));

		List<Object[]> listening = rows("STATE=listen");
		assertNotNull(find(listening, "tcp6", port(tcp6)));
		for (Object[] row : listening)
		{
			assertEquals("LISTEN", row[9]);
		}

		// both given, a socket must match both
		assertNull(find(rows("PROTOCOL=udp", "STATE=LISTEN"), "tcp", port(tcp4)));
	}

	@Test
	public void aFailedNetstatGivesItsErrorMessage() throws Exception
	{
		// the runner in a JVM of its own, whose PATH finds a netstat that fails
		File bin = Files.createTempDirectory("netstat").toFile();
		File netstat = new File(bin, "netstat");
		Files.write(netstat.toPath(), "#!/bin/sh\nexit 1\n".getBytes());
		netstat.setExecutable(true);
		// Runs host.RunCollector with the classpath location RunCollector was loaded from, so the
		// child can load the same classes.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				RunCollector.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
				"host.RunCollector", "unix.any.NetstatV1");
		// The temporary directory is searched first, so its netstat wins, and its exit status 1
		// leads to HCVHC0012E.
		pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
		Process p = pb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// the log goes to standard output too, before the result
		String last = null;
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = out.readLine()) != null;)
		{
			last = line;
		}
		p.waitFor();
		netstat.delete();
		bin.delete();
		// The collector's result is expected as the last line, starting with the message id.
		assertTrue(last, last.startsWith("HCVHC0012E "));
	}

	@Test
	public void resolveAddressesGivesNames() throws Exception
	{
		// RESOLVE_ADDRESSES=1 runs netstat with --numeric-ports instead of -n, so addresses become
		// names while ports stay numbers and find still works.
		Object[] row = find(rows("RESOLVE_ADDRESSES=1"), "tcp", port(tcp4));
		assertFalse("127.0.0.1".equals(row[3]));
		assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), row[3]);
	}

	@Test
	public void badParametersGiveOneErrorMessage() throws Exception
	{
		// Expected error ids: a flag that is not 0 or 1, a flag given twice, and a PROTOCOL value
		// outside the allowed set.
		assertError("HCVHC0009E", "RESOLVE_ADDRESSES=2");
		assertError("HCVHC0010E", "RESOLVE_ADDRESSES=0", "RESOLVE_ADDRESSES=1");
		assertError("HCVHC0030E", "PROTOCOL=tcp", "PROTOCOL=icmp");
	}

}
