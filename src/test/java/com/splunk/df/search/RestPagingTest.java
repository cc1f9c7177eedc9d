/*
 * Starts a RemoteSearchServer in-process on port 18950 with two CSV indexes: small with five rows
 * and big with 50003. The tests read them back in two ways. One uses the SDK's Service and Job
 * classes with explicit pages. The other uses SplunkRestUtils.getSplunkSearchResultIterator. Both
 * tests share the server, which is stopped after the class.
 */
package com.splunk.df.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.splunk.CollectionArgs;
import com.splunk.Event;
import com.splunk.Job;
import com.splunk.JobArgs;
import com.splunk.ResultsReaderXml;
import com.splunk.Service;
import com.splunk.ServiceArgs;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RemoteSearchServer;

/** Results paged by count and offset through the SDK replacement, against the REST stand-in started in-process. */
public class RestPagingTest {
	private static final int PORT = 18950;
	private static RemoteSearchServer server;

	@BeforeClass
	public static void start() throws Exception {
		Path small = Files.createTempFile("small", ".csv"), big = Files.createTempFile("big", ".csv");
		// Host b has an empty n, which comes back as a missing field. That is why b=null appears
		// in the list below.
		Files.writeString(small, "host,n\na,1\nb,\nc,3\nd,4\ne,5\n");
		StringBuilder sb = new StringBuilder("k\n");
		// 50003 rows exceed a 50000-row page by three, so the iterator must fetch a second page of
		// three rows.
		for (int i = 0; i < 50003; i++)
			sb.append(i).append('\n');
		Files.writeString(big, sb);
		server = new RemoteSearchServer(PORT, "7.0.0", "admin", "secret", Map.of("small", small, "big", big));
		server.start();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void sdkPagesByCountAndOffset() throws Exception {
		Service service = Service.connect(args("secret"));
		assertEquals("7.0.0", service.version);
		JobArgs jobArgs = new JobArgs();
		jobArgs.setId("paging_1");
		Job job = service.getJobs().create("search index=small", jobArgs);
		assertEquals("paging_1", job.getSid());

		List<String> hosts = new ArrayList<>();
		// Offsets run 0, 2, 4, 6. The pages hold 2, 2 and 1 rows, and the empty page at offset 6
		// ends the loop.
		for (int offset = 0;; offset += 2) {
			CollectionArgs page = new CollectionArgs();
			page.setCount(2);
			page.setOffset(offset);
			ResultsReaderXml reader = new ResultsReaderXml(job.getResults(page));
			List<Event> events = new ArrayList<>();
			reader.forEach(events::add);
			if (events.isEmpty())
				break;
			// Every non-empty page must list the fields in file order, including the page that
			// holds host b, whose n is empty.
			assertEquals(List.of("host", "n"), new ArrayList<>(reader.getFields()));
			assertEquals(offset == 4 ? 1 : 2, events.size());
			for (Event e : events)
				hosts.add(e.get("host") + "=" + e.get("n"));
		}
		assertEquals(List.of("a=1", "b=null", "c=3", "d=4", "e=5"), hosts);
		assertEquals(5, job.getResultCount());

		// Only a RuntimeException counts as the refusal. fail throws an AssertionError, which this
		// catch does not swallow.
		try {
			Service.connect(args("wrong"));
			fail("a wrong password must be refused");
		} catch (RuntimeException expected) {
		}
	}

	/** SplunkRestUtils pages with the server's maxresultrows (50000), until the job is done and a page is empty. */
	@Test
	public void restUtilsReadsEveryPage() {
		Pair<String, Iterator<SearchResult>> r = SplunkRestUtils.getSplunkSearchResultIterator("127.0.0.1", PORT,
				"admin", "secret", "search index=big", Long.MAX_VALUE);
		long n = 0;
		SearchResult last = null;
		for (Iterator<SearchResult> it = r.second(); it.hasNext(); n++)
			last = it.next();
		assertEquals(50003, n);
		// Rows come back in file order, so the last k read is 50002.
		assertEquals("50002", last.getFieldValue(SearchResult.FieldMeta.newFieldMeta("k")));
	}

	private static ServiceArgs args(String password) {
		ServiceArgs a = new ServiceArgs();
		a.setUsername("admin");
		a.setPassword(password);
		a.setHost("127.0.0.1");
		a.setPort(PORT);
		a.setApp("search");
		return a;
	}
}
