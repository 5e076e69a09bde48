package com.lanbevio.triple.presentation.search;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.lanbevio.triple.R;

/**
 * Dialog pinned to the bottom-left with photo and video choices. The activity returned by getActivity() must
 * implement OnChoiceListener, or the cast in onClick throws ClassCastException.
 */
public class AddChoiceDialog extends DialogFragment implements View.OnClickListener {
    public interface OnChoiceListener {
        public void onChoiceSelected(String choice);
    }

    @Override
    public void onClick(View v) {
        // Any other view id passes an empty string to the listener.
        String buttonType = "";
        switch (v.getId()) {
            case R.id.photo_line: buttonType = "Button_photo"; break;
            case R.id.video_line: buttonType = "Button_video"; break;
        }
        ((OnChoiceListener) getActivity()).onChoiceSelected(buttonType);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // The window feature must be requested before content is added, so this comes before
        // inflate.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        View view = inflater.inflate(R.layout.add_choice, container);
        WindowManager.LayoutParams param = window.getAttributes();
        param.x = 0;   // значение X левого нижнего угла
        // With BOTTOM gravity, y is a pixel offset up from the bottom edge.
        param.y = 80;  // значение Y левого нижнего угла
        window.setAttributes(param);

        LinearLayout button;
        button = view.findViewById(R.id.photo_line);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.video_line);
        button.setOnClickListener(this);
        return view;
    }
}
