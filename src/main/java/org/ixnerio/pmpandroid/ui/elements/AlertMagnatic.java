package org.ixnerio.pmpandroid.ui.elements;

//Callback to catch onButtonClicked Events
public interface AlertMagnatic {

    /**
     * Called when the user taps a dialog button; value reports which one was tapped.
     */
    void onButtonClicked(boolean value);

}
