/*
 * Wraps a tdrequest in a SOAP envelope and posts it as UTF-8 text/xml through post, which reads
 * the whole reply body into a String. callSoap turns any IOException into an empty reply after
 * logging it, while post leaves errors to its caller. escapeXMLChars prepares the request text so
 * it can sit inside the envelope's xml element.
 */
package sk.peltero.android.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sk.peltero.android.debug.LogClient;

/**
 * Client of the tour-data SOAP service. The callers hand in a tdrequest document that is already
 * escaped as text, and get back the whole reply envelope, whose Body holds the tdresponse.
 */
public class SOAP {
	//address of the tour-data service
	public static final String SOAP_ADDRESS = "http://soap.tourdata.example/tdservice/";

	/**
	 * Escapes the characters that can't stand in XML text, "&" first so that the other entities
	 * are not escaped again.
	 */
	public static String escapeXMLChars(String text) {
		// For example, a<b&c becomes a&lt;b&amp;c; if "<" were replaced first, its &lt; would then
		// become &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Posts the escaped request in a SOAP envelope. Returns the reply as text, or "" when the
	 * service can't be reached or answers with an error.
	 */
	public String callSoap(String escapedRequest) {
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><tdRequest xmlns=\"urn:tourdata\"><xml>" + escapedRequest + "</xml></tdRequest></soap:Body>"
				+ "</soap:Envelope>";
		try {
			return post(SOAP_ADDRESS, envelope);
		} catch (IOException e) {
			LogClient.logException(e);
			return "";
		}
	}

	/**
	 * Posts an XML document and returns the reply as text. An error status throws.
	 */
	public static String post(String address, String xml) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(xml.getBytes("UTF-8"));
			os.close();

			// For an error status, getInputStream throws an IOException, which is how post reports
			// it; the finally block still disconnects.
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			is.close();
			// The bytes are decoded as UTF-8 whatever charset the reply declares.
			return new String(buffer.toByteArray(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
