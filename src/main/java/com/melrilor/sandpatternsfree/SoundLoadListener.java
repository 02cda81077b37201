package com.melrilor.sandpatternsfree;

import android.media.SoundPool;

import java.util.Iterator;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener
{
	final SoundManager owner;

	SoundLoadListener(SoundManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
	{
		// Status 0 means success. Any other status leaves the sound unloaded, so playSound ignores
		// it.
		if (status == 0)
		{
			Iterator iterator = owner.sounds.keySet().iterator();
			while (iterator.hasNext())
			{
				int resId = ((Integer) iterator.next()).intValue();

				SoundHandle sound = (SoundHandle) owner.sounds.get(resId);
				if (sound.soundId == sampleId)
				{
					sound.loaded = true;
					return;
				}
			}
		}
	}
}
