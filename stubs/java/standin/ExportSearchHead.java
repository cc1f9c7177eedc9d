// Stand-in for the search head's side of the old search service protocol, which is not rebuilt here: it runs
// the relay SparkSearchProvider and the export command ParallelExportProcessor as the search head would (children on
// this class path, stdin/stdout), asks the relay to prepare the search, feeds the export command a CSV of events in
// "chunked 1.0" (getinfo with the receivers, then execute chunks), and prints the event chunks the relay brings back.
// Written from the protocol code in src/main/java (SparkSearchProvider, ParallelExportProcessor).
//
//   java standin.ExportSearchHead <events.csv> "<spl>" [rows per execute chunk, default 2]
//
// The CSV holds one event per line under a header line with _time (whole seconds); <spl> is what follows
// PREPARE_FOR_SEARCH, e.g. "dfeval y=x*2 | dfwhere y>4". Ends with exit code 1 when the service refuses the search.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportSearchHead {

	public static void main(String[] args) throws Exception {
		List<String> csv = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
		String spl = args[1];
		int rowsPerChunk = args.length > 2 ? Integer.parseInt(args[2]) : 2;

		Process relay = start("com.splunk.df.search.SparkSearchProvider");
		BufferedReader fromRelay = reader(relay);
		Writer toRelay = writer(relay);
		String line = fromRelay.readLine();
		if (!"SEARCH_PROVIDER_STARTED".equals(line))
			fail("relay did not start: " + line, relay);
		send(toRelay, "PREPARE_FOR_SEARCH " + spl + "\n");
		String receivers = fromRelay.readLine();
		// On <ABORT_SEARCH> from the service the relay ends without a reply.
		if (receivers == null || receivers.startsWith("<ERROR>"))
			fail("search refused by the search service" + (receivers == null ? "" : ": " + receivers), relay);
		System.out.println("receivers: " + receivers);

		Path dispatch = Files.createTempDirectory("dispatch");
		Files.write(dispatch.resolve("info.csv"), ("_sid,_search\n" + dispatch.getFileName() + ",\"" + spl + "\"\n")
				.getBytes(StandardCharsets.UTF_8));
		Process export = start("com.splunk.df.search.ParallelExportProcessor");
		BufferedReader fromExport = reader(export);
		Writer toExport = writer(export);
		JSONArray exportArgs = new JSONArray().put("eventing");
		for (String receiver : receivers.split(","))
			exportArgs.put(receiver);
		chunk(toExport, new JSONObject().put("action", "getinfo").put("searchinfo",
				new JSONObject().put("dispatch_dir", dispatch.toString()).put("args", exportArgs)), "");
		System.out.println("export getinfo: " + readChunk(fromExport));

		send(toRelay, "RUN_SEARCH\n");
		Thread feeder = new Thread(() -> {
			try {
				for (int i = 1; i < csv.size(); i += rowsPerChunk) {
					boolean last = i + rowsPerChunk >= csv.size();
					StringBuilder rows = new StringBuilder(csv.get(0)).append('\n');
					for (String row : csv.subList(i, Math.min(i + rowsPerChunk, csv.size())))
						rows.append(row).append('\n');
					chunk(toExport, new JSONObject().put("action", "execute").put("finished", last), rows.toString());
					System.out.println("export execute: " + readChunk(fromExport).trim());
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		feeder.start();

		// Frames: "splunkToSpark 20160406,<action code>,<lengths of lookup code, start time, info csv, data>" and
		// the four parts; each is acknowledged, action code 1 (the last chunk) with the end of the search.
		while ((line = fromRelay.readLine()) != null) {
			if (!line.startsWith("splunkToSpark ")) {
				System.out.println(line);
				continue;
			}
			String[] h = line.split(",");
			String lookupCode = read(fromRelay, h[2]), startTime = read(fromRelay, h[3]);
			read(fromRelay, h[4]);
			String data = read(fromRelay, h[5]);
			System.out.println("chunk (action code " + h[1] + ", lookup code " + lookupCode + ", start time " + startTime + "):");
			System.out.println(data);
			send(toRelay, h[1].equals("1") ? "<SPLUNK_SEARCH_ENDED>\n" : "<SPLUNK_SEARCH_IN_PROGRESS>\n");
		}
		feeder.join();
		System.out.println("export exit code " + export.waitFor() + ", relay exit code " + relay.waitFor());
	}

	private static Process start(String mainClass) throws IOException {
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), mainClass).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	private static BufferedReader reader(Process p) {
		return new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
	}

	private static Writer writer(Process p) {
		return new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
	}

	private static void send(Writer w, String text) throws IOException {
		w.write(text);
		w.flush();
	}

	/** Writes "chunked 1.0,<metadata length>,<body length>\n", the metadata JSON and the body. */
	private static void chunk(Writer w, JSONObject metadata, String body) throws IOException {
		String meta = metadata.toString();
		send(w, "chunked 1.0," + meta.getBytes(StandardCharsets.UTF_8).length + ","
				+ body.getBytes(StandardCharsets.UTF_8).length + "\n" + meta + body);
	}

	/** Reads one "chunked 1.0" reply: metadata and body. */
	private static String readChunk(BufferedReader r) throws IOException {
		String header = r.readLine();
		if (header == null || !header.startsWith("chunked 1.0,"))
			throw new IOException("not a chunked 1.0 reply: " + header);
		String[] h = header.split(",");
		return read(r, h[1]) + read(r, h[2]);
	}

	private static String read(BufferedReader r, String length) throws IOException {
		char[] buf = new char[Integer.parseInt(length)];
		for (int n = 0, got; n < buf.length; n += got)
			if ((got = r.read(buf, n, buf.length - n)) < 0)
				throw new IOException("stream ended inside a chunk");
		return new String(buf);
	}

	private static void fail(String message, Process relay) throws InterruptedException {
		System.out.println(message);
		relay.destroy();
		relay.waitFor();
		System.exit(1);
	}
}
