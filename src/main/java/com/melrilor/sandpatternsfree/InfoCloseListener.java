/*
 * Click handler that closes the InfoActivity it was built with by calling its finish.
 */
package com.melrilor.sandpatternsfree;

import android.view.View;

class InfoCloseListener implements View.OnClickListener
{
    final InfoActivity activity;

    InfoCloseListener(InfoActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        this.activity.finish();
    }
}
