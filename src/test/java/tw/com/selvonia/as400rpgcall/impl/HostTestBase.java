/*
 * JUnit runs startHost before and stopHost after every test of a subclass. Each test therefore
 * gets a StandInHost with no programs registered, and its own AS400 pointed at that host's sign-on
 * and command ports.
 */
package tw.com.selvonia.as400rpgcall.impl;

import com.ibm.as400.access.AS400;

import org.junit.After;
import org.junit.Before;

import tw.com.selvonia.as400rpgcall.stub.StandInHost;

/**
 * Starts the stand-in host on free ports for each test, with a connection to it.
 */
public abstract class HostTestBase {

	protected StandInHost host;
	protected AS400 as400;

	@Before
	public void startHost() throws Exception {
		host = new StandInHost(0, 0);
		as400 = new AS400("localhost", "TESTER", "secret".toCharArray());
		as400.setServicePort(AS400.SIGNON, host.getSignonPort());
		as400.setServicePort(AS400.COMMAND, host.getCommandPort());
		as400.setGuiAvailable(false);
	}

	@After
	public void stopHost() throws Exception {
		// Disconnect the client first; closing the host then drops any sockets that are left.
		as400.disconnectAllServices();
		host.close();
	}

}
