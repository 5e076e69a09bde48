/*
 * Callback type for SlideButton; the base onSlide throws, so users must override it.
 */
package com.lanbevio.triple.presentation.chat;

public class SlideButtonListener {

    public void onSlide(int action) {
        throw new NullPointerException();
    }
}
