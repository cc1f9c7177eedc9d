/*
 * Checks which federated execution mode the trigger mapper returns for a remote version and a
 * provider mode, reaching the mapper through reflection. mode builds a FederatedDeploymentInfo
 * that carries the provider mode. It then loads the factory's first anonymous class, builds an
 * instance with default arguments and invokes its non-public getFederatedExecutionMode. The test
 * compares each result with a fixed expected mode.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rule by which the trigger picks a federated execution mode from the remote server's version. */
public class FSHExecutionModeTest {

	@Test
	public void versionAndProviderModePickTheExecutionMode() throws Exception {
		// Some pairs differ only in the provider mode they pass. For example, 7.5.1 with a FABRIC
		// provider must still give SH_SHUFFLE, and 8.1.0 with an SH provider must give
		// SH_SHUFFLE_FROM_QUAKE.
		assertEquals(FSHSplunkExecutionType.UNDEFINED, mode("6.4.9", FSHSplunkExecutionType.UNDEFINED));
		assertEquals(FSHSplunkExecutionType.SH, mode("6.5.0", FSHSplunkExecutionType.UNDEFINED));
		assertEquals(FSHSplunkExecutionType.SH, mode("7.1.9", FSHSplunkExecutionType.SH));
		assertEquals(FSHSplunkExecutionType.SH_SHUFFLE, mode("7.2.0", FSHSplunkExecutionType.UNDEFINED));
		assertEquals(FSHSplunkExecutionType.SH_SHUFFLE, mode("7.5.1", FSHSplunkExecutionType.FABRIC));
		assertEquals(FSHSplunkExecutionType.FABRIC, mode("8.0.0", FSHSplunkExecutionType.UNDEFINED));
		assertEquals(FSHSplunkExecutionType.FABRIC, mode("8.2.3", FSHSplunkExecutionType.FABRIC));
		assertEquals(FSHSplunkExecutionType.SH_SHUFFLE_FROM_QUAKE, mode("8.1.0", FSHSplunkExecutionType.SH));
	}

	/** Calls the trigger mapper's getFederatedExecutionMode (the mapper is an anonymous class of the factory). */
	private static FSHSplunkExecutionType mode(String version, FSHSplunkExecutionType providerMode) throws Exception {
		FederatedDeploymentInfo dInfo = new FederatedDeploymentInfo("127.0.0.1", 8089, "p1", "u", "pw", "search", 0,
				providerMode, 5L);
		// The lookup depends on the mapper staying the first anonymous class declared in
		// FSHTriggerDDFactory. If another anonymous class comes before it, the class found here is
		// a different one.
		Class<?> mapper = Class.forName(FSHTriggerDDFactory.class.getName() + "$1");
		Constructor<?> ctor = mapper.getDeclaredConstructors()[0];
		// Long parameters get 0L and all others get null, so the call works only while
		// getFederatedExecutionMode reads nothing these arguments would set. A parameter of
		// another primitive type would make newInstance throw IllegalArgumentException.
		Object[] args = new Object[ctor.getParameterCount()];
		for (int i = 0; i < args.length; i++)
			args[i] = ctor.getParameterTypes()[i] == long.class ? 0L : null;
		ctor.setAccessible(true);
		Method m = mapper.getDeclaredMethod("getFederatedExecutionMode", SplunkReleaseVersion.class,
				FederatedDeploymentInfo.class);
		m.setAccessible(true);
		return (FSHSplunkExecutionType) m.invoke(ctor.newInstance(args), new SplunkReleaseVersion(version), dInfo);
	}
}
