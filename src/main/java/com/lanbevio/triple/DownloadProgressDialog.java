/*
 * Shows download progress in a dialog without a title bar; callers report the amount still
 * remaining.
 */
package com.lanbevio.triple;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class DownloadProgressDialog extends DialogFragment {
    ProgressBar progressBar;
    int maxProgress;

    public void setMaxProgress(int max) {
        this.maxProgress = max;
    }

    /**
     * Shows maxProgress minus val, so with a max of 100, val 30 fills 70. Call only after
     * onCreateView has set progressBar.
     */
    public void setProgress(int val) {
        progressBar.setProgress(maxProgress - val);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.download_progress, container);
        progressBar = v.findViewById(R.id.progressBar);
        // A maximum of 0 or less keeps the layout's own max.
        if (maxProgress > 0) progressBar.setMax(maxProgress);
        return v;
    }
}
