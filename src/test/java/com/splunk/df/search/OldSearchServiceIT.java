/*
 * Runs a search service once for the whole class as a spark-submit child process, finds its port
 * by polling the service log for its start message, and then drives it through child Java
 * processes. Every child is started by sh, which sources bin/dfs-env.sh, points DFS_HOME at a
 * temporary folder and sets SPLUNK_HOSTNAME. The service process and its port are static: start
 * fills them before any test, each search call reads the port, and stop ends the process after the
 * last test. The tests check rows returned through dfeval and dfwhere, the end of an export whose
 * last chunk has no body, and the refusal of an unknown processor.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The old search service started as the README starts it (spark-submit, local[2]), with the search head stand-in
 * running the relay and the export command over chunked 1.0 into the service's receivers.
 */
public class OldSearchServiceIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final File ROOT = DfsTestCluster.ROOT;
	/**
	 * start polls this log for the port, and refusesAnUnknownProcessor searches it for the
	 * service's error message.
	 */
	private static final File LOG = new File(ROOT, "target/old-search-service.log");
	private static Process service;
	/**
	 * Stays 0 until the start message is found; the polling loop in start stops as soon as it is
	 * set.
	 */
	private static int port;

	/** Runs a README command line in bash after bin/dfs-env.sh, with the old programs' environment. */
	static ProcessBuilder sh(String command) throws Exception {
		File dfsHome = new File(tmp.getRoot(), "dfs-home");
		File log4j = new File(dfsHome, "spark-1.6.0-bin-hadoop2.6/conf/log4j.properties");
		// sh is called once per child process, so the log4j configuration is copied into the Spark
		// conf folder under DFS_HOME only the first time.
		if (!log4j.exists()) {
			log4j.getParentFile().mkdirs();
			Files.copy(Paths.get(ROOT.getPath(), "src/main/resources/log-dfs-search.cfg"), log4j.toPath());
		}
		// exec replaces bash with the command, so the returned Process is the command itself and
		// destroy in stop reaches it; CP and J exist only inside this shell and are expanded in
		// the command.
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", ". bin/dfs-env.sh && CP=\"target/spark-home/jars/*:target/splunk-home/bin/jars/*\" && "
				+ "J=target/splunk-home/bin/jars && exec " + command).directory(ROOT);
		pb.environment().put("DFS_HOME", dfsHome.getPath());
		pb.environment().put("SPLUNK_HOSTNAME", "127.0.0.1");
		return pb;
	}

	@BeforeClass
	public static void start() throws Exception {
		// --jars gets every jar in J except those whose name contains dfs-0, joined by commas,
		// while dfs-0.0.1.jar is passed as the application jar.
		service = sh("target/spark-home/bin/spark-submit --master 'local[2]' --conf spark.ui.enabled=false "
				+ "--class com.splunk.df.search.SplunkSparkSearchService --jars $(ls $J/*.jar | grep -v dfs-0 | paste -sd,) "
				+ "$J/dfs-0.0.1.jar").redirectErrorStream(true).redirectOutput(LOG).start();
		Pattern started = Pattern.compile("Successfully started search service on port: (\\d+)");
		// Up to 600 polls 100 ms apart, about 60 seconds, each rereading the whole log from its
		// start.
		for (int i = 0; i < 600 && port == 0; i++) {
			Thread.sleep(100);
			Matcher m = started.matcher(new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8));
			if (m.find())
				port = Integer.parseInt(m.group(1));
		}
		assertTrue("the search service did not start, see " + LOG, port > 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		service.destroy();
		// Waiting makes sure the service has exited before the class finishes.
		service.waitFor();
	}

	/** Runs the search head stand-in over the events and returns its exit code and output. */
	private static String search(String spl) throws Exception {
		File events = tmp.newFile();
		Files.write(events.toPath(), ("_time,host,x\n1460000005,web1,5\n1460000004,web2,1\n1460000003,web1,3\n"
				+ "1460000002,web3,2\n1460000001,web2,4\n").getBytes(StandardCharsets.UTF_8));
		// The SPL goes inside single quotes, so it must contain no single quote.
		ProcessBuilder pb = sh("java -cp \"$CP\" standin.ExportSearchHead " + events + " '" + spl + "'")
				.redirectError(new File(ROOT, "target/old-search-head.log"));
		pb.environment().put("SPARK_SEARCH_SERVICE_PORT", String.valueOf(port));
		Process p = pb.start();
		// The whole output is read before waitFor; the read returns once the child closes its
		// standard output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		// The exit code comes first on its own line, which is why callers test for the prefix 0 or
		// 1 followed by a newline.
		return p.exitValue() + "\n" + out;
	}

	@Test
	public void returnsTheEventsThroughDfevalAndDfwhere() throws Exception {
		// With y=x*2 the rows x=5,1,3,2,4 give y=10,2,6,4,8, and y>4 keeps x=5, 3 and 4, in their
		// input order.
		String out = search("dfeval y=x*2 | dfwhere y>4");
		assertTrue(out, out.startsWith("0\n"));
		// each chunk is a CSV header line and its rows; collect the rows as host/x/y/_time
		List<String> rows = new ArrayList<String>();
		List<String> header = null;
		for (String line : out.split("\n")) {
			// A line without a leading quote ends the chunk, so the next quoted line is read as a
			// new header.
			if (!line.startsWith("\""))
				header = null;
			else if (header == null)
				header = List.of(line.replace("\"", "").split(","));
			else {
				String[] v = line.replace("\"", "").split(",");
				// Columns are found by name in each chunk's header, so their order can differ
				// between chunks.
				rows.add(v[header.indexOf("host")] + "/" + v[header.indexOf("x")] + "/" + v[header.indexOf("y")] + "/"
						+ v[header.indexOf("_time")]);
			}
		}
		assertEquals(List.of("web1/5/10/1460000005", "web1/3/6/1460000003", "web2/4/8/1460000001"), rows);
	}

	/** splunkd's last execute chunk may have no body: the export command still ends the receivers' stream. */
	@Test
	public void theExportEndsOnALastChunkWithoutBody() throws Exception {
		File dispatch = tmp.newFolder();
		Files.write(new File(dispatch, "info.csv").toPath(), "_sid\ns1\n".getBytes(StandardCharsets.UTF_8));
		// Port 0 gives a free port on the loopback address, and a backlog of 1 is enough for the
		// single export connection.
		try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String getinfo = "{\"action\":\"getinfo\",\"searchinfo\":{\"dispatch_dir\":\"" + dispatch + "\",\"args\":[\"eventing\",\"127.0.0.1:"
					+ receiver.getLocalPort() + "\"]}}";
			String execute = "{\"action\":\"execute\",\"finished\":false}", rows = "_time,x\n1460000001,5\n";
			String last = "{\"action\":\"execute\",\"finished\":true}";
			Process p = sh("java -cp \"$CP\" com.splunk.df.search.ParallelExportProcessor")
					.redirectError(new File(ROOT, "target/old-export.log")).start();
			try (OutputStream in = p.getOutputStream()) {
				// Each chunk is a header line with the metadata and body lengths, then the
				// metadata JSON, then the body: getinfo with no body, an execute carrying two CSV
				// lines, and a final execute with finished true and a body length of 0.
				in.write(("chunked 1.0," + getinfo.length() + ",0\n" + getinfo + "chunked 1.0," + execute.length() + "," + rows.length() + "\n"
						+ execute + rows + "chunked 1.0," + last.length() + ",0\n" + last).getBytes(StandardCharsets.UTF_8));
			}
			String received;
			// accept blocks until the export process connects, and the read ends only when that
			// process closes the socket.
			try (Socket s = receiver.accept()) {
				received = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			}
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(out, 0, p.exitValue());
			assertTrue(out, out.endsWith("<EOF>"));
			assertTrue(received, received.endsWith("<EOF>\n"));
		}
	}

	@Test
	public void refusesAnUnknownProcessor() throws Exception {
		String out = search("dfeval y=x*2 | dfsort y");
		// The process exits with 1 and reports the refusal, while the service log names the
		// processor dfsort that it could not find.
		assertTrue(out, out.startsWith("1\n") && out.contains("search refused by the search service"));
		assertTrue(new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8).contains("No processor with name: dfsort found"));
	}
}
