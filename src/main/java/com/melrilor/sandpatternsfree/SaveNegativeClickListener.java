package com.melrilor.sandpatternsfree;

import android.view.View;

/**
 * Finishes the save screen with result 0xffffffff, which is -1 as an int.
 */
class SaveNegativeClickListener implements View.OnClickListener
{
    final SavePatternActivity activity;

    SaveNegativeClickListener(SavePatternActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        this.activity.finishWithResult(0xffffffff);
    }
}
