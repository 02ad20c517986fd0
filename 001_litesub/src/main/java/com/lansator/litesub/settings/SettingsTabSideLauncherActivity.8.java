package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;
import com.lansator.litesub.sidelauncher.RestartActivity;
import com.lansator.litesub.sidelauncher.ShortcutDatabase;
import com.lansator.litesub.sidelauncher.SideLauncherDbHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class SettingsTabSideLauncherActivity extends PreferenceActivity implements
      SharedPreferences.OnSharedPreferenceChangeListener {
  private final int constantValue;
  private AdView adView;

  /**
   * Row wrapper that inflates the checkbox item layout into itself. A tap anywhere on the row
   * flips the checkbox, which fires whatever change listener the adapter has attached.
   */
  class CheckBoxItemView extends LinearLayout {
    private CheckBox checkBox;

    public CheckBoxItemView(Context context) {
      super(context);
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with attachToRoot false and then added, so the layout's own params are resolved
      // against this view before addView.
      View layout = inflater.inflate(R.layout.checkbox_icon_text_item, this, false);
      checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
      layout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          checkBox.setChecked(!checkBox.isChecked());
        }
      });

      addView(layout);
    }
  }

  public class AppItem {
    public CharSequence label;
    public Drawable icon;
    public String packageName;
  }

  /**
   * Raw list, but getView casts each element to AppItem2. Anything else stored here fails with
   * ClassCastException when its row is drawn.
   */
  ArrayList appItems;
  /**
   * Parallel to appItems by index. It must be at least as long as appItems, and no slot may be
   * null, because getView unboxes the entry for each row.
   */
  List<Boolean> checkedItems;
  Context context;

  public class AppItem2 {
    public CharSequence label;
    public Intent intent;
    public BitmapDrawable icon;
    /**
     * Stays -1 until an id is assigned.
     */
    public int id = -1;
  }

  /**
   * Rows are bound from appItems and checkedItems, not from the list passed to super; that list
   * only supplies the row count.
   */
  public class AppListAdapter extends ArrayAdapter<AppItem> {
    public AppListAdapter(Context context, List<AppItem> appList) {
      super(context, 0, appList);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
      ViewHolder2 holder = null;

      if (view == null) {
        // Built with the outer activity's context field, so that field must be set before the list
        // is shown.
        view = new CheckBoxItemView(context);
        holder = new ViewHolder2();
        holder.label = (TextView) view.findViewById(R.id.textViewAppName);
        holder.icon = (ImageView) view.findViewById(R.id.imageView1);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
        view.setTag(holder);

      } else {
        holder = (ViewHolder2) view.getTag();
      }

      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      d.getMetrics(dm);

      // Maximum icon edge in pixels, for example 50 * 2.0 = 100 at a scaled density of 2.0.
      int iconSize = (int) (50 * dm.scaledDensity);
      holder.icon.setAdjustViewBounds(true);
      holder.icon.setMaxWidth(iconSize);
      holder.icon.setMaxHeight(iconSize);
      holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
      String appLabel = "";
      BitmapDrawable drawable = null;

      // Positions past the end of appItems get no binding, so a recycled view keeps its previous
      // row's content.
      if (position < appItems.size()) {
        AppItem2 item = (AppItem2) appItems.get(position);
        if (item != null) {
          // A non-null item must have a non-null label.
          appLabel = item.label.toString();
          drawable = item.icon;
        }
        // Falls back to the launcher icon when the item is null or has no icon.
        if (drawable == null) {
          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
          BitmapDrawable defaultDrawable = new BitmapDrawable(bitmap);
          drawable = defaultDrawable;
        }

        holder.label.setText(appLabel);
        holder.icon.setImageDrawable(resizeIcon(drawable, 1.85f));
        // The tag must be updated before setChecked below. Otherwise the listener would read the
        // recycled view's old position and write this row's state into another row's slot.
        holder.checkBox.setTag(Integer.valueOf(position));
        // The listener is replaced on every bind. Calling setChecked afterwards fires it once with
        // the same value, which leaves checkedItems unchanged.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int tag = (Integer) ((CheckBox) buttonView).getTag();
            checkedItems.set(tag, isChecked);
          }
        });

        boolean checked = checkedItems.get(position);
        holder.checkBox.setChecked(checked);
      }

      return view;
    }
  }

  /**
   * Caches the row's child views in the view tag so recycled rows skip findViewById.
   */
  static class ViewHolder2 {
    TextView label;
    ImageView icon;
    CheckBox checkBox;
  }

  /**
   * Holds the activity only through a WeakReference, so the preference listener does not keep it
   * reachable.
   */
  private static class ExportFolderClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    ExportFolderClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // From API 23 on, without write permission the click only opens
      // RequestStoragePermissionActivity and returns. The user has to click again once permission
      // is granted.
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      // Export folder is the external storage root plus the package name, for example
      // "<root>/com.lansator.litesub".
      String exportFolderPath = Environment.getExternalStorageDirectory().getPath() + "/"
          + activityRef.get().getPackageName();
      File exportFolder = new File(exportFolderPath);
      String msg = exportFolderPath;
      // The message shows the path when the folder exists or was created, and the error text only
      // when mkdirs fails.
      if (exportFolder.exists() == false) {
        if (exportFolder.mkdirs() == false) {
          msg = "Error... Check/ensure storage permission enabled.";
        }
      }
      
      // Show Dialog
      new AlertDialog.Builder(activityRef.get())
          .setMessage(msg)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          }).show();
      return true;
    }    
  }

  private static class RevertDbClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    RevertDbClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      
      AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());
      alert.setMessage(R.string.sidelauncher_revert_db_from_sd_question).setCancelable(false)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Restore from SD Card
              dialog.cancel();
              boolean successSideshortcut = false;
              boolean successImages = false;
              boolean successCommon = false;
              // Restore order is common DB, images, shortcut DB, then preferences. The listener is
              // unregistered first so the bulk preference write does not fire
              // onSharedPreferenceChanged for every key.
              try {
                successCommon = SideLauncherDbHelper.copySdCardToDb(activityRef.get());
                successImages = restoreImagesFromSd(activityRef.get()); 
                // Its result is not tracked and does not appear in the summary.
                ShortcutDatabase.restoreDbFromSd(activityRef.get());
                
                // Unregister SharedPreferenceChangeListener
                activityRef.get().getPreferenceScreen().getSharedPreferences()
                        .unregisterOnSharedPreferenceChangeListener(
                            (SharedPreferences.OnSharedPreferenceChangeListener) activityRef.get());
                // The cast to the change listener requires the activity to implement
                // SharedPreferences.OnSharedPreferenceChangeListener.
                successSideshortcut = SettingsBackup.restorePreferences((Activity) activityRef.get());
              } catch (IOException e) {
                successSideshortcut = false;
              } catch (InvalidKeyException e) {
                successSideshortcut = false;
              } catch (NoSuchAlgorithmException e) {
                successSideshortcut = false;
              } catch (NoSuchPaddingException e) {
                successSideshortcut = false;
              } catch (ClassNotFoundException e) {
                successSideshortcut = false;
              }
              
              String resultStr;
              resultStr = activityRef.get().getResources().getString(successCommon
                  ? R.string.sidelauncher_revert_db_from_sd_sucess
                  : R.string.sidelauncher_revert_db_from_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successImages
                  ? R.string.sidelauncher_revert_images_from_sd_sucess
                  : R.string.sidelauncher_revert_images_from_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successSideshortcut
                  ? R.string.sidelauncher_revert_settings_from_sd_sucess
                  : R.string.sidelauncher_revert_settings_from_sd_failed);
              resultStr += "\n\n" 
                  + activityRef.get().getResources().getString(R.string.sidelauncher_revert_bkup_from_sd_final_refresh);
              Toast.makeText(activityRef.get(), resultStr, Toast.LENGTH_LONG).show();

              // Set update flags for the service restart.
              SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
              SharedPreferences.Editor ed = pref.edit();
              ed.putBoolean("remove_ad", false);
              ed.putBoolean("paid_item_remove_ad", false);
              ed.putBoolean("need_to_initialize_purchase_db", true);
              ed.putLong("sidelauncher_applist_db_update_flag", 0);
              ed.putLong("sidelauncher_blacklist_applist_db_update_flag", 0);
              ed.putBoolean("sidelauncher_db_updated_flag", true);
              ed.putBoolean("sidelauncher_background_image_update_flag", true);
              ed.putBoolean("start_settings_page_at_service_restart", true);
              ed.commit();
              
              // The items, sounds and background are reloaded from the restored data before the
              // restart.
              MainService.loadIgnitionBarItems(activityRef.get());
              MainService.loadFloatingIconItems(activityRef.get());
              MainService.loadActionItem(activityRef.get());

              MainService.loadSounds(activityRef.get());
              applyBackgroundImages(activityRef.get());
              
              Runnable run = new Runnable() {
                @Override
                public void run() {
                  Intent myIntent = new Intent(activityRef.get(), RestartActivity.class);
                  myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                  activityRef.get().startActivity(myIntent);
                }
              };
              // The Handler binds to the looper of the thread running this click, which is the UI
              // thread. The 3000 ms delay lets the long toast appear before RestartActivity comes
              // to the front.
              Handler handler = new Handler();
              handler.postDelayed(run, 3000);
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alertDialog = alert.create();
      alertDialog.show();

      return true;    
    }
  }

  private static class SaveToSdClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    SaveToSdClickListener(Activity activity) {
      this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      if (Build.VERSION.SDK_INT >= 23 
          && ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        activityRef.get().shouldShowRequestPermissionRationale(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activityRef.get(), RequestStoragePermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        activityRef.get().startActivity(intent);
        return true;
      }
      
      AlertDialog.Builder alert = new AlertDialog.Builder(activityRef.get());
      alert.setMessage(R.string.sidelauncher_save_db_to_sd_question).setCancelable(false)
          .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Copy to SD Card
              dialog.cancel();
              // Not shown in the toast, but a successful shortcut backup alone is enough to
              // refresh the revert preference.
              boolean successSideshortcut = false;
              boolean successSettings = false;
              boolean successImages = false;
              boolean successCommon = false;
              try {
                successCommon = SideLauncherDbHelper.copyDbToSdCard(activityRef.get());
                successImages = copyImagesToSd(activityRef.get());
                successSideshortcut = ShortcutDatabase.backupDbToSd(activityRef.get());
                successSettings = SettingsBackup.backupPreferences((Activity) activityRef.get());
              } catch (IOException e) {
                successSettings = false;
              } catch (NoSuchAlgorithmException e) {
                successSettings = false;
              } catch (NoSuchPaddingException e) {
                successSettings = false;
              } catch (InvalidKeyException e) {
                successSettings = false;
              }
              
              String resultStr;
              resultStr = activityRef.get().getResources().getString(successCommon
                  ? R.string.sidelauncher_save_db_to_sd_sucess
                  : R.string.sidelauncher_save_db_to_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successImages
                  ? R.string.sidelauncher_save_images_to_sd_sucess
                  : R.string.sidelauncher_save_images_to_sd_failed);
              resultStr += "\n\n";
              resultStr += activityRef.get().getResources().getString(successSettings
                  ? R.string.sidelauncher_save_settings_to_sd_sucess
                  : R.string.sidelauncher_save_settings_to_sd_failed);
              Toast.makeText(activityRef.get(), resultStr, Toast.LENGTH_LONG).show();
              
              // Runs only if at least one part succeeded. The revert preference is then enabled
              // exactly when a saved backup is present.
              if (successCommon || successImages || successSettings || successSideshortcut) {
                // The key must exist in this screen, or the next line throws a
                // NullPointerException.
                Preference revertPreference = ((PreferenceActivity) activityRef.get()).findPreference(
                    "sidelauncher_revert_db_from_sd");
                revertPreference.setEnabled(SideLauncherDbHelper.hasSavedBackup(activityRef.get()));
              }
            }
          }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      AlertDialog alertDialog = alert.create();
      alertDialog.show();

      return true;    
    }  
  }
  /**
   * Opens the app-list check with index 0.
   */
  private class ActivityIndexZeroClickListener implements Preference.OnPreferenceClickListener {
    private WeakReference<SettingsTabSideLauncherActivity> activityRef;

    ActivityIndexZeroClickListener(SettingsTabSideLauncherActivity activity) {
      this.activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Action when clicked
      checkAppListUpdate(activityRef.get(), 0);
      return true;
    }
  }

  /**
   * Opens the app-list check with index 1.
   */
  private class ActivityIndexOneClickListener implements Preference.OnPreferenceClickListener {
    private WeakReference<SettingsTabSideLauncherActivity> activityRef;

    ActivityIndexOneClickListener(SettingsTabSideLauncherActivity activity) {
      this.activityRef = new WeakReference<SettingsTabSideLauncherActivity>(activity);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Action when clicked
      checkAppListUpdate(activityRef.get(), 1);
      return true;
    }
  }

  /**
   * Opens the shortcut delete dialog of the enclosing activity and does not use activityRef.
   */
  private class DeleteShortcutClickListener implements Preference.OnPreferenceClickListener {
    /**
     * The Activity that contains this Preference.
     */
    private WeakReference<PreferenceActivity> activityRef;

    /**
     * Create a new listener for a Preference
     * 
     * @param activity
     *          The Activity that contains this Preference
     */
    DeleteShortcutClickListener(PreferenceActivity activity) {
      this.activityRef = new WeakReference<PreferenceActivity>(activity);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Action when clicked
      showShortcutDeleteDialog();
      return true;
    }
  }  
}
