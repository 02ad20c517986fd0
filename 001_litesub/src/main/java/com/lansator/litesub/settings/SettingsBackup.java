/*
 * Saves and restores the app's default SharedPreferences as a Blowfish-encrypted, Java-serialized
 * map on external storage. It also holds shared constant tables and a time formatter. Backup and
 * restore both first get a key string from loadSignature, which copies an asset archive into the
 * app's files directory and calls a class loaded from it with DexClassLoader; a null key makes
 * either one return false. Backup serializes getAll() into a temporary file under shared_prefs,
 * encrypts it to <external>/<package>/<package>_preferences.bak and deletes the temporary file.
 * Restore decrypts that file into another temporary file, reads it through an ObjectInputStream
 * limited to a fixed class list, replaces every preference and deletes the temporary file.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lansator.litesub.R;
import com.lansator.litesub.sidelauncher.cropimage.CropImageUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 設定ファイルをバックアップ保存する
 *
 */
public class SettingsBackup {

	public static final String[] signatureHashes = {
		"B3EEABB8EE11C2BE770B684D95219ECB",
		"C53269B926669E7A635DC7C421054351",
		"3EC6111E0A03F88300AB46AB09E898D4",
	};
	
	/**
	 * アプリケーションが実行の際に必要なパーミッション
	 */
	public static final String[] requiredPermissions = {
		"android.permission.SYSTEM_ALERT_WINDOW", 			// オーバーレイ機能に必要なパーミッション
		"android.permission.RECEIVE_BOOT_COMPLETED", 		// 自動起動に必要なパーミッション
		"android.permission.VIBRATE", 						// バイブ通知に必要なパーミッション
		"android.permission.BIND_ACCESSIBILITY_SERVICE", 	// アクセシビリティサービスに必要なパーミッション
		"android.permission.EXPAND_STATUS_BAR", 			// ステータスバーの制御に必要なパーミッション
		"android.permission.CALL_PHONE", 					// 電話をかけるのに必要なパーミッション
		"android.permission.GET_TASKS", 					// タスクの取得に必要なパーミッション
		"android.permission.REORDER_TASKS", 				// タスクの再順序付けに必要なパーミッション
		"android.permission.KILL_BACKGROUND_PROCESSES", 	// バックグラウンドプロセスの停止に必要なパーミッション
		"android.permission.INTERNET", 						// インターネットアクセスに必要なパーミッション
		"android.permission.WRITE_EXTERNAL_STORAGE", 		// SDカード保存に必要なパーミッション
		"android.permission.WRITE_SETTINGS", 				// システム設定の変更に必要なパーミッション
		"android.permission.CHANGE_NETWORK_STATE", 			// ネットワーク状態の変更に必要なパーミッション
		"android.permission.ACCESS_NETWORK_STATE",
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.CHANGE_WIFI_STATE",
		"android.permission.BLUETOOTH",
		"android.permission.BLUETOOTH_ADMIN",
		"android.permission.CAMERA",
	};

	/**
	 * アプリケーションで使用するアイコン
	 */
	public static final int[] iconResources = {
		R.drawable.ic_litesub_icon,
		R.drawable.ic_launcher_mini,
		R.drawable.ic_litesub_icon_small,
		R.drawable.ic_litesub_icon_small_gray,
		R.drawable.ic_stb_emoticons,
		R.drawable.ic_litesub_statusbar,
		R.drawable.ic_danpei,
		R.drawable.toyama,
		R.drawable.ic_stb_arrow1,
		R.drawable.ic_stb_arrow2,
		R.drawable.ic_stb_arrow3,
		R.drawable.ic_stb_arrow4,
		R.drawable.btn_code_lock_touched,
		R.drawable.btn_code_lock_default,
		R.drawable.ic_stb_boll1,
		R.drawable.ic_stb_boll2,
		R.drawable.ic_stb_star1,
		R.drawable.ic_stb_star2,
		R.drawable.ic_stb_star3,
		R.drawable.ic_stb_star4,
	};
	
	/**
	 * アプリケーションで使用するサウンド
	 */
	public static final int[] soundResources = {
		R.raw.sound01, R.raw.sound02, R.raw.sound03, R.raw.sound04,
		R.raw.sound05, R.raw.sound06, R.raw.sound07, R.raw.sound08,
		R.raw.sound09, R.raw.sound10, R.raw.sound11, R.raw.sound12,
		R.raw.sound13, R.raw.sound14, R.raw.sound15, R.raw.sound16,
		R.raw.sound17, R.raw.sound18, R.raw.sound19, R.raw.sound20,
		R.raw.sound21, R.raw.sound22, R.raw.sound23, R.raw.sound24,
	};
	
