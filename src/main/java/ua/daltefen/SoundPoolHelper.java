/*
 * Extends SoundPool so sounds can be played by raw resource ID. load records the pool's sound ID
 * for each resource, and play(int) looks that ID up and plays it at the music stream's current
 * volume.
 */
package ua.daltefen;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

public class SoundPoolHelper extends SoundPool {

    private Context mContext;
    private SparseArray<Integer> soundIdByResourceId;

    public SoundPoolHelper(int maxStreams, Context context) {
        this(maxStreams, AudioManager.STREAM_MUSIC, 0, context);
    }

    public SoundPoolHelper(int maxStreams, int streamType, int srcQuality, Context mContext) {
        super(maxStreams, streamType, srcQuality);
        this.mContext = mContext;
        soundIdByResourceId = new SparseArray<>();
    }

    @Override
    public int load(Context context, int resId, int priority) {
        int soundId = super.load(context, resId, priority);
        // Loading the same resource a second time replaces the stored ID.
        soundIdByResourceId.put(resId, soundId);
        return soundId;
    }

    public void play(int resourceId) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A music volume of 6 out of 15 gives 0.4 on both channels; a resource that was never
        // loaded makes get return null, which fails on unboxing.
        float volume = actualVolume / maxVolume;
        play(soundIdByResourceId.get(resourceId), volume, volume, 1, 0, 1f);
    }
}
