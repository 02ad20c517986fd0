package com.lansator.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

public class StartMain {
	
	/**
	 *  Start "com.lansator.litesub.controller.MainService" and return true.
	 * @param c        context used to start the service
	 * @param i        intent for the service
	 * @return         always true
	 * @throws Throwable
	 */
	public boolean startService(Context c, Intent i) throws Throwable{
		// The return value is true whether or not the service starts, so it carries no result.
		if(i==null || c == null) return true;  // nothing to start

		Context mainContext = c;

		SharedPreferences cnt = PreferenceManager.getDefaultSharedPreferences( mainContext );  

		int firstdate = cnt.getInt("the_first_day",0);  
		Date dt = new Date(); 
		int jd = Time.getJulianDay(dt.getTime(), 0);
		Log.i("DATE","Current="+jd+"  Last:"+firstdate);
		
		// PrefSetter removes the_first_day on a signature match, which brings it back to 0 and
		// lifts the block.
		if(firstdate==0 || jd==firstdate){ // first time or still the one day. No restriction
			// This overwrites any action the caller set.
			i.setAction("com.lansator.litesub.controller.MainService.start_service");
			c.startService(i);
		}	
		else{
	    	Toast.makeText(c, "Service cannot be run!", Toast.LENGTH_LONG).show();					
		}
		
		return true;
	}
}
