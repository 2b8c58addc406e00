/*
 * Reads a POSTed SOAP envelope with regular expressions rather than an XML parser: the first
 * element after Body names the method, and each child element becomes a parameter, which is null
 * when it is empty and marked nil, and otherwise its text with entities resolved. Every method
 * except GetAccountTokenID first looks up the TokenID in the sessions that login filled and fails
 * with code 101 if it is absent. A Fail clears any partial output and is reported, in a return
 * block of ErrorCode and ErrorMessage, in a normal 200 reply. Any other exception instead becomes
 * a SOAP Fault sent with status 500. Out builds each reply as XML elements tagged with xsi:type,
 * and the tables read by the constructor are never reloaded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Stand-in for the loyalty server: the 20 SOAP 1.1 methods of its ISecurity endpoint (namespaces
 * urn:SecurityIntf-ISecurity and urn:BaseTablesIntf-IBaseTables, dispatched on the body element)
 * and the item images, answered from the data files. Sessions, clip states, persistent records
 * and device registrations are kept in memory.
 */
class LoyaltyService {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String SESSION = "GetAccountTokenID|LoadPersistentData|SavePersistentData|DeletePersistentData";
	private static final Pattern BODY = Pattern.compile("<(\\w+:)?Body\\b[^>]*>");
	/** An element: prefix, name, attributes, then "/" when empty or its content. */
	private static final Pattern TAG = Pattern.compile("<([\\w.-]+:)?([\\w.-]+)([^>]*?)(?:(/)>|>(.*?)</\\1?\\2\\s*>)", Pattern.DOTALL);
	private static final String[] CUSTOMER = {"ID:int", "EFT_CUSTOMER_ID:int", "FIRST_NAME", "MIDDLE_NAME", "LAST_NAME", "DL_NO", "SS_NO",
			"ADDRESS1", "ADDRESS2", "CITY", "STATE", "ZIP", "ZIP_FORMATED", "BIRTHDAY:dateTime", "PHONE", "CELL_PHONE", "E_MAIL", "EMAIL_TO_SMS",
			"ADDRESS_VERIFIED:boolean", "RETURNED_MAIL:boolean", "WANT_EMAILS:boolean", "WANT_SMS:boolean"};
	private static final String[] CARD = {"ID:int", "PAN", "CUSTOMER_ID:int", "BARCODE", "CARD_TIER", "LAST_USED_DATE:dateTime", "POINTS:int",
			"TOTAL_POINTS:int", "EXCLUDE_FROM_PROMOTION:boolean", "EXCLUDE_FROM_REDEMPTION:boolean", "MASTER_CARD", "EFT_CUSTOMER_ID:int", "SECID", "OPTIONS"};
	private static final String[] ITEM = {"ID:int", "UPC_NO", "DESCRIPTION", "DEPARTMENT_ID:int", "UNISIZE:int", "MEASURE_ID", "RET_GROUP:int",
			"RET_PRICE:double", "STATUS"};
	private static final String[] PROMOTION = {"PROM_ID:int", "WEB_TITLE", "SAVINGS_TEXT", "PROMO_TERMS", "PICTURES_ID", "WEB_CATEGORY",
			"IS_CLIPABLE:boolean", "IS_SELECTED:boolean", "PROGRESS:double", "VALID_UNTIL"};

	private final Path data;
	private final List<Map<String, String>> apiUsers, customers, items, promotions, rules, stores;
	private final Map<String, String> beacons = new HashMap<>();
	private final Map<String, String> colors = new HashMap<>();

	private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();	// token -> customer
	private final Map<String, Boolean> clips = new ConcurrentHashMap<>();					// PAN/PROM_ID -> clipped
	private final Map<String, String> devices = new ConcurrentHashMap<>();				// PAN -> device
	private final Map<String, TreeMap<Integer, String>> records = new HashMap<>();		// project/owner/table -> records
	private int lastRecordID = 0;

