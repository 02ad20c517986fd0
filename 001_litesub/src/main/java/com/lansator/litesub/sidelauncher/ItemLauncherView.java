package com.lansator.litesub.sidelauncher;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.lansator.litesub.controller.DebugLog;
import com.lansator.litesub.controller.MainService;

public class ItemLauncherView extends PreviewSurfaceView implements SurfaceHolder.Callback,
		Runnable, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * Used for preferences, vibration, registering the screen-off receiver and starting activities
	 * and services.
	 */
	Context context;

	/**
	 * The grid that is drawn and queried for cells; it is null after detachItemView, and most
	 * handlers check for null before using it.
	 */
	private SideLauncherMenu itemView;
	Handler handler = new Handler();

	/**
	 * Set by dismiss for any intent other than jump_tile; once set, onTouchEvent swallows every
	 * event.
	 */
	private boolean finished;

	private boolean vibrateEnabled = true;
	/**
	 * Length in milliseconds of every haptic pulse except the one in dismiss.
	 */
	private int vibrateMs = 50;

	private Display display;

	// Last raw X while the menu is being dragged
	private float lastRawX = 0;

	private OnFinishListener finishListener = null;

	/**
	 * By default the preference sidelauncher_no_timeout is true, which turns the timeout off.
	 */
	private boolean timeoutEnabled = true;
	private int timeoutMs = 2000;

	/**
	 * Set by enterMenuMode and cleared by dismiss; while it is set, a touch on a cell drags the
	 * menu position instead of selecting.
	 */
	private boolean menuOpen = false;
	private boolean menuDragging = false;
	/**
	 * True while an item is in edit mode after holdTask or onLongPress; moves then reorder items
	 * rather than scroll.
	 */
	private boolean itemHeld = false;

	/**
	 * Set when edit mode starts and cleared when menuTask fires or the finger lifts; while set,
	 * lifting does not launch the item.
	 */
	private boolean menuPending = false;
	/**
	 * Records that the held item was moved during this gesture, so onTouchUp saves the new order.
	 */
	private boolean itemMoved = false;
	/**
	 * Latches once the finger leaves a cell while an item is held, which blocks a launch on that
	 * lift; onTouchUp clears it only while an item is held.
	 */
	private boolean wasHeld = false;

	/**
	 * Together with lastTouchTime, marks a gesture start during which onFling ignores horizontal
	 * flicks for minWaitMs and slide-select mode drops events for half that time.
	 */
	private boolean touchStartPending = true;

	private final int menuDelayMs = 2000;
	/**
	 * A page swap is first scheduled after holdDelayMs / 2 = 1000 ms, and swapTask then repeats
	 * every 2000 ms.
	 */
	private final int holdDelayMs = 2000;
	private final int flingDelayMs = 2000;
	/**
	 * Compared in onFling against the horizontal fling velocity in pixels per second, not used as
	 * a time.
	 */
	private final int flingSwitchMs = 300;
	private final int verticalFlingVelocity = 1200;

	/**
	 * Maximum horizontal travel in pixels for a vertical flick, and the minimum travel for a slow
	 * empty-area fling to count as a page change.
	 */
	private int pageChangeThreshold = 50;
	private int verticalFlickThreshold = 1200;

	/**
	 * Set by onFling; the next move only clears it, and the next lift skips launching.
	 */
	private boolean flinged = false;
	private long lastTouchTime = 0;
	private final long minWaitMs = 1000;

	private TranslateAnimation slideAnimation;
	private boolean slideFromLeft = false;

	private OnPositionChangeListener positionListener = null;

	private GestureDetector gestureDetector;
	private VelocityTracker velocityTracker = VelocityTracker.obtain();
	private final int maxFlingSpeed = 2000;

	private boolean menuPositionFixed = false;
	private float touchRawY = 0;

	private BroadcastReceiver screenReceiver;

	// Slide select mode
	private boolean slideSelectMode = false;
	/**
	 * Position of a touch-down that did not land on a pressed cell, used by onTouchUp for the
	 * tap-slop test; it is -1 when the down landed on a cell.
	 */
	private float downX = -1;
	private float downY = -1;
	private final float tapSlopSquared = 2500; // (50px)^2

	/**
	 * The cell under the finger at touch-down, reset to -1 once the finger leaves it; onTouchUp
	 * launches only if the finger is still on it or slide-select mode is on.
	 */
	private int pressedIndex = -1;
	private boolean swapPending = false;
	/**
	 * The page that was showing when a swap was scheduled; a down, up or cancel that arrives while
	 * the swap is still pending returns the grid to this page.
	 */
	private int swapIndex = 0;

	private boolean pageFixOnEdit = false;

	private SurfaceHolder surfaceHolder;
	/**
	 * Volatile because the UI thread clears it (surfaceDestroyed) while the draw thread loops on
	 * it in run.
	 */
	private volatile Thread drawThread;
	private volatile boolean running = false;
	private volatile boolean redrawRequested = false;
	private boolean hasDrawn = false;

	private int dragShiftMs = 500;
	/**
	 * Touch-size threshold for pressure scrolling in slide-select mode; the pressure branch runs
	 * only when this is below 0.75.
	 */
	private float dragSensitivity = 0.5f;
	private long dragStartTime = 0;
	private boolean dragging = false;
	private float lastDragX = 0;
	private float lastDragY = 0;

	private boolean longPressDisabled = false;

	/**
	 * Afterwards touch handling and drawing skip all grid work, and getUpperY, getLowerY and
	 * getCenterY return -1.
	 */
	public void detachItemView()
	{
		itemView = null;
	}

	public interface OnFinishListener
	{
		/**
		 * isClosed is true for tap-away, timeout, key and screen-off closes; itemIndex is the
		 * absolute item index, or -1 when no item was launched.
		 */
		public void onFinish(Intent intent, boolean isClosed, int itemIndex, int itemType, int group, int extra);
	}

	public void setOnFinishListenter(OnFinishListener l)
	{
		finishListener = l;
	}

	public interface OnPositionChangeListener
	{
		public void onPositionDrag(int dx, int dy);

		public void onMenuDismissed();
	}

	public void setOnPositionChangeListenter(OnPositionChangeListener l)
	{
		positionListener = l;
	}

	/**
	 * Closes the launcher when the screen turns off; it holds the owning view so that the owner
	 * can be dismissed.
	 */
	private static class ScreenOffReceiver extends BroadcastReceiver
	{
		private Context context;
		private ItemLauncherView owner;

		public ScreenOffReceiver(Context context, ItemLauncherView owner)
		{
			this.context = context;
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				// The dismiss is posted to a Handler on the looper of the thread running onReceive
				// rather than called inline.
				new Handler().post(new Runnable()
				{
					public void run()
					{
						// Counts as a close (isClosed true) with no item, using item type -999
						// just like the timeout path.
						owner.dismiss(null, false, 0, true, -1, -999, 0, 0);
					}
				});
			}
		}
	}

	/**
	 * Registers the screen-off receiver, starts the inactivity timeout and reads every tuning
	 * value from the default preferences; setDisplayInfo and the listeners must still be set by
	 * the caller.
	 */
	public ItemLauncherView(Context context, SideLauncherMenu itemView)
	{
		super(context);

		this.context = context;
		touchStartPending = true;
		this.itemView = itemView;
		setFocusableInTouchMode(true);

		finished = false;

		gestureDetector = new GestureDetector(this.context, this);

		if (screenReceiver == null)
		{
			screenReceiver = new ScreenOffReceiver(this.context, this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			this.context.registerReceiver(screenReceiver, filter);
		}

		lastTouchTime = System.currentTimeMillis();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default preference of 120 this gives 120 * 40 + 1000 = 5800 ms; a value of 0
		// gives 1000 ms.
		timeoutMs = prefs.getInt("sidelauncher_timeout", 120) * 40 + 1000;
		timeoutEnabled = !prefs.getBoolean("sidelauncher_no_timeout", true);

		if (timeoutEnabled)
		{
			handler.postDelayed(timeoutTask, timeoutMs);
		}

		slideSelectMode = prefs.getBoolean("sidelauncher_slide_select_mode", false);

		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// With the default sensitivity of 80 this gives |2 * 20 + 10| = 50 px; a sensitivity of
		// 100 gives 10 px.
		pageChangeThreshold = Math.abs(2 * (100 - prefs.getInt("sidelauncher_page_change_sensitivity", 80)) + 10);
		// The default of 300 gives 0, so any vertical travel passes; a setting of 100 requires
		// more than 200 px.
		verticalFlickThreshold = Math.abs(300 - prefs.getInt("sidelauncher_tile_vertical_flick_sensitivity", 300));
		int shiftTime = prefs.getInt("sidelauncher_tile_drag_shift_time", 50);
		// shiftTime 50 gives 500 ms and a sensitivity of 0.5; shiftTime 20 gives 800 ms and 0.65;
		// shiftTime 0 gives -1 and 0.75, which turns off both time-based and pressure scrolling.
		dragShiftMs = (shiftTime != 0 ? (100 - shiftTime) * 10 : -1); // -1 disables the drag shift
		dragSensitivity = (shiftTime != 0 ? 0.5f + (50 - shiftTime) * (0.005f) : 0.75f);
		dragStartTime = 0;
		dragging = false;
		longPressDisabled = prefs.getBoolean("sidelauncher_launcher_tile_disable_longpress", false);

		pageFixOnEdit = prefs.getBoolean("sidelauncher_page_fix_on_edit_mode", false);
	}

	/**
	 * Handles ACTION_CANCEL by re-arming the timeout, clearing the selection and returning to the
	 * page saved in swapIndex if a swap was pending.
	 */
	private void cancelTouch(MotionEvent v)
	{
		if (timeoutEnabled)
		{
			handler.postDelayed(timeoutTask, timeoutMs);
		}

		resetSelection();

		if (swapPending == true)
		{
			if (itemView != null) itemView.setPageIndex(swapIndex);
			handler.removeCallbacks(swapTask);
		}

		swapPending = false;
	}

	/**
	 * Called for every action that onTouchEvent does not route elsewhere, including ACTION_DOWN.
	 * It records where a drag begins, cancels a pending swap and the timeout, and selects the cell
	 * under the finger.
	 */
	private void onTouchDown(MotionEvent v)
	{
		itemMoved = false;

		if (itemView != null)
		{
			dragging = false;
			dragStartTime = System.currentTimeMillis();
			lastDragX = v.getRawX();
			lastDragY = v.getRawY();

			if (swapPending == true)
			{
				itemView.setPageIndex(swapIndex);
				handler.removeCallbacks(swapTask);
			}

			swapPending = false;

			itemView.setScrolling(false);
			itemView.setDragMode(false);

			handler.removeCallbacks(timeoutTask);

			int index = itemView.findCellAt(v.getX(), v.getY());
			itemView.setSelected(index);

			pressedIndex = index;

			// Only a down that leaves no pressed cell stores downX and downY; a down on a cell
			// starts either a menu drag or the hold timer.
			if (itemView.getPressedIndex() == -1)
			{
				downX = v.getX();
				downY = v.getY();

			} else
			{
				downX = -1;
				downY = -1;

				if (menuOpen)
					menuDragging = true;

				if (!itemHeld && !menuOpen && !longPressDisabled)
				{
					// holdTask fires after flingDelayMs (2000 ms) unless the finger moves off the
					// cell or lifts first.
					handler.postDelayed(holdTask, flingDelayMs);
				}
			}
		}
		requestRedraw();
	}

	private void onTouchMove(MotionEvent v)
	{
		handler.removeCallbacks(timeoutTask);

		// The first move after a handled fling is only used to clear the flag.
		if (flinged)
		{
			flinged = false;
			return;
		}

		if (itemView != null)
		{
			int index = itemView.findCellAt(v.getX(), v.getY());

			// While a held item is being carried and the grid is animating a page swap, moves are
			// ignored.
			if (itemHeld && itemView.isScrolling())
			{
				return;
			}

			if (index != pressedIndex)
			{
				pressedIndex = -1;
			}

			// Holding the finger longer than dragShiftMs scrolls the grid instead of selecting
			if (!menuOpen && !itemHeld && !slideSelectMode && dragStartTime != 0 && dragShiftMs >= 0)
			{
				if (System.currentTimeMillis() - dragStartTime > dragShiftMs)
				{
					float rawX = v.getRawX();
					float rawY = v.getRawY();

					// For example, if the finger moves 10 px left, lastDragX - rawX is 10 and
					// deltaX is -15.
					int deltaX = -(int) ((lastDragX - rawX) * 1.5f);
					int deltaY = -(int) ((lastDragY - rawY) * 1.5f);
					lastDragX = rawX;
					lastDragY = rawY;

					// A jump larger than a third of the view is not applied, but lastDragX and
					// lastDragY have already moved to the new point.
					if (Math.abs(deltaX) < getWidth() / 3 && Math.abs(deltaY) < getHeight() / 3)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// Vibrates only on the first panned move of a drag, because dragging is
						// still false at that point.
						if (!dragging && prefs.getBoolean("sidelauncher_tile_drag_shift_haptics_feedback", true))
						{
							Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
							vib.vibrate(vibrateMs);
						}
						dragging = true;
						itemView.setSelected(-1);
						itemView.addScrollX(deltaX);
						itemView.addScrollY(deltaY);
					}
				} else
				{
					dragging = false;
				}
			}

			// Pressure mode: a touch size above dragSensitivity scrolls the grid
			if (!menuOpen && !itemHeld && slideSelectMode && dragSensitivity < 0.75f)
			{
				if (v.getSize() > dragSensitivity)
				{
					float rawX = v.getRawX();
					float rawY = v.getRawY();

					int deltaX = -(int) ((lastDragX - rawX) * 1.0f);
					int deltaY = -(int) ((lastDragY - rawY) * 1.0f);
					lastDragX = rawX;
					lastDragY = rawY;

					if (Math.abs(deltaX) < getWidth() / 3 && Math.abs(deltaY) < getHeight() / 3)
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						if (!dragging && prefs.getBoolean("sidelauncher_tile_drag_shift_haptics_feedback", true))
						{
							Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
							vib.vibrate(vibrateMs);
						}
						dragging = true;
						itemView.setSelected(-1);
						itemView.addScrollX(deltaX);
						itemView.addScrollY(deltaY);
					}
				} else
				{
					// When a pressure drag ends, the gesture start is reset, so flings within
					// minWaitMs are ignored and slide-select events within 500 ms are dropped.
					if (dragging)
					{
						// Suppress a fling right after the drag ends
						lastTouchTime = System.currentTimeMillis();
						touchStartPending = true;
					}
					dragging = false;
				}
			}

			// The finger is over a different cell than the one the grid reports as pressed, so the
			// pending hold and menu timers are cancelled.
			if (!menuOpen && itemView.getPressedIndex() != index)
			{

				handler.removeCallbacks(holdTask);
				handler.removeCallbacks(menuTask);

				wasHeld = (itemHeld ? true : wasHeld);

				// A held item carried onto another cell is moved there at once, and any page swap
				// is cancelled; the vibration signals that a pending swap was called off.
				if (itemHeld && index != -1)
				{
					itemMoved = true;
					if (swapPending)
					{
						Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(vibrateMs);
					}
					swapPending = false;
					handler.removeCallbacks(swapTask);

					itemView.setDragMode(true);
					itemView.moveItem(itemView.getSelectedIndex(), index);
				} else
				{
					if (itemMoved && itemView.getPageCount() > 0)
					{
						// A held item dragged off every cell and outside the grid schedules a page
						// swap after 1000 ms, unless pageFixOnEdit pins the page; the move then
						// ends early.
						if (index == -1)
						{
							if (!swapPending && !itemView.isInsideGrid())
							{
								if (!pageFixOnEdit)
								{

									swapIndex = itemView.getCurrentPage();
									swapPending = true;
									handler.postDelayed(swapTask, holdDelayMs / 2);
								}
							}
							requestRedraw();
							return;
						} else
						{
							itemView.saveItemOrder();
						}
					}

					// Without a held item, edit state is reset and the hold timer restarts for the
					// new cell, so resting on a cell for 2000 ms enters edit mode.
					if (!itemHeld)
					{
						itemView.setEditMode(false);
						itemHeld = false;
						menuPending = false;
						itemMoved = false;
						wasHeld = false;
						itemView.setDragMode(false);

						if (index != -1 && !longPressDisabled)
						{
							handler.postDelayed(holdTask, holdDelayMs);
						}
					}
				}

				if (itemView.getPressedIndex() == -1 && index == -1)
				{
					requestRedraw();
					return;
				}
			} else if (!menuOpen && itemView.getPressedIndex() == index)
			{
				// A held item back on its own pressed cell cancels a pending swap (placing the
				// item there first), and the gesture still counts as a drag.
				if (itemHeld && itemView.getPageCount() > 0)
				{
					if (swapPending)
					{
						Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
						vib.vibrate(vibrateMs);
						itemView.moveItem(itemView.getSelectedIndex(), index);

						handler.removeCallbacks(swapTask);
						swapPending = false;
					}
					itemView.setDragMode(true);
					itemMoved = true;
				} else if (itemView.isHovering())
				{
					requestRedraw();
					return;
				}
			}

			// In slide-select, menu or held mode the selection follows the finger. A menu drag
			// sends the horizontal delta (positive when moving left) and the raw Y to
			// positionListener, which must be set before enterMenuMode is used.
			if (slideSelectMode || menuOpen || itemHeld)
			{
				itemView.setSelected(index);
				if (menuOpen && menuDragging)
				{
					int dx = (int) (lastRawX - v.getRawX());
					lastRawX = v.getRawX();
					touchRawY = v.getRawY();
					positionListener.onPositionDrag(dx, (int) v.getRawY());
				} else
				{
					lastRawX = v.getRawX();
				}
			} else
			{
				if (index != itemView.getPressedIndex())
				{
					itemView.setSelected(-1);
				}
			}
		}

		requestRedraw();
	}

	/**
	 * Handles ACTION_UP and ACTION_POINTER_UP. It decides whether the touch launches an item,
	 * opens its menu, leaves edit mode or closes the view, then saves a changed order and clears
	 * the gesture flags.
	 */
	private void onTouchUp(MotionEvent v)
	{
		touchStartPending = false;

		handler.removeCallbacks(timeoutTask);
		handler.removeCallbacks(holdTask);

		if (itemView != null)
		{
			if (swapPending)
			{
				itemView.setPageIndex(swapIndex);
				handler.removeCallbacks(swapTask);
			}

			swapPending = false;

			// In menu mode, or right after a fling, lifting only ends the menu drag and re-arms
			// the timeout.
			if (menuOpen || flinged)
			{
				menuDragging = false;
				itemView.setSelected(-1);
				if (timeoutEnabled)
				{
					handler.postDelayed(timeoutTask, timeoutMs);
				}
				flinged = false;
				requestRedraw();
				return;
			}

			handler.removeCallbacks(menuTask);

			int index = itemView.findCellAt(v.getX(), v.getY());

			if (index == -1)
			{
				itemView.setSelected(-1);

				float dx = downX - v.getX();
				float dy = downY - v.getY();

				// A lift within 50 px of the down point on empty space is a tap: it closes the
				// view, or leaves edit mode if an item is held.
				if ((dx * dx + dy * dy) < tapSlopSquared)
				{
					if (!itemHeld)
					{
						dismiss(null, false, 0, true, -1, -999, 0, 0);
						dragging = false;
						return;
					} else
					{
						itemView.setEditMode(false);
						itemHeld = false;
						menuPending = false;
						itemMoved = false;
						itemView.setDragMode(false);
					}
				}
			}

			boolean handled = false;

			if (pressedIndex == index || slideSelectMode)
			{
				pressedIndex = -1;
				SidebarItem sti = itemView.getItemAt(index);

				// A hidden item launches only while an item is held; wasHeld, menuPending and
				// flinged each block the launch.
				if (sti != null && !wasHeld && !menuPending && !flinged && context != null
						&& ((!itemHeld && !sti.isHidden()) || itemHeld))
				{
					handled = true;
					// Items with an intent are launched directly, others open the menu dialog
					if (sti.getIntent() != null && !itemHeld)
					{
						dismiss(sti.getIntent(), sti.isActive(), sti.getProgress(),
								false, itemView.toAbsoluteIndex(index), sti.getType(), sti.getGroup(), sti.getExtra());
					} else
					{
						int absIndex = itemView.toAbsoluteIndex(index);
						Intent i = new Intent(context, MenuDialogActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						i.putExtra("index", absIndex);
						Intent intent = sti.getIntent();
						i.putExtra("hasIntent", intent != null);
						i.putExtra("bg_color", sti.getOrder());
						i.putExtra("item_type", sti.getType());
						i.putExtra("needConfirmation", sti.getGroup());
						i.putExtra("needRelaunchTile", sti.getExtra());

						if (intent != null)
						{
							ComponentName cn = intent.getComponent();
							if (cn != null)
							{
								ActivityInfo ai = null;
								PackageManager pm = context.getPackageManager();
								try
								{
									ai = pm.getActivityInfo(cn, 0);
								} catch (PackageManager.NameNotFoundException e)
								{
								}
								// packageName is null when the package manager cannot resolve the
								// component.
								i.putExtra("packageName", (ai != null ? ai.packageName : null));
							}
							String action = intent.getAction();
							if (action != null && action.equals("jump_tile"))
							{
								i.putExtra("cannot_confirm", true);
							}
						}
						try
						{
							context.startActivity(i);
						} catch (ActivityNotFoundException e)
						{
							Toast.makeText(context, "ActivityNotFound", Toast.LENGTH_SHORT).show();
						} catch (SecurityException e)
						{
							Toast.makeText(context, "SecurityException", Toast.LENGTH_SHORT).show();
						}
						// Closes with item type 999 and isClosed false; when the item is active,
						// dismiss vibrates for getProgress() milliseconds.
						dismiss(null, sti.isActive(), sti.getProgress(), false, -1, 999, 0, 0);
					}
				}
			}

			if (itemHeld)
			{
				itemView.setSelected(-1);
				wasHeld = false;
			}

			// Unless the lift launched something, the timeout is re-armed, but never while an item
			// is held.
			if (!handled)
			{
				int delay = timeoutMs;
				if (!itemHeld && timeoutEnabled)
				{
					handler.postDelayed(timeoutTask, delay);
				}
			}

			if (itemMoved)
			{
				itemView.saveItemOrder();
			}

			if (menuPending)
			{
				menuPending = false;
			}

			itemMoved = false;
			itemView.setDragMode(false);
			flinged = false;
			dragging = false;
		}

		requestRedraw();
	}

	private void resetSelection()
	{
		if (itemView != null)
			itemView.setSelected(-1);

		requestRedraw();
	}

	private Runnable timeoutTask = new Runnable()
	{
		public void run()
		{
			dismiss(null, false, 0, true, -1, -999, 0, 0);
		}
	};

	/**
	 * Fired by the hold timer from onTouchDown or onTouchMove. It vibrates, puts the grid into
	 * edit mode and schedules menuTask for 2000 ms later, and the redraw is posted to the handler.
	 */
	private Runnable holdTask = new Runnable()
	{
		public void run()
		{
			if (vibrateEnabled)
			{
				int vibMs = vibrateMs;
				Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(vibMs);
			}
			if (itemView != null)
			{
				itemView.setEditMode(true);
				itemHeld = true;
				dragging = false;
				handler.removeCallbacks(timeoutTask);

				menuPending = true;
				handler.postDelayed(menuTask, menuDelayMs);
				handler.post(new Runnable()
				{
					public void run()
					{
						requestRedraw();
					}
				});
			}
		}
	};

	/**
	 * Opens the item menu dialog for the pressed cell if the finger is still down 2000 ms after
	 * edit mode began. The whole menu branch sits inside the vibrateEnabled check.
	 */
	private Runnable menuTask = new Runnable()
	{
		public void run()
		{
			if (vibrateEnabled)
			{
				int vibMs = vibrateMs;
				Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(vibMs);

				if (menuPending)
				{
					menuPending = false;

					if (itemView != null)
					{

						int index = itemView.getPressedIndex();
						SidebarItem sti = itemView.getItemAt(index);

						if (sti != null)
						{
							int absIndex = itemView.toAbsoluteIndex(index);

							Intent i = new Intent(context, MenuDialogActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("index", absIndex);

							Intent intent = sti.getIntent();

							i.putExtra("hasIntent", (intent != null));
							i.putExtra("bg_color", sti.getOrder());
							i.putExtra("item_type", sti.getType());
							i.putExtra("needConfirmation", sti.getGroup());
							i.putExtra("needRelaunchTile", sti.getExtra());

							if (intent != null)
							{
								ComponentName cn = intent.getComponent();
								if (cn != null)
								{
									ActivityInfo ai = null;
									PackageManager pm = context.getPackageManager();
									try
									{
										ai = pm.getActivityInfo(cn, 0);
									} catch (PackageManager.NameNotFoundException e)
									{
									}
									i.putExtra("packageName", (ai != null ? ai.packageName : null));
								}
								String action = intent.getAction();
								if (action != null && action.equals("jump_tile"))
								{
									i.putExtra("cannot_confirm", true);
								}
							}
							try
							{
								context.startActivity(i);
							} catch (ActivityNotFoundException e)
							{
								Toast.makeText(context, "ActivityNotFound", Toast.LENGTH_SHORT).show();
							} catch (SecurityException e)
							{
								Toast.makeText(context, "SecurityException", Toast.LENGTH_SHORT).show();
							}

							dismiss(null, sti.isActive(), sti.getProgress(), false, -1, 999, 0, 0);
						}
					}
				}
			}
		}
	};

	/**
	 * Repeats every 2000 ms while a held item stays outside the grid, flipping to the previous
	 * page when the item is not past the centre and to the next page otherwise. It vibrates on
	 * every run, even the one that stops because the item is back inside the grid or the grid is
	 * detached.
	 */
	private Runnable swapTask = new Runnable()
	{
		public void run()
		{
			Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(vibrateMs);

			if (itemView == null || itemView.isInsideGrid()) return;

			slideFromLeft = false;
			int centerX = itemView.getCenterX();

			if (!itemView.isPastCenter())
			{
				int dx = (-centerX - getWidth() / 2);
				slideAnimation = new TranslateAnimation(dx / 2, 0, 0, 0);
				slideFromLeft = true;
			} else
			{
				// display must already be set through setDisplayInfo, or this line throws.
				int dx = (display.getWidth() - centerX + getWidth() / 2);
				slideAnimation = new TranslateAnimation(dx / 2, 0, 0, 0);
				slideFromLeft = false;
			}

			itemView.setScrolling(true);

			if (slideFromLeft)
			{
				itemView.previousPage();
			} else
			{
				itemView.nextPage();
			}

			requestRedraw();
			requestRedraw();

			handler.postDelayed(swapTask, holdDelayMs);
		}
	};

	/**
	 * The one place the view closes or hands an intent on. keepDrawerOpen makes it vibrate for
	 * pageIndex milliseconds, and every call increments launcher_counter before reporting to
	 * finishListener.
	 */
	public void dismiss(Intent intent, boolean keepDrawerOpen, int pageIndex, boolean isClosed, int itemIndex, int itemType, int group, int extra)
	{
		// While the grid is being panned, every dismiss (timeout, tap, fling) is ignored.
		if (dragging) return;

		// A jump_tile intent keeps the view running; anything else finishes it
		boolean b = (intent == null || !"jump_tile".equals(intent.getAction()));
		running = (!b);
		redrawRequested = (!b);
		if (redrawRequested)
		{
			requestRedraw();
		}
		finished = (b);

		handler.removeCallbacks(timeoutTask);
		handler.removeCallbacks(holdTask);
		handler.removeCallbacks(menuTask);
		handler.removeCallbacks(swapTask);

		if (menuOpen)
		{
			menuOpen = false;
			menuDragging = false;
			lastRawX = 0;

			if (itemView != null)
			{
				itemView.setPositionMode(false);
			}

			// Stores the drag offset as a fraction of the display height, for example (900 - 600)
			// / 1920 = 0.15625.
			if (!menuPositionFixed)
			{
				if (itemView != null)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					int touchY = itemView.getTouchY();
					int h = display.getHeight();
					editor.putFloat("sidelauncher_view_y_position_adjust_portrait", (touchRawY - touchY) / h);
					editor.commit();
				}
			}
			// positionListener must be set whenever menu mode was entered, and MainService then
			// receives a show action.
			positionListener.onMenuDismissed();

			Intent i = new Intent(getContext(), MainService.class);
			i.setAction("show");
			getContext().startService(i);
		}

		// The receiver reference is cleared after unregistering, so later dismiss calls do not try
		// again; an IllegalArgumentException from the platform is ignored.
		if (b && screenReceiver != null)
		{
			try
			{
				context.unregisterReceiver(screenReceiver);
			} catch (IllegalArgumentException iae)
			{
			}
			screenReceiver = null;
		}

		if (keepDrawerOpen)
		{
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(pageIndex);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int count = sp.getInt("launcher_counter", 0) + 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("launcher_counter", count);
		editor.commit();

		finishListener.onFinish(intent, isClosed, itemIndex, itemType, group, extra);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		return super.dispatchTouchEvent(e);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public SideLauncherMenu getItemView()
	{
		return itemView;
	}

	/**
	 * Returns -1 after detachItemView; the same holds for getLowerY and getCenterY.
	 */
	public int getUpperY()
	{
		if (itemView == null) return -1;

		return itemView.getTopBound();
	}

	public int getLowerY()
	{
		if (itemView == null) return -1;

		return itemView.getBottomBound();
	}

	public int getCenterY()
	{
		if (itemView == null) return -1;

		return itemView.getCenterY();
	}

	/**
	 * Only a vertical quick-tile launch returns true, which makes onTouchEvent skip onTouchUp for
	 * that event. A fling that ends on the still-pressed cell, or one during a pan, is ignored.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		DebugLog.logWithCaller(android.util.Log.ERROR, "OnFling vx=" + velocityX + " vy=" + velocityY);

		if (itemView == null) return false;

		int index = itemView.findCellAt(e2.getX(), e2.getY());
		if (index != -1 && index == pressedIndex)
		{
			return false;
		}

		if (dragging) return false;

		handler.removeCallbacks(timeoutTask);

		if (itemView != null)
		{
			// A vertical flick faster than 1200 px/s sets flinged even when no tile is launched.
			if (Math.abs(velocityY) > verticalFlingVelocity)
			{
				// Vertical flick launches a quick tile
				flinged = true;

				// Because && binds tighter than ||, this reads as (index != -1 && itemHeld) ||
				// menuOpen.
				if (index != -1 && itemHeld || menuOpen) return false;

				handler.removeCallbacks(timeoutTask);
				handler.removeCallbacks(holdTask);
				handler.removeCallbacks(menuTask);

				// dx defaults to the threshold, so without both events the horizontal test fails
				// and nothing launches.
				int dx = pageChangeThreshold;
				int dy = 0;
				if (e1 != null && e2 != null)
				{
					dy = (int) Math.abs(e1.getY() - e2.getY());
					dx = (int) Math.abs(e1.getX() - e2.getX());
				}

				if (dy > verticalFlickThreshold && dx < pageChangeThreshold)
				{
					MainService.LauncherItem item;

					// An upward flick uses quickTileItems[1] and a downward flick uses
					// quickTileItems[0]. A non-jump_tile tile closes the view first; item type 0
					// or 1 starts an activity and -1 starts a service.
					if (velocityY < 0)
					{
						item = MainService.quickTileItems[1];

						if (item == null) return true;

						int it = item.itemType;
						Intent intent = item.intent;
						if (intent == null)
						{
							return true;
						} else if (!"jump_tile".equals(intent.getAction()))
						{
							dismiss(null, false, 0, false, -1, 999, 0, 0);
						}

						if (item.needConfirmation == 1)
						{
							// The confirmation activity receives the intent as a URI string with
							// flags 0.
							Intent i = new Intent(context, ActionStartConfirmationActivity.class);
							i.putExtra("action_start_confirmation_original_intent", intent.toUri(0));
							i.putExtra("action_start_confirmation_item_type", it);
							i.putExtra("use_vibration", false);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							return true;
						}

						if (it == 0 || it == 1)
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try
							{
								context.startActivity(intent);
							} catch (ActivityNotFoundException anfe)
							{
								Toast.makeText(context, "ActivityNotFound.", Toast.LENGTH_SHORT).show();
							} catch (SecurityException e)
							{
								Toast.makeText(context, "SecurityException.", Toast.LENGTH_SHORT).show();
							}
						} else if (it == -1)
						{
							context.startService(intent);
						}
						return true;

					} else if (velocityY > 0)
					{
						item = MainService.quickTileItems[0];

						if (item == null) return true;

						int it = item.itemType;
						Intent intent = item.intent;
						if (intent == null)
						{
							return true;
						} else if (!"jump_tile".equals(intent.getAction()))
						{
							dismiss(null, false, 0, false, -1, 999, 0, 0);
						}

						if (item.needConfirmation == 1)
						{
							Intent i = new Intent(context, ActionStartConfirmationActivity.class);
							i.putExtra("action_start_confirmation_original_intent", intent.toUri(0));
							i.putExtra("action_start_confirmation_item_type", it);
							i.putExtra("use_vibration", false);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
							return true;
						}

						if (it == 0 || it == 1)
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try
							{
								context.startActivity(intent);
							} catch (ActivityNotFoundException anfe)
							{
								Toast.makeText(context, "ActivityNotFound.", Toast.LENGTH_SHORT).show();
							} catch (SecurityException e)
							{
								Toast.makeText(context, "SecurityException.", Toast.LENGTH_SHORT).show();
							}
						} else if (it == -1)
						{
							context.startService(intent);
						}
						return true;
					}
				}
			}

			// Horizontal flick changes the page
			if (Math.abs(velocityX) > flingSwitchMs)
			{
				if (index != -1 && itemHeld || itemHeld && pageFixOnEdit || menuOpen)
				{
					return false;
				}

				int pageCount = itemView.getPageCount();
				if (pageCount == 0) return false;

				handler.removeCallbacks(timeoutTask);
				handler.removeCallbacks(holdTask);
				handler.removeCallbacks(menuTask);

				// A fling within minWaitMs of the gesture start is dropped and the timeout
				// re-armed.
				if (touchStartPending)
				{
					long elapsedMs = System.currentTimeMillis() - lastTouchTime;
					if (elapsedMs < minWaitMs)
					{
						if (timeoutEnabled)
						{
							handler.postDelayed(timeoutTask, timeoutMs);
						}
						return false;
					}
					touchStartPending = false;
				}

				if (index == -1)
				{
					itemView.setSelected(-1);

					// A slow, short fling that ends off the grid counts as a tap-away; for example
					// 400 px/s over 30 px with a 50 px threshold closes the view.
					if (Math.abs(velocityX) < 600.0f)
					{
						int dx = pageChangeThreshold;
						if (e1 != null && e2 != null)
						{
							dx = (int) Math.abs(e1.getX() - e2.getX());
						}
						if (dx < pageChangeThreshold)
						{
							dismiss(null, false, 0, true, -1, 999, 0, 0);
							return false;
						}
					}
				}

				flinged = true;
				slideFromLeft = false;

				int centerX = itemView.getCenterX();

				// A rightward fling shows the previous page and a leftward fling the next, and
				// MainService is then sent change_page.
				if (velocityX > 0)
				{
					int dx = (-centerX - getWidth() / 2);
					slideAnimation = new TranslateAnimation(dx / 2, 0, 0, 0);
					slideFromLeft = true;
				} else
				{
					int dx = (display.getWidth() - centerX + getWidth() / 2);
					slideAnimation = new TranslateAnimation(dx / 2, 0, 0, 0);
					slideFromLeft = false;
				}

				itemView.setScrolling(true);

				if (slideFromLeft)
				{
					itemView.previousPage();
				} else
				{
					itemView.nextPage();
				}

				requestRedraw();

				handler.removeCallbacks(timeoutTask);

				Intent i = new Intent(getContext(), MainService.class);
				i.setAction("change_page");
				getContext().startService(i);

				return false;
			}
		}

		if (timeoutEnabled)
		{
			handler.postDelayed(timeoutTask, timeoutMs);
		}

		return false;
	}

	/**
	 * Any key release closes the view as a tap-away, before the default handling runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		dismiss(null, false, 0, true, -1, -999, 0, 0);
		return super.onKeyUp(keyCode, event);
	}

	/***
	 * Long-pressing an item puts it into edit mode
	 * @param e
	 */
	@Override
	public void onLongPress(MotionEvent e)
	{
		handler.removeCallbacks(timeoutTask);
		handler.removeCallbacks(holdTask);
		handler.removeCallbacks(menuTask);

		if (longPressDisabled) return;

		if (itemView == null) return;

		int index = itemView.findCellAt(e.getX(), e.getY());

		if (index != -1)
		{
			if (!menuOpen && vibrateEnabled)
			{
				int vibMs = vibrateMs;
				Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(vibMs);
			}
			if (!itemHeld && !menuOpen)
			{
				itemView.setEditMode(true);
				itemHeld = true;
				dragging = false;
				handler.removeCallbacks(timeoutTask);

				menuPending = true;
				handler.postDelayed(menuTask, menuDelayMs);
			}
			requestRedraw();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return false;
	}

	/**
	 * Returning true for a tap on empty space makes onTouchEvent stop before onTouchUp. A held
	 * item leaves edit mode; otherwise the view closes. Taps on a cell return false so that
	 * onTouchUp can launch the item.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (itemView != null)
		{
			int index = itemView.findCellAt(e.getX(), e.getY());
			if (index == -1)
			{
				if (itemHeld)
				{
					itemView.setEditMode(false);
					itemHeld = false;
					menuPending = false;
					itemMoved = false;
					itemView.setDragMode(false);
					requestRedraw();
					return true;
				} else
				{
					dismiss(null, false, 0, true, -1, -999, 0, 0);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Routes events to the GestureDetector first, then filters out late or early events, and
	 * finally dispatches by action to the touch handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Ignore all pointers but the first
		int pointerCount = e.getPointerId((e.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		if (pointerCount != 0) return true;

		if (finished)
		{
			DebugLog.log(android.util.Log.ERROR, "ItemLauncherView", "Already finished");
			return true;
		}

		// When the detector consumes an event (an empty-space tap or a quick-tile fling), the
		// down, move and up handlers do not see it.
		if (gestureDetector.onTouchEvent(e))
		{
			touchStartPending = false;
			return true;
		}

		if (!menuOpen)
		{
			lastRawX = e.getRawX();
		}

		// The first down or up after a gesture start clears the start flag; slide-select mode
		// drops all events within 500 ms of lastTouchTime.
		if (touchStartPending)
		{
			long elapsed = System.currentTimeMillis() - lastTouchTime;
			if (e.getAction() == MotionEvent.ACTION_DOWN ||
					e.getAction() == MotionEvent.ACTION_UP)
			{
				touchStartPending = false;
			}

			if (slideSelectMode && elapsed < (minWaitMs / 2))
			{
				return true;
			}
		}

		int action = e.getAction();

		switch (action)
		{
			case MotionEvent.ACTION_UP:
				DebugLog.logWithCaller(android.util.Log.ERROR, "OnUp");
				onTouchUp(e);
				return true;

			case MotionEvent.ACTION_POINTER_UP:
				onTouchUp(e);
				return true;

			case MotionEvent.ACTION_CANCEL:
				cancelTouch(e);
				return true;

			case MotionEvent.ACTION_MOVE:
				DebugLog.logWithCaller(android.util.Log.ERROR, "OnMove");
				velocityTracker.clear();
				velocityTracker.addMovement(e);

				onTouchMove(e);
				return true;

			// Every action not listed above, including ACTION_DOWN and ACTION_POINTER_DOWN, starts
			// a touch.
			default:
				DebugLog.logWithCaller(android.util.Log.ERROR, "OnDown");
				velocityTracker.clear();
				velocityTracker.addMovement(e);
				onTouchDown(e);
				return true;
		}
	}

	/**
	 * The draw thread body. It loops until drawThread is cleared, either by surfaceDestroyed or by
	 * the thread itself once running becomes false.
	 */
	@Override
	public void run()
	{
		while (drawThread != null)
		{
			drawFrame();
			if (!running)
			{
				drawThread = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	/**
	 * Draws the first frame on the UI thread, then starts a single draw thread at maximum
	 * priority.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		running = true;
		redrawRequested = true;
		drawFrame();
		if (drawThread == null)
		{
			drawThread = new Thread(this);
			drawThread.setPriority(Thread.MAX_PRIORITY);
			drawThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		running = false;
		redrawRequested = false;
		drawThread = null;
	}

	/**
	 * Must be called before any page swap, page fling or menu dismissal, since those read the
	 * display width or height.
	 */
	public void setDisplayInfo(Display c)
	{
		display = c;
	}

	/**
	 * Passing false only clears a pending request and does not wake the thread.
	 */
	public void setRedrawFlag(boolean b)
	{
		redrawRequested = b;

		if (redrawRequested)
		{
			requestRedraw();
		}
	}

	/**
	 * Switches the grid into position mode for dragging the menu, cancels the timeout and edit
	 * mode, and reads whether the position is fixed (default true). touchRawY starts at the grid
	 * centre, so dismissing without a drag saves the centre's offset.
	 */
	public void enterMenuMode()
	{
		menuOpen = true;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		menuPositionFixed = sharedPref.getBoolean("sidelauncher_menu_position_fix", true);

		if (itemView != null)
		{
			itemView.setPositionMode(true);
			handler.removeCallbacks(timeoutTask);
			touchRawY = itemView.getCenterY();
			itemView.setEditMode(false);
		}

		itemHeld = false;
		menuPending = false;

		handler.post(new Runnable()
		{
			public void run()
			{
				requestRedraw();
			}
		});
	}

	/**
	 * Reads drawThread once into a local, since the draw thread may clear the field at the same
	 * moment.
	 */
	public void requestRedraw()
	{
		redrawRequested = true;

		// Wake the draw thread so it redraws immediately
		Thread t = drawThread;
		if (t != null)
		{
			t.setPriority(Thread.MAX_PRIORITY);
			// The interrupt ends the 15 s sleep in drawFrame. If it arrives while no sleep is in
			// progress, the thread's interrupt status makes the next sleep throw at once, so the
			// request is not lost.
			t.interrupt();
		}
	}

	// Draws one frame when a redraw was requested, otherwise sleeps until interrupted
	public void drawFrame()
	{
		if (!running) return;

		if (redrawRequested)
		{
			redrawRequested = false;
			// lockCanvas can return null when the surface is not ready; the frame is then skipped
			// and the flag stays cleared.
			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null)
			{
				synchronized (getHolder())
				{
					if (itemView != null)
					{
						itemView.drawFrame(canvas, false);
						hasDrawn = true;
					}
				}
				getHolder().unlockCanvasAndPost(canvas);
			}
		}

		boolean requestDrawItemView = (itemView == null ? false : itemView.needsRedraw());
		redrawRequested = (redrawRequested ? redrawRequested : requestDrawItemView);

		if (!redrawRequested)
		{
			if (drawThread != null)
			{
				drawThread.setPriority(Thread.MAX_PRIORITY);
			}

			// Sleep until a redraw request interrupts the thread
			if (drawThread != null)
			{
				try
				{
					Thread.sleep(15000L);
				} catch (InterruptedException e)
				{
				}
			}
		}
	}
}
