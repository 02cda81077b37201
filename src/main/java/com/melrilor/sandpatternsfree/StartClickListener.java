/*
 * Forwards a click on any view it is set on to the main activity's openGameplay, holding that
 * activity for the listener's lifetime.
 */
package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Opens the gameplay screen from the main activity when clicked.
 */
class StartClickListener implements View.OnClickListener
{
    final MainActivity activity;

    StartClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.openGameplay();
    }
}
