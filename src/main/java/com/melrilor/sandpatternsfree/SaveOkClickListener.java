/*
 * Holds one save screen and reports a click on whichever view it is set on through
 * finishWithResult, passing the platform's success result code.
 */
package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.view.View;

/**
 * Finishes the save screen with RESULT_OK when clicked.
 */
class SaveOkClickListener implements View.OnClickListener
{
    final SavePatternActivity activity;

    SaveOkClickListener(SavePatternActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        this.activity.finishWithResult(Activity.RESULT_OK);
    }
}
