package valrador.kanjiquiz;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Control music and sound for the application.
 */
public class MusicManager {
	private static final String TAG = "MusicManager";

	/**
	 * Null until setActive is called; playSound and toggleSound unbox it, so setActive must run
	 * first.
	 */
	private Boolean active;
	private HashMap<Integer, MediaPlayer> mSoundMap;
	private HashMap<Integer, Boolean> mLoopMap, mDoneMap;
	private Context mContext;
	private int current = -1, _current_total_media = 0, _total_media = 0;
	private ArrayList<PrepareCompleteListener> _listeners = new ArrayList<PrepareCompleteListener>();
	
	public interface PrepareCompleteListener{
		public void onPrepareComplete();
	}	

	/**
	 * Set music toggle ("on" or "off").
	 * 
	 * @param a
	 *            "on" or "off"
	 */
	public void setActive(String a) {
		// Any value other than "on" turns sound off and stops whatever is playing.
		if (a.equals("on"))
			active = true;
		else {
			active = false;
			stopAllSound();
		}
	}

	/**
	 * Stop all currently playing sounds and rewind them.
	 */
	public void stopAllSound() {
		for (MediaPlayer mp : mSoundMap.values()) {
			if (mp != null && mp.isPlaying()) {
				try {
					// Pause and rewind rather than stop, so the player can start again without
					// being prepared.
					mp.pause();
					mp.seekTo(0);
				} catch (IllegalStateException e) {
					Log.e(TAG, "player stopped in wrong state");
				}
			}
		}
	}

	/**
	 * Initialize the media player and state maps.
	 * 
	 * @param theContext
	 *            the Context
	 */
	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundMap = new HashMap<Integer, MediaPlayer>();
		mLoopMap = new HashMap<Integer, Boolean>();
		mDoneMap = new HashMap<Integer, Boolean>();
	}

	/**
	 * Add a media player to the collection.
	 * 
	 * @param index
	 *            reference ID for this sound
	 * 
	 * @param soundPath
	 *            valid Uri to sound file
	 * 
	 * @param loop
	 *            true to loop sound, false otherwise
	 */
	public void addSound(final int index, String soundPath, boolean loop) {

		// Replaces any player already stored under this index.
		mSoundMap.put(index, MediaPlayer.create(mContext, Uri.parse(soundPath)));
		mLoopMap.put(index, loop);
	}
	
	public void setTotalMedia(int tm){
		_total_media = tm;
		for (int i=0; i<_total_media; i++){
			mDoneMap.put(i, false);
		}		
	}

	/**
	 * Begin playing a sound.
	 * 
	 * @param index
	 *            reference ID for this sound
	 */
	public void playSound(int index) {
		// Recorded even while inactive, so toggleSound and playLastSound can replay it later.
		current = index;
		if (active && mSoundMap.get(index) != null) {
			// A sound that is already playing is not restarted.
			if (!mSoundMap.get(index).isPlaying()) {
				stopAllSound();
				mSoundMap.get(index).setLooping(mLoopMap.get(index));
				if (mLoopMap.get(index)) {
					mSoundMap.get(index).setOnCompletionListener(
							new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.reset();
								}
							});	
				}
				mSoundMap.get(index).start();
				
			}
		}
	}

	public void playLastSound() {
		playSound(current);
	}

	/**
	 * Pause a sound.
	 * 
	 * @param index
	 *            reference ID for this sound
	 */
	public void pauseSound(int index) {
		mSoundMap.get(index).pause();
	}

	/**
	 * Toggle sound: flip the active flag, then stop all sounds if the current
	 * one is playing, otherwise play the last sound.
	 */
	public void toggleSound() {
		// The flag flips first: a playing sound is stopped, otherwise the last sound plays only if
		// sound is now active.
		active = !active;
		if (mSoundMap != null && mSoundMap.get(current) != null) {
			if (mSoundMap.get(current).isPlaying()) {
				stopAllSound();
			} else {
				playLastSound();
			}
		}
	}

	/**
	 * Release all media players.
	 */
	public void clean() {
		for (MediaPlayer mp : mSoundMap.values()) {
			if (mp != null) {
				mp.release();
			}
		}

	}
	
	
	public void addPrepareCompleteListener (PrepareCompleteListener l) {
		_listeners.add (l);
	}

	private void firePrepareComplete() {
		Iterator<PrepareCompleteListener> listeners = _listeners.iterator();

		for (; listeners.hasNext();)
		    listeners.next().onPrepareComplete();
	}		
	
}
