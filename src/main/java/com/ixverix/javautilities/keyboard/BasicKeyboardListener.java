package com.ixverix.javautilities.keyboard;

/**
 * Receives the hidCode values a BasicKeyboard produces and the keys that gain or lose focus.
 */
public interface BasicKeyboardListener
{
    /**
     * @param hidCode The hidCode mapped from the Android key code.
     * @param gridKey true for a press on the key grid, false for a hardware key.
     */
    void onKey(int hidCode, boolean gridKey);

    // Called when a key of the grid gains or loses focus
    void onKeyFocus(GenericKeyboard.Key key);
}
