// Stand-in for the shop app's base activity: a plain FragmentActivity.
package com.weltetia.common;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
