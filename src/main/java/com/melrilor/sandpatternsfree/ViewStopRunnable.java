/*
 * Run on the UI thread at game end: pauses the view, then calls launchSavePattern.
 */
package com.melrilor.sandpatternsfree;

class ViewStopRunnable implements Runnable
{
    final SandView view;

    ViewStopRunnable(SandView view)
    {
        this.view = view;
    }

    public void run()
    {
        this.view.pause();
        this.view.activity.launchSavePattern();
    }
}
