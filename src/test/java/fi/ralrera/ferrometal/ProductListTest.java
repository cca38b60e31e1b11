/*
 * Checks the list screen as tags are touched and rows deleted: where new rows go, how a repeated
 * tag adds units, how bad tags are reported, and how the button text, logo and waiting animation
 * follow the number of rows.
 */
package fi.ralrera.ferrometal;

import static fi.ralrera.ferrometal.RunApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import fi.ralrera.ferrometal.activity.ProductListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
	/**
	 * Fields are name, barcode, amount and order quantity; BOLT gives 10 / 5 = 2 units and NUT 20
	 * / 10 = 2.
	 */
	static final String BOLT = "Bolt M8;6412345678901;10;5";
	static final String NUT = "Nut M8;6412345678902;20;10";
	RunApp app = new RunApp();
	ProductListActivity list;

	@Before
	public void launch() {
		list = app.launch();
	}

	boolean animating() {
		return ((AnimationDrawable) ((ImageView) list.findViewById(R.id.animateImageView)).getDrawable()).isRunning();
	}

	int logo() {
		return list.findViewById(R.id.ferrometalLogoBG).getVisibility();
	}

	/**
	 * For 2 rows this is the order text, " 2 " and the rows text.
	 */
	String rowsButton(int rows) {
		return list.getString(R.string.order) + " " + rows + " " + list.getString(R.string.rows);
	}

	@Test
	public void launchShowsEmptyListAndAnimation() {
		assertEquals(0, app.rows().getChildCount());
		// An empty list hides the logo and runs the animation; the first row flips both.
		assertEquals(View.INVISIBLE, logo());
		assertTrue(animating());
		assertEquals(list.getString(R.string.order), app.button());
	}

	@Test
	public void tagAddsRowOnTopAndRepeatedTagAddsUnits() {
		app.touchTag(BOLT);
		View bolt = app.rows().getChildAt(0);
		assertEquals("Bolt M8", text(bolt, R.id.textViewProductName));
		assertEquals("6412345678901", text(bolt, R.id.textViewProductBarcode));
		// The amount view shows the fourth field, the order quantity 5, while the unit view shows
		// 10 / 5.
		assertEquals("5", text(bolt, R.id.textViewProductAmount));
		assertEquals("2", text(bolt, R.id.product_unit_quantity));
		assertEquals(rowsButton(1), app.button());
		assertEquals(View.VISIBLE, logo());
		assertFalse(animating());

		app.touchTag(NUT);
		assertEquals("Nut M8", text(app.rows().getChildAt(0), R.id.textViewProductName));
		app.touchTag(BOLT);
		assertEquals(2, app.rows().getChildCount());
		// The row view taken before is still the one shown and now holds 2 + 2 units, so the
		// repeat updates the row in place.
		assertEquals("4", text(bolt, R.id.product_unit_quantity));
		assertEquals(rowsButton(2), app.button());
	}

	@Test
	public void badTagAsksForNewRead() {
		app.touchTag(BOLT);
		// A non-numeric amount gives a data-error toast and a tag without an NDEF message asks for
		// a new read; neither changes the existing row.
		app.touchTag("Bolt M8;6412345678901;ten;5");
		assertEquals(list.getString(R.string.toast_error_in_product_data_read_again), ShadowToast.getTextOfLatestToast());
		app.touchTag(null);
		assertEquals(list.getString(R.string.toast_read_again), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.rows().getChildCount());
		assertEquals("2", text(app.rows().getChildAt(0), R.id.product_unit_quantity));
	}

	AlertDialog clickRow(View row) {
		row.performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void deleteAsksAndRemovesRow() {
		app.touchTag(BOLT);
		app.touchTag(NUT);
		// The nut went on top, so the bolt is now at index 1.
		View bolt = app.rows().getChildAt(1);
		AlertDialog confirmation = clickRow(bolt);
		assertEquals(list.getString(R.string.dialog_body_delete_confirmation) + " \"Bolt M8\"?", shadowOf(confirmation).getMessage());
		confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the main looper finish what the click posted before the rows are counted.
		RunApp.idle();
		assertEquals(2, app.rows().getChildCount());

		// The same row view is clicked again, since the negative answer left it in the list.
		clickRow(bolt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunApp.idle();
		assertEquals(1, app.rows().getChildCount());
		assertEquals("Nut M8", text(app.rows().getChildAt(0), R.id.textViewProductName));
		assertEquals(rowsButton(1), app.button());

		// Removing the last row brings back the animation and the plain button text.
		clickRow(app.rows().getChildAt(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunApp.idle();
		assertEquals(0, app.rows().getChildCount());
		assertTrue(animating());
		assertEquals(list.getString(R.string.order), app.button());
	}
}
