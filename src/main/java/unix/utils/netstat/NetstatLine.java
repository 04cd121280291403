package unix.utils.netstat;

/**
 * One socket as netstat lists it. The state is empty where netstat shows none, as for UDP.
 */
public class NetstatLine
{

	final String protocol;
	final int recvQueue;
	final int sendQueue;
	final String localAddress;
	final String localPort;
	final String foreignAddress;
	final String foreignPort;
	final String state;

	NetstatLine(String protocol, int recvQueue, int sendQueue, String local, String foreign, String state)
	{
		this.protocol = protocol;
		this.recvQueue = recvQueue;
		this.sendQueue = sendQueue;
		// an address and its port split at the last ':', so "::1:631" gives "::1" and "631"
		this.localAddress = local.substring(0, local.lastIndexOf(':'));
		this.localPort = local.substring(local.lastIndexOf(':') + 1);
		this.foreignAddress = foreign.substring(0, foreign.lastIndexOf(':'));
		this.foreignPort = foreign.substring(foreign.lastIndexOf(':') + 1);
		this.state = state;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getState()
	{
		return state;
	}

}
