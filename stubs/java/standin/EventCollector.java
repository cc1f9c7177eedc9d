// Stand-in for the HTTP event collector (the outside server's HEC endpoint) that the instrumentation posts to:
//
//   java -cp 'target/splunk-home/bin/jars/*' standin.EventCollector <port> <token> <events file>
//
// It serves plain HTTP on 127.0.0.1:<port>, any path. A POST whose "Authorization: Splunk <token>" header does not
// carry the token is refused with 403 (and a line on stdout). Otherwise the body is read as JSON objects one per
// line (the format of the HttpEventCollectorSender replacement, stubs/SDK-REST.md §4); each one is appended as it
// came to the events file, one per line, and the reply is 200 {"text":"Success","code":0}. A body that is not such
// JSON gets 400 and nothing is written.
package standin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EventCollector {

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: EventCollector <port> <token> <events file>");
			System.exit(2);
		}
		String authorization = "Splunk " + args[1];
		String file = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				// A missing header is also refused with 403 here, where HEC answers 401 "Token is
				// required" (code 2).
				if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					System.out.println("refused a post with a wrong token (403)");
					reply(exchange, 403, "{\"text\":\"Invalid token\",\"code\":4}");
					return;
				}
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				List<String> events = new ArrayList<>();
				try {
					for (String line : body.split("\n")) {
						if (line.isBlank())
							continue;
						new JSONObject(line); // throws when the line is not one JSON object
						events.add(line.strip());
					}
				} catch (JSONException e) {
					reply(exchange, 400, "{\"text\":\"Invalid data format\",\"code\":6}");
					return;
				}
				try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
					for (String event : events)
						out.write(event + "\n");
				}
				// An empty body also gets 200 here, where HEC answers 400 "No data" (code 5).
				reply(exchange, 200, "{\"text\":\"Success\",\"code\":0}");
			}
		});
		server.start(); // one thread handles the requests in turn, so the appends do not interleave
		System.out.println("event collector on 127.0.0.1:" + args[0] + ", events to " + file);
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
