package com.lansator.litesub.sidelauncher;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lansator.litesub.R;

import java.io.FileInputStream;
import java.lang.reflect.Method;

/**
 * One entry of the side launcher. Fields stay at their defaults until configure() runs; only
 * configure() sets loaded to true, and only setIndex() changes index from -1.
 */
public class SidebarItem {
	private String      label     = null;
	private Intent      intent    = null;
	private BitmapDrawable icon      = null;
	private boolean     active    = false;
	private int         progress  = 50;
	private boolean     loaded    = false;
	private boolean     hidden    = false;
	private int         index     = -1;
	private int			type      = 0;
	private int			order     = 0;
	private int			group     = 0;
	private int			extra     = 0;
	
	/**
	 * Shallow copy that returns null for a null original. The copy shares the same Intent and
	 * BitmapDrawable objects, so recycling the icon's bitmap through one item affects the other.
	 */
	public static SidebarItem copy( SidebarItem original ) {
		SidebarItem copied = null;
		
		// コピーします。
		if( original != null ) {
			copied = new SidebarItem();
			copied.label     = original.label;
			copied.intent    = original.intent;
			copied.icon      = original.icon;
			copied.active    = original.active;
			copied.progress  = original.progress;
			copied.loaded    = original.loaded;
			copied.hidden    = original.hidden;
			copied.index     = original.index;
			copied.type      = original.type;
			copied.order     = original.order;
			copied.group     = original.group;
			copied.extra     = original.extra;
		}
		
		return copied;
	}
	
