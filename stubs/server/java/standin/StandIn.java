package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's servers, run as a program of its own (or started in-process by tests):
 * the loyalty server (SOAP 1.1 at /soap/ISecurity, item images at /ItemImage.jpg, videos at
 * /media/, see LoyaltyService; the app's web pages at /web/) on port 8078, and the catalog
 * (nomenclature) server (see CatalogService) on port 8521, both on the first free address of
 * 127.0.0.1 .. 127.0.0.50. Its data are the plain files in stubs/server/data (or the folder named
 * by the system property standin.data).
 */
public class StandIn {
	public static final int PORT = 8078;
	public static final int CATALOG_PORT = 8521;

	private static String host;
	private static LoyaltyService loyalty;

	/**
	 * Starts both servers once per JVM and returns the address they bound, e.g. "127.0.0.1".
	 */
	public static synchronized String start() throws IOException {
		if (host == null)
			host = System.getProperty("standin.host");	// started by another class loader of this JVM
		if (host != null)
			return host;

		Path data = Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath();
		loyalty = new LoyaltyService(data);
		CatalogService catalog = new CatalogService(data);

		for (int i = 1; i <= 50 && host == null; i++) {
			InetAddress address = InetAddress.getByName("127.0.0." + i);
			HttpServer server = null;
			try {
				server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
				HttpServer catalogServer = HttpServer.create(new InetSocketAddress(address, CATALOG_PORT), 0);
				server.createContext("/soap/ISecurity", loyalty::soap);
				server.createContext("/ItemImage.jpg", loyalty::itemImage);
				server.createContext("/media/", ex -> file(ex, data.resolve("media"), "video/mp4"));
				server.createContext("/web/", ex -> file(ex, data.resolve("web"), "text/html; charset=utf-8"));	// the app's web pages
				catalogServer.createContext("/", catalog::handle);
				for (HttpServer s : new HttpServer[] {server, catalogServer}) {
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "standin");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
				host = address.getHostAddress();
			} catch (IOException e) {
				if (server != null)
					server.stop(0);
			}
		}
		if (host == null)
			throw new IOException("No free address for ports " + PORT + " and " + CATALOG_PORT);
		System.setProperty("standin.host", host);
		return host;
	}

	/**
	 * The device that the card last registered with RegisterDevice ("DeviceType DeviceID"), or null.
	 */
	public static synchronized String device(String pan) {
		return loyalty == null ? null : loyalty.device(pan);
	}

	public static void main(String[] args) throws Exception {
		String h = start();
		System.out.println("Loyalty server stand-in: http://" + h + ":" + PORT + "/soap/ISecurity (merchant_id \"@" + h + "\")");
		System.out.println("Catalog server stand-in: http://" + h + ":" + CATALOG_PORT + "/");
		Thread.currentThread().join();
	}

	// DATA FILES

	/**
	 * Reads a tab-separated file: lines starting with '#' and blank lines are skipped, the first
	 * line left is the header. Each row maps the header's names to its values ("" when missing).
	 */
	static List<Map<String, String>> table(Path file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] header = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] values = line.split("\t", -1);
			if (header == null) {
				header = values;
				for (int i = 0; i < header.length; i++)
					header[i] = header[i].split(":")[0];	// a packet's header: name:type:label
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < header.length; i++)
				row.put(header[i], i < values.length ? values[i] : "");
			rows.add(row);
		}
		return rows;
	}

	/**
	 * An item code in one form whatever way it was written: digits left-padded with 0 to 13 and
	 * the check digit replaced by 0, as the app sends it to GetUPCItem.
	 */
	static String itemKey(String code) {
		if (code == null)
			return "";
		code = code.trim();
		while (code.length() < 13)
			code = "0" + code;
		return code.substring(0, code.length() - 1) + "0";
	}

	// HTTP

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> result = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String pair : q.split("&")) {
				String[] nv = pair.split("=", 2);
				result.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
		return result;
	}

	/** GET /FOLDER/NAME: the file NAME of that data folder, else 404. */
	static void file(HttpExchange ex, Path folder, String type) throws IOException {
		Path file = folder.resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
		if (Files.isRegularFile(file))
			send(ex, 200, type, Files.readAllBytes(file));
		else
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static int size(String value, int def) {
		try {
			int s = Math.abs(Integer.parseInt(value));
			return s == 0 ? def : Math.min(s, 1024);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * A plain placeholder image: a PNG of one colour.
	 */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			idat.write(buf, 0, deflater.deflate(buf));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] {8, 2, 0, 0, 0});	// 8 bits per channel, RGB
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", idat.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
