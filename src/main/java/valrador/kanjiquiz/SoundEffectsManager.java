/*
 * Plays short sound effects through a SoundPool on the music stream. initSounds must run before
 * addSoundEffect or either play method, since it creates the pool and the index map.
 * addSoundEffect maps a caller-chosen index to the id the pool returns, and the play methods look
 * sounds up by that index. playSound honours the on/off flag, while playLoopedSound plays
 * regardless of it.
 */
package valrador.kanjiquiz;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundEffectsManager {

	// Debugging
	private static final String TAG = "SoundEffectsManager";

	// Instance
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager  mAudioManager;
	private Context mContext;

	/**
	 * Set through setActive or toggleSound; only playSound checks it.
	 */
	private Boolean active;

	// Helper method for active variable
	public void setActive(String state) {
		// Only the exact string "on" enables sounds; any other value disables them.
		if (state.equals("on")) {
			active = true;
		}
		else {
			active = false;
		}
	}

	// Initialize sound pool and audio manager
	public void initSounds(Context theContext) { 

		mContext = theContext;

		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

	}

	// Add Sound
	public void addSoundEffect(int index, String SoundPath) {

		// A second call with the same index replaces the earlier mapping.
		mSoundPoolMap.put(index, mSoundPool.load(SoundPath, 1));

	}

	public void playSound(int index) {

		if (active) {
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);

		}

	}

	public void playLoopedSound(int index) {

		float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// A loop count of -1 makes the pool repeat the sound until it is stopped.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);

	}

	//Toggle sounds
	public void toggleSound() {
		active = !active;
	}

	//Cleanup
	public void clean() {
		if (mSoundPool != null) {
			mSoundPool.release();
		}
	}

}
