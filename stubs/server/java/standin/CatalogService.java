package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the catalog (nomenclature) server: for an item code in data/catalog.txt, its info
 * page (light or dark), its nutrition page and the six face images of its package.
 *   GET /info?upc=CODE&theme=L|D        the info page (HTML), light or dark
 *   GET /nutrition?upc=CODE             the nutrition facts page (HTML)
 *   GET /image?upc=CODE&view=F&size=N   face F, R, B, L, T or U (PNG, N pixels square, sign ignored)
 * The code may be written with or without its check digit and leading zeros. An unknown code or
 * face gets 404.
 */
class CatalogService {
	private static final String FACES = "FRBLTU";
	private static final int[] FACE_COLORS = {0xD32F2F, 0x1976D2, 0x388E3C, 0xFBC02D, 0x7B1FA2, 0xF57C00};

	private final Map<String, Map<String, String>> catalog = new HashMap<>();

	CatalogService(Path data) throws IOException {
		for (Map<String, String> row : StandIn.table(data.resolve("catalog.txt")))
			catalog.put(StandIn.itemKey(row.get("UPC")), row);
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIn.query(ex);
		Map<String, String> item = catalog.get(StandIn.itemKey(q.get("upc")));
		String path = ex.getRequestURI().getPath();
		if (item == null) {
			StandIn.send(ex, 404, "text/html; charset=utf-8", page(true, "<p>This item is not in the catalog.</p>"));
		} else if (path.equals("/info")) {
			StandIn.send(ex, 200, "text/html; charset=utf-8", page(!"D".equalsIgnoreCase(q.get("theme")),
					"<h2>" + esc(item.get("NAME")) + "</h2><p><b>" + esc(item.get("BRAND")) + "</b>, " + esc(item.get("SIZE")) + "</p>"
					+ "<p>" + esc(item.get("INFO")) + "</p><p><b>Ingredients:</b> " + esc(item.get("INGREDIENTS")) + "</p>"
					+ "<p>UPC " + esc(item.get("UPC")) + "</p>"));
		} else if (path.equals("/nutrition")) {
			StringBuilder html = new StringBuilder("<h2>Nutrition Facts</h2><p>" + esc(item.get("NAME")) + "</p>");
			if (item.get("CALORIES").isEmpty()) {
				html.append("<p>No nutrition facts for this item.</p>");
			} else {
				html.append("<table>");
				String[][] rows = {{"Serving size", "SERVING", ""}, {"Calories", "CALORIES", ""}, {"Total fat", "FAT_G", " g"},
						{"Total carbohydrate", "CARBS_G", " g"}, {"Protein", "PROTEIN_G", " g"}, {"Sodium", "SODIUM_MG", " mg"}};
				for (String[] r : rows)
					html.append("<tr><td>").append(r[0]).append("</td><td>").append(esc(item.get(r[1]))).append(r[2]).append("</td></tr>");
				html.append("</table>");
			}
			StandIn.send(ex, 200, "text/html; charset=utf-8", page(true, html.toString()));
		} else if (path.equals("/image") && q.containsKey("view") && q.get("view").length() == 1 && FACES.contains(q.get("view").toUpperCase())) {
			int size = StandIn.size(q.get("size"), 400);
			StandIn.send(ex, 200, "image/png", StandIn.png(size, size, FACE_COLORS[FACES.indexOf(q.get("view").toUpperCase())]));
		} else {
			StandIn.send(ex, 404, "text/html; charset=utf-8", page(true, "<p>Not found.</p>"));
		}
	}

	private static byte[] page(boolean light, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>"
				+ "<body style=\"background:" + (light ? "#FFFFFF;color:#212121" : "#212121;color:#EEEEEE") + "\">" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
