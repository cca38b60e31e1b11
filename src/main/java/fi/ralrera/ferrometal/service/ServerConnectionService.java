/*
 * Posts an order to the order server and maps its plain-text answer to an action for
 * ProductListActivity. The constructor fixes the URL and the Basic Authorization header once;
 * resolveIntent builds the form, send posts it and returns the body, and resolveIntent then
 * classifies that text.
 */
package fi.ralrera.ferrometal.service;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import fi.ralrera.ferrometal.activity.ProductListActivity;
import fi.ralrera.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends an order to the order server and turns its answer into an Intent for ProductListActivity.
 * 
 * <pre>
 *          The server answers plain text: "OK", "error;message" or "barcode;barcode;..."
 * </pre>
 */
public class ServerConnectionService {
	String url;
	String authorization;
	Context context;

	public ServerConnectionService(String protocol, String ip, int port, String service, String username, String passwd,
			Context context) {
		this.url = protocol + "://" + ip + ":" + port + "/" + service;
		// NO_WRAP keeps the Base64 on one line with no trailing newline, which a header value
		// cannot hold.
		this.authorization = "Basic " + Base64.encodeToString((username + ":" + passwd).getBytes(), Base64.NO_WRAP);
		this.context = context;
	}

	/**
	 * Sends the barcodes and the reference of a SEND_DATA intent. Never returns null: any failure
	 * gives SENT_ERROR.
	 */
	public Intent resolveIntent(Intent intent) {
		Intent result = new Intent(context, ProductListActivity.class);
		// Preset so that a wrong action, any exception and an empty answer all return this failure
		// action unchanged.
		result.setAction("fi.ralrera.ferrometal.SENT_ERROR");
		if (!"fi.ralrera.ferrometal.SEND_DATA".equals(intent.getAction())) {
			return result;
		}
		try {
			StringBuffer form = new StringBuffer("ref=");
			form.append(URLEncoder.encode(intent.getStringExtra("fi.ralrera.ferrometal.intent.orderRef"), "UTF-8"));
			// Each array entry becomes its own barcode pair, so a barcode listed twice is sent
			// twice, for example "ref=PO-1&barcode=a&barcode=a".
			for (String barcode : intent.getStringArrayExtra("fi.ralrera.ferrometal.intent.barcodesToSent")) {
				form.append("&barcode=").append(URLEncoder.encode(barcode, "UTF-8"));
			}
			// Tags are stripped and whitespace trimmed before comparing, so an answer of " OK"
			// followed by a newline still counts as success.
			String answer = StringUtil.removeHtml(send(form.toString())).trim();
			if (answer.equals("OK")) {
				result.setAction("fi.ralrera.ferrometal.EXECUTED_SUCCESFULL_ORDER");
			}
			else if (answer.length() > 0) {
				// Rejected barcodes, or {"error", message}
				result.setAction("fi.ralrera.ferrometal.SENT_ERROR_IN_PRODUCTS");
				// An answer of "999;123" gives the array {"999", "123"} under errorProducts.
				result.putExtra("fi.ralrera.ferrometal.intent.errorProducts", StringUtil.split(answer, ";"));
			}
		}
		catch (Exception e) {
			Log.e("ServerConnectionService", "Order failed", e);
		}
		return result;
	}

	// Posts the form and returns the answer's body; a status other than 200 throws.
	String send(String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", authorization);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// A 401 from a wrong password throws here, so resolveIntent reports it as SENT_ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Bytes are collected first and decoded once, so a UTF-8 character split across two
			// reads stays whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		}
		finally {
			connection.disconnect();
		}
	}
}
