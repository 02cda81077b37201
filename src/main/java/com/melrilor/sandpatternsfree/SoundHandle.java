/*
 * Holds one SoundPool sample id, its load flag and last stream id.
 */
package com.melrilor.sandpatternsfree;

public class SoundHandle
{
	public int soundId;
	public boolean loaded;
	public int streamId;

	public SoundHandle()
	{
	}

	public SoundHandle(int soundId)
	{
		this.soundId = soundId;
	}
}
