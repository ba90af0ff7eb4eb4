// Stand-in for KT olleh's in-app purchase activity (the carrier SDK is not on any registry).
package com.kt.olleh.inapp;

import android.app.Activity;

public class KTInAppActivity extends Activity {
}
