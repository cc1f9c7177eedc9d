// Stand-in for the search head and its search peers, which are not rebuilt here: it sends one search to the DFS
// master, plays the peers of each remote search from CSV files (it does not run their query text), and prints the
// DFS-phase results. Written from the protocol code in src/main/java (DFSearchDispatcher, DFSSearchExecutor,
// NIOSearchResultsReceiverManager, SplunkSearchResultsIterator, ChunkToDispatch).
//
//   search-head.sh [--sid S] [--peers-per-search N] <masterPort> <ast.json> <settings.json> <peer.csv>...
//
// Remote search i (in the order of remoteSearches) gets the next N peer files; N defaults to the number of files
// divided by the number of remote searches. Results go to stdout as CSV, the status (SRI) rows to stderr.
package standin;

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHead {

	public static void main(String[] argv) throws Exception {
		LinkedList<String> args = new LinkedList<>(Arrays.asList(argv));
		String sid = "sh" + System.currentTimeMillis();
		int perSearch = 0;
		while (!args.isEmpty() && args.peek().startsWith("--")) {
			String opt = args.poll();
			if (opt.equals("--sid")) sid = args.poll();
			else if (opt.equals("--peers-per-search")) perSearch = Integer.parseInt(args.poll());
			else throw new IllegalArgumentException("unknown option " + opt);
		}
		if (args.size() < 4) {
			System.err.println("usage: search-head.sh [--sid S] [--peers-per-search N] <masterPort> <ast.json> <settings.json> <peer.csv>...");
			System.exit(2);
		}
		int masterPort = Integer.parseInt(args.poll());
		JSONObject ast = new JSONObject(read(args.poll()));
		JSONObject request = new JSONObject(read(args.poll()));
		List<String> peers = new ArrayList<>();
		for (String file : args) peers.add(read(file)); // read first: a DFC waits long for peers that never come

		// DFS_NEW_REQUEST to the master: the settings plus sid and AST; the dispatch folder must exist first
		String shName = request.optString("SplunkServerName", "sh1");
		request.put("sid", sid).put("SplunkServerName", shName).put("splunkVersion", request.optString("splunkVersion", "7.2.0"));
		request.put("dfsjob", new JSONObject().put("sources", new JSONArray().put(ast)));
		JSONObject server = request.getJSONObject("splunkConf").getJSONObject("server");
		if (server.optString("spark_home").isEmpty()) server.put("spark_home", System.getenv("SPARK_HOME"));
		Files.createDirectories(Paths.get(System.getenv("SPLUNK_HOME"), "var/run/splunk/dispatch", sid));
		String ack;
		try (Socket master = new Socket("127.0.0.1", masterPort)) {
			send(master, "DFS_NEW_REQUEST," + request + "\n");
			ack = new BufferedReader(new InputStreamReader(master.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
		if (ack == null || !ack.startsWith("ACK,") && !ack.startsWith("ACK_WARN,")) fail("master: " + ack);
		String[] hostPort = ack.split(",")[1].split(":");

		// DFS_NEW_SRCH to the coordinator
		try (Socket dfc = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
			InputStream in = dfc.getInputStream();
			JSONObject search = new JSONObject().put("sid", sid).put("SplunkServerName", shName).put("user", "admin")
					.put("DfcIpAddress", "").put("dfs_meta_phase_exec_timeout", 60)
					.put("sri", "remote_log_download_mode,is_saved_search\ndisabled,0\n")
					.put("dfsjob", new JSONObject().put("sources", new JSONArray().put(ast)));
			send(dfc, "DFS_NEW_SRCH," + search + "\n");
			String reply = readLine(in);
			if (reply == null || !reply.startsWith("ACK,")) fail("coordinator: " + reply);
			JSONObject info = new JSONObject(reply.substring(4)).getJSONObject("dfsInfo");
			System.err.println("dfsSearch: " + info.getString("dfsSearch") + "\ncolumnOrder: " + info.opt("columnOrder"));

			// play the peers of each remote search, then RUN_SEARCH with the number of peers per remote sid
			JSONArray remoteSids = info.getJSONArray("remoteSID"), remoteSearches = info.getJSONArray("remoteSearches");
			int n = remoteSids.length();
			if (perSearch == 0) perSearch = n == 0 ? 0 : peers.size() / n;
			JSONArray splunkPeers = new JSONArray();
			for (int i = 0; i < n; i++) {
				String query = remoteSearches.getString(i);
				System.err.println("remote search " + remoteSids.getString(i) + ": " + query);
				List<String> mine = peers.subList(Math.min(i * perSearch, peers.size()), Math.min((i + 1) * perSearch, peers.size()));
				for (String peer : mine) playPeer(query, "remote_" + shName + "_" + remoteSids.getString(i), peer);
				splunkPeers.put(remoteSids.getString(i) + ":" + mine.size());
			}
			send(dfc, "RUN_SEARCH " + new JSONObject().put("splunkpeers", splunkPeers).put("KeepAliveMaxTime", 60)
					.put("MaxNumKeepAlive", 10) + "\n");
			System.exit(readResults(new DataInputStream(in), info.optJSONArray("columnOrder")) ? 0 : 1);
		}
	}

	/**
	 * Sends a peer's rows to the receivers named by the last rdout of the query: with Hash partitioning by the
	 * hash of the partition keys, otherwise all to one receiver; each receiver gets one chunk marked query-finished.
	 */
	static void playPeer(String query, String remoteSid, String peer) throws IOException {
		String rdout = query.substring(query.lastIndexOf("rdout "));
		Matcher hp = Pattern.compile("hostports=\"([^\"]*)\"").matcher(rdout);
		Matcher keys = Pattern.compile("partitionkeys=\"([^\"]*)\"").matcher(rdout);
		if (!hp.find()) throw new IllegalStateException("no hostports in " + rdout);
		String[] receivers = hp.group(1).split(",");
		List<String> keyFields = rdout.contains("partitioning=Hash") && keys.find() ? Arrays.asList(keys.group(1).split(",")) : List.of();
		List<String> header;
		List<List<CSVRecord>> parts = new ArrayList<>();
		for (int r = 0; r < receivers.length; r++) parts.add(new ArrayList<>());
		try (CSVParser csv = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new StringReader(peer))) {
			header = csv.getHeaderNames();
			for (CSVRecord row : csv) {
				StringBuilder key = new StringBuilder();
				for (String k : keyFields) key.append(row.isMapped(k.trim()) ? row.get(k.trim()) : "").append('\0');
				parts.get(keyFields.isEmpty() ? Math.floorMod(peer.hashCode(), receivers.length)
						: Math.floorMod(key.toString().hashCode(), receivers.length)).add(row);
			}
		}
		for (int r = 0; r < receivers.length; r++) {
			StringWriter body = new StringWriter();
			List<CSVRecord> rows = parts.get(r);
			if (!rows.isEmpty()) {
				CSVPrinter printer = CSVFormat.DEFAULT.withHeader(header.toArray(new String[0])).print(body);
				for (CSVRecord row : rows) printer.printRecord(row);
				printer.flush();
			}
			byte[] chunk = String.format("splunk 345622,%s,1,%d\n%s", remoteSid, rows.size(), body).getBytes(StandardCharsets.UTF_8);
			String[] h = receivers[r].trim().split(":");
			try (Socket s = new Socket(h[0], Integer.parseInt(h[1]))) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(chunk.length);
				out.write(chunk);
				out.flush();
			}
		}
	}

	/**
	 * Reads the result frames up to the end marker; prints the rows (header once: the union of columns, those of
	 * the column order first) to stdout and each status row to stderr. False when the search reported an error.
	 */
	static boolean readResults(DataInputStream in, JSONArray columnOrder) throws IOException {
		LinkedHashSet<String> columns = new LinkedHashSet<>(), seen = new LinkedHashSet<>();
		List<Map<String, String>> rows = new ArrayList<>();
		boolean ok = true;
		while (true) {
			byte[] len = new byte[4];
			try {
				in.readFully(len);
			} catch (EOFException e) { // an error report closes the socket without the end marker
				break;
			}
			int size = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (size == 0) break;
			byte[] frame = new byte[size];
			in.readFully(frame);
			int nl = indexOf(frame, (byte) '\n');
			String[] head = new String(frame, 0, nl, StandardCharsets.UTF_8).split(",");
			int sriBytes = Integer.parseInt(head[1].trim()), srBytes = Integer.parseInt(head[2].trim());
			String sri = new String(frame, nl + 1, Math.min(sriBytes, size - nl - 1), StandardCharsets.UTF_8);
			try (CSVParser csv = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new StringReader(sri))) {
				for (CSVRecord r : csv) {
					Map<String, String> status = r.toMap();
					if ("ERROR".equals(status.get("msgType"))) ok = false;
					System.err.println("sri: " + status);
					if (status.containsKey("msg")) break;
				}
			}
			if (srBytes == 0) continue;
			String results = new String(frame, nl + 1 + sriBytes, srBytes, StandardCharsets.UTF_8);
			try (CSVParser csv = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new StringReader(results))) {
				seen.addAll(csv.getHeaderNames());
				for (CSVRecord r : csv) rows.add(r.toMap());
			}
		}
		for (int i = 0; columnOrder != null && i < columnOrder.length(); i++)
			if (seen.contains(columnOrder.getString(i))) columns.add(columnOrder.getString(i));
		columns.addAll(seen);
		if (columns.isEmpty()) return ok;
		CSVPrinter out = CSVFormat.DEFAULT.withHeader(columns.toArray(new String[0])).print(System.out);
		for (Map<String, String> row : rows) {
			List<String> values = new ArrayList<>();
			for (String c : columns) values.add(row.getOrDefault(c, ""));
			out.printRecord(values);
		}
		out.flush();
		return ok;
	}

	static void send(Socket s, String line) throws IOException {
		s.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().flush();
	}

	/** One line read byte by byte, so the frames after it stay in the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; line.write(b)) if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
		return line.toString(StandardCharsets.UTF_8);
	}

	static int indexOf(byte[] a, byte b) {
		for (int i = 0; i < a.length; i++) if (a[i] == b) return i;
		return a.length;
	}

	static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}

	static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
