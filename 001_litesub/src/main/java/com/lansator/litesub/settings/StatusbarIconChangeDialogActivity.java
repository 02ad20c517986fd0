/*
 * Shows a full-screen grid of the icons in SettingsBackup.iconResources and saves the tapped
 * position as the status bar icon choice. onCreate builds the layout and sizes the grid from the
 * screen width. onResume decodes all icons with loadIcons and only then attaches an IconAdapter,
 * whose getView scales each icon on every bind. A tap writes "statusbar_icon_index", asks
 * MainService to show the icon if the service flag is set, and finishes. onPause recycles the
 * decoded bitmaps, empties the list and finishes, so icons live only while the activity is in the
 * foreground.
 */
package com.lansator.litesub.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.litesub.R;
import com.lansator.litesub.controller.MainService;

import java.util.ArrayList;
import java.util.Locale;

public class StatusbarIconChangeDialogActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Caches the cell's ImageView in the view tag, so recycled grid cells skip findViewById.
     */
    static class IconViewHolder {
        ImageView icon;
    }

    /**
     * One decoded icon: the resource id, its bitmap and a drawable wrapping that bitmap. The
     * bitmap and drawable stay null when decoding failed.
     */
    public class IconItem {
        public BitmapDrawable drawable;
        public Bitmap bitmap;
        public int resId;
    }

    public class IconAdapter extends BaseAdapter {
        private Context context;
        private final LayoutInflater inflater;

        public IconAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return icons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconViewHolder holder;

            View v = null;
            if (convertView == null) {
                // New cells hide the layout's text view, so each cell shows only the image.
                v = inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new IconViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.add_list_imageview);
                TextView tv = (TextView) v.findViewById(R.id.add_list_text);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
                v.setTag(holder);
            } else {
                holder = (IconViewHolder) convertView.getTag();
                v = convertView;
            }

            // Caps the shown image at 50 scaled pixels per side, which is 150 px at scaledDensity
            // 3.0; FIT_XY stretches the image into those bounds.
            int w = (int) (50 * metrics.scaledDensity);

            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(w);
            holder.icon.setMaxHeight(w);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

            // scaleIcon allocates a new bitmap on every bind, including when a cell is scrolled
            // back into view. A null drawable yields an empty cell.
            holder.icon.setImageDrawable(scaleIcon(icons.get(position).drawable));

            return v;
        }

    };

    /**
     * Rebuilds icons in the same order as SettingsBackup.iconResources, so a grid position equals
     * the array index stored on click. A resource whose decoding hits OutOfMemoryError still gets
     * an entry with no drawable, which keeps positions aligned.
     */
    private void loadIcons() {
        icons = null;
        icons = new ArrayList<IconItem>();

        int[] ids = SettingsBackup.iconResources;
        for (int i = 0; i < ids.length; i++) {
            IconItem item = new IconItem();
            item.resId = ids[i];
            item.bitmap = null;
            try {
                item.bitmap = BitmapFactory.decodeResource(getResources(), item.resId);
            } catch (OutOfMemoryError e) {
            }

            if (item.bitmap != null) {
                item.drawable = new BitmapDrawable(item.bitmap);
                if (item.drawable != null) {
                    // The bounds match the bitmap's pixel size; scaleIcon saves and restores them
                    // around drawing.
                    item.drawable.setBounds(0, 0, item.drawable.getBitmap().getWidth(), item.drawable.getBitmap().getHeight());
                }
            }
            icons.add(item);
        }
    }

    /**
     * Renders the icon into a new bitmap that fits the iconWidth by iconHeight box while keeping
     * its aspect ratio. It returns the input unchanged when the input is null, the box isn't
     * positive, or allocation fails twice.
     */
    private Drawable scaleIcon(Drawable icon) {
        if (icon != null) {
            Bitmap bitmap;
            int width = iconWidth;
            int height = iconHeight;
            // These locals hide the fields of the same name: width and height hold the target box,
            // and the locals hold the source size.
            int iconWidth = icon.getIntrinsicWidth();
            int iconHeight = icon.getIntrinsicHeight();

            if ((width > 0) && (height > 0)) {
                float ratio = (float) iconWidth / (float) iconHeight;

                // The longer side keeps the full box size; a 148x148 box and a 96x48 icon give
                // ratio 2.0 and a 148x74 bitmap. Square icons fill the whole box.
                if (iconWidth > iconHeight) {
                    height = (int) ((float) width / ratio);
                } else if (iconHeight > iconWidth) {
                    width = (int) ((float) height * ratio);
                }

                // Opaque icons use the 16-bit RGB_565 format; others need ARGB_8888 to keep alpha.
                Bitmap.Config c =
                        (icon.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565;
                bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap(width, height, c);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError a garbage collection is requested and the allocation is
                    // tried once more. A second failure leaves bitmap null.
                    System.gc();
                    try {
                        bitmap = Bitmap.createBitmap(width, height, c);
                    } catch (OutOfMemoryError e2) {

                    }
                }
                if (bitmap != null) {
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(4, 0));

                    Rect oldBounds = new Rect();
                    oldBounds.set(icon.getBounds());
                    // The bounds are stretched to the target for the draw and then put back, so
                    // the cached drawable is left as it was.
                    icon.setBounds(0, 0, width, height);
                    icon.draw(canvas);
                    icon.setBounds(oldBounds);
                    icon = new BitmapDrawable(bitmap);
                }
            }
        }

        return icon;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window.
        setTheme(R.style.Theme_Transparent);

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        LinearLayout mainLayout = new LinearLayout(context);
        // Semi-transparent dark backdrop behind the grid, with alpha 190 of 255.
        mainLayout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(mainLayout);

        // IconAdapter.getView reads metrics, so it must be filled here, before onResume attaches
        // any adapter.
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Display d = wm.getDefaultDisplay();

        d.getMetrics(metrics);
        int width = metrics.widthPixels;

        Resources r = this.getResources();
        // The cell box is 1.85 times the system app icon size in pixels, so 144 px becomes 266.
        iconWidth = (int) (r.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int) (r.getDimension(android.R.dimen.app_icon_size) * 1.85);

        // The column count is how many boxes fit across the screen; 1080 / 266 gives 4 with
        // integer division.
        int icon_count_horizontal = width / Math.min(iconWidth, iconHeight);

        gridView = new GridView(context);
        gridView.setNumColumns(icon_count_horizontal);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);

        gridView.setPadding(10, 50, 10, 10);

        gridView.setOnItemClickListener(this);

        setViewSize(gridView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mainLayout.addView(gridView);
    }

    private static void setViewSize(View view, int width, int height) {
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        Context applicationContext = getApplicationContext();
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // commit writes synchronously, so the position is stored before the service intent is
        // sent.
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("statusbar_icon_index", position);
        editor.commit();

        boolean is_service_start = pref.getBoolean("service_start", false);
        // Only when "service_start" is true does the service receive the show_statusbar_icon
        // action; otherwise only the preference changes.
        if (is_service_start) {
            Intent intent = new Intent(this, MainService.class);
            intent.setAction("com.lansator.litesub.controller.MainService.show_statusbar_icon");
            startService(intent);
        }

        // The toast text is a fixed string rather than a resource, so the English override in
        // onResume does not change it.
        String toastText = "New Icon is registerd";
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Recycles each item's bitmap and the bitmap inside its drawable, then clears the list and
        // finishes. The decoded images are released as soon as the activity leaves the foreground.
        for (int i = 0; i < icons.size(); i++) {
            IconItem item = icons.get(i);
            if (item != null) {
                if (item.bitmap != null) {
                    item.bitmap.recycle();
                    item.bitmap = null;
                }
                if (item.drawable != null) {
                    BitmapDrawable d = (BitmapDrawable) item.drawable;
                    if (d.getBitmap() != null) {
                        d.getBitmap().recycle();
                        item.drawable = null;
                    }
                }
            }
        }
        icons.clear();
        finish();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The English override runs before the adapter is created. loadIcons must come before
        // setAdapter, because getCount reads icons.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean is_english = preferences.getBoolean("change_to_english", false);
        if (is_english) {
            Locale l = Locale.ENGLISH;
            Locale.setDefault(l);
            Configuration config = new Configuration();
            config.locale = l;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        loadIcons();
        gridView.setAdapter(new IconAdapter(this));
    }

    private int iconWidth;
    private int iconHeight;
    private GridView gridView;
    private ArrayList<IconItem> icons;
    private Context context;

    DisplayMetrics metrics;
}