	/**
	 * Formats minutes since midnight as H:MM and returns an empty string outside 0..1440: 605
	 * gives "10:05", 7 gives "0:07", 1440 gives "24:00".
	 */
	public static String formatTime(int minite) {
		if (minite < 0 || minite > 24 * 60) return "";
		String ret = "";
		int h = minite / 60;
		int m = minite % 60;
		ret += String.valueOf(h);
		// Minutes below 10 get a leading zero so 65 reads "1:05", not "1:5".
		ret += (m >= 10 ? ":" : ":0");
		ret += String.valueOf(m);
		return ret;
	}

	/**
	 * Returns true only when the encrypted copy is written and the plaintext dump is then found
	 * and deleted. It returns false for a null activity or a missing key. Stream and cipher
	 * exceptions propagate after cleanup.
	 */
	public static boolean backupPreferences(Activity activity)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		if (activity == null) {
			return false;
		}

		// 鍵認証
		String sign = loadSignature(activity);
		if (sign == null) {
			return false;
		}
		
		// セーブファイル
		File input = new File(activity.getApplicationInfo().dataDir + "/shared_prefs/" + activity.getPackageName() + "_preferences.bak");
		if (input == null) {
			return false;
		}

		final String filename = input.getName();
		// The backup directory on external storage is named after the package; failing to create
		// it throws IOException.
		final String path = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getPackageName();
		final String savename = path + "/" + filename;