	/** A non-zero status for the `return` block. */
	private static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	LoyaltyService(Path data) throws IOException {
		this.data = data;
		apiUsers = StandIn.table(data.resolve("api-users.txt"));
		customers = StandIn.table(data.resolve("customers.txt"));
		items = StandIn.table(data.resolve("items.txt"));
		promotions = StandIn.table(data.resolve("promotions.txt"));
		rules = StandIn.table(data.resolve("store-queries.txt"));
		stores = StandIn.table(data.resolve("tables/FS_STORES.txt"));
		for (Map<String, String> b : StandIn.table(data.resolve("beacons.txt")))
			beacons.put(b.get("MAC").toUpperCase(), b.get("PLAYGROUND"));
		for (Map<String, String> d : StandIn.table(data.resolve("departments.txt")))
			colors.put(d.get("ID"), d.get("COLOR"));
	}

	String device(String pan) {
		return devices.get(pan);
	}

	// HTTP

	void soap(HttpExchange ex) throws IOException {
		String method = null;
		StringBuilder reply = new StringBuilder();
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new IllegalArgumentException("POST a SOAP envelope");
			String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher body = BODY.matcher(xml);
			Matcher call = TAG.matcher(xml);
			if (!body.find() || !call.find(body.end()) || call.group(5) == null)
				throw new IllegalArgumentException("Missing method");
			Map<String, String> p = new HashMap<>();
			for (Matcher m = TAG.matcher(call.group(5)); m.find(); )
				p.put(m.group(2), m.group(5) == null && m.group(3).matches("(?s).*\\bnil=\"(true|1)\".*") ? null : text(m.group(5)));
			method = call.group(2);

			Out out = new Out();
			int code = 0;
			String message = "";
			try {
				call(method, p, out);
			} catch (Fail e) {
				out = new Out();
				code = e.code;
				message = e.getMessage();
			}
			reply.append("<NS1:").append(method).append("Response xmlns:NS1=\"").append(method.matches(SESSION) ? "urn:SecurityIntf-ISecurity" : "urn:BaseTablesIntf-IBaseTables").append("\">");
			if (!method.equals("GetAccountTokenID"))
				reply.append(new Out().open("return").i("ErrorCode", code).s("ErrorMessage", message).close("return").sb);
			reply.append(out.sb).append("</NS1:").append(method).append("Response>");
		} catch (Exception e) {
			reply.setLength(0);
			reply.append("<SOAP-ENV:Fault>").append(new Out().s("faultcode", "SOAP-ENV:Client").s("faultstring", e.getMessage()).sb).append("</SOAP-ENV:Fault>");
			method = null;
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"" + XSI + "\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:NS2=\"urn:LoyaltyTypes\">"
				+ "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		StandIn.send(ex, method == null ? 500 : 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /ItemImage.jpg?n=code[&w=W&h=H]: a placeholder in the colour of the item's department. */
	void itemImage(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIn.query(ex);
		Map<String, String> item = item(q.get("n"));
		if (item == null) {
			StandIn.send(ex, 404, "text/plain", "No such item".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int rgb = Integer.parseInt(colors.getOrDefault(item.get("DEPARTMENT_ID"), "9E9E9E"), 16);
		StandIn.send(ex, 200, "image/png", StandIn.png(StandIn.size(q.get("w"), 200), StandIn.size(q.get("h"), 200), rgb));
	}

	/** The text of an element, entities resolved ("" for none). */
	private static String text(String xml) {
		if (xml == null)
			return "";
		Matcher m = Pattern.compile("&(#x?)?(\\w+);").matcher(xml);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(2);
			String c = m.group(1) != null ? new String(Character.toChars(Integer.parseInt(e, m.group(1).length() == 2 ? 16 : 10)))
					: e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : "&";
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return m.appendTail(sb).toString();
	}

	// METHODS

	private void call(String method, Map<String, String> p, Out out) throws Exception {
		if (method.equals("GetAccountTokenID")) {
			login(p, out);
			return;
		}
		Map<String, String> customer = sessions.get(String.valueOf(p.get("TokenID")));
		if (customer == null)
			throw new Fail(101, "Invalid token");
		String pan = customer.get("PAN");

		switch (method) {
			case "RegisterDevice":
				devices.put(pan, p.get("DeviceType") + " " + p.get("DeviceID"));
				break;
			case "GetUPCItem":
				record(out, "UPCItem", ITEM, itemOrNone(p.get("UPC_NO")));
				break;
			case "GetUPCItemByStore":
			case "GetUPCItemByGPS":
				itemWithPromotions(p, pan, out);
				break;
			case "FindCustomerByCardAndPIN":
				Map<String, String> card = new HashMap<>(customer);
				card.put("ID", customer.get("CARD_ID"));
				card.put("CUSTOMER_ID", customer.get("ID"));
				record(out, "Customer", CUSTOMER, customer);
				record(out, "Card", CARD, card);
				break;
			case "SearchUPCItems":
			case "SearchCardSalesUPCItems":
				search(p, out);
				break;
			case "GetActiveWebPromotions":
			case "GetPersonalWebPromotions":
				String kind = method.equals("GetActiveWebPromotions") ? "C" : "S";
				promotions(out, promotionsOf(pan).stream().filter(r -> r.get("KIND").equals(kind)).collect(Collectors.toList()), pan);
				break;
			case "ClipCoupon":
				String id = String.valueOf(p.get("PromotionID")).trim();
				if (promotionsOf(pan).stream().noneMatch(r -> r.get("PROM_ID").equals(id)))
					throw new Fail(1, "Unknown promotion " + id);
				clips.put(pan + "/" + id, "true".equalsIgnoreCase(p.get("IsClipped")));
				break;
			case "ProcessStoreQuery":
				storeQuery(p, out);
				break;
			case "LoadPersistentData":
			case "SavePersistentData":
			case "DeletePersistentData":
				persistentData(method, p, out);
				break;
			case "ProcessApplicationForm":
				form(p, customer, out);
				break;
			case "GetTableData":
				String table = String.valueOf(p.get("TableName"));
				Path file = data.resolve("tables/" + table + ".txt");
				if (!table.matches("\\w+") || !Files.exists(file))
					throw new Fail(1, "Unknown table " + table);
				packet(out, "SoapDataPacket", table, lines(file), customer);
				break;
			case "GetFilesData":
				files(p, out);
				break;
			case "CheckBeacons":
				String playground = "";
				for (String mac : String.valueOf(p.get("InputData")).split("\\|"))
					if (playground.isEmpty())
						playground = beacons.getOrDefault(mac.trim().toUpperCase(), "");
				out.s("OutputData", playground);
				break;
			case "GetSpecialsSummary":
				List<Map<String, String>> specials = promotionsOf(pan).stream().filter(r -> r.get("KIND").equals("S")).collect(Collectors.toList());
				long unclipped = specials.stream().filter(r -> !clipped(pan, r)).count();
				out.s("OutputData", specials.isEmpty() ? "    " : "ALL " + pan + " " + specials.size() + " " + unclipped);
				break;
			default:
				throw new IllegalArgumentException("Unknown method " + method);
		}
	}

	private void login(Map<String, String> p, Out out) {
		String token = "";
		String text;
		Map<String, String> customer = null;
		String password = p.get("Password");
		boolean apiUser = apiUsers.stream().anyMatch(u -> u.get("USER").equals(p.get("UserName"))
				&& (password == null || password.isEmpty() || u.get("PASSWORD").equals(password)));
		if (!apiUser) {
			text = "Unknown API user";
		} else {
			String account = String.valueOf(p.get("Account")).trim();
			customer = customers.stream().filter(c -> (c.get("PAN").equals(account) || c.get("BARCODE").equals(account))
					&& c.get("PIN").equals(p.get("WebPin"))).findFirst().orElse(null);
			text = customer == null ? "Invalid card number or PIN" : customer.get("LoginText");
		}
		if (customer != null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sessions.put(token, customer);
		}
		out.s("return", token).s("ResponseText", text).s("Tags", customer == null ? "" : "SkinID=" + customer.get("SkinID") + "|Tier=" + customer.get("CARD_TIER"));
	}

	private Map<String, String> item(String code) {
		String key = StandIn.itemKey(code);
		return items.stream().filter(i -> StandIn.itemKey(i.get("UPC_NO")).equals(key)).findFirst().orElse(null);
	}

	/** The item, or one with ID 0 that the app reads as "not found". */
	private Map<String, String> itemOrNone(String code) {
		Map<String, String> item = item(code);
		return item != null ? item : new HashMap<>();
	}

	private void itemWithPromotions(Map<String, String> p, String pan, Out out) {
		Map<String, String> item = itemOrNone(p.get("UPC_NO"));
		record(out, "UPCItem", ITEM, item);
		String key = StandIn.itemKey(item.get("UPC_NO"));
		promotions(out, promotionsOf(pan).stream().filter(r -> item.containsKey("UPC_NO")
				&& Arrays.stream(r.get("UPC").split(",")).anyMatch(u -> StandIn.itemKey(u).equals(key))).collect(Collectors.toList()), pan);

		Map<String, String> store = null;
		if (p.containsKey("STORE_NO")) {
			store = stores.stream().filter(s -> s.get("ID").equals(String.valueOf(p.get("STORE_NO")).trim())).findFirst().orElse(null);
		} else {
			double lat = number(p.get("LATITUDE"));
			double lon = number(p.get("LONGITUDE"));
			if (lat != 0 || lon != 0)
				store = stores.stream().min((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon))).orElse(null);
		}
		if (store != null)
			out.s("StoreAddress", store.get("description") + ", " + store.get("address1") + ", " + store.get("city"));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static double distance(Map<String, String> store, double lat, double lon) {
		return Math.hypot(number(store.get("latitude")) - lat, number(store.get("longitude")) - lon);
	}

	/** Items whose description has every searched word (MatchLevel 0) or any of them, best first. */
	private void search(Map<String, String> p, Out out) {
		String[] words = Arrays.stream(String.valueOf(p.get("SearchText")).toLowerCase().split("[,\\s]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
		boolean all = number(p.get("MatchLevel")) == 0;
		Map<Map<String, String>, Integer> hits = new HashMap<>();
		for (Map<String, String> item : items) {
			List<String> name = Arrays.asList(item.get("DESCRIPTION").toLowerCase().split("\\s+"));
			int n = (int) Arrays.stream(words).filter(w -> name.stream().anyMatch(x -> x.startsWith(w))).count();
			if (n > 0 && (!all || n == words.length))
				hits.put(item, n);
		}
		int skip = (int) number(p.get("SkipRecords"));
		int count = (int) number(p.get("RecordsCount"));
		List<Map<String, String>> found = items.stream().filter(hits::containsKey).sorted((a, b) -> hits.get(b) - hits.get(a))
				.skip(Math.max(skip, 0)).limit(count > 0 ? count : Long.MAX_VALUE).collect(Collectors.toList());
		out.array("UPCItemArray", "TUPCItem", found.size());
		for (Map<String, String> item : found)
			record(out, "item", ITEM, item);
		out.close("UPCItemArray");
	}

	/** The coupons and this card's personal specials. */
	private List<Map<String, String>> promotionsOf(String pan) {
		return promotions.stream().filter(r -> r.get("KIND").equals("C") || r.get("PAN").equals(pan)).collect(Collectors.toList());
	}

	private boolean clipped(String pan, Map<String, String> promotion) {
		return clips.getOrDefault(pan + "/" + promotion.get("PROM_ID"), "true".equals(promotion.get("IS_SELECTED")));
	}

	private void promotions(Out out, List<Map<String, String>> list, String pan) {
		out.array("WebPromotionsArray", "TWebPromotion", list.size());
		for (Map<String, String> r : list) {
			Map<String, String> promotion = new HashMap<>(r);
			promotion.put("IS_SELECTED", Boolean.toString(clipped(pan, r)));
			record(out, "item", PROMOTION, promotion);
		}
		out.close("WebPromotionsArray");
	}

	private void storeQuery(Map<String, String> p, Out out) throws IOException {
		String input = String.valueOf(p.get("InputType"));
		String id = String.valueOf(p.get("ID")).trim();
		String query = p.get("StoreQuery") == null ? "" : p.get("StoreQuery");
		for (Map<String, String> rule : rules) {
			Matcher m = Pattern.compile(rule.get("QUERY"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(query);
			if ((rule.get("INPUT").equals("*") || rule.get("INPUT").equalsIgnoreCase(input))
					&& (rule.get("ID").equals("*") || rule.get("ID").equals(id)) && m.matches()) {
				String reply = rule.get("DATA");
				for (int g = 0; g <= m.groupCount(); g++)
					reply = reply.replace("{" + g + "}", m.group(g) == null ? "" : m.group(g));
				reply = reply.replace("{server}", "http://" + StandIn.start() + ":" + StandIn.PORT);
				out.s("Action", rule.get("ACTION")).s("Data", reply).i("ID", rule.get("NEXT_ID"));
				return;
			}
		}
		out.s("Action", "").s("Data", "").i("ID", 0);
	}

	/** Records per project, owner and table; a RecordID of 0 or less saves a new record, 0 loads or deletes all. */
	private synchronized void persistentData(String method, Map<String, String> p, Out out) throws Fail {
		TreeMap<Integer, String> table = records.computeIfAbsent(p.get("Project") + "/" + p.get("Owner") + "/" + p.get("TableName"), k -> new TreeMap<>());
		int id;
		try {
			id = Integer.parseInt(String.valueOf(p.get("RecordID")).trim());
		} catch (NumberFormatException e) {
			throw new Fail(1, "Invalid RecordID");
		}
		if (method.equals("LoadPersistentData")) {
			Map<Integer, String> found = id == 0 ? table : table.containsKey(id) ? Map.of(id, table.get(id)) : Map.of();
			out.array("Data", "TPersistentRecord", found.size());
			for (Map.Entry<Integer, String> r : found.entrySet())
				out.open("item").i("ID", r.getKey()).s("DESCRIPTION", r.getValue()).close("item");
			out.close("Data");
		} else if (method.equals("SavePersistentData")) {
			if (id <= 0)
				id = ++lastRecordID;
			table.put(id, p.get("Data") == null ? "" : p.get("Data"));
			out.i("RecordID", id);
		} else if (id == 0) {
			table.clear();
		} else {
			table.remove(id);
		}
	}

	private void form(Map<String, String> p, Map<String, String> customer, Out out) throws IOException, Fail {
		String id = String.valueOf(p.get("ApplicationID")).trim();
		Path file = data.resolve("forms/" + id + ".txt");
		if (!id.matches("\\d+") || !Files.exists(file))
			throw new Fail(1, "Unknown form " + id);
		List<String> lines = lines(file);
		Map<String, String> meta = new HashMap<>();
		List<String[]> buttons = new ArrayList<>();
		while (!lines.isEmpty() && lines.get(0).startsWith("@")) {
			String[] v = substitute(lines.remove(0), customer).split("\t", 3);
			if (v[0].equals("@Button"))
				buttons.add(v);
			else
				meta.put(v[0], v.length > 1 ? v[1] : "");
		}
		out.i("ApplicationID", id);
		out.open("DisplayData").i("Kind", meta.getOrDefault("@Kind", "0")).s("Title", meta.get("@Title")).s("SubTitle", meta.get("@SubTitle"));
		out.array("Buttons", "TButton", buttons.size());
		for (String[] b : buttons)
			out.open("item").i("ButtonID", b[1]).s("ButtonCaption", b[2]).close("item");
		out.close("Buttons").close("DisplayData");
		packet(out, "Data", "FORM" + id, lines, customer);
	}

	/**
	 * A data packet from tab-separated lines: a header of FieldName:DataType:DisplayLabel, then
	 * the rows; ${COLUMN} in a value is the customer's value. Each FieldValue's ID is its column.
	 */
	private static void packet(Out out, String tag, String tableName, List<String> lines, Map<String, String> customer) {
		String[] header = lines.get(0).split("\t", -1);
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			rows.add(Arrays.copyOf(substitute(line, customer).split("\t", -1), header.length));
		out.open(tag).array("ColDescArray", "TColDesc", header.length);
		for (int c = 0; c < header.length; c++) {
			String[] h = header[c].split(":", 3);
			final int col = c;
			int size = rows.stream().mapToInt(r -> r[col] == null ? 0 : r[col].length()).max().orElse(0);
			out.open("item").s("DataType", type(header[c])).s("FieldName", h[0]).b("IsBlob", false).b("ReadOnly", true).b("Required", false)
					.i("DataSize", size).i("Size", size).b("Visible", true).s("DisplayLabel", h.length > 2 ? h[2] : h[0]).close("item");
		}
		out.close("ColDescArray").s("TableName", tableName).array("RowArray", "TRowData", rows.size());
		for (int r = 0; r < rows.size(); r++) {
			out.open("item").i("RowID", r + 1).array("FieldValueArray", "TFieldValue", header.length);
			for (int c = 0; c < header.length; c++) {
				String t = type(header[c]);
				String xsd = t.matches("ftFloat|ftCurrency") ? "double" : t.equals("ftBoolean") ? "boolean"
						: t.matches("ftDate|ftTime|ftDateTime|ftTimeStamp") ? "dateTime" : t.matches("ftInteger|ftSmallint|ftWord|ftLargeint") ? "int" : "string";
				out.open("item").i("ID", c).leaf("Value", xsd, rows.get(r)[c]).b("Changed", false).close("item");
			}
			out.close("FieldValueArray").close("item");
		}
		out.close("RowArray").close(tag);
	}

	private static String type(String header) {
		String[] h = header.split(":", 3);
		return h.length > 1 && !h[1].isEmpty() ? h[1] : "ftString";
	}

	private static String substitute(String text, Map<String, String> customer) {
		Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(customer.getOrDefault(m.group(1), "")));
		return m.appendTail(sb).toString();
	}

	private static List<String> lines(Path file) throws IOException {
		return Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(l -> !l.startsWith("#") && !l.trim().isEmpty()).collect(Collectors.toList());
	}

	/** A folder files/<kind>/<id> as FilesData XML (hex contents); its version is a checksum of the files. */
	private void files(Map<String, String> p, Out out) throws IOException, Fail {
		String kind = String.valueOf(p.get("FilesKind")).trim();
		String id = String.valueOf(p.get("FilesID")).trim();
		Path dir = data.resolve("files/" + kind + "/" + id);
		if (!kind.matches("\\d+") || !id.matches("[\\w-]+") || !Files.isDirectory(dir))
			throw new Fail(1, "Unknown file set " + kind + "/" + id);
		List<Path> list;
		try (Stream<Path> s = Files.list(dir)) {
			list = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		CRC32 crc = new CRC32();
		StringBuilder xml = new StringBuilder("<files>");
		for (Path f : list) {
			byte[] bytes = Files.readAllBytes(f);
			crc.update(f.getFileName().toString().getBytes(StandardCharsets.UTF_8));
			crc.update(bytes);
			xml.append("<file><name>").append(f.getFileName()).append("</name><data>");
			for (byte b : bytes)
				xml.append(String.format("%02X", b));
			xml.append("</data></file>");
		}
		String version = Long.toHexString(crc.getValue());
		if (version.equals(p.get("FilesVer")))
			throw new Fail(2, "Not modified");
		out.s("FilesData", "<fileset><version>" + version + "</version>" + xml + "</files></fileset>").s("FilesVer", version);
	}

	// RESPONSE WRITING

	/** An element of typed leaves; a field missing from the row is 0, false or "". */
	private static void record(Out out, String tag, String[] fields, Map<String, String> row) {
		out.open(tag);
		for (String field : fields) {
			String[] f = field.split(":");
			String type = f.length > 1 ? f[1] : "string";
			String value = row.getOrDefault(f[0], "");
			if (value.isEmpty())
				value = type.equals("int") || type.equals("double") ? "0" : type.equals("boolean") ? "false" : "";
			out.leaf(f[0], type, value);
		}
		out.close(tag);
	}

	private static class Out {
		final StringBuilder sb = new StringBuilder();

		Out leaf(String name, String type, Object value) {
			String text = value == null ? "" : value.toString();
			sb.append('<').append(name).append(" xsi:type=\"xsd:").append(type).append("\">");
			sb.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</").append(name).append('>');
			return this;
		}

		Out s(String name, Object value) {
			return leaf(name, "string", value);
		}

		Out i(String name, Object value) {
			return leaf(name, "int", value);
		}

		Out b(String name, boolean value) {
			return leaf(name, "boolean", value);
		}

		Out open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		/** A SOAP-encoded array of n items named "item". */
		Out array(String name, String itemType, int n) {
			sb.append('<').append(name).append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"NS2:").append(itemType).append('[').append(n).append("]\">");
			return this;
		}

		Out close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}
	}
}
