// Stand-in for the vendor's web server (www.vendor.example), which can't be had here.
// Start: java stubs/VendorServer.java <port>; the program reaches it through the JVM's
// proxy properties: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// /db/getname.php stands for a licence server, so it always answers "Bad keycode".
// /db/trackinstall.php prints each installation it is told of: product and platform.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer 
{
	public static void main(String[] args) throws IOException 
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/db/getname.php", exchange -> answer(exchange, "Bad keycode"));
		server.createContext("/db/trackinstall.php", exchange -> {
			Map<String, String> query = query(exchange);
			System.out.println("Installation: product " + query.get("product") + ", platform " + query.get("platform"));
			answer(exchange, "");
		});
		server.start();
		System.out.println("Vendor server stub listening on 127.0.0.1:" + args[0]);
	}// main()

	static Map<String, String> query(HttpExchange exchange) 
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) 
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return query;
	}// query()

	static void answer(HttpExchange exchange, String body) throws IOException 
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) 
		{
			out.write(bytes);
		}
	}// answer()
}// VendorServer
