/*
 * Starts one test cluster for the whole class and closes it afterwards, then sends the master the
 * request strings a search head would and checks the literal replies. The first test covers
 * cluster info, port reservation, cancelling and an unknown request. The second launches
 * coordinators with a single slot: a repeated sid reuses its coordinator, while a new sid is
 * refused until that slot is freed.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The DFS master started as the README starts it, answering the search head's requests. */
public class DFSMasterIT {
	private static DfsTestCluster cluster;

	@BeforeClass
	public static void start() throws Exception {
		cluster = new DfsTestCluster(7277, 9350);
	}

	@AfterClass
	public static void stop() throws Exception {
		cluster.close();
	}

	@Test
	public void answersClusterInfoReservePortAndCancel() throws Exception {
		String server = String.format("{\"splunkConf\":{\"server\":{\"spark_master_host\":\"127.0.0.1\",\"spark_master_webui_port\":%d,"
				+ "\"spark_master_connect_timeout\":5}}}", cluster.webUiPort);
		String info = cluster.request("DFS_SPARK_CLUSTER_INFO," + server);
		assertTrue(info, info.startsWith("ACK,"));
		// substring(4) drops the "ACK," prefix, leaving the JSON with the free cores and memory.
		JSONObject free = new JSONObject(info.substring(4));
		assertEquals(2, free.getInt("cores.total"));
		assertEquals(4096, free.getInt("memory.total"));
		// Replacing the web UI port with 1 leaves the master nothing to reach, so it answers
		// ACK_FAIL.
		assertEquals("ACK_FAIL", cluster.request("DFS_SPARK_CLUSTER_INFO," + server.replace(String.valueOf(cluster.webUiPort), "1")));

		int first = Integer.parseInt(cluster.request("DFS_RESERVE_PORT,dfc1"));
		int second = Integer.parseInt(cluster.request("DFS_RESERVE_PORT,dfc1"));
		assertTrue(first >= 19000 && first <= 28999 && second >= 19000 && second <= 28999);
		assertNotEquals(first, second);

		assertEquals("ACK,DFS_CANCEL_SEARCH,none", cluster.request("DFS_CANCEL_SEARCH,{\"sid\":\"none\"}"));
		assertEquals("", cluster.request("NO_SUCH_REQUEST"));
	}

	@Test
	public void launchesOneCoordinatorPerSidWithinTheSlots() throws Exception {
		JSONObject req = cluster.settings("it_sid1", 1, 17800);
		req.getJSONObject("splunkConf").getJSONObject("limits.conf").getJSONObject("dfs").put("dfc_num_slots", 1);
		String ack = cluster.request("DFS_NEW_REQUEST," + req);
		// no licensed vCPUs: the launch is acknowledged with a warning
		assertTrue(ack, ack.startsWith("ACK_WARN,127.0.0.1:"));
		int dfcPort = Integer.parseInt(ack.split(",")[1].split(":")[1]);
		assertEquals("dfc.running", DfsTestCluster.request(dfcPort, "DFS_COORDINATOR_STATUS"));
		assertEquals("ACK,127.0.0.1:" + dfcPort, cluster.request("DFS_NEW_REQUEST," + req));

		cluster.settings("it_sid2", 1, 17800);
		// put changes the sid on the same request object, which keeps dfc_num_slots at 1; the
		// retries below send it again.
		String other = cluster.request("DFS_NEW_REQUEST," + req.put("sid", "it_sid2"));
		assertTrue(other, other.startsWith("ACK_FAIL,Cannot start any more DFCs"));

		DfsTestCluster.request(dfcPort, "DFS_SHUTDOWN,2");
		// the master forgets the sid once the coordinator has gone, which frees the slot
		for (int i = 0; i < 50 && other.startsWith("ACK_FAIL"); i++) {
			// Retries up to 50 times at 200 ms intervals, about 10 seconds in total, until the
			// freed slot lets the launch through.
			Thread.sleep(200);
			other = cluster.request("DFS_NEW_REQUEST," + req);
		}
		assertTrue(other, other.startsWith("ACK_WARN,127.0.0.1:"));
		DfsTestCluster.request(Integer.parseInt(other.split(",")[1].split(":")[1]), "DFS_SHUTDOWN,2");
	}
}
