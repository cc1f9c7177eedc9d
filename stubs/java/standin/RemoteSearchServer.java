// Stand-in for a remote search server's REST API (the HTTPS management port that federated search reaches
// through the outside SDK), serving exactly the wire format of stubs/SDK-REST.md. It does not run query text:
// a job's results are the rows of the CSV file given at start for the dataset (index) its search names.
//
//   remote-search-server.sh <port> <version> <user>:<password> <index>=<rows.csv>...
//
// HTTPS on 127.0.0.1 with a self-signed certificate made at start (port 0 picks a free port); login with the
// given account; server/info reports <version>; search/ast turns `search k=v ... [| stats <aggs> [by f,...]]`
// into the AST JSON of stubs/AST-JSON.md; jobs are created with the requested id. When a job carries
// `workers`/`dfsWorkers` (shuffle modes) or `fshScaledInfo` (fabric mode), the server itself pushes the rows to
// those receivers in the rdin chunk format, one chunk per receiver marked query-finished.
package standin;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class RemoteSearchServer {
	private static final Pattern INDEX = Pattern.compile("index\\s*=\\s*\"?([^\\s\"|\\]()]+)");
	private static final Pattern TERM = Pattern.compile("([A-Za-z_][\\w.]*)=(\"[^\"]*\"|[^\\s\"]+)");
	private static final Pattern AGGREGATE = Pattern.compile("(\\w+)(?:\\((\\w*)\\))?");

	/** Rows of a dataset: the CSV header and one list of values per row. */
	record Table(List<String> fields, List<List<String>> rows) {
	}

	/** A search job: its rows, and its state as the status request reports it. */
	static class Job {
		final String sid;
		final Table table;
		final long started = System.currentTimeMillis();
		volatile String state = "RUNNING";
		volatile String error;
		volatile long ended;

		Job(String sid, Table table) {
			this.sid = sid;
			this.table = table;
		}
	}

	private final String version, user, password;
	private final Map<String, Table> datasets;
	private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
	private final Map<String, Job> jobs = new ConcurrentHashMap<>();
	private final HttpsServer server;

	public RemoteSearchServer(int port, String version, String user, String password, Map<String, Path> csvFiles)
			throws Exception {
		this.version = version;
		this.user = user;
		this.password = password;
		datasets = new HashMap<>();
		for (Map.Entry<String, Path> e : csvFiles.entrySet())
			datasets.put(e.getKey(), readCsv(e.getValue()));
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !args[2].contains(":")) {
			System.err.println("usage: remote-search-server.sh <port> <version> <user>:<password> <index>=<rows.csv>...");
			System.exit(2);
		}
		Map<String, Path> files = new HashMap<>();
		for (int i = 3; i < args.length; i++)
			files.put(args[i].substring(0, args[i].indexOf('=')), Paths.get(args[i].substring(args[i].indexOf('=') + 1)));
		String[] account = args[2].split(":", 2);
		RemoteSearchServer s = new RemoteSearchServer(Integer.parseInt(args[0]), args[1], account[0], account[1], files);
		System.out.println("remote search server " + args[1] + " listening on 127.0.0.1:" + s.start());
	}

	/** Starts serving; returns the bound port. */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A PKCS12 key made by the JDK's keytool in a temporary file that is deleted once loaded. */
	private static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("standin-cert");
		Path store = dir.resolve("key.p12");
		char[] pass = UUID.randomUUID().toString().toCharArray();
		try {
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore",
					store.toString(), "-storepass", new String(pass), "-keypass", new String(pass))
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} finally {
			Files.deleteIfExists(store);
			Files.deleteIfExists(dir);
		}
	}

	private static Table readCsv(Path file) throws IOException {
		try (CSVParser csv = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(Files.newBufferedReader(file))) {
			List<List<String>> rows = new ArrayList<>();
			for (CSVRecord r : csv) {
				List<String> row = new ArrayList<>();
				r.forEach(row::add);
				rows.add(row);
			}
			return new Table(csv.getHeaderNames(), rows);
		}
	}

	// ---- HTTP routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/services/|^/servicesNS/[^/]+/[^/]+/", "");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> args = form(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (method.equals("POST") && path.equals("auth/login")) {
				args.putAll(form(body));
				if (!user.equals(args.get("username")) || !password.equals(args.get("password"))) {
					reply(ex, 401, "{\"messages\":[{\"type\":\"WARN\",\"text\":\"Login failed\"}]}");
					return;
				}
				String key = UUID.randomUUID().toString();
				sessionKeys.add(key);
				reply(ex, 200, new JSONObject().put("sessionKey", key).toString());
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Only a session key from auth/login is accepted, sent as "Splunk <key>". A real
			// server also accepts basic authentication and Bearer tokens.
			if (auth == null || !auth.startsWith("Splunk ") || !sessionKeys.contains(auth.substring(7))) {
				reply(ex, 401, "{\"messages\":[{\"type\":\"ERROR\",\"text\":\"Not logged in\"}]}");
				return;
			}
			if (method.equals("GET") && path.equals("server/info")) {
				// Only the version is reported. A real server's info entry carries many more
				// fields, such as its server name and build.
				reply(ex, 200, entry(null, new JSONObject().put("version", version)).toString());
			} else if (method.equals("POST") && path.equals("search/ast")) {
				try {
					reply(ex, 200, ast(new JSONObject(body).getString("spl")).toString());
				} catch (IllegalArgumentException e) {
					reply(ex, 400, new JSONObject().put("messages", new JSONArray().put(
							new JSONObject().put("type", "ERROR").put("text", e.getMessage()))).toString());
				}
			} else if (method.equals("GET") && path.equals("configs/conf-limits")) {
				// The limits entry is fixed at maxresultrows 50000. A real server reads the
				// restapi stanza from its limits.conf.
				reply(ex, 200, entry("restapi", new JSONObject().put("maxresultrows", "50000")).toString());
			} else if (method.equals("POST") && path.equals("search/jobs")) {
				args.putAll(form(body));
				reply(ex, 201, new JSONObject().put("sid", createJob(args).sid).toString());
			} else if (path.startsWith("search/jobs/")) {
				// A results request with no count parameter gets count 0, which resultsXml treats
				// as all rows from offset. A real server's results endpoint defaults count to 100.
				String[] parts = path.substring("search/jobs/".length()).split("/");
				Job job = jobs.get(parts[0]);
				if (job == null)
					reply(ex, 404, "{\"messages\":[{\"type\":\"ERROR\",\"text\":\"Unknown sid\"}]}");
				else if (parts.length == 1 && method.equals("GET"))
					reply(ex, 200, status(job).toString());
				else if (parts.length == 2 && parts[1].equals("results") && method.equals("GET"))
					reply(ex, 200, resultsXml(job, Integer.parseInt(args.getOrDefault("count", "0")),
							Integer.parseInt(args.getOrDefault("offset", "0"))));
				else if (parts.length == 2 && parts[1].equals("control") && method.equals("POST")) {
					if ("cancel".equals(form(body).get("action")) && job.state.equals("RUNNING"))
						fail(job, "Search was cancelled");
					reply(ex, 200, "{}");
				} else
					reply(ex, 404, "{}");
			} else {
				reply(ex, 404, "{\"messages\":[{\"type\":\"ERROR\",\"text\":\"Not found\"}]}");
			}
		} catch (Exception e) {
			reply(ex, 500, new JSONObject().put("messages", new JSONArray().put(
					new JSONObject().put("type", "ERROR").put("text", e.toString()))).toString());
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> m = new HashMap<>();
		if (encoded == null || encoded.isEmpty())
			return m;
		for (String kv : encoded.split("&")) {
			int eq = kv.indexOf('=');
			m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject entry(String name, JSONObject content) {
		JSONObject e = new JSONObject().put("content", content);
		if (name != null)
			e.put("name", name);
		return new JSONObject().put("entry", new JSONArray().put(e));
	}

	// ---- search/ast

	/** The AST of `search k=v ...`, optionally followed by `| stats <aggregates> [by f1, f2]`. */
	static JSONObject ast(String spl) {
		String[] commands = spl.trim().split("\\s*\\|\\s*");
		if (commands.length > 2 || !commands[0].matches("search(\\s.*)?"))
			throw new IllegalArgumentException("Only `search k=v ... [| stats ...]` is understood here: " + spl);
		JSONArray terms = new JSONArray();
		String rest = commands[0].substring("search".length()).trim();
		Matcher t = TERM.matcher(rest);
		int end = 0;
		while (t.find() && rest.substring(end, t.start()).isBlank()) {
			terms.put(new JSONObject().put("type", "compare").put("field", t.group(1)).put("op", "=")
					.put("value", t.group(2).replaceAll("^\"|\"$", "")));
			end = t.end();
		}
		if (!rest.substring(end).isBlank())
			throw new IllegalArgumentException("Not a k=v search term: " + rest.substring(end).trim());
		JSONObject search = new JSONObject().put("command", "search");
		if (terms.length() == 1)
			search.put("predicate", terms.get(0));
		else if (terms.length() > 1)
			search.put("predicate", new JSONObject().put("type", "and").put("args", terms));
		if (commands.length == 1)
			return search;
		Matcher stats = Pattern.compile("stats\\s+(.+?)(?:\\s+by\\s+(.+))?").matcher(commands[1]);
		if (!stats.matches())
			throw new IllegalArgumentException("Only `stats` may follow the search: " + commands[1]);
		JSONArray aggregates = new JSONArray();
		List<String> tokens = Arrays.asList(stats.group(1).trim().split("[\\s,]+"));
		for (int i = 0; i < tokens.size(); i++) {
			Matcher m = AGGREGATE.matcher(tokens.get(i));
			if (!m.matches())
				throw new IllegalArgumentException("Not an aggregate: " + tokens.get(i));
			JSONObject f = new JSONObject().put("type", "function").put("name", m.group(1));
			if (m.group(2) != null && !m.group(2).isEmpty())
				f.put("args", new JSONArray().put(new JSONObject().put("type", "field").put("name", m.group(2))));
			if (i + 2 < tokens.size() && tokens.get(i + 1).equals("as")) {
				f.put("as", tokens.get(i + 2));
				i += 2;
			}
			aggregates.put(f);
		}
		JSONObject node = new JSONObject().put("command", "stats").put("aggregates", aggregates)
				.put("sources", new JSONArray().put(search));
		if (stats.group(2) != null)
			node.put("by", new JSONArray(Arrays.asList(stats.group(2).trim().split("[\\s,]+"))));
		return node;
	}

	// ---- jobs

	/** A job over the rows of the datasets its search names with index=...; none named fails the job. */
	private Job createJob(Map<String, String> args) {
		String search = args.getOrDefault("search", "");
		String sid = args.containsKey("id") ? args.get("id") : "standin_" + System.nanoTime();
		Table rows = null;
		for (Matcher m = INDEX.matcher(search); m.find();) {
			Table t = datasets.get(m.group(1));
			if (t == null)
				continue;
			if (rows == null)
				rows = new Table(t.fields(), new ArrayList<>());
			else if (!rows.fields().equals(t.fields()))
				throw new IllegalStateException("Datasets of one search must have the same columns");
			rows.rows().addAll(t.rows());
		}
		Job job = new Job(sid, rows == null ? new Table(List.of(), List.of()) : rows);
		jobs.put(sid, job);
		System.out.println("job " + sid + ": " + search);
		if (rows == null) {
			fail(job, "No dataset on this server for search: " + search);
		} else if (args.containsKey("workers") || args.containsKey("dfsWorkers") || args.containsKey("fshScaledInfo")) {
			new Thread(() -> push(job, args), "push-" + sid).start();
		} else {
			finish(job, "DONE", null);
		}
		return job;
	}

	private static void fail(Job job, String error) {
		finish(job, "FAILED", error);
	}

	private static void finish(Job job, String state, String error) {
		job.error = error;
		job.ended = System.currentTimeMillis();
		job.state = state;
	}

	private static JSONObject status(Job job) {
		String state = job.state;
		int n = job.table.rows().size();
		JSONArray messages = new JSONArray();
		if (job.error != null)
			messages.put(new JSONObject().put("type", "ERROR").put("text", job.error));
		// scanCount, eventCount and resultCount all equal the job's row count, where a real server
		// counts them separately. searchProviders always names the single peer standin-peer rather
		// than the real search peers.
		return entry(job.sid, new JSONObject().put("dispatchState", state).put("isDone", !state.equals("RUNNING"))
				.put("isFailed", state.equals("FAILED")).put("scanCount", n).put("eventCount", n).put("resultCount", n)
				.put("runDuration", ((job.ended > 0 ? job.ended : System.currentTimeMillis()) - job.started) / 1000.0).put("messages", messages)
				.put("searchProviders", new JSONArray().put("standin-peer")));
	}

	/** One page of results: count 0 means all from offset. */
	private static String resultsXml(Job job, int count, int offset) {
		List<List<String>> rows = job.table.rows();
		int to = count <= 0 ? rows.size() : Math.min(rows.size(), offset + count);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results preview=\"0\">\n");
		if (offset >= to)
			return sb.append("</results>\n").toString();
		sb.append("<meta><fieldOrder>");
		for (String f : job.table.fields())
			sb.append("<field>").append(xml(f)).append("</field>");
		sb.append("</fieldOrder></meta>\n");
		for (int i = offset; i < to; i++) {
			sb.append("<result offset=\"").append(i).append("\">");
			List<String> row = rows.get(i);
			for (int c = 0; c < row.size(); c++)
				if (!row.get(c).isEmpty())
					sb.append("<field k=\"").append(xml(job.table.fields().get(c))).append("\"><value><text>")
							.append(xml(row.get(c))).append("</text></value></field>");
			sb.append("</result>\n");
		}
		return sb.append("</results>\n").toString();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- pushing rows to the receivers

	/**
	 * Shuffle modes: the rows go round-robin to the `workers`/`dfsWorkers` receivers under the job's sid. Fabric
	 * mode: for each remote search of `fshScaledInfo`, the rows go to the hostports of its last rdout (by the hash
	 * of the partition keys when it partitions by Hash) under `remote_<that search's sid>`, as the server's peers
	 * name what they send.
	 */
	private static void push(Job job, Map<String, String> args) {
		try {
			if (args.containsKey("fshScaledInfo")) {
				JSONObject info = new JSONObject(args.get("fshScaledInfo")).getJSONObject("fshScaledInfo");
				JSONArray sids = info.getJSONArray("remoteSID"), searches = info.getJSONArray("remoteSearches");
				for (int i = 0; i < sids.length(); i++) {
					String query = searches.getString(i), rdout = query.substring(query.lastIndexOf("rdout "));
					System.out.println("remote search " + sids.getString(i) + ": " + query);
					Matcher hp = Pattern.compile("hostports=\"([^\"]*)\"").matcher(rdout);
					Matcher keys = Pattern.compile("partitionkeys=\"([^\"]*)\"").matcher(rdout);
					if (!hp.find())
						throw new IllegalStateException("No hostports in " + rdout);
					List<String> by = rdout.contains("partitioning=Hash") && keys.find()
							? Arrays.asList(keys.group(1).split("\\s*,\\s*")) : List.of();
					send(job.table, "remote_" + sids.getString(i), hp.group(1).split("\\s*,\\s*"), by);
				}
			} else {
				String workers = args.containsKey("workers") ? args.get("workers") : args.get("dfsWorkers");
				send(job.table, job.sid, workers.split("\\s*,\\s*"), List.of());
			}
			finish(job, "DONE", null);
		} catch (Exception e) {
			fail(job, "Sending results to the receivers failed: " + e);
		}
	}

	/** One chunk per receiver, `splunk 345622,<sid>,1,<rows>` then the CSV, with a big-endian length before it. */
	private static void send(Table table, String sid, String[] receivers, List<String> hashKeys) throws IOException {
		List<List<List<String>>> parts = new ArrayList<>();
		for (String r : receivers)
			parts.add(new ArrayList<>());
		List<List<String>> rows = table.rows();
		for (int i = 0; i < rows.size(); i++) {
			StringBuilder key = new StringBuilder();
			for (String k : hashKeys)
				key.append(table.fields().contains(k) ? rows.get(i).get(table.fields().indexOf(k)) : "").append('\0');
			parts.get(Math.floorMod(hashKeys.isEmpty() ? i : key.toString().hashCode(), receivers.length)).add(rows.get(i));
		}
		for (int r = 0; r < receivers.length; r++) {
			StringWriter body = new StringWriter();
			if (!parts.get(r).isEmpty()) {
				CSVPrinter printer = CSVFormat.DEFAULT.withHeader(table.fields().toArray(new String[0])).print(body);
				printer.printRecords(parts.get(r));
				printer.flush();
			}
			System.out.println("push " + sid + ": " + parts.get(r).size() + " rows to " + receivers[r]);
			byte[] chunk = String.format("splunk 345622,%s,1,%d\n%s", sid, parts.get(r).size(), body)
					.getBytes(StandardCharsets.UTF_8);
			String[] h = receivers[r].split(":");
			try (Socket s = new Socket(h[0], Integer.parseInt(h[1]))) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(chunk.length);
				out.write(chunk);
				out.flush();
			}
		}
	}
}
