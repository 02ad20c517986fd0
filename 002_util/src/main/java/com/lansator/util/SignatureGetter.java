package com.lansator.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Gives the app's signature, read as PrefSetter reads it (the first signer certificate as a
 * char string). SettingsBackup loads this class from the asset example_util.zip and uses the
 * string as the key of the settings backup.
 */
public class SignatureGetter {

	public String getSignatureFromActivity(WeakReference<Activity> p) throws Throwable {
		Activity activity = p.get();
		PackageManager pkgMan = activity.getPackageManager();
		PackageInfo pkgInfo = pkgMan.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
		return pkgInfo.signatures[0].toCharsString();
	}
}
