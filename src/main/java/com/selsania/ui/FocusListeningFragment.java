package com.selsania.ui;

/**
 * A very simple notification method for when a fragment is switched between:
 * 
 * Provides callbacks when a tab + fragment are switched to or away from.
 */
public interface FocusListeningFragment
{
    /**
     * A boolean to tell the UI if focus has switched to/from the fragment
     * 
     * @param focused  is 'true' when the fragment/tab is switched to, false otherwise.
     */
    public void isFocused(boolean focused);
}
