/*
 * Replacement for the app's servers, none of which can be reached here. One HTTP server on
 * 127.0.0.1 that the app reaches as its HTTP proxy (http.proxyHost/http.proxyPort), answering by
 * the request's host and path, and directly as the debug log receiver (LogClient, DR.serverIP):
 *  - the agency feed (agency_db.xml) and the tour-operator list, served from data files;
 *  - the SOAP tour-data service (search, hotelinfo, verify, info), computed from tours.xml;
 *  - the reservation intake, which keeps each reservation and answers its new id;
 *  - pictures (hotel pictures, photos, operator logos): small PNGs made from the URL;
 *  - the debug log: lines are printed and kept.
 * Run alone: java stubs/server/tourserver/TourServer.java [port] [data folder]
 */
package tourserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TourServer {
	public static final int DEFAULT_PORT = 8765;
	static final String SOAP_HOST = "soap.tourdata.example";
	static final String IMAGE_HOST = "img.tourdata.example";

	private final File dataDir;
	private HttpServer server;
	private final List<String> reservations = new ArrayList<>();
	private final List<String> logLines = new ArrayList<>();

	// data read from the data files
	private final Map<String, String[]> regions = new LinkedHashMap<>();		// id -> name
	private final Map<String, String[]> localities = new LinkedHashMap<>();	// id -> name, region
	private final Map<String, String> names = new TreeMap<>();				// table/id -> name
	private final Map<String, String[]> rooms = new LinkedHashMap<>();		// code -> name, beds
	private final Map<String, Element> operators = new LinkedHashMap<>();
	private final List<Element> hotels = new ArrayList<>();

	public TourServer(File dataDir) throws Exception {
		this.dataDir = dataDir;
		Document feed = parse(Files.readString(new File(dataDir, "agency_db.xml").toPath()));
		for (Element table : children(feed.getDocumentElement(), "table")) {
			String name = table.getAttribute("name");
			for (Element row : children(table, "row")) {
				String id = text(row, "ID");
				names.put(name + "/" + id, text(row, "Name"));
				if (name.equals("rgc")) regions.put(id, new String[] { text(row, "Name") });
				if (name.equals("dsc")) localities.put(id, new String[] { text(row, "Name"), text(row, "RegionID") });
			}
		}
		Document tours = parse(Files.readString(new File(dataDir, "tours.xml").toPath()));
		for (Element room : elements(tours, "room")) rooms.put(room.getAttribute("code"), new String[] { room.getAttribute("name"), room.getAttribute("beds") });
		for (Element operator : elements(tours, "operator")) operators.put(operator.getAttribute("id"), operator);
		hotels.addAll(elements(tours, "hotel"));
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server");
		new TourServer(dir).start(port);
		System.out.println("replacement servers on 127.0.0.1:" + port + " (data: " + dir + ")");
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : "";
			String path = uri.getPath();
			String method = exchange.getRequestMethod();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String bodyText = new String(body, StandardCharsets.UTF_8);

			if (host.equals("") && path.equals("/log")) {
				if (method.equals("POST")) {
					synchronized (logLines) { logLines.add(bodyText); }
					System.out.println("LOG: " + bodyText);
					reply(exchange, 200, "text/plain", "ok");
				} else {
					synchronized (logLines) { reply(exchange, 200, "text/plain", String.join("\n", logLines)); }
				}
			} else if (host.equals("www.tourfeed.example") && path.equals("/agency_db.xml")) {
				reply(exchange, 200, "text/xml", Files.readString(new File(dataDir, "agency_db.xml").toPath()));
			} else if ((host.equals("www.agency.example") || host.equals("www.tour-operators.example")) && path.equals("/android/tours/")) {
				reply(exchange, 200, "text/xml", Files.readString(new File(dataDir, "touroperators.xml").toPath()));
			} else if (host.equals("www.tours.example") && path.equals("/android/acceptdata/")) {
				acceptData(exchange, method, bodyText);
			} else if (host.equals(SOAP_HOST) && method.equals("POST")) {
				soap(exchange, bodyText);
			} else if (host.equals(IMAGE_HOST) && path.endsWith(".png")) {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				byte[] png = picture(path);
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			} else {
				reply(exchange, 404, "text/plain", "not found: " + uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", "error: " + e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	// ---------------------------------------------------------------- reservation intake

	private void acceptData(HttpExchange exchange, String method, String body) throws Exception {
		if (!method.equals("POST")) {
			synchronized (reservations) { reply(exchange, 200, "text/xml", "<reservations>" + String.join("", reservations) + "</reservations>"); }
			return;
		}
		Element reservation = parse(body).getDocumentElement();
		if (!reservation.getTagName().equals("reservation") || reservation.getElementsByTagName("customer").getLength() == 0) {
			reply(exchange, 400, "text/plain", "not a reservation");
			return;
		}
		int id;
		synchronized (reservations) {
			id = 5001 + reservations.size();
			reservations.add("<stored id=\"" + id + "\">" + body.replaceFirst("^<\\?xml[^>]*\\?>", "") + "</stored>");
		}
		System.out.println("reservation " + id + " accepted");
		reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><reservation id=\"" + id + "\" status=\"accepted\"/></response>");
	}

	// ---------------------------------------------------------------- pictures

	/** A small PNG whose colour and size follow from the path. */
	private static byte[] picture(String path) throws IOException {
		int hash = path.hashCode();
		int width = path.contains("/operator/") ? 48 : 40;
		BufferedImage image = new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f));
		for (int x = 0; x < width; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- SOAP

	private void soap(HttpExchange exchange, String envelope) throws Exception {
		NodeList xml = parse(envelope).getElementsByTagNameNS("*", "xml");
		if (xml.getLength() == 0) {
			reply(exchange, 400, "text/plain", "no request");
			return;
		}
		// the request travels as escaped text, with its own xml declaration
		String requestText = xml.item(0).getTextContent().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		Element request = parse(requestText).getDocumentElement();
		String typ = request.getAttribute("typ");
		StringBuilder out = new StringBuilder();
		switch (typ) {
		case "search": search(request, out); break;
		case "hotelinfo": hotelInfo(request, out); break;
		case "verify":
			if (!verify(request, out)) {
				reply(exchange, 500, "text/plain", "operator system not available");
				return;
			}
			break;
		case "info": info(request, out); break;
		default:
			reply(exchange, 400, "text/plain", "unknown typ " + typ);
			return;
		}
		reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<tdresponse typ=\"" + esc(typ) + "\">" + out + "</tdresponse>"
				+ "</soap:Body></soap:Envelope>");
	}

	/** One departure of a hotel, with its dates worked out from today. */
	private record Term(Element hotel, Element term, String hsc, Calendar departure, int nights) {
		String a(String name) { return term.getAttribute(name); }
		double price() { return Double.parseDouble(a("price")); }
		Calendar back() {
			Calendar c = (Calendar) departure.clone();
			c.add(Calendar.DATE, nights);
			return c;
		}
	}

	private List<Term> terms() {
		List<Term> all = new ArrayList<>();
		for (Element hotel : hotels) {
			int n = 0;
			for (Element term : children(hotel, "term")) {
				int repeat = term.hasAttribute("repeat") ? Integer.parseInt(term.getAttribute("repeat")) : 1;
				int every = term.hasAttribute("every") ? Integer.parseInt(term.getAttribute("every")) : 0;
				for (int i = 0; i < repeat; i++) {
					Calendar departure = today();
					departure.add(Calendar.DATE, Integer.parseInt(term.getAttribute("start")) + i * every);
					n++;
					all.add(new Term(hotel, term, hotel.getAttribute("gid") + "-" + n, departure, Integer.parseInt(term.getAttribute("nights"))));
				}
			}
		}
		return all;
	}

	private void search(Element request, StringBuilder out) throws Exception {
		Element search = child(request, "search");
		Element date = child(search, "date"), operator = child(search, "operator"), home = child(search, "home");
		Element hotelFilter = child(search, "hotel"), destination = child(search, "destination");
		Element code = child(search, "code"), navigation = child(search, "navigation");

		SimpleDateFormat dmy = new SimpleDateFormat("d.M.yyyy");
		Date from = date.getAttribute("vnd").isEmpty() ? null : dmy.parse(date.getAttribute("vnd"));
		Date to = date.getAttribute("bsd").isEmpty() ? null : dmy.parse(date.getAttribute("bsd"));
		int minNights = number(date.getAttribute("tdm"), 0), maxNights = number(date.getAttribute("tdx"), Integer.MAX_VALUE);
		List<String> excluded = Arrays.asList(operator.getAttribute("opx").split(","));
		String dsr = destination.getAttribute("dsr"), gid = code.getAttribute("gid");
		String htn = hotelFilter.getAttribute("htn").toLowerCase();
		int persons = number(search.getAttribute("epc"), 2);
		for (String ka : new String[] { "ka1", "ka2", "ka3" }) if (!search.getAttribute(ka).isEmpty()) persons++;

		List<Term> found = new ArrayList<>();
		for (Term t : terms()) {
			Element hotel = t.hotel();
			String locality = hotel.getAttribute("locality");
			if (!dsr.isEmpty() && !dsr.equals(locality) && !dsr.equals(localities.get(locality)[1])) continue;
			if (from != null && t.departure().getTime().before(from)) continue;
			if (to != null && t.back().getTime().after(to)) continue;
			if (t.nights() < minNights || t.nights() > maxNights) continue;
			if (!home.getAttribute("hmi").isEmpty() && !home.getAttribute("hmi").equals(t.a("from"))) continue;
			if (!search.getAttribute("trt").isEmpty() && !search.getAttribute("trt").equals(t.a("trt"))) continue;
			if (number(hotel.getAttribute("stars"), 0) < number(hotelFilter.getAttribute("stc"), 0)) continue;
			if (!hotelFilter.getAttribute("vpc").isEmpty() && !hotelFilter.getAttribute("vpc").equals(t.a("board"))) continue;
			if (!htn.isEmpty() && !hotel.getAttribute("name").toLowerCase().contains(htn)) continue;
			if (excluded.contains(t.a("op"))) continue;
			if (!gid.isEmpty() && !gid.equals("0") && !gid.equals(hotel.getAttribute("gid"))) continue;
			if (Integer.parseInt(rooms.get(t.a("room"))[1]) < persons) continue;
			found.add(t);
		}

		List<String> results = new ArrayList<>();
		String what = search.getAttribute("out");
		if (what.equals("commonregion")) {
			// regions, each with its localities and their lowest price
			for (String region : regions.keySet()) {
				StringBuilder rows = new StringBuilder();
				for (Map.Entry<String, String[]> locality : localities.entrySet()) {
					if (!locality.getValue()[1].equals(region)) continue;
					Term cheapest = cheapest(found, t -> t.hotel().getAttribute("locality").equals(locality.getKey()));
					if (cheapest != null) rows.append("<regiondata rgc=\"").append(esc(locality.getKey())).append("\" rgn=\"").append(esc(locality.getValue()[0]))
							.append("\" ppc=\"").append(price(cheapest.price())).append("\"/>");
				}
				if (rows.length() > 0) results.add("<commonregion rgc=\"" + esc(region) + "\" rgn=\"" + esc(regions.get(region)[0]) + "\">" + rows + "</commonregion>");
			}
		} else if (what.equals("commonobject")) {
			// hotels, cheapest first, each with its lowest price
			List<Term> cheapestPerHotel = new ArrayList<>();
			for (Element hotel : hotels) {
				Term cheapest = cheapest(found, t -> t.hotel() == hotel);
				if (cheapest != null) cheapestPerHotel.add(cheapest);
			}
			cheapestPerHotel.sort(Comparator.comparingDouble(Term::price));
			for (Term t : cheapestPerHotel) {
				Element hotel = t.hotel();
				results.add("<commonobject gid=\"" + esc(hotel.getAttribute("gid")) + "\" htn=\"" + esc(hotel.getAttribute("name"))
						+ "\" hon=\"" + esc(hotel.getAttribute("city")) + "\" stc=\"" + esc(hotel.getAttribute("stars"))
						+ "\" sub=\"" + esc(localities.get(hotel.getAttribute("locality"))[0]) + "\" ztx=\"" + esc(rooms.get(t.a("room"))[0])
						+ "\" vtx=\"" + esc(names.get("fot/" + t.a("board"))) + "\" ppc=\"" + price(t.price())
						+ "\" picurl=\"http://" + IMAGE_HOST + "/hotel/" + esc(hotel.getAttribute("gid")) + "/main.png\"/>");
			}
		} else {
			// offers, by departure
			found.sort(Comparator.comparing((Term t) -> t.departure().getTime()));
			SimpleDateFormat ddmmyyyy = new SimpleDateFormat("dd.MM.yyyy");
			for (Term t : found) {
				Element hotel = t.hotel();
				String vnd = ddmmyyyy.format(t.departure().getTime());
				results.add("<commonoffer toc=\"" + esc(t.a("op")) + "\" hsc=\"" + esc(t.hsc()) + "\" ppc=\"" + price(t.price())
						+ "\" trt=\"" + esc(t.a("trt")) + "\" tocurl=\"http://" + IMAGE_HOST + "/operator/" + esc(t.a("op")) + ".png\">"
						+ "<offerhotel vnd=\"" + vnd + "\" bsd=\"" + ddmmyyyy.format(t.back().getTime()) + "\" tdc=\"" + t.nights()
						+ "\" vtx=\"" + esc(names.get("fot/" + t.a("board"))) + "\" ztx=\"" + esc(rooms.get(t.a("room"))[0])
						+ "\" zax=\"" + esc(t.a("room")) + "\" htn=\"" + esc(hotel.getAttribute("name")) + "\" stc=\"" + esc(hotel.getAttribute("stars")) + "\"/>"
						+ "<offerflight ahn=\"" + esc(names.get("aph/" + t.a("from"))) + "\" vnd=\"" + vnd + "\"/>"
						+ "</commonoffer>");
			}
		}

		// paging: tsc is the 1-based first result, tmc the page size
		int first = number(navigation.getAttribute("tsc"), 1) - 1, count = number(navigation.getAttribute("tmc"), 15);
		out.append("<search count=\"").append(results.size()).append("\">");
		for (int i = Math.max(first, 0); i < Math.min(results.size(), first + count); i++) out.append(results.get(i));
		out.append("</search>");
	}

	private static Term cheapest(List<Term> terms, java.util.function.Predicate<Term> which) {
		Term cheapest = null;
		for (Term t : terms) if (which.test(t) && (cheapest == null || t.price() < cheapest.price())) cheapest = t;
		return cheapest;
	}

	private Element hotel(String gid) {
		for (Element hotel : hotels) if (hotel.getAttribute("gid").equals(gid)) return hotel;
		return null;
	}

	private void hotelInfo(Element request, StringBuilder out) {
		Element hotel = hotel(child(request, "hotelinfo").getAttribute("gid"));
		if (hotel == null) {
			out.append("<error>unknown hotel</error>");
			return;
		}
		String locality = hotel.getAttribute("locality");
		out.append("<data><Stadtname>").append(esc(hotel.getAttribute("city"))).append("</Stadtname>")
				.append("<Zielgebietsname>").append(esc(localities.get(locality)[0])).append("</Zielgebietsname>")
				.append("<Landcode>").append(esc(localities.get(locality)[1])).append("</Landcode>")
				.append("<Text lang=\"sk\">").append(esc(hotel.getAttribute("sk"))).append("</Text>")
				.append("<Text lang=\"de\">").append(esc(hotel.getAttribute("de"))).append("</Text>");
		// each photo in three sizes
		int photos = number(hotel.getAttribute("photos"), 0);
		for (int seq = 1; seq <= photos; seq++) {
			for (int size : new int[] { 160, 640, 1024 }) {
				out.append("<Bildfile size=\"").append(size).append("\" seq=\"").append(seq).append("\">http://").append(IMAGE_HOST)
						.append("/hotel/").append(esc(hotel.getAttribute("gid"))).append("/photo_").append(seq).append('_').append(size).append(".png</Bildfile>");
			}
		}
		out.append("</data>");
	}

	/** False when the term's operator system fails, so the reply is an error page. */
	private boolean verify(Element request, StringBuilder out) {
		Element verify = child(request, "verify"), travellers = child(request, "travellers");
		Term term = null;
		for (Term t : terms()) {
			if (t.hsc().equals(verify.getAttribute("hsc")) && t.a("op").equals(verify.getAttribute("toc")) && t.a("room").equals(verify.getAttribute("zax"))) term = t;
		}
		if (term == null) {
			out.append("<operatormsg msgType=\"0\">Termín neexistuje.</operatormsg>");
			return true;
		}
		String state = term.term().hasAttribute("state") ? term.a("state") : "free";
		if (state.equals("broken")) return false;
		String msgType = state.equals("free") ? "1" : state.equals("request") ? "3" : "2";

		// adults pay the confirmed price, children under 2 nothing, older children 60 %
		double adult = term.term().hasAttribute("now") ? Double.parseDouble(term.a("now")) : term.price();
		int adults = number(travellers.getAttribute("epc"), 2);
		StringBuilder list = new StringBuilder();
		double total = 0;
		int count = 0;
		for (int i = 0; i < adults; i++, count++) {
			list.append("<traveller typ=\"H\" tvp=\"").append(price(adult)).append("\"/>");
			total += adult;
		}
		for (String ka : new String[] { "ka1", "ka2", "ka3" }) {
			String age = travellers.getAttribute(ka);
			if (age.isEmpty()) continue;
			double child = Integer.parseInt(age) < 2 ? 0 : adult * 0.6;
			list.append("<traveller typ=\"K\" age=\"").append(esc(age)).append("\" tvp=\"").append(price(child)).append("\"/>");
			total += child;
			count++;
		}
		out.append("<hotel toc=\"").append(esc(term.a("op"))).append("\" gid=\"").append(esc(term.hotel().getAttribute("gid"))).append("\"/>")
				.append("<operatormsg msgType=\"").append(msgType).append("\"/>")
				.append("<price ttp=\"").append(price(total)).append("\" ppc=\"").append(price(adult)).append("\"/>")
				.append("<travellers itc=\"").append(count).append("\">").append(list).append("</travellers>");
		return true;
	}

	private void info(Element request, StringBuilder out) {
		Element operator = operators.get(child(request, "info").getAttribute("toc"));
		if (operator == null) {
			out.append("<error>unknown operator</error>");
			return;
		}
		out.append("<text lang=\"sk\">").append(esc(operator.getAttribute("sk"))).append("</text>")
				.append("<text lang=\"de\">").append(esc(operator.getAttribute("de"))).append("</text>");
	}

	// ---------------------------------------------------------------- helpers

	private static Calendar today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static String price(double value) {
		return String.valueOf(Math.round(value));
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static List<Element> elements(Document document, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = document.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) list.add((Element) n);
		}
		return list;
	}

	/** The first child of that name, or an empty element, so missing filters read as empty. */
	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? parent.getOwnerDocument().createElement(name) : list.get(0);
	}

	private static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent();
	}

	static String esc(String text) {
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
