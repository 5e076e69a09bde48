/*
 * Shows a single image in a dialog: onCreate picks a fullscreen theme, onCreateView inflates the
 * layout, and onViewCreated secures the window and has Glide load the URL into the zoomable view.
 */
package com.lanbevio.triple.presentation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.lanbevio.triple.R;

/**
 * Full screen zoomable view of a single image, whose URL is passed in the "imgURL" argument.
 */

public class ImageFullScreenDialog extends DialogFragment
{
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.img_fullscreen, container);
        return view;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        // The theme must be set here, before the dialog is built, or it has no effect.
        setStyle(style, theme);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        // FLAG_SECURE keeps the image out of screenshots and non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        PhotoView pv = view.findViewById(R.id.photo_view);

        // Needs an "imgURL" argument. ALL caches both the source and the resized image. fitCenter
        // scales the image to fit inside the view, keeping its aspect ratio.
        Glide.with(this).load(this.getArguments().getString("imgURL")).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(pv);
    }
}
