/*
 * Marks a SoundManager's sound handle as loaded when the SoundPool reports that its sample has
 * finished loading.
 */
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
		// Status 0 means success; handles are keyed by resource id, so the sample id is found by
		// scanning the values.
		if (status == 0)
		{
			Iterator<Integer> iterator = owner.sounds.keySet().iterator();
			while (iterator.hasNext())
			{
				int resId = iterator.next();

				SoundHandle sound = owner.sounds.get(resId);
				if (sound.soundId == sampleId)
				{
					sound.loaded = true;
					return;
				}
			}
		}
	}
}
