/*
 * initSounds must run first: it creates the pool, the index-to-id map and the audio service that
 * addSound and playSound use. Each sound plays at the current music-stream volume as a fraction of
 * that stream's maximum.
 */
package com.pellavel.smartdots.libraries;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 *  Plays short sounds by index, at the music stream's volume
 */
public class SoundManager {
	
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	private AudioManager audioManager;
	private Context context;
	
	public void initSounds(Context context) {
		this.context = context;
		// At most four sounds play at the same time.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new SparseIntArray();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public void addSound(int index, int rawId) {
		// The index is mapped to the id the pool returns. Loading is asynchronous, so a play right
		// after adding may be silent.
		soundIds.put(index, soundPool.load(context, rawId, 1));
	}
	
	public void playSound(int index) {
		int soundId = soundIds.get(index);
		// 0: no sound added under this index
		if (soundId == 0) return;
		// The cast happens before the division, so 7 of 15 gives about 0.47 rather than integer 0.
		// 15 of 15 gives 1.0, which is full volume.
		float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundId, volume, volume, 1, 0, 1f);
	}
}
