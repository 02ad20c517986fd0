/*
 * Presents a list of sounds for one launcher event, chosen by the "index" extra, and stores the
 * pick in default shared preferences. The list holds a "no action" entry plus one entry per
 * SettingsBackup.soundResources element. onResume may switch the locale to English and then calls
 * showDialog, so onCreateDialog builds the list through createSelectionDialog. A tap opens a
 * confirmation dialog whose buttons either save and finish with RESULT_OK, preview the sound and
 * reopen the confirmation, or return to the list. Cancelling the list finishes with
 * RESULT_CANCELED, and onPause always finishes the activity.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;

import java.util.ArrayList;
import java.util.Locale;

public class SoundSelectionDialogActivity extends Activity{

    /**
     * One row of the list: its label, an optional icon (null when id is -1) and the value that
     * clickListener turns into the stored preference, 0 for no action and N for the N-th sound.
     */
    public class SoundItem {
        public SoundItem(Resources r, String n, int id, int v) {
            name = n;
            value = v;

            if (id != -1) {
                icon = r.getDrawable(id);
            } else {
                icon = null;
            }
        }

        public final String name;
        public final Drawable icon;
        public final int value;
    }

    public class SoundAdapter extends BaseAdapter {
        public SoundAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources r = context.getResources();

            // Rows are appended to the activity's items list, which clickListener reads by the
            // same position. Entry 0 is always the no-action item, so each later position p maps
            // to sound resource p - 1.
            items
                    .add(new SoundItem(r, getString(R.string.sidelauncher_gesture_settings_no_action),
                            R.drawable.ic_hide_white, 0));

            for (int i = 0; i < SettingsBackup.soundResources.length; i++) {
                // Labels count from 1; with three resources the rows read no-action, "Sound 1",
                // "Sound 2" and "Sound 3", with values 0 to 3.
                String text = getString(R.string.sound) + " " + String.valueOf(i + 1);
                items.add(new SoundItem(r, text,
                        R.drawable.ic_lock_silent_mode_off, i + 1));
            }

        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. The row's TextView carries the SoundItem as its tag and
         * shows the icon on its left.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            SoundItem item = (SoundItem) getItem(position);

            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.add_list_itemview_horizontal, parent, false);
            } else {
                v = convertView;
            }

            TextView tv = (TextView) v.findViewById(R.id.TextView);
            tv.setTag(item);
            tv.setText(item.name);
            tv.setTextColor(-12303292);
            tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

            return v;
        }

        private final LayoutInflater inflater;
    }

    /**
     * Plays soundResources[index] once through a new single-stream SoundPool; an index at or past
     * the array length is ignored. Playback starts only from the load-complete callback, because a
     * sample can't play before it has loaded.
     */
    private void playSound(final int index) {
        if (index < SettingsBackup.soundResources.length) {
            final SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                    AudioManager as = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (as != null) {
                        // Plays only when the ringer mode equals the normal-mode constant. In
                        // silent or vibrate mode a toast is shown and the pool is released without
                        // playing.
                        if (2 == as.getRingerMode()) {
                            // Volume follows the music stream as a fraction; level 7 of a maximum
                            // of 15 gives about 0.47 for both channels.
                            float volume = ((float) (as.getStreamVolume(AudioManager.STREAM_MUSIC)))
                                    / as.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                            soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
                            // The pool is released 1000 ms after play starts rather than when
                            // playback ends.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    pool.release();
                                }
                            }, 1000);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.sound_during_silent,
                                    Toast.LENGTH_SHORT).show();
                            pool.release();
                        }
                    }
                }
            });
            pool.load(getApplicationContext(), SettingsBackup.soundResources[index], 1);
        }
    }

    /**
     * Dismisses the selection dialog by its id. Any exception, such as the one thrown when no
     * dialog with that id was shown, is swallowed.
     */
    private void dismissSoundDialog() {
        try {
            dismissDialog(dialogId);
        } catch (Exception e) {
        }
    }

    /**
     * Cancelling the selection list with the back key or an outside touch ends the activity with
     * RESULT_CANCELED and no extras.
     */
    public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface arg0) {
            dismissSoundDialog();

            setResult(Activity.RESULT_CANCELED);

            finish();
        }

    };

    public DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface arg0) {
        }
    };

    /**
     * Handles a tap on list row `which`. It resolves the SoundItem, yielding value -1 if the
     * position is out of range, and builds a new confirmation dialog on each tap.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, final int which) {
            Resources r = getResources();
            final SoundItem item = (items != null && which < items.size()) ? items
                    .get(which) : null;
            final int selected = (item != null) ? item.value : -1;

            //ここで確認ダイアログを表示する
            AlertDialog.Builder ab = new AlertDialog.Builder(activity);
            ab.setMessage(R.string.sound_question);
            ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    //設定を保存する
                    String key = "";
                    // selectedIndex, taken from the launching intent, picks the preference key.
                    // Any value outside 0 to 4 leaves the key empty.
                    switch (selectedIndex) {
                        case 0:
                            key = "sidelauncher_view_ignition_bar_sound";
                            break;
                        case 1:
                            key = "sidelauncher_view_floating_icon_sound";
                            break;
                        case 2:
                            key = "sidelauncher_tile_start_tile_sound";
                            break;
                        case 3:
                            key = "sidelauncher_tile_item_select_sound";
                            break;
                        case 4:
                            key = "sidelauncher_tile_page_change_sound";
                            break;
                        default:
                            break;
                    }
                    //保存する
                    Context ctx = getApplicationContext();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = pref.edit();
                    // The stored value is the sound resource index, or -1 for none; picking "Sound
                    // 3" (value 3) stores 2, and picking no action stores -1.
                    if (selected == 0) {
                        editor.putInt(key, -1);
                    } else {
                        editor.putInt(key, selected - 1);
                    }
                    // commit writes synchronously, so the preference is saved before the caller
                    // receives the result.
                    editor.commit();

                    //呼び出し元にわたす
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The caller gets back the event index it passed in, not the chosen sound.
                    bundle.putInt("index", selectedIndex);
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                }
            });

            // The preview button exists only for real sounds, never for the no-action row.
            if (selected > 0) {
                ab.setNeutralButton(R.string.sound_trial_listening,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Plays sound value - 1, then calls clickListener again with the
                                // same position, so a fresh confirmation dialog opens after this
                                // one closes.
                                playSound(selected - 1);

                                //試聴後またダイアログ表示
                                clickListener.onClick(null, which);
                            }
                        });
            }

            ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // Declining returns to the selection list; showDialog reuses the dialog
                    // already created for dialogId.
                    dialog.dismiss();

                    //キャンセルについては、また選択ダイアログを出す
                    showDialog(dialogId);
                }
            });

            // Backing out of the confirmation also returns to the list instead of ending the
            // activity.
            ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //キャンセルについては、また選択ダイアログを出す
                    showDialog(dialogId);
                }
            });

            AlertDialog ad = ab.create();
            ad.show();
        }
    };

    /**
     * Builds the list dialog from a new SoundAdapter bound to clickListener, a title chosen by
     * selectedIndex, and the cancel and dismiss listeners. Its Cancel button closes the dialog and
     * finishes without setting a result.
     */
    @SuppressWarnings("deprecation")
    Dialog createSelectionDialog() {
        adapter = new SoundAdapter(getApplicationContext());

        int title = R.string.sidelauncher_tile_item_select_sound_title;
        switch (selectedIndex) {
            case 0:
                title = R.string.sidelauncher_view_ignition_bar_sound_title;
                break;
            case 1:
                title = R.string.sidelauncher_view_floating_icon_sound_title;
                break;
            case 2:
                title = R.string.sidelauncher_tile_start_tile_sound_title;
                break;
            // Index 3 keeps the default title set above, which is the item-select title.
            case 3:
                break;
            case 4:
                title = R.string.sidelauncher_tile_page_change_sound_title;
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(title));
        builder.setAdapter(adapter, clickListener);
        builder.setInverseBackgroundForced(true);
        AlertDialog soundSelectionDialog = builder.create();
        soundSelectionDialog.setOnCancelListener(cancelListener);
        soundSelectionDialog.setOnDismissListener(dismissListener);

        soundSelectionDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();//このActivity自身も閉じる
                    }
                });

        return soundSelectionDialog;
    }

    private SoundAdapter adapter;
    /**
     * The only dialog id this activity handles; onCreateDialog builds the list only for it.
     */
    private final int dialogId = 0x01;
    /**
     * Event index from the "index" extra. It is -1 when absent, which leaves the preference key
     * empty and the title at its default.
     */
    private int selectedIndex = -1;
    /**
     * Filled by SoundAdapter's constructor and read by clickListener, so both index rows by the
     * same position.
     */
    private final ArrayList<SoundItem> items = new ArrayList<SoundItem>();
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the anonymous listeners can pass the activity to AlertDialog.Builder.
        activity = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedIndex = extras.getInt("index", -1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialogId:
                return createSelectionDialog();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Finishing on every pause means a later return starts a new activity instead of resuming
        // this one.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The English override must run before showDialog, because the first showDialog builds the
        // dialog and resolves its strings at that moment. Locale.setDefault changes the default
        // for the whole process.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean is_english = preferences.getBoolean("change_to_english", false);
        if (is_english) {
            Locale l = Locale.ENGLISH;
            Locale.setDefault(l);
            Configuration config = new Configuration();
            config.locale = l;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        showDialog(dialogId);
    }

    private AlertDialog dialog = null;
}
