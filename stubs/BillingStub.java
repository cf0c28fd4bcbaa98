// BillingStub: a stand-in for the operator's billing service and its WAP gateway, which cannot be
// had here. It takes requests as the gateway does (the path sent to the gateway's address, the
// billing host in the X-Online-Host header), logs each one to stdout, answers a purchase request
// with a 302 whose Location ends in "uaStr=" (so the handset's Downloader appends its model), and
// answers the redirected request. It ALWAYS answers UNPAID: it never activates the game.
// Run: java stubs/BillingStub.java [port]   (default 8172; listens on 127.0.0.1 only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BillingStub {
	static final String[] KEYS = { "cpid", "channelid", "appid", "price" };

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8172;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", BillingStub::handle);
		server.start();
		System.out.println("billing stub on 127.0.0.1:" + port + " (always UNPAID)");
	}

	static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("X-Online-Host");
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ " X-Online-Host: " + host);
		Map<String, String> params = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		String error = host == null ? "no X-Online-Host (not sent through the gateway)"
				: !ex.getRequestMethod().equals("GET") ? "not a GET" : null;
		for (String key : KEYS)
			if (error == null && !params.containsKey(key))
				error = "missing " + key;
		if (error != null) {
			reply(ex, 400, "BAD REQUEST: " + error);
		} else if (!params.containsKey("uaStr")) {
			ex.getResponseHeaders().set("Location", "http://" + host + path + "?" + query + "&uaStr=");
			System.out.println("  -> 302 asking for the handset model");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else {
			System.out.println("  purchase " + params + " -> UNPAID");
			reply(ex, 200, "UNPAID");
		}
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		if (code != 200)
			System.out.println("  -> " + code + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
