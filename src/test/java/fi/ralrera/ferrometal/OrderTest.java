/*
 * Runs whole orders end to end through RunApp: tags are touched, the order is confirmed, and the
 * answer from a stub order server process, or from no server, is delivered back to the list. The
 * tests check the server's record of the order, the dialogs and toasts, and which rows end up
 * marked.
 */
package fi.ralrera.ferrometal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import fi.ralrera.ferrometal.activity.ProductListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	RunApp app = new RunApp();
	ProductListActivity list;
	/**
	 * Null unless the test started a server; stopServer kills it and waits, so it no longer runs
	 * when the next test starts one on the same port.
	 */
	Process server;

	@Before
	public void launch() {
		list = app.launch();
	}

	@After
	public void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	void startServer() throws Exception {
		// Uses the app's own password resource so the Authorization header matches; the last test
		// passes a wrong one instead.
		server = RunApp.startServer(list.getString(R.string.http_header_auth_passwd));
	}

	@Test
	public void acceptedOrderEmptiesList() throws Exception {
		startServer();
		app.touchTag(ProductListTest.BOLT);
		app.touchTag(ProductListTest.NUT);
		app.order("PO-1");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(list.getString(R.string.dialog_title_order), shadowOf(progress).getTitle());

		app.deliverAnswer();
		// Bolt and nut each give 10 / 5 and 20 / 10 = 2 units; the nut row is on top, so its
		// barcode is sent, and counted, first.
		assertEquals("Order PO-1: {6412345678902=2, 6412345678901=2}", RunApp.serverLine(server));
		assertFalse(progress.isShowing());
		assertEquals(0, app.rows().getChildCount());
		Dialog success = ShadowDialog.getLatestDialog();
		assertTrue(success.isShowing());
		assertEquals(list.getString(R.string.dialog_title_successfull_order), shadowOf(success).getTitle());
		assertEquals(list.getString(R.string.order), app.button());
	}

	@Test
	public void unknownBarcodeTurnsItsRowsRed() throws Exception {
		startServer();
		app.touchTag(ProductListTest.BOLT);
		// An unknown barcode on top of the list: the server answers "999" and only that row, index
		// 0, turns red.
		app.touchTag("Bolt M9;999;10;5");
		app.order("PO-2");
		app.deliverAnswer();
		assertEquals(list.getString(R.string.toast_error_in_products), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_default_red, shadowOf(app.rows().getChildAt(0).getBackground()).getCreatedFromResId());
		assertNull(app.rows().getChildAt(1).getBackground());
	}

	@Test
	public void serverErrorMessageMarksNoRow() throws Exception {
		startServer();
		// Amount 1 in packs of 5 gives 0 units, so the order carries no barcodes.
		app.touchTag("Washer M8;6412345678903;1;5");
		app.order("PO-3");
		// The server answers "error;The order has no products"; neither field matches a row's
		// barcode, so the toast shows but no row is marked.
		app.deliverAnswer();
		assertEquals(list.getString(R.string.toast_error_in_products), ShadowToast.getTextOfLatestToast());
		assertNull(app.rows().getChildAt(0).getBackground());
	}

	@Test
	public void unreachableServerOrWrongPasswordShowsSendingError() throws Exception {
		app.touchTag(ProductListTest.BOLT);
		app.order("PO-4");
		// No server is running, so the connection fails.
		app.deliverAnswer();
		assertEquals(list.getString(R.string.dialog_title_sending_error), ShadowToast.getTextOfLatestToast());

		// Cleared so the next assertion sees a new toast, not the one from the first attempt.
		ShadowToast.reset();
		server = RunApp.startServer("wrong");
		app.order("PO-4");
		app.deliverAnswer();
		assertEquals(list.getString(R.string.dialog_title_sending_error), ShadowToast.getTextOfLatestToast());
		// Failed sends leave the list as it was.
		assertEquals(1, app.rows().getChildCount());
	}

	@Test
	public void orderWithEmptyListAsksForProducts() {
		list.findViewById(R.id.buttonOrder).performClick();
		assertEquals(list.getString(R.string.toast_collect_products_first), ShadowToast.getTextOfLatestToast());
		// An empty list opens no confirmation dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
