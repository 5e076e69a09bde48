package com.lanbevio.triple;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class DownloadProgress extends DialogFragment {

    ProgressBar progBar;
    Context context;
    int maxValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.download_progress, container);
        context = getActivity().getApplicationContext();

        progBar = rootView.findViewById(R.id.progressBar);
        if (maxValue > 0){
            progBar.setMax(maxValue);
        }


        return rootView;
    }

    public void setMaxValue(int maxValue){
        this.maxValue = maxValue;
    }

    public void setProgress(int progress){

        progBar.setProgress((maxValue - progress));

        }

}
