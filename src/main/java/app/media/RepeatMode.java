/*
 * Stores the music repeat mode in private shared preferences under the enum constant's name.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

public enum RepeatMode {
	RepeatModeAll, RepeatModeOne, RepeatModeShuffle;

	public static RepeatMode loadRepeatMode(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
		// A missing key yields RepeatModeAll. A stored name matching no constant makes valueOf
		// throw, which also falls back to RepeatModeAll.
		final String repeatMode = prefs.getString("MUSIC_REPEAT_MODE", RepeatModeAll.toString());
		try {
			final RepeatMode mode = valueOf(repeatMode);
			return mode;
		} catch (final Exception e) {
			return RepeatModeAll;
		}
	}

	public static void saveRepeatMode(final Context context, final RepeatMode mode) {
		final SharedPreferences prefs = context.getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MUSIC_REPEAT_MODE", mode.toString());
		// apply returns before the write reaches disk; mode must be non-null because toString is
		// called on it.
		editor.apply();
	}
}
