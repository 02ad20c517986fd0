/*
 * Lists the side launcher's pages and lets the user rename each one, keeping the names in default
 * shared preferences under keys sidelauncher_page_name_1 to sidelauncher_page_name_8. onCreate
 * creates the pages list, fills it through loadPages and hands that same list object to
 * PageAdapter. Tapping a row opens showRenameDialog with a 1-based page number. Confirming saves
 * through savePageName, then reloads the list in place and notifies the adapter. loadPages does
 * nothing while pages is null, so the list must be assigned before it is called.
 */
package com.lansator.litesub.settings;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansator.litesub.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PageNameChangeActivity extends ListActivity {
	PageAdapter pageAdapter = null;
	/**
	 * The adapter holds this same list object, which is why loadPages clears and refills it rather
	 * than assigning a new list.
	 */
	List<PageItem> pages = null;
	
	/**
	 * One list row: the drawable shown as its icon and the name read from preferences.
	 */
	private static class PageItem {
		private int iconResId;
		private String name;
		
		public PageItem(int iconResId, String name) {
			this.iconResId = iconResId;
			this.name = name;
		}
	}
	
	/**
	 * Rebuilds pages from preferences: one row per configured page, in page order.
	 */
	private void loadPages() {
		if(pages != null) {
			pages.clear();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int maxpages = Integer.parseInt(pref.getString("sidelauncher_max_page_count", "2"));
			// A stored count below 1 still shows one page, and a count above 8 yields only 8 rows
			// because the switch has no case past index 7; for example "3" gives rows for pages 1
			// to 3.
			if(maxpages < 1) {
				maxpages = 1;
			}
			for(int i = 0; i < maxpages; i++) {
				// Index i is 0-based, so it reads key suffix i+1 and uses icon ic_page(i+1).
				switch(i) {
					case 0:
						pages.add(new PageItem(R.drawable.ic_page1,
							pref.getString("sidelauncher_page_name_1", "Page 1")));
						break;
					case 1:
						pages.add(new PageItem(R.drawable.ic_page2,
							pref.getString("sidelauncher_page_name_2", "Page 2")));
						break;
					case 2:
						pages.add(new PageItem(R.drawable.ic_page3,
							pref.getString("sidelauncher_page_name_3", "Page 3")));
						break;
					case 3:
						pages.add(new PageItem(R.drawable.ic_page4,
							pref.getString("sidelauncher_page_name_4", "Page 4")));
						break;
					case 4:
						pages.add(new PageItem(R.drawable.ic_page5,
								pref.getString("sidelauncher_page_name_5", "Page 5")));
							break;
					case 5:
						pages.add(new PageItem(R.drawable.ic_page6,
								pref.getString("sidelauncher_page_name_6", "Page 6")));
							break;
					case 6:
						pages.add(new PageItem(R.drawable.ic_page7,
								pref.getString("sidelauncher_page_name_7", "Page 7")));
							break;
					case 7:
						pages.add(new PageItem(R.drawable.ic_page8,
								pref.getString("sidelauncher_page_name_8", "Page 8")));
							break;
				}
			}
		}
	}
	
	/**
	 * page is 1-based, matching the key suffix; commit writes synchronously before the dialog
	 * reloads the list.
	 */
	private void savePageName(int page, String pagename) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		String prefname = "";
		switch(page) {
			case 1:
				prefname = "sidelauncher_page_name_1";
				break;
			case 2:
				prefname = "sidelauncher_page_name_2";
				break;
			case 3:
				prefname = "sidelauncher_page_name_3";
				break;
			case 4:
				prefname = "sidelauncher_page_name_4";
				break;
			case 5:
				prefname = "sidelauncher_page_name_5";
				break;
			case 6:
				prefname = "sidelauncher_page_name_6";
				break;
			case 7:
				prefname = "sidelauncher_page_name_7";
				break;
			case 8:
				prefname = "sidelauncher_page_name_8";
				break;
		}
		// pages outside 1..8 have no stored name
		if(!prefname.isEmpty()) {
			editor.putString(prefname, pagename);
		}
		editor.commit();
	}

	
	/**
	 * position is the 1-based page number given to savePageName; name prefills the field and resid
	 * becomes the dialog icon.
	 */
	private void showRenameDialog(final int position, String name, int resid) {
		
		final EditText editText = new EditText(this);
		editText.setText(name);
		editText.setSingleLine();
		// Selecting the whole name lets typing replace it in one go.
		editText.setSelection(0, editText.getText().length());
		InputFilter[] InputFilterArray = new InputFilter[1];
		// Names longer than 30 characters cannot be entered.
		InputFilterArray[0] = new InputFilter.LengthFilter(30);
		editText.setFilters(InputFilterArray);

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
		dialogbuilder.setTitle(getString(R.string.sidelauncher_page_name_change_title));
		dialogbuilder.setIcon(resid);
		dialogbuilder.setPositiveButton(getString(R.string.sidelauncher_background_image_settings_change),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String pagename = editText.getText().toString();
					savePageName(position, pagename);
					// The save has to come first so the reload reads the new name, and
					// notifyDataSetChanged makes the list redraw from the refilled list.
					loadPages();
					if(pageAdapter != null) {
						pageAdapter.notifyDataSetChanged();
					}
					dialog.dismiss();
				}
		});
		dialogbuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener(){
				public  void onClick(DialogInterface dialog,int which){
					dialog.dismiss();
				}
		});
		dialogbuilder.setView(editText);
		dialogbuilder.setCancelable(true);
		dialogbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				   dialog.dismiss();
		    }
		});
		final AlertDialog dialog = dialogbuilder.create();
		// The dialog is created before this listener so its window exists when focus arrives and
		// the keyboard can be forced open.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
            	if (focused) {
                	dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
		dialog.show();
	}
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		SharedPreferences μsetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The English locale is applied to the base resources before setTitle, so the title and
		// later strings resolve in English.
		if(μsetting.getBoolean("change_to_english", false) == true) {
		  Locale.setDefault(Locale.ENGLISH);
		  Configuration config = new Configuration();
		  config.locale = Locale.ENGLISH;
		  getBaseContext().getResources().updateConfiguration(config, 
			      getBaseContext().getResources().getDisplayMetrics());
		}
        setTitle(R.string.sidelauncher_page_name_change_title);
        // Opaque blue in ARGB form.
        setTitleColor(0xff0000ff);
        
        pages = new ArrayList<PageItem>();
        loadPages();
        pageAdapter = new PageAdapter(this, pages);
        setListAdapter(pageAdapter);
    }
    
    
	/**
	 * Cached in each row's tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
	}
	
	public class PageAdapter extends ArrayAdapter<PageItem> {
		private List<PageItem> pages;
		
		public PageAdapter(Context context, List<PageItem> items) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, items);
			
			this.pages = items;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.pagename_change_list_itemview, null);
				
				holder = new ViewHolder();
				holder.label = (TextView)view.findViewById(R.id.pagename_list_text);
				holder.icon = (ImageView)view.findViewById(R.id.pagename_list_imageview);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}
			
			// Guards against a position past the current list size.
			if(position < pages.size()) {
				final PageItem item = pages.get(position);
				if (item != null) {
					holder.label.setText(item.name);
					holder.icon.setImageResource(item.iconResId);
					// The listener is set on every bind, so a recycled row renames the page it now
					// shows; position+1 turns the 0-based row into a page number.
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// page numbers start at 1
							showRenameDialog(position+1, item.name, item.iconResId);
						}
					});
				}
			}
			
			return view;
		}
	}

}
