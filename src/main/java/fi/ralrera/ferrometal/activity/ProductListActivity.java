/*
 * Collects scanned products into an on-screen order list and sends them as one order. Each
 * incoming intent, from onCreate or onNewIntent, goes to resolveIntent, which picks the work by
 * action: add or merge a product row, or report how an earlier send went (success dialog, red rows
 * for rejected barcodes, or an error toast). The rows under linearLayoutProducts are the only
 * store of order data; sendOrder reads barcodes and unit counts back from their TextViews.
 * sendOrder then hands the order to ServerConnectionService on a background thread and starts the
 * intent that service returns. The progressDialog field is shared by sendOrder,
 * showSuccesfullOrder and hideProgressBar, and the logo or start animation is toggled by whether
 * the list has rows.
 */
package fi.ralrera.ferrometal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.ralrera.ferrometal.R;
import fi.ralrera.ferrometal.service.ServerConnectionService;

import java.util.Vector;

/**
 * Acts as the view click listener for both product rows and the order button, and as the button
 * listener for the order confirmation dialog.
 */
public class ProductListActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * The row tapped most recently; the delete confirmation's yes button removes whatever this
	 * holds, and each new row tap overwrites it.
	 */
	View clickedView = null;
	/**
	 * Holds whichever dialog was shown last, either the send progress dialog or the success
	 * notice, so hideProgressBar closes the current one.
	 */
	Dialog progressDialog = null;

	/**
	 * Non-null only while the start animation is active; finalizeAnimation clears it, and
	 * onWindowFocusChanged and removeView test it.
	 */
	AnimationDrawable anim = null;

	@Override
	public void onNewIntent(Intent intent) {
		// Replacing the stored intent is needed because resolveIntent and addProductToList read
		// getIntent, which would otherwise still return the intent that created the activity.
		this.setIntent(intent);
		this.setOrderButtonListener();
		this.resolveIntent();
		this.initLogo();
	}

	/**
	 * Shows the fmOne logo when the list has products, otherwise the start animation.
	 */
	public void initLogo() {
		// Any child row counts as products present; a missing layout or zero rows falls through to
		// the animation branch.
		if (findViewById(R.id.linearLayoutProducts) != null &&
				((LinearLayout) findViewById(R.id.linearLayoutProducts)).getChildCount() > 0) {
			showFmOneLogo();
			// Runs after the logo is shown, so the logo replaces the animation rather than leaving
			// a gap.
			finalizeAnimation();
		}
		else {
			hideFmOneLogo();
			// Builds a fresh AnimationDrawable each time, replacing any earlier one in anim.
			initAnimation();
		}
	}

	/**
	 * Display error in status of sending items to server
	 */
	public void showErrorInSending() {
		Log.e("fmOne", "Order failed");
		// Only a toast is shown; the rows stay in place so the same order can be sent again.
		Toast.makeText(this, R.string.dialog_title_sending_error, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Displays succesfull order status and a short info message.
	 */
	public void showSuccesfullOrder() {
		((Button) findViewById(R.id.buttonOrder)).setText(getResources().getString(R.string.order));
		// Clearing the rows empties the order after success; a failure is printed and the success
		// dialog is still shown.
		try {
			((ViewGroup) findViewById(R.id.linearLayoutProducts)).removeAllViews();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout linLayout = (LinearLayout) inflater.inflate(
				R.layout.succesfull_order, null);
		// Reassigning progressDialog to the success notice lets a later hideProgressBar close it.
		progressDialog = new Dialog(inflater.getContext(),
				R.style.Theme_FerrometalProgressDialogStyle);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		progressDialog.setTitle(getResources().getString(R.string.dialog_title_successfull_order));
		progressDialog.addContentView(linLayout, params);
		progressDialog.show();
	}

	// note error products
	public void highligthErrornousProducts(String[] errorBarcodes) {
		Toast.makeText(this, getResources().getString(R.string.toast_error_in_products), Toast.LENGTH_LONG).show();

		// scan list and highlight error barcodes by painting them with red
		int i = 0;
		ViewGroup productList = (ViewGroup) findViewById(R.id.linearLayoutProducts);
		// A two-element array starting with "error" carries a message in its second slot, which is
		// only logged, so no row is highlighted; for example {"error", "x"} logs "x".
		if (errorBarcodes != null && errorBarcodes.length == 2 && errorBarcodes[0].compareTo("error") == 0) {
			Log.v("ProductList", errorBarcodes[1]);
		}
		else if (productList != null && productList.getChildCount() > 0) {
			// Compares every rejected barcode with every row's barcode text, so all rows with a
			// matching barcode are painted red.
			for (i = 0; i < errorBarcodes.length; i++) {
				Log.v("PLISTACT", "Barc: " + errorBarcodes[i]);

				for (int j = 0; j < productList.getChildCount(); j++) {
					ViewGroup productRow = (ViewGroup) productList.getChildAt(j);
					TextView barcodeTV = (TextView) productRow.findViewById(R.id.textViewProductBarcode);
					String targetBarcode = (String) barcodeTV.getText();
					Log.v("PLISTACT", "Bar: " + targetBarcode);
					if (errorBarcodes[i].compareTo(targetBarcode) == 0) {
						productList.getChildAt(j).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_red));
					}
				}

			}

		}

	}

	/**
	 * Needs the content view to be set first, since it looks up the order button.
	 */
	public void setOrderButtonListener() {
		Button btn = (Button) findViewById(R.id.buttonOrder);
		btn.setOnClickListener(this);
	}

	/**
	 * Show product in product list.
	 * 
	 * <pre>
	 *          Intent.getAction() must return "fi.ralrera.ferrometal.ADD_PRODUCT_TO_LIST"
	 * </pre>
	 * 
	 * Also sets product info list item click listener.
	 */
	public void addProductToList() {
		// Any exception while reading extras or building views is printed and reported with a
		// toast.
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Intent intent = getIntent();
			if (intent.getAction().equals("fi.ralrera.ferrometal.ADD_PRODUCT_TO_LIST")) {
				LinearLayout productList = (LinearLayout) findViewById(R.id.linearLayoutProducts);
				String productName = intent.getStringExtra("fi.ralrera.ferrometal.intent.productName");
				// Missing extras default to an amount of 0.0 and an order quantity of 1.0.
				double productAmount = intent.getDoubleExtra("fi.ralrera.ferrometal.intent.productAmount", 0.0);
				double productQty = intent.getDoubleExtra("fi.ralrera.ferrometal.intent.productOrderQty", 1.0);
				String productBarcode = intent.getStringExtra("fi.ralrera.ferrometal.intent.productBarcode");

				// Check if scanned barcode is already in list and increase qty if it is
				LinearLayout listItem = null;
				for (int i = 0; i < productList.getChildCount(); i++) {
					listItem = (LinearLayout) productList.getChildAt(i);
					TextView barcodeTV = (TextView) listItem.findViewById(R.id.textViewProductBarcode);
					String targetBarcode = (String) barcodeTV.getText();
					if (targetBarcode.equals(productBarcode)) {
						break;
					}
					else {
						listItem = null;
					}
				}
				if (listItem != null) {
					TextView productQtyTV = (TextView) listItem.findViewById(R.id.product_unit_quantity);
					double currentQty = Double.valueOf((String) productQtyTV.getText()).doubleValue();
					// Adds amount divided by order quantity to the parsed current count and
					// truncates the sum; amount 10, quantity 4 and current 3 give 2.5 + 3 = 5.5,
					// shown as "5".
					productQtyTV.setText(String.valueOf((int) (productAmount / productQty + currentQty)));
				}
				else {
					listItem = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
					TextView productNameTV = (TextView) listItem.findViewById(R.id.textViewProductName);
					productNameTV.setText(productName);
					TextView productBarcodeTV = (TextView) listItem.findViewById(R.id.textViewProductBarcode);
					productBarcodeTV.setText(productBarcode);
					TextView productOrderQtyTV = (TextView) listItem.findViewById(R.id.textViewProductAmount);
					// The order quantity is shown truncated to an int, so 2.5 shows as "2".
					String orderQty = String.valueOf((int) productQty);
					productOrderQtyTV.setText(orderQty);
					TextView productQtyTV = (TextView) listItem.findViewById(R.id.product_unit_quantity);
					// The unit count is amount divided by order quantity, truncated; amount 10
					// with quantity 4 gives "2". sendOrder later reads this field.
					productQtyTV.setText(String.valueOf((int) (productAmount / productQty)));

					// Index 0 puts the newest row at the top of the list.
					productList.addView(listItem, 0);
					// A row tap opens the delete confirmation in onClick(View).
					listItem.setOnClickListener(this);
					((Button) findViewById(R.id.buttonOrder)).setText(getResources().getString(R.string.order) + " " + String.valueOf(productList.getChildCount())
							+ " " + getResources().getString(R.string.rows));

					// Uses the static typeface held by ProductActivity; only newly created rows
					// are styled here.
					productNameTV.setTypeface(ProductActivity.font);
					productBarcodeTV.setTypeface(ProductActivity.font);
					productOrderQtyTV.setTypeface(ProductActivity.font);
					productQtyTV.setTypeface(ProductActivity.font);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					this,
					getResources().getString(R.string.toast_error_adding_product_to_list),
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Resolve purpose of this activity. Either a new product to list, or a response from server.
	 */
	public void resolveIntent() {
		// Dispatches on the intent action; an action matching none of the branches only reaches
		// initLogo.
		Intent intent = getIntent();
		if (intent.getAction().equals("fi.ralrera.ferrometal.ADD_PRODUCT_TO_LIST")) {
			// previous activity indicates successfull product reading from device
			addProductToList();
		}
		else if (intent.getAction().equals("fi.ralrera.ferrometal.EXECUTED_SUCCESFULL_ORDER")) {
			// previous activity indicates successfull order executed in server
			hideProgressBar(); // to make room for succesfull order notice
			// hideProgressBar must run first, because showSuccesfullOrder replaces progressDialog;
			// in the reverse order the new success notice would be closed instead of the progress
			// dialog.
			showSuccesfullOrder();
		}
		else if (intent.getAction().equals("fi.ralrera.ferrometal.SENT_ERROR_IN_PRODUCTS")) {
			// previous activity indicates error in products send to server (barcode)
			String[] barcodeErros = intent.getStringArrayExtra("fi.ralrera.ferrometal.intent.errorProducts");
			// Closes the progress dialog before the rejected rows are highlighted.
			hideProgressBar(); // to make room for error info notice
			highligthErrornousProducts(barcodeErros);
		}
		else if (intent.getAction().equals("fi.ralrera.ferrometal.SENT_ERROR")) {
			// previous activity indicates failed order from server side
			hideProgressBar(); // to make room for error info notice
			showErrorInSending();
		}
		else if (intent.getAction().equals("fi.ralrera.ferrometal.PRODUCT_DATA_ERROR")) {
			// previous activity indicates faulty product data reading from device
			Toast.makeText(this, getResources().getString(R.string.toast_error_in_product_data_read_again), Toast.LENGTH_SHORT).show();
		}
		else if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
			// main screen, show toast to attach device to tag
			Toast.makeText(this, getResources().getString(R.string.toast_read_again), Toast.LENGTH_SHORT).show();

		}
		// Runs after every action so the logo or animation matches the row count left by the
		// branch above.
		initLogo();
	}

	// ///////////////////////////////////////////////////////////////////////
	// LOGO
	// ///////////////////////////////////////////////////////////////////////
	public void showFmOneLogo() {
		// Shown when the list has rows or when no animation is active.
		LinearLayout bg = ((LinearLayout) findViewById(R.id.ferrometalLogoBG));
		bg.setVisibility(View.VISIBLE);
		bg.refreshDrawableState();
	}

	/**
	 * INVISIBLE keeps the logo's space in the layout.
	 */
	public void hideFmOneLogo() {
		((LinearLayout) findViewById(R.id.ferrometalLogoBG)).setVisibility(View.INVISIBLE);
	}

	// ///////////////////////////////////////////////////////////////////////
	// ANIMATION
	// ///////////////////////////////////////////////////////////////////////
	public void finalizeAnimation() {
		if (anim != null) {
			// Alpha is set to 0 before stopping, so a stopped frame does not stay visible; nulling
			// anim marks the animation as finished.
			anim.setAlpha(0);
			anim.stop();
			anim = null;
		}
	}

	public void initAnimation() {
		ImageView image = (ImageView) findViewById(R.id.animateImageView);
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setImageResource(R.drawable.start_anim);
		// The cast requires the start_anim resource to inflate to an AnimationDrawable.
		anim = ((AnimationDrawable) image.getDrawable());
		anim.setAlpha(255);
		anim.start();
		image.setImageDrawable(anim);
	}

	// ///////////////////////////////////////////////////////////////////////
	// ORDER BUTTON RELATED
	// ////////////////////////////////////////////////////////////////////////
	public void hideProgressBar() {
		// progressDialog stays null until sendOrder or showSuccesfullOrder sets it; it is hidden,
		// then cancelled, and errors are only printed.
		if (progressDialog != null)
			try {
				progressDialog.hide();
				progressDialog.cancel();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	}

	// ///////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is locked only on versions below Android O.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The layout must be set before resolveIntent, which looks up the list, button and logo
		// views.
		setContentView(R.layout.products_list);
		resolveIntent();
		this.setOrderButtonListener();
		this.setAboutButtonListener();
		this.setLanguageButtonListener();
	}

	public void setAboutButtonListener() {
	}

	public void setLanguageButtonListener() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The animation is started again here because an AnimationDrawable started before its
		// window has focus may not run; with no animation the logo is shown instead.
		if (anim != null) {
			anim.start();
		}
		else
			showFmOneLogo();
	}

	// ///////////////////////////////////////////////////////////////////////
	// HELPERS
	// ///////////////////////////////////////////////////////////////////////
	public void removeView(View view) {
		((LinearLayout) findViewById(R.id.linearLayoutProducts)).removeView(view);
		// The list is looked up again after the removal, so the count below already leaves out the
		// removed row.
		LinearLayout productList = (LinearLayout) findViewById(R.id.linearLayoutProducts);
		Button btn = (Button) findViewById(R.id.buttonOrder);
		if (productList.getChildCount() > 0) {
			// The button shows the order label, the current row count, and the rows label.
			btn.setText(getResources().getString(R.string.order) + " " + String.valueOf(productList.getChildCount()) + " "
					+ getResources().getString(R.string.rows));
		}
		else {
			// With the last row gone, initLogo hides the logo and builds the start animation, and
			// the button text goes back to the plain order label.
			initLogo();
			if (anim != null)
				anim.start();
			btn.setText(getResources().getString(R.string.order));
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// LISTENERS
	// ///////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Product rows are LinearLayouts and the order button is a Button, so the view's type
		// tells the two click sources apart.
		if (v instanceof LinearLayout) {
			clickedView = v;
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			TextView productNameTV = (TextView) v.findViewById(R.id.textViewProductName);
			// The literal "null" is shown when the row has no product name view.
			String productName = "null";
			if (productNameTV != null) {
				productName = (String) productNameTV.getText();
			}
			ad.setTitle(getResources().getString(R.string.dialog_title_delete_confirmation));
			ad.setMessage(getResources().getString(R.string.dialog_body_delete_confirmation) + " \"" + productName + "\"?");
			ad.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Removes the row held in clickedView.
					removeView(clickedView);
					dialog.dismiss();
				}
			});

			ad.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.show();
		}
		else if (v instanceof Button) {
			ViewGroup productList = (ViewGroup) findViewById(R.id.linearLayoutProducts);
			// The confirmation dialog is shown only when at least one row exists.
			if (productList != null && productList.getChildCount() > 0) {
				LayoutInflater inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout linLayout = (LinearLayout) inflater.inflate(
						R.layout.order_confirmation, null);
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setView(linLayout);
				ad.setTitle(getResources().getString(R.string.dialog_title_order_confirmation));
				// Passing this routes both buttons to onClick(DialogInterface, int).
				ad.setPositiveButton(getResources().getString(R.string.yes), this);
				ad.setNegativeButton(getResources().getString(R.string.no), this);
				ad.show();
			}
			else {
				Toast.makeText(
						this,
						getResources().getString(R.string.toast_collect_products_first),
						Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Sends the order with an empty reference.
	 */
	public synchronized void sendOrder() {
		sendOrder("");
	}

	// build barcode array from product list
	public synchronized void sendOrder(String ref) {
		ViewGroup productList = (ViewGroup) findViewById(R.id.linearLayoutProducts);
		if (productList != null && productList.getChildCount() > 0) {
			Vector<String> barcodesToSent = new Vector<String>();
			for (int i = 0; i < productList.getChildCount(); i++) {
				View product = productList.getChildAt(i);
				// Children that are not LinearLayouts are skipped.
				if (product instanceof LinearLayout) {
					LinearLayout productContainer = (LinearLayout) product;
					TextView productQuantityTextView = (TextView) productContainer
							.findViewById(R.id.product_unit_quantity);
					// The unit count is parsed and floored, and the row's barcode is added once
					// per unit; a row with barcode B and count "3" adds B, B, B, and a count of 0
					// adds nothing.
					int quantity = (int) Math.floor(Double.valueOf((String) productQuantityTextView
							.getText()).doubleValue());
					Log.v("qty", String.valueOf(quantity));
					for (int k = 0; k < quantity; k++) {
						TextView productBarcodeTextView = (TextView) productContainer
								.findViewById(R.id.textViewProductBarcode);
						barcodesToSent.add((String) productBarcodeTextView.getText());
					}
				}
			}
			// The Vector is copied into a String[] because the intent extra carries the barcodes
			// as an array.
			String[] barcodeArrayToSent = new String[barcodesToSent.size()];
			for (int i = 0; i < barcodesToSent.size(); i++) {
				barcodeArrayToSent[i] = barcodesToSent.elementAt(i);
				Log.v("barcodes", barcodesToSent.elementAt(i));
			}

			final Intent serverIntent = new Intent();
			serverIntent.setAction("fi.ralrera.ferrometal.SEND_DATA");
			serverIntent.putExtra("fi.ralrera.ferrometal.intent.barcodesToSent", barcodeArrayToSent);
			// A null reference is sent as an empty string.
			serverIntent.putExtra("fi.ralrera.ferrometal.intent.orderRef", (ref == null) ? "" : ref);
			// ///////////
			// PROGRESS DIALOG
			// ///////////

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linLayout = (LinearLayout) inflater.inflate(
					R.layout.progressbar, null);
			// The progress dialog is stored so hideProgressBar can close it when a result action
			// arrives.
			progressDialog = new Dialog(inflater.getContext(),
					R.style.Theme_FerrometalProgressDialogStyle);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			progressDialog.setTitle(getResources().getString(R.string.dialog_title_order));
			progressDialog.addContentView(linLayout, params);
			progressDialog.show();

			// The server call runs off the UI thread; the connection settings all come from app
			// resources.
			Thread serverThread = new Thread() {
				@Override
				public void run() {
					ServerConnectionService serverService = new ServerConnectionService(
							ProductListActivity.this.getString(R.string.server_connection_protocol),
							ProductListActivity.this.getString(R.string.server_connection_ip),
							ProductListActivity.this.getResources().getInteger(R.integer.server_connection_port),
							ProductListActivity.this.getString(R.string.server_connection_service),
							ProductListActivity.this.getString(R.string.http_header_auth_username),
							ProductListActivity.this.getString(R.string.http_header_auth_passwd),
							ProductListActivity.this.getBaseContext());
					// The intent returned by ServerConnectionService is started from this
					// background thread.
					Intent intent = serverService.resolveIntent(serverIntent);

					ProductListActivity.this.startActivity(intent);
				}
			};
			// sendOrder's lock covers only reading the rows and starting this thread, not the
			// server call itself.
			serverThread.start();

		}
		else {

			// send order pressed but list empty - toast notice
			Toast.makeText(
					this,
					getResources().getString(R.string.toast_collect_products_first),
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	// order confirmed with yes button
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON1 is the positive (yes) button; the reference typed into the confirmation layout's
		// field is sent with the order.
		if (which == AlertDialog.BUTTON1) {
			String orderRef = ((EditText) ((AlertDialog) dialog)
					.findViewById(R.id.editTextOrderReference)).getText().toString();
			sendOrder(orderRef);
		}
		else {
			// Any other button just closes the dialog without sending.
			dialog.dismiss();
		}

	}
}
