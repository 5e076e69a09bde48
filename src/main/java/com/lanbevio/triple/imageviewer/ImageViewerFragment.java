/*
 * Shows one image full screen with pinch-zoom inside a dialog: onCreate selects a full-screen,
 * no-title theme, onCreateView inflates the layout, and onViewCreated loads the "imgURL" argument
 * into the PhotoView with Glide.
 */
package com.lanbevio.triple.imageviewer;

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

public class ImageViewerFragment extends DialogFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // requireDialog throws IllegalStateException if the fragment is added without showing it
        // as a dialog.
        Window window = requireDialog().getWindow();

        // keep the shown image out of screenshots and recents
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        PhotoView photoView = view.findViewById(R.id.photo_view);
        // Needs arguments holding "imgURL"; DiskCacheStrategy.ALL caches both the original and the
        // resized image on disk.
        Glide.with(this).load(getArguments().getString("imgURL")).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(photoView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate because the style must be chosen before the dialog is created.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.img_fullscreen, container);
        return  view;
    }
}
