//Stand-in for the Dataspin ad server, which can't be had here: serves ads.example (see stubs/hosts) over HTTPS on 127.0.0.1
//port 443, with the self-signed certificate in stubs/adserver.p12 that the test JVM trusts; decrypts each request with MCrypt,
//records it, and answers as the library expects. Started in-process by the tests and the example.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.fennotia.dataspinads.MCrypt;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AdServer {
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
	
	private final HttpsServer server;
	private final boolean hasAd;
	private int lastImpressionId;
	
	public AdServer(boolean hasAd) throws Exception {
		this.hasAd = hasAd;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/adserver.p12"), "dataspin".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "dataspin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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
						.put("ad_link", "https://ads.example/ad.png");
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
