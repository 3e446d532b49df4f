/*
 * Placeholder screen that only inflates the main_comming_soon layout and has no logic of its own.
 */
package com.telnovik.main;

import android.app.Activity;
import android.os.Bundle;

public class CommingSoonActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_comming_soon);
    }
}
