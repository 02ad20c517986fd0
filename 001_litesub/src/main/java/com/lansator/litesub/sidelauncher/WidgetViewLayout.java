/*
 * Hosts one app widget on a sheet that the user can move, resize and recolor on top of a
 * full-screen background. The constructor inflates the nested layouts and sends touches on four of
 * them to onTouch; initWidget then creates the widget view, sizes and places it from percentages
 * of the screen, and wires the close, size and color buttons. Dragging the title bar moves the
 * sheet by changing the left and top padding of positionLayout. A one-second press or the size
 * button switches to size mode, where drags resize the widget around its center. The ratio getters
 * turn the current size and margins back into screen percentages, and settingsChanged plus the two
 * listeners tell the owner what changed.
 */
package com.lansator.litesub.sidelauncher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.litesub.R;
import com.lansator.litesub.settings.ColorPickerDialog;

import java.util.ArrayList;

/*---------------------------------------*
 * ウィジェット描画レイアウト
 *---------------------------------------*/
public class WidgetViewLayout extends LinearLayout implements View.OnTouchListener {
  LinearLayout parentLayout; // 親レイアウト(画面背景)
  LinearLayout positionLayout; // 位置調整用レイアウト
  LinearLayout mainLayout; // メインレイアウト
  LinearLayout widgetSheetLayout; // ウィジェットシート
  LinearLayout widgetControlLayout; // タイトル・操作部
  private TextView titleView; // タイトルビュー
  private ImageView closeButton; // クローズボタン
  private ImageView sizeButton; // サイズ変更
  private ImageView colorButton; // 色変更
  private Context context;
  AppWidgetHostView widgetView = null;
  private AppWidgetHost appWidgetHost = null;
  /**
   * Raw screen coordinates of the previous touch event; each move is measured against them and
   * then they are overwritten.
   */
  private float lastRawX, lastRawY;
  /**
   * Current offset of the sheet in pixels, applied as the left and top padding of positionLayout.
   */
  private int marginTop = 0;
  private int marginLeft = 0;
  /**
   * True while drags resize the widget instead of moving the sheet.
   */
  private boolean sizeChangeMode = false;
  /**
   * Marks that the current gesture entered size mode or resized the widget, so the ACTION_UP that
   * ends it does not leave size mode again.
   */
  private boolean sizeChanged = false;
  /**
   * Sign (+1 or -1) applied to drag deltas in size mode, chosen from which half of the view the
   * gesture started in.
   */
  private int xDirection = 1;
  private int yDirection = 1;
  private int widgetId;
  /**
   * Lower bounds for the widget size, taken from the provider info in initWidget and enforced on
   * every resize.
   */
  private int minWidth, minHeight;
  /**
   * Set by any move, resize or color change since the last initWidget; read through
   * isSettingsChanged().
   */
  private boolean settingsChanged = false;
  private AlertDialog colorDialog = null;
  private int bgColor; // 背景色(画面全体の背景色)
  private int titleColor;
  private int titleBgColor;
  private int sheetBgColor;
  private int screenWidth = 0;
  private int screenHeight = 0;
  private DisplayMetrics displayMetrics = null;
  private WidgetCloseListener closeListener = null;
  private WidgetSizePositionListener sizeListener = null;
  /**
   * Runs longPressRunnable on the thread that created this view after the one-second delay.
   */
  private Handler handler = new Handler();
  // サイズ変更可能にする(ロングタッチ時間は約1秒)
  public final Runnable longPressRunnable = new Runnable() {
    // Setting sizeChanged as well keeps the ACTION_UP that ends this same long press from leaving
    // size mode at once.
    public void run() {
      setSizeChangeMode(true);
      sizeChanged = true;
    }
  };