	/**
	 * Replaces icon with one matching the current ringer mode. If the context or AudioManager is
	 * null, the icon passed to configure() is kept.
	 */
	private void loadRingerIcon( Context context ) {
		if( context != null ) {
			AudioManager audioManager = ( AudioManager )context.getSystemService(Context.AUDIO_SERVICE);
			if( audioManager != null ) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
				
				// カスタムアイコンの存在とマナーモードの状態に応じたアイコンを表示します。
				int resId = -1;
				// An unrecognised ringer mode leaves resId at -1, so the icon is not touched.
				switch ( audioManager.getRingerMode() ) {
					// サイレント
					case AudioManager.RINGER_MODE_SILENT:
						// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
						if( sharedPref.getBoolean( "switch_icon_ringer_sound_off", false ) ) {
							resId = -3;		// カスタムアイコン(マナーモード:サイレント)
						} else {
							resId = R.drawable.ic_jog_dial_sound_off;		// 標準のアイコン
						}
						break;
					// バイブ
					case AudioManager.RINGER_MODE_VIBRATE:
						// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
						if( sharedPref.getBoolean( "switch_icon_ringer_sound_vibrate", false ) ) {
							resId = -4;	// カスタムアイコン(マナーモード:バイブ)
						} else {
							resId = R.drawable.ic_jog_dial_vibrate_on;		// 標準のアイコン
						}
						break;
					// ノーマル
					case AudioManager.RINGER_MODE_NORMAL:
						// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
						if( sharedPref.getBoolean( "switch_icon_ringer_sound_on", false ) ) {
							resId = -2;	// カスタムアイコン(マナーモード:オフ)
						} else {
							resId = R.drawable.ic_jog_dial_sound_on;		// 標準のアイコン
						}
						break;
				}
				
				if( resId != -1 ) {
					// The old bitmap is recycled only once a new icon has replaced it, so a custom
					// file that fails to load leaves the configured icon drawable.
					BitmapDrawable oldIcon = icon;
					if( resId >= 0 ) {
						Bitmap bmp = BitmapFactory.decodeResource( context.getResources(), resId );
						BitmapDrawable imgTmp = new BitmapDrawable(bmp);
						if( imgTmp != null ) {
							// Bounds are set to the bitmap's own pixel size, for example 48x48 for
							// a 48x48 bitmap, so the drawable draws at its natural size.
							imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
						}
						icon = imgTmp;
					} else {
						String file_name = "";
						// Each custom file has the same name as the preference key whose flag
						// selected it.
						switch( resId ) {
							// バイブ
							case -4:
								file_name = "switch_icon_ringer_sound_vibrate";
								break;
							// サイレント
							case -3:
								file_name = "switch_icon_ringer_sound_off";
								break;
							// ノーマル
							case -2:
								file_name = "switch_icon_ringer_sound_on";
								break;
						}
						if( !file_name.isEmpty() ) {
							FileInputStream is = null;
							
							// ストリームを開きます。
							try {
								is = new FileInputStream(context.getFileStreamPath(file_name).getPath());
								if( is != null ) {
									BitmapFactory.Options option = new BitmapFactory.Options();
									Bitmap bitmap = null;
									
									try {
										// ストリームからビットマップを生成します。
										bitmap = BitmapFactory.decodeStream( is, null, option );
									} catch( OutOfMemoryError e ) {
									}
									
									if( bitmap != null ) {
										BitmapDrawable imgTmp = new BitmapDrawable(bitmap);
										if( imgTmp != null ) {
											imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
										}
										icon = imgTmp;
									}
									
									is.close();
								}
							} catch (Exception e) {
							}
						}
					}
					if( oldIcon != null && oldIcon != icon ) {
						Bitmap bmp = oldIcon.getBitmap();
						if( bmp != null ) {
							bmp.recycle();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same scheme as the ringer icon, with -2 for on and -3 for off, chosen from the Wi-Fi enabled
	 * state. The previous bitmap is not recycled on this path.
	 */
	private void loadWifiIcon( Context context ) {
		if( context != null ) {
			WifiManager wifiManager = ( WifiManager )context.getSystemService(Context.WIFI_SERVICE);
			if( wifiManager != null ) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
				
				// カスタムアイコンの存在とWi-Fi設定の状態に応じたアイコンを表示します。
				int resId = -1;
				if ( wifiManager.isWifiEnabled() ) {
					// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
					if( sharedPref.getBoolean( "switch_icon_wifi_on", false ) ) {
						resId = -2;		// カスタムアイコン(Wi-Fi ON)
					} else {
						resId = R.drawable.ic_wifi_on;		// 標準のアイコン
					}
				} else {
					// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
					if( sharedPref.getBoolean( "switch_icon_wifi_off", false ) ) {
						resId = -3;	// カスタムアイコン(Wi-Fi OFF)
					} else {
						resId = R.drawable.ic_wifi_off;		// 標準のアイコン
					}
				}
				
				if( resId >= 0 ) {
					Bitmap bmp = BitmapFactory.decodeResource( context.getResources(), resId );
					BitmapDrawable imgTmp = new BitmapDrawable(bmp);
					if( imgTmp != null ) {
						imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
					}
					icon = imgTmp;
				} else {
					String file_name = "";
					switch( resId ) {
						// Wi-Fi off
						case -3:
							file_name = "switch_icon_wifi_off";
							break;
						// Wi-Fi on
						case -2:
							file_name = "switch_icon_wifi_on";
							break;
					}
					if( !file_name.isEmpty() ) {
						FileInputStream is = null;
						
						// ストリームを開きます。
						try {
							is = new FileInputStream(context.getFileStreamPath(file_name).getPath());
							if( is != null ) {
								BitmapFactory.Options option = new BitmapFactory.Options();
								Bitmap bitmap = null;
								
								try {
									// ストリームからビットマップを生成します。
									bitmap = BitmapFactory.decodeStream( is, null, option );
								} catch( OutOfMemoryError e ) {
								}
								
								if( bitmap != null ) {
									BitmapDrawable imgTmp = new BitmapDrawable(bitmap);
									if( imgTmp != null ) {
										imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
									}
									icon = imgTmp;
								}
								
								is.close();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	private void loadBluetoothIcon( Context context ) {
		if( context != null ) {
			// getDefaultAdapter() returns null on devices without Bluetooth. In that case the
			// configured icon is kept.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if( bluetoothAdapter != null ) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
				
				// カスタムアイコンの存在とBluetooth設定の状態に応じたアイコンを表示します。
				int resId = -1;
				if ( bluetoothAdapter.isEnabled() ) {
					// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
					if( sharedPref.getBoolean( "switch_icon_bluetooth_on", false ) ) {
						resId = -2;		// カスタムアイコン(Bluetooth ON)
					} else {
						resId = R.drawable.ic_bluetooth_on;		// 標準のアイコン
					}
				} else {
					// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
					if( sharedPref.getBoolean( "switch_icon_bluetooth_off", false ) ) {
						resId = -3;	// カスタムアイコン(Bluetooth OFF)
					} else {
						resId = R.drawable.ic_bluetooth_off;		// 標準のアイコン
					}
				}
				
				if( resId >= 0 ) {
					Bitmap bmp = BitmapFactory.decodeResource( context.getResources(), resId );
					BitmapDrawable imgTmp = new BitmapDrawable(bmp);
					if( imgTmp != null ) {
						imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
					}
					icon = imgTmp;
				} else {
					String file_name = "";
					switch( resId ) {
						// Bluetooth off
						case -3:
							file_name = "switch_icon_bluetooth_off";
							break;
						// Bluetooth on
						case -2:
							file_name = "switch_icon_bluetooth_on";
							break;
					}
					if( !file_name.isEmpty() ) {
						FileInputStream is = null;
						
						// ストリームを開きます。
						try {
							is = new FileInputStream(context.getFileStreamPath(file_name).getPath());
							if( is != null ) {
								BitmapFactory.Options option = new BitmapFactory.Options();
								Bitmap bitmap = null;
								
								try {
									// ストリームからビットマップを生成します。
									bitmap = BitmapFactory.decodeStream( is, null, option );
								} catch( OutOfMemoryError e ) {
								}
								
								if( bitmap != null ) {
									BitmapDrawable imgTmp = new BitmapDrawable(bitmap);
									if( imgTmp != null ) {
										imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
									}
									icon = imgTmp;
								}
								
								is.close();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}
	
	private void loadOrientationIcon( Context context ) {
		if( context != null ) {
			int int_autorotation_on = -1;
			
			// If the setting is absent, the value stays -1 and is treated as auto-rotation off.
			try {
				int_autorotation_on = Settings.System.getInt(context.getContentResolver(), 
						Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			
			boolean autorotation_on;
			// Only the value 1 counts as enabled; 0, -1 or any other value selects the "off" icon.
			if( int_autorotation_on == 1 ) {
				// 自動回転 有効
				autorotation_on = true;
			} else {
				// 自動回転 無効
				autorotation_on = false;
			}
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
			
			// カスタムアイコンの存在と自動回転の状態に応じたアイコンを表示します。
			int resId = -1;
			if( autorotation_on ) {
				// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
				if( sharedPref.getBoolean( "switch_icon_auto_orientation_on", false ) ) {
					resId = -2;		// カスタムアイコン(Auto Orientation ON)
				} else {
					resId = R.drawable.ic_menu_auto_orientation_on;		// 標準のアイコン
				}
			} else {
				// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
				if( sharedPref.getBoolean( "switch_icon_auto_orientation_off", false ) ) {
					resId = -3;	// カスタムアイコン(Auto Orientation OFF)
				} else {
					resId = R.drawable.ic_menu_auto_orientation_off;		// 標準のアイコン
				}
			}
			
			if( resId >= 0 ) {
				Bitmap bmp = BitmapFactory.decodeResource( context.getResources(), resId );
				BitmapDrawable imgTmp = new BitmapDrawable(bmp);
				if( imgTmp != null ) {
					imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
				}
				icon = imgTmp;
			} else {
				String file_name = "";
				switch( resId ) {
					// Auto Orientation OFF
					case -3:
						file_name = "switch_icon_auto_orientation_off";
						break;
					// Auto Orientation ON
					case -2:
						file_name = "switch_icon_auto_orientation_on";
						break;
				}
				if( !file_name.isEmpty() ) {
					FileInputStream is = null;
					
					// ストリームを開きます。
					try {
						is = new FileInputStream(context.getFileStreamPath(file_name).getPath());
						if( is != null ) {
							BitmapFactory.Options option = new BitmapFactory.Options();
							Bitmap bitmap = null;
							
							try {
								// ストリームからビットマップを生成します。
								bitmap = BitmapFactory.decodeStream( is, null, option );
							} catch( OutOfMemoryError e ) {
							}
							
							if( bitmap != null ) {
								BitmapDrawable imgTmp = new BitmapDrawable(bitmap);
								if( imgTmp != null ) {
									imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
								}
								icon = imgTmp;
							}
							
							is.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	private void loadDataIcon( Context context ) {
		if( context != null ) {
			// Any failure while reading the state reports false, so the "off" icon is shown.
			boolean data_on = isMobileDataEnabled( context );
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );
			
			// カスタムアイコンの存在とデータ転送の状態に応じたアイコンを表示します。
			int resId = -1;
			if( data_on ) {
				// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
				if( sharedPref.getBoolean( "switch_icon_data_transport_on", false ) ) {
					resId = -2;		// カスタムアイコン(Data Transport ON)
				} else {
					resId = R.drawable.ic_data_transport_on;		// 標準のアイコン
				}
			} else {
				// カスタムアイコンが存在する場合は、カスタムアイコンを表示します。
				if( sharedPref.getBoolean( "switch_icon_data_transport_off", false ) ) {
					resId = -3;	// カスタムアイコン(Data Transport OFF)
				} else {
					resId = R.drawable.ic_data_transport_off;		// 標準のアイコン
				}
			}
			
			if( resId >= 0 ) {
				Bitmap bmp = BitmapFactory.decodeResource( context.getResources(), resId );
				BitmapDrawable imgTmp = new BitmapDrawable(bmp);
				if( imgTmp != null ) {
					imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
				}
				icon = imgTmp;
			} else {
				String file_name = "";
				switch( resId ) {
					// Data Transport OFF
					case -3:
						file_name = "switch_icon_data_transport_off";
						break;
					// Data Transport ON
					case -2:
						file_name = "switch_icon_data_transport_on";
						break;
				}
				if( !file_name.isEmpty() ) {
					FileInputStream is = null;
					
					// ストリームを開きます。
					try {
						is = new FileInputStream(context.getFileStreamPath(file_name).getPath());
						if( is != null ) {
							BitmapFactory.Options option = new BitmapFactory.Options();
							Bitmap bitmap = null;
							
							try {
								// ストリームからビットマップを生成します。
								bitmap = BitmapFactory.decodeStream( is, null, option );
							} catch( OutOfMemoryError e ) {
							}
							
							if( bitmap != null ) {
								BitmapDrawable imgTmp = new BitmapDrawable(bitmap);
								if( imgTmp != null ) {
									imgTmp.setBounds(0, 0, imgTmp.getBitmap().getWidth(), imgTmp.getBitmap().getHeight());
								}
								icon = imgTmp;
							}
							
							is.close();
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setIndex( int value ) {
		index = value;
	}
	
	/**
	 * Stores every value and marks the item as loaded. For a visible application item (type 1)
	 * with an explicit component, a matching toggle app name swaps in the state-dependent icon.
	 */
	public void configure( Context context, String label, BitmapDrawable icon, Intent intent, boolean active, 
			int progress, boolean hidden, int type, int order, int group, int extra ) {
		this.label    = label;
		this.icon     = icon;
		this.intent   = intent;
		this.active   = active;
		this.progress = progress;
		this.hidden   = hidden;
		this.loaded   = true;
		this.type     = type;
		this.order    = order;
		this.group    = group;
		this.extra    = extra;
		
		if(( type == 1 ) &&									// アプリケーション
				( hidden == false ) &&								// 非表示ではない
				( intent != null ) &&								// インテントが格納されている
				( context != null ) ) {								// コンテキストが格納されている
			PackageManager pm = context.getPackageManager();
			ActivityInfo aInfo = null;
			
			try {
				// An intent without an explicit component skips the lookup, and the given icon is
				// kept.
				ComponentName cn = intent.getComponent();
				if( cn != null ) {
					aInfo = pm.getActivityInfo(cn, 0);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			if( aInfo != null ) {
				// The activity label is compared with string resources read through the same
				// context, so both sides come from the same locale.
				String app_name = aInfo.loadLabel(pm).toString();
				if( app_name != null ) {
					// These checks are independent ifs, not else-ifs. If two resource strings were
					// equal, the later loader's icon would win.
					if( app_name.equals( context.getString( R.string.app_name_ringer_change ) )) {
						loadRingerIcon( context );
					}
					if( app_name.equals( context.getString( R.string.app_name_wifi_change ) )) {
						loadWifiIcon( context );
					}
					if( app_name.equals( context.getString( R.string.app_name_bluetooth_change ) )) {
						loadBluetoothIcon( context );
					}
					if( app_name.equals( context.getString( R.string.app_name_disp_orientation_change ) )) {
						loadOrientationIcon( context );
					}
					if( app_name.equals( context.getString( R.string.app_name_data_transport_change ) )) {
						loadDataIcon( context );
					}
				}
			}
		}
	}
	
	/**
	 * Calls getMobileDataEnabled on ConnectivityManager through reflection because it is not part
	 * of the public SDK. A missing method, a null manager or a refused call is caught and returns
	 * false. The context must not be null, because getSystemService() runs outside the try.
	 */
	public boolean isMobileDataEnabled(Context context){ // mobile data enable(Edge, 3G, 4G, LTE...)
	    
		ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    try{
	        Method m = connectivity_manager.getClass().getMethod("getMobileDataEnabled");
	       
	        // Unboxing assumes the method returns a Boolean. A null result throws inside the try
	        // and also yields false.
	        return (Boolean) m.invoke(connectivity_manager);
	    }
	    catch (Exception e) {
	    	return false;
	    }
	}
	
	public BitmapDrawable getIcon() {
		return icon;
	}
	
	public Intent getIntent() {
		return intent;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public int getType() {
		return type;
	}
	
	public int getOrder() {
		return order;
	}
	
	public int getGroup() {
		return group;
	}
	
	public int getExtra() {
		return extra;
	}
}
