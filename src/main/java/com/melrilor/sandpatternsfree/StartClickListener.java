package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Opens the gameplay screen from the main activity when clicked.
 */
class MainActionClickListener implements View.OnClickListener
{
    final MainActivity activity;

    MainActionClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.openGameplay();
    }
}
