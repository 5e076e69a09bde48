/*
 * Startup router: when the app's package name matches the expected one, it opens the search screen
 * after a completed registration, or the account screen otherwise, and then finishes. Under any
 * other package name, it shows a non-cancelable dialog whose button closes the app.
 */
package com.lanbevio.triple.presentation.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.presentation.search.SearchActivity;

import unnamed.DebugLog;

public class SplashActivity extends AppCompatActivity {
    Intent nextIntent;

    private void showCloneDetectedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.cloneDetectedTitle)
                .setCancelable(false)
                .setMessage(R.string.cloneDetectedText)
                .setPositiveButton(R.string.ok, (dialog, id) -> finish())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A mismatched package name skips all navigation.
        if (Triple.packageName.equals("com.lanbevio.triple")) {
            if (Triple.preferences.getBoolean("registrationComplete", false)) {
                nextIntent = new Intent(this, SearchActivity.class);
            } else {
                DebugLog.d();
                nextIntent = new Intent(this, MyAccountActivity.class);
            }
            startActivity(nextIntent);
            // The splash screen finishes after starting the next screen, so it is removed from the
            // back stack.
            finish();
        } else {
            showCloneDetectedDialog();
        }
    }
}
