package fi.ralrera.ferrometal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.ralrera.ferrometal.activity.ProductActivity;
import fi.ralrera.ferrometal.activity.ProductListActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric, doing the Android system's part: the launcher, NFC tags and the
 * delivery of the intents that the app starts. The tests drive the app through it too.
 * 
 * mvn -q test -Dtest=RunApp -Dtags="Bolt M8;6412345678901;10;5|Nut M8;6412345678902;20;10" -Dref=PO-1
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	ActivityController<ProductListActivity> controller;
	ProductListActivity list;

	public ProductListActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ProductListActivity.class);
		controller = Robolectric.buildActivity(ProductListActivity.class, launcher).setup();
		list = controller.get();
		return list;
	}

	/** Touches a tag whose NDEF message holds the text; a null text is a tag with no NDEF message. */
	public void touchTag(String text) {
		Intent nfc = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		if (text != null) {
			NdefRecord record = NdefRecord.createMime("text/plain", text.getBytes(StandardCharsets.UTF_8));
			nfc.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(record) });
		}
		Robolectric.buildActivity(ProductActivity.class, nfc).create();
		deliver(started());
	}

	/** Presses Order, types the reference and presses yes. */
	public void order(String ref) {
		list.findViewById(R.id.buttonOrder).performClick();
		AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) confirmation.findViewById(R.id.editTextOrderReference)).setText(ref);
		confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Waits for the intent that the server thread starts and delivers it. */
	public void deliverAnswer() throws InterruptedException {
		Intent answer = started();
		for (int i = 0; answer == null && i < 800; i++) {
			Thread.sleep(50);
			answer = started();
		}
		deliver(answer);
	}

	Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void deliver(Intent intent) {
		controller.newIntent(intent);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public ViewGroup rows() {
		return (ViewGroup) list.findViewById(R.id.linearLayoutProducts);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public String button() {
		return ((Button) list.findViewById(R.id.buttonOrder)).getText().toString();
	}

	/** Starts the stand-in order server from stubs/ on the app's port, and waits until it listens. */
	public static Process startServer(String passwd) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OrderServer.java",
				String.valueOf(app.getResources().getInteger(R.integer.server_connection_port)),
				app.getString(R.string.http_header_auth_username), passwd).redirectErrorStream(true).start();
		for (String line = serverLine(server); !line.startsWith("Order server on");) {
			if (!server.isAlive()) {
				throw new IllegalStateException("the order server did not start: " + line);
			}
			line = serverLine(server);
		}
		return server;
	}

	/** Reads one line that the server printed, unbuffered, so that no later line is lost. */
	public static String serverLine(Process server) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int c; (c = server.getInputStream().read()) != -1 && c != '\n';) {
			line.append((char) c);
		}
		return line.toString();
	}

	@Test
	public void run() throws Exception {
		launch();
		String tags = System.getProperty("tags", "");
		for (String tag : tags.isEmpty() ? new String[0] : tags.split("\\|")) {
			touchTag(tag);
		}
		printScreen();
		String ref = System.getProperty("ref", "");
		if (!ref.isEmpty()) {
			order(ref);
			deliverAnswer();
			System.out.println("After the order " + ref + ":");
			printScreen();
		}
	}

	void printScreen() {
		for (int i = 0; i < rows().getChildCount(); i++) {
			View row = rows().getChildAt(i);
			System.out.println("Row: " + text(row, R.id.textViewProductName) + " | " + text(row, R.id.textViewProductBarcode)
					+ " | order qty " + text(row, R.id.textViewProductAmount) + " | units " + text(row, R.id.product_unit_quantity)
					+ (row.getBackground() != null ? " | rejected" : ""));
		}
		System.out.println("Button: " + button());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}
}
