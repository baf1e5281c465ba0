/*
 * Stand-in for the support library's ActionBarActivity, which no registry serves: it only gives
 * MainActivity its superclass, and the framework Activity draws the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * It has no getSupportActionBar, unlike the support library class.
 */
public class ActionBarActivity extends Activity {
}
