import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for the game's score server, listening on this machine only. It keeps each
 * player's best score in memory: /score checks the request's checksum, keeps the best and
 * answers "<rank> <count>"; /community lists the scores, a header line then rank, nick and
 * score on three lines each.
 * Run: java stubs/ScoreServer.java [port]   (the port in src/main/resources/p.txt is 8077)
 */
public class ScoreServer {

	// uid -> nick and best score, in the order they first came
	private static final Map<String, String> nicks = new LinkedHashMap<>();
	private static final Map<String, Integer> scores = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/score", ScoreServer::score);
		server.createContext("/community", ScoreServer::community);
		server.start();
		System.out.println("score server listening on 127.0.0.1:" + port);
	}

	private static synchronized void score(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String uid = query.get("uid"), nick = query.get("nick"), score = query.get("score");
		if (uid == null || nick == null || score == null || !score.matches("\\d{1,9}")) {
			reply(exchange, 400, "bad request");
			return;
		}
		// the game's checksum: crc-32 over uid, nick and score
		CRC32 crc = new CRC32();
		crc.update((uid + nick + score).getBytes(StandardCharsets.UTF_8));
		if (!String.valueOf(crc.getValue()).equals(query.get("checksum"))) {
			reply(exchange, 403, "bad checksum");
			return;
		}
		nicks.put(uid, nick);
		scores.merge(uid, Integer.parseInt(score), Math::max);
		reply(exchange, 200, rank(scores.get(uid)) + " " + scores.size());
	}

	private static synchronized void community(HttpExchange exchange) throws IOException {
		List<String> uids = new ArrayList<>(nicks.keySet());
		uids.sort((a, b) -> scores.get(b) - scores.get(a));
		StringBuilder page = new StringBuilder("En iyi puanlar\n");
		for (String uid : uids)
			page.append(rank(scores.get(uid))).append('\n').append(nicks.get(uid)).append('\n').append(scores.get(uid)).append('\n');
		reply(exchange, 200, page.toString());
	}

	/** one more than the players with a better score */
	private static int rank(int score) {
		int rank = 1;
		for (int other : scores.values())
			if (other > score)
				rank++;
		return rank;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