  /*------------------------------------------------------------*
   * 色変更のダイアログ
   *------------------------------------------------------------*/
  private void showColorSettingsDialog() {
    // 設定種別リスト
    ArrayList<String> colorList = new ArrayList<String>();
    // The order of these four entries must match cases 0 to 3 of the click listener below.
    colorList.add(getResources().getString(R.string.widget_sheet_title_color));
    colorList.add(getResources().getString(R.string.widget_sheet_title_background_color));
    colorList.add(getResources().getString(R.string.widget_sheet_sheet_background_color));
    colorList.add(getResources().getString(R.string.widget_sheet_screen_background_color));

    // 色設定変更リスト
    ListView colorListView = new ListView(getContext());
    ArrayAdapter<String> colorListAdapter = new ArrayAdapter<String>(getContext(), R.layout.add_list_item, colorList);
    colorListView.setAdapter(colorListAdapter);
    colorListView.setScrollingCacheEnabled(false);
    colorListView.setBackgroundColor(Color.WHITE);
    colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      // リスト項目をクリックしたときのリスナ
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list dialog is closed before the picker opens, so only one dialog is on screen.
        colorDialog.dismiss();

        ColorPickerDialog cpd;
        switch (position) {
        case 0:
          // タイトル文字色
          cpd = new ColorPickerDialog(getContext(), titleColor, Color.WHITE, getResources().getString(
              R.string.widget_sheet_title_color), true, new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
              // Each picker writes only its own color field and view; a cancel leaves colors and
              // settingsChanged unchanged.
              titleColor = color;
              titleView.setTextColor(titleColor);
              settingsChanged = true;
              invalidate(); // 再描画
            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {
            }
          });

          break;
        case 1:
          // タイトル背景色
          cpd = new ColorPickerDialog(getContext(), titleBgColor, 0xff13a9b8,
              getResources().getString(R.string.widget_sheet_title_background_color), true,
              new ColorPickerDialog.ColorPickerListener() {
                @Override
                public void onColorSelected(ColorPickerDialog dialog, int color) {
                  titleBgColor = color;
                  widgetControlLayout.setBackgroundColor(titleBgColor);
                  settingsChanged = true;
                  invalidate(); // 再描画
                }

                @Override
                public void onCancelled(ColorPickerDialog dialog) {
                }
              });

          break;
        case 2:
          // シート背景色
          cpd = new ColorPickerDialog(getContext(), sheetBgColor, 0xffaaaaaa,
              getResources().getString(R.string.widget_sheet_sheet_background_color), true,
              new ColorPickerDialog.ColorPickerListener() {
                @Override
                public void onColorSelected(ColorPickerDialog dialog, int color) {
                  sheetBgColor = color;
                  widgetSheetLayout.setBackgroundColor(sheetBgColor);
                  settingsChanged = true;
                  invalidate(); // 再描画
                }

                @Override
                public void onCancelled(ColorPickerDialog dialog) {
                }
              });

          break;
        case 3:
          // 背景色
          (new ColorPickerDialog(getContext(), bgColor, Color.argb(190, 31, 31, 31), getResources().getString(
              R.string.widget_sheet_screen_background_color), true, new ColorPickerDialog.ColorPickerListener() {
            @Override
            public void onColorSelected(ColorPickerDialog dialog, int color) {
              bgColor = color;
              parentLayout.setBackgroundColor(bgColor);
              settingsChanged = true;
              invalidate(); // 再描画
            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {
            }
          })).show();

          // Case 3 shows its picker inline and returns, so cpd.show() below runs only for cases 0
          // to 2; default also returns because cpd would be unassigned.
          return; // ここでreturnする
        default:
          return;
        }
        cpd.show();
      }
    });

    // The positive button has no listener, so it only dismisses the list dialog.
    colorDialog = new AlertDialog.Builder(getContext())
        .setIcon(R.drawable.ic_settings_display).setTitle(R.string.widget_sheet_color_settings)
        .setMessage(R.string.widget_sheet_color_settings_message).setPositiveButton(R.string.cancel, null)
        .setView(colorListView).create();
    colorDialog.show();
  }

  /*------------------------------------------------------------*
   * ウィジェットサイズ変更モードセット
   * @param sizeChangeMode boolean : true:サイズ変更, false:位置変更
   *------------------------------------------------------------*/
  private void setSizeChangeMode(boolean sizeChangeMode) {
    // Needs widgetView to be set, since both branches enable or disable it.
    if (sizeChangeMode) {
      // バイブ
      ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
      mainLayout.setBackgroundResource(R.drawable.rectangle);
      // Disabling the widget view while resizing shows the outline drawable and keeps the widget
      // from reacting as the edit mode.
      this.widgetView.setEnabled(false);
    } else {
      mainLayout.setBackgroundDrawable(null);
      this.widgetView.setEnabled(true);
    }
    this.sizeChangeMode = sizeChangeMode;
  }

  /*------------------------------------------------------------*
   * ウィジェットセット済みかどうか
   * @return boolean : true:済, false:未
   *------------------------------------------------------------*/
  public boolean hasWidget() {
    // True from a successful initWidget until removeWidget clears the view.
    boolean lj = widgetView != null;

    return lj;
  }

  /*------------------------------------------------------------*
   * ウィジェット初期化
   * @param ctx Context : コンテキスト
   * @param intentWidgetId int : ウィジェットID
   * @param title String : タイトル
   * @param widthPercentIn int : 幅%(見た目の幅)
   * @param heightPercentIn int : 高さ%(見た目の高さ)
   * @param leftPercentIn int : 幅%(左余白)
   * @param topPercentIn int : 高さ%(上余白)
   * @param bgColorIn int : 背景色
   * @param titleColorIn int : タイトル文字色
   * @param titleBgColorIn int : タイトル背景色
   * @param sheetBgColorIn int : シート背景色
   *------------------------------------------------------------*/
  @SuppressLint({
      "InlinedApi", "NewApi"
  })
  public boolean initWidget(Context ctx, int intentWidgetId, String title, int widthPercentIn, int heightPercentIn,
      int leftPercentIn, int topPercentIn, int bgColorIn, int titleColorIn, int titleBgColorIn, int sheetBgColorIn) {
    // Returns true only when the widget's provider info was found and its host view was created;
    // otherwise nothing is added and the buttons are not wired.
    int widgetHeight;
    int widgetWidth;
    boolean lj = false;
    settingsChanged = false;
    this.context = ctx;
    this.widgetId = intentWidgetId;

    if (appWidgetHost != null) {
      // A host from an earlier call stops listening before it is replaced.
      appWidgetHost.stopListening();
    }
    appWidgetHost = new AppWidgetHost(context, 100816);
    if (appWidgetHost != null) {
      try {
        // Any exception from startListening is ignored and setup carries on.
        appWidgetHost.startListening();
      } catch (Exception e) {
      }

      // Null when the id has no bound provider, which makes the method return false.
      AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
      if (appWidgetInfo != null) {
        minWidth = appWidgetInfo.minWidth;
        minHeight = appWidgetInfo.minHeight;

        // Widget options exist only from API 16, so older devices skip writing the minimum size
        // into them.
        if (Build.VERSION.SDK_INT >= 16) {
          // ウィジェットの最小サイズをオプションに設定する
          AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
          Bundle opts = appWidgetManager.getAppWidgetOptions(widgetId);
          if (opts != null) {
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
            appWidgetManager.updateAppWidgetOptions(widgetId, opts);
          }
        }

        // ウィンドウ幅高さ
        displayMetrics = context.getResources().getDisplayMetrics();
        // Without display metrics both screen sizes are 0, so the widget falls back to its minimum
        // size and every ratio getter returns 0.
        screenWidth = (displayMetrics == null) ? 0 : displayMetrics.widthPixels;
        screenHeight = (displayMetrics == null) ? 0 : displayMetrics.heightPixels;

        // ウィジェット幅高さ
        widgetWidth = widthPercentIn * screenWidth / 100;
        widgetHeight = heightPercentIn * screenHeight / 100;

        if (widgetWidth < minWidth) {
          widgetWidth = minWidth;
        }

        if (widgetHeight < minHeight) {
          widgetHeight = minHeight;
        }

        // タイトル
        titleView.setText(title);

        // ウィジェットから取り出して表示
        widgetView = appWidgetHost.createView(context, widgetId, appWidgetInfo);

        if (widgetView != null) {
          // レイアウト
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widgetWidth, widgetHeight, 1);
          lp.gravity = Gravity.CENTER;
          widgetView.setLayoutParams(lp);
          widgetView.setAppWidget(widgetId, appWidgetInfo);
          // インデックス1に追加
          widgetSheetLayout.addView(widgetView, 1);
          // The widget view gets this listener too, so touches on it can start a resize in size
          // mode.
          widgetView.setOnTouchListener(WidgetViewLayout.this);
          lj = appWidgetInfo != null;

          // 閉じるボタン
          closeButton = (ImageView) this.findViewById(R.id.imageViewWidgetClose);
          closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              if (closeListener != null) {
                closeListener.onWidgetClose();
              }
            }
          });

          // サイズボタン
          sizeButton = (ImageView) this.findViewById(R.id.imageViewWidgetSize);
          sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              if (sizeChangeMode) {
                setSizeChangeMode(false);
              } else {
                setSizeChangeMode(true);
                sizeChanged = true;
              }
            }
          });

          // 色関係設定
          bgColor = bgColorIn;
          titleColor = titleColorIn;
          titleBgColor = titleBgColorIn;
          sheetBgColor = sheetBgColorIn;
          parentLayout.setBackgroundColor(bgColor);
          titleView.setTextColor(titleColor);
          widgetControlLayout.setBackgroundColor(titleBgColor);
          widgetSheetLayout.setBackgroundColor(sheetBgColor);

          // 色ボタン
          colorButton = (ImageView) this.findViewById(R.id.imageViewWidgetColor);
          colorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
              showColorSettingsDialog();
            }
          });

          // サイズ・位置関係セット
          this.marginLeft = leftPercentIn * screenWidth / 100;
          this.marginTop = topPercentIn * screenHeight / 100;
          marginLeft = Math.min(Math.max(marginLeft, 0), screenWidth - widgetWidth);
          marginTop = Math.min(Math.max(marginTop, 0), screenHeight - widgetHeight);
          // Left and top padding shift the sheet by the margins; right and bottom are set to the
          // same amounts negated.
          positionLayout.setPadding(marginLeft, marginTop, -marginLeft, -marginTop);

          // 位置変更モードにしておく
          setSizeChangeMode(false);
        }
      }
    }

    return lj;
  }

  /*------------------------------------------------------------*
   * 設定が変更されたかどうか
   * @return boolean : true:された, false:されていない
   *------------------------------------------------------------*/
  public boolean isSettingsChanged() {
    return settingsChanged;
  }

  /*------------------------------------------------------------*
   * ウィジェットを削除する
   *------------------------------------------------------------*/
  public void removeWidget() {
    if (widgetSheetLayout != null) {
      // widgetView is cleared only when the sheet layout exists, and the host stops listening
      // separately, so this works after a partial setup.
      widgetSheetLayout.removeView(widgetView);
      widgetView = null;
    }
    if (appWidgetHost != null) {
      appWidgetHost.stopListening();
      appWidgetHost = null;
    }
  }

  /*------------------------------------------------------------*
   * 背景色取得
   * @return int : 背景色(ARGB)
   *------------------------------------------------------------*/
  public int getBgColor() {
    return this.bgColor;
  }

  /*------------------------------------------------------------*
   * シートの背景色取得
   * @return int : 背景色(ARGB)
   *------------------------------------------------------------*/
  public int getSheetBgColor() {
    return this.sheetBgColor;
  }

  /*------------------------------------------------------------*
   * コントロールの背景色取得
   * @return int : 背景色(ARGB)
   *------------------------------------------------------------*/
  public int getTitleBgColor() {
    return this.titleBgColor;
  }

  /*------------------------------------------------------------*
   * タイトルの文字色取得
   * @return int : 文字色(ARGB)
   *------------------------------------------------------------*/
  public int getTitleColor() {
    return this.titleColor;
  }

  /*------------------------------------------------------------*
   * 画面の高さに対するウィジェットの高さの割合取得(%)
   * @return int : 画面の高さに対するウィジェットの高さの割合(%)
   *------------------------------------------------------------*/
  public int getWidgetHeightRatio() {
    int lj = 0;

    if (widgetView != null) {
      // Uses the laid-out height, which is 0 before layout; example: 864 * 100 / 1080 = 80, with
      // integer division rounding down, then clamped to 0 to 100.
      int height = widgetView.getHeight();
      if (screenHeight > 0) {
        lj = height * 100 / screenHeight;
      }
    }

    lj = Math.min(Math.max(lj, 0), 100);

    return lj;
  }

  /*------------------------------------------------------------*
   * ウィジェットID
   * @return int : ウィジェットID
   *------------------------------------------------------------*/
  public int getWidgetId() {
    return widgetId;
  }

  /*------------------------------------------------------------*
   * 画面の幅に対するウィジェットの左余白の割合取得(%)
   * @return int : 画面の幅に対するウィジェットの左余白の割合(%)
   *------------------------------------------------------------*/
  public int getWidgetMerginLeftRatio() {
    int lj = 0;

    if (screenWidth > 0) {
      // Example: 108 * 100 / 1080 = 10; a 0 screen width leaves the ratio at 0.
      lj = marginLeft * 100 / screenWidth;
    }

    lj = Math.min(Math.max(lj, 0), 100);

    return lj;
  }

  /*------------------------------------------------------------*
   * 画面の高さに対するウィジェットの上余白の割合取得(%)
   * @return int : 画面の高さに対するウィジェットの上余白の割合(%)
   *------------------------------------------------------------*/
  public int getWidgetMerginTopRatio() {
    int lj = 0;

    if (screenHeight > 0) {
      lj = marginTop * 100 / screenHeight;
    }

    lj = Math.min(Math.max(lj, 0), 100);

    return lj;
  }

  /*------------------------------------------------------------*
   * 画面の幅に対するウィジェットの幅の割合取得(%)
   * @return int : 画面の幅に対するウィジェットの幅の割合(%)
   *------------------------------------------------------------*/
  public int getWidgetWidthRatio() {
    int lj = 0;

    if (widgetView != null) {
      int width = widgetView.getWidth();
      if (screenWidth > 0) {
        lj = width * 100 / screenWidth;
      }
    }

    lj = Math.min(Math.max(lj, 0), 100);

    return lj;
  }

  /*------------------------------------------------------------*
   * タッチリスナ
   * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
   *------------------------------------------------------------*/
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Only the ACTION_DOWN cases set true, which makes Android keep sending the rest of the
    // gesture to the touched view.
    boolean lj = false;

    // 位置変更用
    if (view.getId() == widgetControlLayout.getId()) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (!sizeChangeMode) {
          lastRawX = event.getRawX();
          lastRawY = event.getRawY();
          marginTop = positionLayout.getPaddingTop();
          marginLeft = positionLayout.getPaddingLeft();

          // 約1秒ロングタッチしたら、サイズ変更できるようにする
          handler.postDelayed(longPressRunnable, 1000);
        }
        // Touching the left half of the title bar gives +1 and the right half -1; the resize block
        // keeps these values for title-bar drags.
        xDirection = (event.getX() < widgetControlLayout.getWidth() / 2) ? 1 : -1;
        yDirection = 1;
        lj = true;
        break; // ACTION_DOWN

      case MotionEvent.ACTION_MOVE:
        if (!sizeChangeMode) {
          handler.removeCallbacks(longPressRunnable);

          float rawX = event.getRawX();
          float rawY = event.getRawY();
          // moveX is the previous minus the current position, so a drag from x=100 to x=130 gives
          // -30 and marginLeft grows by 30.
          float moveX = lastRawX - rawX;
          float moveY = lastRawY - rawY;

          marginLeft -= (int) moveX;
          marginTop -= (int) moveY;

          // サイズ関係
          int width = mainLayout.getWidth();
          int height = mainLayout.getHeight();

          // サイズ範囲
          marginLeft = Math.min(Math.max(marginLeft, 0), positionLayout.getWidth() - width);
          marginTop = Math.min(Math.max(marginTop, 0), positionLayout.getHeight() - height);
          positionLayout.setPadding(marginLeft, marginTop, 0, 0);
          lastRawX = rawX;
          lastRawY = rawY;
          settingsChanged = true;
        }
        break; // ACTION_MOVE

      case MotionEvent.ACTION_UP:
        // ロングタッチタイムアウトしていなくても、解除して終わり
        handler.removeCallbacks(longPressRunnable);

        // 位置・サイズ・色変更を終了
        if (sizeChangeMode && !sizeChanged) {
          setSizeChangeMode(false);
        }

        if (sizeChanged) {
          sizeChanged = false;
        }

        // The listener is told on every title-bar ACTION_UP, whether or not anything moved.
        if (sizeListener != null) {
          sizeListener.onSizePositionChanged();
        }
        break; // ACTION_UP

      case MotionEvent.ACTION_CANCEL:
        // ロングタッチタイムアウトしていなくても、解除して終わり
        handler.removeCallbacks(longPressRunnable);
        break;
      }
    }

    // サイズ変更用
    if (view.getId() == mainLayout.getId() || view.getId() == widgetControlLayout.getId()
        || view.getId() == widgetSheetLayout.getId() || (widgetView != null && view.getId() == widgetView.getId())) {
      if (sizeChangeMode) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // 位置を記憶
          lastRawX = event.getRawX();
          lastRawY = event.getRawY();
          marginTop = positionLayout.getPaddingTop();
          marginLeft = positionLayout.getPaddingLeft();

          // Only touches on the sheet body pick the direction from the touch point; title-bar
          // touches keep the direction set in the block above.
          if (view.getId() == mainLayout.getId() || view.getId() == widgetSheetLayout.getId()
              || view.getId() == widgetView.getId()) {
            // タッチ位置でドラッグのベクトルを決める
            float x = event.getX();
            float y = event.getY();

            // Example: grabbing the left half (+1) and dragging left by 20 gives moveX = 20, so
            // the width grows by 20.
            xDirection = (x < mainLayout.getWidth() / 2) ? 1 : -1;
            yDirection = (y < mainLayout.getHeight() / 2) ? 1 : -1;
          }
          lj = true;
          break; // ACTION_DOWN

        case MotionEvent.ACTION_MOVE:
          float rawX = event.getRawX();
          float rawY = event.getRawY();
          float moveX = lastRawX - rawX;
          float moveY = lastRawY - rawY;

          // サイズ関係
          // X,Y方向に入力された移動量により変動させる
          int width = widgetView.getWidth() + xDirection * (int) moveX;
          int height = widgetView.getHeight() + yDirection * (int) moveY;

          // サイズ範囲
          width = Math.min(Math.max(width, 0), positionLayout.getWidth());
          height = Math.min(Math.max(height, 0), positionLayout.getHeight());

          // サイズ範囲
          width = Math.max(width, minWidth);
          height = Math.max(height, minHeight);

          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, 1);
          lp.gravity = Gravity.CENTER;
          widgetSheetLayout.updateViewLayout(widgetView, lp);

          // 中心を保つように余白を変化量の半分だけずらす
          if (width > minWidth) {
            marginLeft -= xDirection * (int) (moveX / 2);
          }

          if (height > minHeight) {
            marginTop -= yDirection * (int) (moveY / 2);
          }

          // サイズ範囲
          marginLeft = Math.min(Math.max(marginLeft, 0), positionLayout.getWidth());
          marginTop = Math.min(Math.max(marginTop, 0), positionLayout.getHeight());
          positionLayout.setPadding(marginLeft, marginTop, 0, 0);
          lastRawX = rawX;
          lastRawY = rawY;
          // Marks the gesture as a resize so its ACTION_UP on the title bar does not leave size
          // mode.
          sizeChanged = true;
          settingsChanged = true;
          break; // ACTION_MOVE
        }
      }
    }

    // 位置変更・サイズ変更モードを抜けるための関門用オブジェクト(このオブジェクトをクリックしたら抜けるようにする)
    if (view.getId() == positionLayout.getId()) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        float x = event.getX();
        float y = event.getY();
        int width = mainLayout.getWidth();
        int height = mainLayout.getHeight();
        // Hit test on the sheet with 7 pixels of slack before the left edge and 14 after the right
        // edge; example: margin 108 and width 864 accept x from 101 to 986 exclusive, and y is
        // tested the same way.
        boolean isInVerticalMainLayout = x > marginLeft - 7 && x < marginLeft + width + 7 + 7;
        boolean isInHorizontalMainLayout = y > marginTop - 7 && y < marginTop + height + 7 + 7;

        // メインレイアウト外の場合に消す
        boolean isInMainLayout = isInVerticalMainLayout && isInHorizontalMainLayout;
        // A touch outside the sheet leaves size mode if it is on; otherwise it asks the owner to
        // close.
        if (!isInMainLayout) {
          if (sizeChangeMode) {
            // 位置・サイズ変更を終了
            setSizeChangeMode(false);
          } else {
            // リスナーに通知
            if (closeListener != null) {
              closeListener.onWidgetClose();
            }
          }
        }

        break; // ACTION_DOWN
      }
    }

    return lj;
  }

  /*------------------------------------------------------------*
   * コンストラクタ
   * @param ctx Context : コンテキスト
   * @param attrs AttributeSet : 属性セット
   *------------------------------------------------------------*/
  public WidgetViewLayout(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    LayoutInflater layoutInflater = LayoutInflater.from(ctx);
    // The layout is inflated into this view itself, so findViewById below finds the nested
    // layouts.
    layoutInflater.inflate(R.layout.widget_layout, this, true);
    parentLayout = (LinearLayout) this.findViewById(R.id.layoutParent);
    positionLayout = (LinearLayout) this.findViewById(R.id.layoutPosition);
    mainLayout = (LinearLayout) this.findViewById(R.id.layoutMain);
    widgetSheetLayout = (LinearLayout) this.findViewById(R.id.layoutWidgetSheet);
    widgetControlLayout = (LinearLayout) this.findViewById(R.id.layoutWidgetControl);
    this.titleView = (TextView) this.findViewById(R.id.textViewTitle);
    // The widget view is not created yet, so it gets this listener later in initWidget.
    widgetControlLayout.setOnTouchListener(this);
    mainLayout.setOnTouchListener(this);
    widgetSheetLayout.setOnTouchListener(this);
    positionLayout.setOnTouchListener(this);
  }

  /*------------------------------------------------------------*
   * ウィジェットクローズリスナ
   * @param listener WidgetViewLayout.WidgetCloseListener : クローズリスナ
   *------------------------------------------------------------*/
  public void setOnWidgetCloseButtonPressedListener(WidgetCloseListener listener) {
    closeListener = listener;
  }

  /*------------------------------------------------------------*
   * ウィジェットサイズ・位置変更リスナ
   * @param listener WidgetViewLayout.WidgetSizePositionListener : サイズ・位置変更リスナ
   *------------------------------------------------------------*/
  public void setOnWidgetSizePositionChangedListener(WidgetSizePositionListener listener) {
    sizeListener = listener;
  }

  /*------------------------------------------------------------*
   * ウィジェットクローズインタフェース
   *------------------------------------------------------------*/
  public interface WidgetCloseListener {
    /**
     * Called when the close button is pressed, or on a touch outside the sheet while not in size
     * mode.
     */
    public void onWidgetClose();
  }

  /*------------------------------------------------------------*
   * ウィジェットサイズ・位置変更インタフェース
   *------------------------------------------------------------*/
  public interface WidgetSizePositionListener {
    /**
     * Called on every ACTION_UP that starts on the title bar.
     */
    public void onSizePositionChanged();
  }
}
