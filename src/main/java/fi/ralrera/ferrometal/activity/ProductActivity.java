package fi.ralrera.ferrometal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import fi.ralrera.util.StringUtil;

/**
 * Reads the product data from a touched NFC tag and hands it on to ProductListActivity. It has no
 * screen of its own.
 * 
 * <pre>
 *          The tag's first record is text/plain "name;barcode;amount;orderQty"
 * </pre>
 */
public class ProductActivity extends Activity {
	// Typeface of the product row texts in ProductListActivity.
	public static Typeface font = Typeface.SANS_SERIF;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent listIntent = new Intent(this, ProductListActivity.class);
		// A tag with no NDEF message hands the TECH_DISCOVERED action on, which asks for a new read.
		listIntent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		Parcelable[] messages = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages != null && messages.length > 0) {
			StringUtil util = new StringUtil();
			String[] fields = util.processContent(util.byte2str(((NdefMessage) messages[0]).getRecords()[0].getPayload()));
			try {
				listIntent.putExtra("fi.ralrera.ferrometal.intent.productName", fields[0]);
				listIntent.putExtra("fi.ralrera.ferrometal.intent.productBarcode", fields[1]);
				listIntent.putExtra("fi.ralrera.ferrometal.intent.productAmount", Double.parseDouble(fields[2]));
				listIntent.putExtra("fi.ralrera.ferrometal.intent.productOrderQty", Double.parseDouble(fields[3]));
				listIntent.setAction("fi.ralrera.ferrometal.ADD_PRODUCT_TO_LIST");
			}
			catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				// Too few fields, or an amount that is not a number
				listIntent.setAction("fi.ralrera.ferrometal.PRODUCT_DATA_ERROR");
			}
		}
		startActivity(listIntent);
		finish();
	}
}
