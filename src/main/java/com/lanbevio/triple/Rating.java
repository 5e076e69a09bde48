/*
 * Shows a title-less dialog with a rating bar, and the first rating change closes it. A rating
 * above 3 opens the app's store page: it tries the market: scheme, then the web page, then shows a
 * toast. Every rating clears the "needShowRating" preference and dismisses the dialog. Dismissal
 * then calls stopAndFinish on the host, so the host must be a MainActivity.
 */
package com.lanbevio.triple;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lanbevio.triple.presentation.offline.MainActivity;

public class Rating extends DialogFragment implements RatingBar.OnRatingBarChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog's title bar so only the inflated rating layout is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.rating, null);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(this);
        return view;
    }

    /**
     * Returns false instead of throwing when no installed app handles the intent, which lets the
     * caller try the next option.
     */
    private boolean tryStartActivity(Intent intent) {
        try
        {
            startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The cast requires the host to be a MainActivity; the null check skips this once the
        // fragment is detached.
        if(getActivity()!=null) ((MainActivity) getActivity()).stopAndFinish();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
        // For example, 4 or 5 stars open the store, while 3 or fewer only record that the user
        // answered.
        if(rating>3) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + "com.lanbevio.triple"));
            if (!tryStartActivity(intent)) {
                // Reuses the same intent with a web URL when no app handles the market: scheme.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.lanbevio.triple"));
                if (!tryStartActivity(intent)) {
                    Toast.makeText(getActivity(), "Could not open Android market, please install the market app.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        // Written for low and high ratings alike, so any answer turns the prompt flag off.
        editor.putBoolean("needShowRating", false);
        editor.apply();
        // Dismissing triggers onDismiss, which finishes the host activity.
        dismiss();
    }
}
