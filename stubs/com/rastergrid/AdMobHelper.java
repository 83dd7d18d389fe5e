// Stand-in for the ad network's helper, which is not in this repo and is not rebuilt: it shows no ad.
package com.rastergrid;

import android.app.Activity;

public class AdMobHelper {

	public AdMobHelper(Activity activity) {
	}
}
