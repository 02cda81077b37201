/*
 * Stores the photo toggle under photo_on, which SandView reads to choose between a gallery photo
 * and a bundled pattern.
 */
package com.melrilor.sandpatternsfree;

import android.widget.CompoundButton;

class PhotoCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final MainActivity activity;

    PhotoCheckListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        SettingsStore.getInstance().setBool("photo_on", isChecked);
    }
}
