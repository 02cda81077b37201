package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Finishes the save screen with result code 0 when clicked.
 */
class SaveZeroClickListener implements View.OnClickListener
{
    final SavePatternActivity activity;

    SaveZeroClickListener(SavePatternActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        this.activity.finishWithResult(0);
    }
}
