/*
 * Holds the process-wide sound playback and decoded card images, reachable anywhere through the
 * static instance that onCreate sets. Short effects go through a SoundPoolHelper loaded with a
 * fixed set of raw sounds. Longer clips use one MediaPlayer that playLongSound replaces on each
 * call. Both stay silent when settings disable sound. Card and task images are decoded, shrunk to
 * fit limits taken from dimension resources, and kept in a lazily created LRU cache keyed by
 * resource ID.
 */
package ua.daltefen;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.LruCache;

public class DalteFenApplication extends Application {

	/**
	 * Stays null until onCreate runs, so getInstance, which the card animations call, returns null
	 * before that point.
	 */
	private static DalteFenApplication instance;
	
	private MediaPlayer mediaPlayer;
	private Settings settings;
	private SoundPoolHelper soundPoolHelper;
	public String deviceId;
	
	// Here we keep bitmaps for playing cards:
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/8th of the available memory for this memory cache:
    final int cacheSize = maxMemory / 8;
    /**
     * The LruCache budget is in kilobytes: sizeOf counts each bitmap's size.
     */
    private LruCache<Integer /* resource ID */, Bitmap> bitmaps;
	
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		// Settings must be created before any playSound or playLongSound call, since both of them
		// read isSoundEnabled.
		settings = new Settings(this);
		
		mediaPlayer = new MediaPlayer();
		
		loadSoundResources();
		
		deviceId = android.provider.Settings.Secure.getString(getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID); 
	}
	
	public static DalteFenApplication getInstance() {
		return instance;
	}
	
	/**
	 * Replaces any earlier helper with a new one and loads the nine effect sounds; playSound hands
	 * raw resource IDs like these to it.
	 */
	public void loadSoundResources() {
		// Initialize sounds:
		soundPoolHelper = new SoundPoolHelper(10, this);
		soundPoolHelper.load(this, R.raw.button_click_sound, 1);
		soundPoolHelper.load(this, R.raw.card_flip_sound, 1);
		soundPoolHelper.load(this, R.raw.clapping_sound, 1);
		soundPoolHelper.load(this, R.raw.coin_laugh_sound, 1);
		soundPoolHelper.load(this, R.raw.dzin_sound, 1);
		soundPoolHelper.load(this, R.raw.soldier_battle, 1);
		soundPoolHelper.load(this, R.raw.buzzer_sound, 1);
		soundPoolHelper.load(this, R.raw.congratualtions_sound, 1);
		soundPoolHelper.load(this, R.raw.clock_sound, 1);
	}

	public void playSound(int resourceId) {
		if (settings.isSoundEnabled()) {
			soundPoolHelper.play(resourceId);
		}
	}
	
	public void playLongSound(int resourceId) {
        if (settings.isSoundEnabled()) {
        	// Each call releases the previous player (which stops it) and creates a new one, so
        	// stopSound affects the only one.
        	mediaPlayer.release();
        	mediaPlayer = MediaPlayer.create(this, resourceId); 
        	mediaPlayer.start();
        }
	}
	
	public void stopSound() {
		mediaPlayer.stop();
		mediaPlayer.reset();
	}	
	
	public String getDeviceId_2() {
		return deviceId;
	}
	
	/**
	 * Returns null for resource ID 0. Otherwise it creates the cache on first use, and on a miss
	 * decodes and scales the image once. The key is the resource ID alone, so a later call with
	 * another scaling type gets whatever size was cached first.
	 */
	public Bitmap getScaledBitmap(int resourceId, BitmapScalingType scalingType) {
		Bitmap bitmap = null;

		if (resourceId != 0) {
			// There is some drawable to display

			if (bitmaps == null) {
				bitmaps = new LruCache<Integer, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(Integer resourceId, Bitmap bitmap) {
						return bitmap.getByteCount() / 1024;
					}
				};
			}

			bitmap = bitmaps.get(resourceId);
			if (bitmap == null) {
				bitmap = createScaledBitmap(getResources(), resourceId, scalingType);
				bitmaps.put(resourceId, bitmap);
			}
		}

		return bitmap;
	}
	
	/**
	 * SCALE_AS_TASK uses the task size limits; every other scaling type falls back to the
	 * zoomed-card limits.
	 */
	private static Bitmap createScaledBitmap(Resources resources, int resourceId, BitmapScalingType scalingType) {
		int maxWidth;
		int maxHeight;

		switch (scalingType) {
		case SCALE_AS_TASK:
			maxWidth = resources.getDimensionPixelSize(R.dimen.max_task_bitmap_width);
			maxHeight = resources.getDimensionPixelSize(R.dimen.max_task_bitmap_height);
			break;
		default:
			maxWidth = resources.getDimensionPixelSize(R.dimen.max_zoomed_card_width);
			maxHeight = resources.getDimensionPixelSize(R.dimen.max_zoomed_card_height);
			break;
		}
		return createScaledBitmap(resources, resourceId, maxWidth, maxHeight);
	}	
	
	private static Bitmap createScaledBitmap(Resources resources, int resourceId,
			int maxWidth, int maxHeight) {
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, null);

		float widthZoomValue = (float) bitmap.getWidth() / maxWidth;
		float heightZoomValue = (float) bitmap.getHeight() / maxHeight;
		float zoom = Math.max(heightZoomValue, widthZoomValue);
		// Shrinks by the larger ratio, which keeps the aspect ratio, and only when a side reaches
		// its limit; smaller images are never enlarged. Example: 800x600 with limits 400x400 gives
		// ratios 2.0 and 1.5, so zoom is 2.0 and the result is 400x300.
		if (heightZoomValue >= 1 || widthZoomValue >= 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap,
					Math.round(bitmap.getWidth() / zoom),
					Math.round(bitmap.getHeight() / zoom), false);
		}

		return bitmap;
	}
}
