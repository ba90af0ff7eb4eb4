// Stand-in for LG U+'s in-app purchase activity (the carrier SDK is not on any registry).
package com.feelingk.lguiab;

import android.app.Activity;

public class LguIAPLib extends Activity {
}
