/*
 * Forwards a click on any view it is set on to the main activity's openInfo, holding that activity
 * for as long as the listener lives.
 */
package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Opens the info screen from the main activity when clicked.
 */
class InfoClickListener implements View.OnClickListener
{
    final MainActivity activity;

    InfoClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.openInfo();
    }
}
