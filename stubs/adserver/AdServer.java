//Stand-in for the Dataspin ad server, which can't be had here: serves ads.example (see stubs/hosts) on 127.0.0.1 port 80,
//decrypts each request with MCrypt, records it, and answers as the library expects. Started in-process by the tests and the example.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.fennotia.dataspinads.MCrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AdServer {
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
	
	private final HttpServer server;
	private final boolean hasAd;
	private int lastImpressionId;
	
	public AdServer(boolean hasAd) throws IOException {
		this.hasAd = hasAd;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	//Requests of one action, in the order received
	public List<JSONObject> received(String action) {
		List<JSONObject> requests = new ArrayList<JSONObject>();
		for (JSONObject request : received.toArray(new JSONObject[0]))
			if (request.optString("action").equals(action))
				requests.add(request);
		return requests;
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestURI().getPath().equals("/ad.png")
				? Files.readAllBytes(Paths.get("stubs/ad.png"))
				: answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private synchronized String answer(String query) {
		try {
			String json = new String(new MCrypt().decrypt(query.substring("data=".length())), "UTF-8").trim();
			JSONObject request = new JSONObject(json);
			received.add(request);
			String action = request.getString("action");
			if (action.equals("get_ad") && hasAd) {
				lastImpressionId++;
				JSONObject impression = new JSONObject().put("impression_id", lastImpressionId).put("cid", 1)
						.put("target_link", "http://landing.example/app?impression=" + lastImpressionId)
						.put("ad_link", "http://ads.example/ad.png");
				return new JSONObject().put("result", "OK").put("impression", impression).toString();
			}
			if (Arrays.asList("register_ad_impression", "register_ad_tap", "register_ad_conversion").contains(action))
				return "{\"result\":\"OK\"}";
			return action.equals("get_ad") ? "{\"result\":\"NO_AD\"}" : "{\"result\":\"UNKNOWN_ACTION\"}";
		} catch (Exception e) {
			return "{\"result\":\"BAD_REQUEST\"}";
		}
	}
}
