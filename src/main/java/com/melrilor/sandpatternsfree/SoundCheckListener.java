/*
 * Stores the sound toggle under sound_on and, when it is switched on, plays one bubble pop through
 * the sound manager.
 */
package com.melrilor.sandpatternsfree;

import android.widget.CompoundButton;

class SoundCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final MainActivity activity;

    SoundCheckListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        SettingsStore.getInstance().setBool("sound_on", isChecked);

        if (isChecked)
        {
            SoundManager.getInstance().playBubblePop();
        }
    }
}
