/*
 * Offers an ad hook that takes an activity and leaves it untouched.
 */
package stil.annn8.wago;

import android.app.Activity;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad and asks for none.
 */
public class AdsView {

	public static void createAdWhirl(Activity activity) {
	}
}
