package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Opens the info screen from the main activity when clicked.
 */
class MainSecondaryClickListener implements View.OnClickListener
{
    final MainActivity activity;

    MainSecondaryClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.openInfo();
    }
}
