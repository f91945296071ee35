/*
 * Gives a 25 ms vibration as button-tap feedback, but only when the ringer is in normal or vibrate
 * mode and the system haptic feedback setting does not read a value other than 1.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.obdetra.libmoneywiz.Utils.Log;

public class SoundHelper {
	public static void playButtonTapSound(Context context) {
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		boolean canVibrate = false;
		
	    // Silent mode and any unlisted mode leave canVibrate false; vibrate mode falls through
	    // into normal mode with the same result.
	    switch( audio.getRingerMode() ){
	        case AudioManager.RINGER_MODE_SILENT:
	            break;
	        case AudioManager.RINGER_MODE_VIBRATE:
	        	canVibrate = true;
	        case AudioManager.RINGER_MODE_NORMAL:
	        	canVibrate = true;
	            break;
	    }
		
	    if (canVibrate) {
	    	try {
	    		canVibrate = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED) == 1;
	    	}
	    	catch (Settings.SettingNotFoundException e) {
	    		Log.e("SoundHelper", "SettingNotFoundException: " + e.getMessage());
			}
	    }
	    
	    if (canVibrate) {
	    	try {
		    	Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        vibrator.vibrate(25);
		    } catch (Exception e) {
		    	Log.e("SoundHelper", "Vibration error: " + e.getMessage());
		    }
	    }
	}
}
