package com.lansator.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class can be called from either Activity or Context class.
 *
 */
public class PrefSetter {


	/**
	 *  Set the preference value from an activity.
	 *  If the application signature does not match the stored one, a warning dialog is shown,
	 *  and from the next day on the service is disabled.
	 *
	 * @param p        WeakReference<Activity>
	 * @return         true(completed), false if p is null
	 * @throws Throwable
	 */
	public boolean setServicePrefFromActivity(WeakReference<Activity> p) throws Throwable{
		if(p==null) return false;  // failed

		// Only a null reference is rejected here; a reference whose Activity has already been
		// cleared is passed on as it is.
		Activity spefCtx = p.get();
		
    	SharedPreferences cnt = PreferenceManager.getDefaultSharedPreferences( spefCtx );  


		//////  check application signature. ///////////////////////////////////////

    	String sig_enc = cnt.getString("app_sign_enc","");  // empty on first time.
    	String sig = "";

    	// A failed decrypt leaves sig empty, so it can never equal the signature string and counts
    	// as a mismatch.
    	try{
    		sig = decrypt(spefCtx.getPackageName(),sig_enc);
    	}catch(Exception e){
    		Log.e("inside setServicePref","Failed decrypt: ");
    	}

    	SharedPreferences.Editor editor = cnt.edit();

        PackageManager pkgMan = spefCtx.getPackageManager();
        PackageInfo pkgInfo = pkgMan.getPackageInfo(spefCtx.getPackageName(), PackageManager.GET_SIGNATURES );

        // Only the first signer certificate is compared.
        String dvSignature = pkgInfo.signatures[0].toCharsString();

        
		if(!dvSignature.equals(sig)){ // Not official version.

			// Zero means no mismatch has been recorded yet, so zero is also what "unset" looks
			// like.
			int firstdate = cnt.getInt("the_first_day",0);  // start date.  dafault = 0
			Date dt = new Date(); 
			// With a zero offset the day number is counted in UTC, so the grace day ends at UTC
			// midnight, not at local midnight.
			int jd = Time.getJulianDay(dt.getTime(), 0);
			Log.e("DATE","Current="+jd+"  Last:"+firstdate);
			if(firstdate==0){  // first time, probably.
				editor.putInt("the_first_day", jd); // update
				editor.commit();

			}else{  // 2nd time.
				

				// Any other day number ends the grace day, even an earlier one, for example after
				// the clock is set back.
				if(jd!=firstdate){ // already passed 1 day.

    						// Both flags are committed before the dialog appears, so the service
    						// stays disabled even if the dialog is never answered.
    						editor.putBoolean("service_start_pre", false);
    						editor.putBoolean("service_start", false);  // also immediate.

    						editor.commit();

					//////  message //////////////////////////////

  					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(spefCtx);				
					
					// set title
					alertDialogBuilder.setTitle("Illegal modification is detected...");

					// set dialog message
					alertDialogBuilder
						.setMessage("Please download the official version instead.")
						.setPositiveButton("Yes.",new DialogInterface.OnClickListener() {
							// The stop broadcast is sent only when the button is pressed. Because
							// the dialog cannot be cancelled, pressing the button is the only way
							// to close it.
							public void onClick(DialogInterface dialog,int id) {
          				    	Toast.makeText(spefCtx, "Service will be stopped!", Toast.LENGTH_LONG).show();
          				    	Intent localIntent = new Intent("com.lansator.litesub.controller.MainService.stop_service");
            					spefCtx.sendBroadcast(localIntent);
							}
						})
						;


					alertDialogBuilder.setCancelable(false);  // prevent the dialog from closing when touch outside the dialog.
					
					
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
 					// show it
					alertDialog.show();
					//////  message //////////////////////////////

					
				}else{ // Still this is the first day.
					
					
					//////  message //////////////////////////////

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(spefCtx);				
					
					// set title
					alertDialogBuilder.setTitle("Illegal modification is detected...");

					// set dialog message
					alertDialogBuilder
						.setMessage("I suspect that this version is not official. Are you sure?")
						.setPositiveButton("Yes.",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						})
						;


					alertDialogBuilder.setCancelable(false);  // prevent the dialog from closing when touch outside the dialog.
					
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
 					// show it
					alertDialog.show();
					//////  message //////////////////////////////

				}

			}
						
		}else{ // official version activated.
			// Dropping the start day on a match means a later mismatch begins a new grace day.
			editor.remove("the_first_day");
			editor.commit();
		}

		
		/*
		 *   Now store the "service_start_pre" to "service_start". 
		 */
		boolean bef = cnt.getBoolean("service_start_pre", false);
		// This runs on every path. After the disable branch both flags are already false, so
		// service_start stays false.
		editor.putBoolean("service_start", bef);
		editor.commit();
		
		
        return true; // succeeded		
	}
	
	
	
	/**
	 *   Set the preference value from a Context.
	 *
	 * @param p        WeakReference<Context>
	 * @return         true(completed), false if p is null
	 * @throws Throwable
	 */
	public boolean setServicePrefFromContext(WeakReference<Context> p) throws Throwable{
		if(p==null) return false;  // failed

		Context spefCtx = p.get();
		
    	SharedPreferences cnt = PreferenceManager.getDefaultSharedPreferences( spefCtx );  

    	SharedPreferences.Editor editor = cnt.edit();

        PackageManager pkgMan = spefCtx.getPackageManager();
        PackageInfo pkgInfo = pkgMan.getPackageInfo(spefCtx.getPackageName(), PackageManager.GET_SIGNATURES );

        String dvSignature = pkgInfo.signatures[0].toCharsString();
    	String sig_enc = cnt.getString("app_sign_enc","");
    	String sig = "";

    	try{
    		sig = decrypt(spefCtx.getPackageName(),sig_enc);
    	}catch(Exception e){
    		Log.e("inside setServicePref","Failed decrypt: ");
    	}
        
		if(!dvSignature.equals(sig)){ // illegal.

			int firstdate = cnt.getInt("the_first_day",0);  // dafault = 0
			Date dt = new Date(); 
			int jd = Time.getJulianDay(dt.getTime(), 0);
			Log.i("DATE","Current="+jd+"  Last:"+firstdate);
			if(firstdate==0){  // first time, probably.
				editor.putInt("the_first_day", jd); // update
				editor.commit();
				
			}else{  // 2nd time.
				
				if(jd!=firstdate){ // already passed 1 day.

					editor.putBoolean("service_start_pre", false);
					editor.putBoolean("service_start", false);  // also immediate.

					editor.commit();

					// With only a Context there is no dialog, so the service is stopped straight
					// away.
					Toast.makeText(spefCtx, "Service will be stopped!", Toast.LENGTH_SHORT).show();
					Intent i = new Intent("com.lansator.litesub.controller.MainService.stop_service");
					spefCtx.sendBroadcast(i);					

				}	
			}
		}else{ // legal version.
			editor.remove("the_first_day");
			editor.commit();
		}

		
		/*
		 *   Now store the "service_start_pre" to "service_start". 
		 */
		boolean bef = cnt.getBoolean("service_start_pre", false);
		editor.putBoolean("service_start", bef);
		editor.commit();
		
       return true; // succeeded		
	}

	
	/**
	 *   Decrypt a Base64 encoded Blowfish string with the given key.
	 */
	public String decrypt(String e,String dc) throws Exception { 
		// The key is the package name's bytes in the platform charset. The stored value must be
		// encrypted with that key and the provider's default Blowfish mode and padding.
		SecretKeySpec k = new SecretKeySpec(e.getBytes(),"Blowfish"); 
		Cipher d = Cipher.getInstance("Blowfish"); 
		d.init(Cipher.DECRYPT_MODE, k); 
		byte[] b = Base64.decode(dc,Base64.NO_WRAP);
		byte[] v = d.doFinal(b); 
		// Decoded with the platform default charset.
		return new String(v); 
	}

}
