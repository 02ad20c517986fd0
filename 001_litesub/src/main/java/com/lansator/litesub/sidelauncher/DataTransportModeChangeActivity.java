/*
 * Flips mobile data to the opposite of its current state when created, then sets a preference flag
 * and finishes. Both reading and writing the state use reflection on the ConnectivityManager's
 * runtime class. If the read fails it reports false, so the activity then tries to turn data on.
 */
package com.lansator.litesub.sidelauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataTransportModeChangeActivity extends Activity {
	private Vibrator mVibrator;
 	private long[] mVibratePattern;
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 1, 40, 41};
    /**
     * Uses the first declared method whose name contains setMobileDataEnabled. If none matches,
     * the call fails with a NullPointerException that is caught and printed, and nothing changes.
     */
    public void setMobileDataState(boolean mobileDataEnabled)
    {
         ConnectivityManager cmgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
         Class cmClass=null;
         Method method=null;
		try {
			cmClass = Class.forName(cmgr.getClass().getName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return;
		}

        try {
            /* クラスから「setMobileDataEnabled」メソッドを取得する */
            for (Method m : cmClass.getDeclaredMethods())
            {
                if (m.getName().contains("setMobileDataEnabled"))
                {
                    method = m;
                     break;
                }
            }

            method.invoke(cmgr,mobileDataEnabled);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
   	
    }
    
    /**
     * Calls getMobileDataEnabled through reflection; any exception gives false.
     */
    public boolean isMobileDataEnabled(){

        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        try {

            final Method method = connectivityManager.getClass().getMethod("getMobileDataEnabled");

            return (Boolean) method.invoke(connectivityManager);

        } catch (Exception e) {

            return false;

        }
    }
    
    /**
     * Loads a given vibration pattern.
     *
     * @param resId the resource id for the pattern.
     * @return the pattern.
     */
    private long[] loadVibratePattern(int resId) {
        // Copies an int-array resource into a long array; a missing resource yields
        // DEFAULT_VIBRATE_PATTERN.
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(resId);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return DEFAULT_VIBRATE_PATTERN;
        }

        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logWithCaller(Log.ERROR, "DataTransportModeChangeActivity!");
	    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mVibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);

        // The toggle rests entirely on isMobileDataEnabled, so a read that fails always leads to a
        // request to enable.
        boolean flag = isMobileDataEnabled();
        
        if(flag)
        {
        	setMobileDataState(false);
        }
        else
        {
        	setMobileDataState(true);
        }
        
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// Sets sidelauncher_db_updated_flag to true; commit writes it synchronously before finish.
		editor.putBoolean("sidelauncher_db_updated_flag", true);
        editor.commit();
        
        finish();
	}
	
}
