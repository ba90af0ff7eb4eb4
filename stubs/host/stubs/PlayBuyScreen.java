// Stand-in for Google Play's buy screen (billing is not rebuilt): returns the purchase that
// PlayBillingService put in its intent, or "canceled by the user" (response code 1) when it is
// not selling.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PlayBuyScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		if (getIntent().hasExtra("INAPP_PURCHASE_DATA")) {
			result.putExtra("RESPONSE_CODE", 0);
			result.putExtra("INAPP_PURCHASE_DATA", getIntent().getStringExtra("INAPP_PURCHASE_DATA"));
			result.putExtra("INAPP_DATA_SIGNATURE", getIntent().getStringExtra("INAPP_DATA_SIGNATURE"));
			setResult(RESULT_OK, result);
		} else {
			result.putExtra("RESPONSE_CODE", 1);
			setResult(RESULT_CANCELED, result);
		}
		finish();
	}
}
