/*
 * Music toggle handler: stores the new state under the music_on setting, then starts the music
 * when checked and stops it when unchecked; the held activity is not used.
 */
package com.melrilor.sandpatternsfree;

import android.widget.CompoundButton;

class MusicCheckListener implements CompoundButton.OnCheckedChangeListener
{
    final MainActivity activity;

    MusicCheckListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        SettingsStore.getInstance().setBool("music_on", isChecked);

        if (isChecked)
        {
            SoundManager.getInstance().playMusic(true);
        }
        else
        {
            SoundManager.getInstance().stopMusic();
        }
    }
}