		// ディレクトリ作成
		File dir = new File(path);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("FAILED_TO_CREATE_PATH_ON_SD");
			}
		}
		
		// 現在の設定値をファイルに保存
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		FileOutputStream dump = null;
		ObjectOutputStream output = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		boolean done = false;
		try {
			dump = new FileOutputStream(input);
			output = new ObjectOutputStream(dump);
			// Serializes the whole preference map, so the file holds exactly what getAll()
			// returned at this moment.
			output.writeObject(sp.getAll());
			if (output != null) {
				output.flush();
				output.close();
			}

			// ファイルを暗号化して保存
			fis = new FileInputStream(input);
			fos = new FileOutputStream(savename);
			// The key is the signature string's bytes in the default charset; restore builds the
			// same key the same way, which is what lets the file be decrypted.
			SecretKeySpec key = new SecretKeySpec(sign.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cos = new CipherOutputStream(fos, cipher);
			int dataLen;
			byte[] buf = new byte[8];
			while ((dataLen = fis.read(buf)) != -1) {
				cos.write(buf, 0, dataLen);
			}
			// Closing the cipher stream writes the final padded block, so it must finish before
			// done is set.
			cos.flush();
			cos.close();
			fis.close();
			done = true;
		} finally {
			// On any exception every stream is closed quietly and the plaintext dump deleted
			// before the exception continues upward.
			if (!done) {
				CropImageUtils.closeSilently(output);
				CropImageUtils.closeSilently(dump);
				CropImageUtils.closeSilently(cos);
				CropImageUtils.closeSilently(fos);
				CropImageUtils.closeSilently(fis);
				input.delete();
			}
		}
		
		// ファイル削除
		if (input.exists()) {
			// Removing the dump leaves only the encrypted copy behind.
			input.delete();
			return true;
		}

		return false;
	}

	/**
	 * Throws IOException if the backup directory or file is missing. Returns true only after the
	 * restored values are committed and the temporary file is deleted.
	 */
	public static boolean restorePreferences(Activity activity)
			throws IOException, ClassNotFoundException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		if (activity == null) {
			return false;
		}

		// 鍵認証
		String sign = loadSignature(activity);
		if (sign == null) {
			return false;
		}
		
		// セーブファイル
		final String path = Environment.getExternalStorageDirectory().getPath() + "/" + activity.getPackageName();
		File check = new File(path);
		if (!check.exists()) {
			throw new IOException("FAILED_TO_NOT_EXIST_DIRECTORY");
		}
		
		// Same name that backupPreferences gives its output, so only that file is looked for.
		final String filename = activity.getPackageName() + "_preferences.bak";
		final String oldfilename = path + "/" + filename;
		check = new File(oldfilename);
		if (!check.exists()) {
			throw new IOException("FAILED_TO_NOT_EXIST_SAVED_FILE");
		}
		
		// 暗号化ファイルを復号して保存
		FileInputStream fis = null;
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		ObjectInputStream input = null;
		
		// Decrypted plaintext goes to a temporary file beside the live preference files and is
		// deleted on success or failure.
		File output = new File(activity.getApplicationInfo().dataDir + "/shared_prefs/" + activity.getPackageName() + "_temp");
		if (output == null) {
			return false;
		}

		boolean done = false;
		try {
			fis = new FileInputStream(oldfilename);
			fos = new FileOutputStream(output);
			SecretKeySpec key = new SecretKeySpec(sign.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, key);
			cos = new CipherOutputStream(fos, cipher);
			int dataLen;
			byte[] buf = new byte[8];
			while ((dataLen = fis.read(buf)) != -1) {
				cos.write(buf, 0, dataLen);
			}
			cos.flush();
			cos.close();
			fis.close();

			// 復旧された設定値を読み込み
			if (output.exists()) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				// Opened through the class-limited stream, so unexpected serialized types fail
				// here instead of being built.
				input = openPreferencesInput(output);
				SharedPreferences.Editor editor = sp.edit();

				// クリアして読み込み
				editor.clear();
				for (Map.Entry<String, ?> entry : ((Map<String, ?>) input.readObject()).entrySet()) {
					Object v = entry.getValue();
					String key2 = entry.getKey();
					
					if (v instanceof Boolean) {
						editor.putBoolean(key2, ((Boolean) v).booleanValue());
					} else if (v instanceof Float) {
						editor.putFloat(key2, ((Float) v).floatValue());
					} else if (v instanceof Integer) {
						editor.putInt(key2, ((Integer) v).intValue());
					} else if (v instanceof Long) {
						editor.putLong(key2, ((Long) v).longValue());
					} else if (v instanceof String) {
						editor.putString(key2, ((String) v));
					}
				}
				// commit writes synchronously, so the preferences are stored before the temporary
				// file is removed.
				editor.commit();
				if (input != null) {
					input.close();
				}
				done = true;

				// ファイル削除
				if (output.exists()) {
					output.delete();
					return true;
				}
			}
		} finally {
			if (!done) {
				CropImageUtils.closeSilently(input);
				CropImageUtils.closeSilently(cos);
				CropImageUtils.closeSilently(fos);
				CropImageUtils.closeSilently(fis);
				output.delete();
			}
		}

		// Reached when the decrypted file is missing after writing, so nothing was restored.
		return false;
	}

	/**
	 * Only these class names may be deserialized from a backup; anything else makes readObject
	 * throw InvalidClassException.
	 */
	private static final List<String> PREFERENCE_CLASSES = Arrays.asList(
		"java.util.HashMap",
		"java.util.HashSet",
		"java.lang.Number",
		"java.lang.Boolean",
		"java.lang.Float",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.String");

	/**
	 * If reading the stream header fails, the file stream is closed before the exception is
	 * rethrown so no handle stays open.
	 */
	private static ObjectInputStream openPreferencesInput(File file) throws IOException {
		final FileInputStream in = new FileInputStream(file);
		try {
			return new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!PREFERENCE_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
	
	/**
	 * ユーティリティ機能からロードした署名を取り出す
	 * @param activity 署名を取得するアクティビティ
	 * @return 署名、または取得失敗時は null
	 */
	public static String loadSignature(Activity activity) {
		// Returns null for a null activity or when copying, loading or invoking the class fails;
		// every Throwable is swallowed.
		if (activity == null) return null;
		
		File file = new File(activity.getFilesDir().getAbsolutePath() + "/example_util.zip");
		// Deleting first means the asset is copied fresh on each call unless the delete fails;
		// copy errors are ignored and surface as a load failure below.
		file.delete(); // すでにあれば削除
		if (!file.exists()) {
			InputStream input = null;
			OutputStream output = null;
			try {
				input = activity.getAssets().open("example_util.zip");
				output = activity.openFileOutput("example_util.zip", Context.MODE_PRIVATE);
			
				final byte[] buffer = new byte[1024];
				int size = 0;
				while ((size = input.read(buffer)) > -1) output.write(buffer, 0, size);
			} catch (Throwable e2) {
				// 何もしない
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Throwable t) {}
				}
				if (output != null) {
					try {
						output.close();
					} catch (Throwable t) {}
				}
			}
		}
		
		try {
			// アーカイブを読み込む
			final DexClassLoader cl = new DexClassLoader(file.getAbsolutePath(), file.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());

			// 署名取得クラスをロード
			final Class<?> clazz = cl.loadClass("com.lansator.util.SignatureGetter");
			// Creates the loaded class with its no-argument constructor and calls
			// getSignatureFromActivity with a WeakReference to the activity; the result is cast to
			// String.
			return (String)clazz.getMethod("getSignatureFromActivity", new Class<?>[]{ WeakReference.class }).invoke(clazz.newInstance(), new WeakReference<Activity>(activity));
		} catch (Throwable err) {
		}
		
		return null;
	}
}
