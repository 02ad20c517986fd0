/*
 * Draws a paged grid of launcher items onto a Canvas, one frame per call, and handles the
 * touch-side bookkeeping for selecting, dragging and reordering those items. The constructor reads
 * every appearance and animation setting from the default SharedPreferences. layout() must run
 * next, because it stores the Display and builds cellRects, and the drawing and hit-testing code
 * reads both. After that, a caller polls needsRedraw() and calls drawFrame(), which places the
 * grid from centerY, the scroll offsets and the remaining animation frames, and then draws the
 * background, icon, page name and items. Touch handling goes through findCellAt(), setSelected(),
 * moveItem() and the page methods, which share the items list, currentPage and the mode flags.
 * saveItemOrder() writes the new order back to SQLite.
 */
package com.lansator.litesub.sidelauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.lansator.litesub.controller.MainReceiver;
import com.lansator.litesub.controller.MainService;

import java.util.ArrayList;

public class SideLauncherMenu {
    /**
     * Not read or written anywhere in this class.
     */
    private static int frameCounter;
    /**
     * Set only by layout(); every method that reads the screen size through it assumes layout()
     * has already run.
     */
    private Display display;
    /**
     * Font scale factor from the display metrics; layout() multiplies titleSize by it to turn the
     * preference-derived size into pixels.
     */
    private float scaledDensity;
    private RectF[] cellRects;            // 現在ページのセル矩形
    private BitmapDrawable addIcon;       // 空きタイルの追加アイコン
    private int originX;                  // 描画原点X
    private int originY;                  // 描画原点Y
    private int currentPage;              // 表示中のページ番号
    private int maxPage;                  // 最大ページ番号
    private boolean backgroundIconEnabled;  // 背景アイコン表示の有無
    private int backgroundIconScale;        // 背景アイコンサイズ調整
    /**
     * Grid dimensions; layout() derives cellCount and the number of cellRects from these, so
     * setColumns()/setRows() only take effect on the next layout().
     */
    private int columns;
    private int rows;
    private int cellCount;                // 1ページあたりのセル数
    private int selectedItemIndex;        // 選択中アイテムの通算インデックス
    private int pressedIndex;             // 押下中のセルインデックス
    private int pressedPage;              // 押下したときのページ
    /**
     * Screen Y of the first touch after creation or reset; updateVerticalPosition() records it
     * only while it is still negative, and the position-mode red line is drawn there.
     */
    private int touchY;
    /**
     * Horizontal distance of the grid from the screen edge; with alignRight it is measured from
     * the right edge, and setMenuX() clamps it.
     */
    private int menuOffsetX;
    /**
     * Drag offsets added to the origin in drawFrame(); every page change and entering edit mode
     * reset them to 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Screen position of the grid centre; centerY anchors originY, and both decide which half of
     * the screen the background icon and page name go to.
     */
    private int centerX;
    private int centerY;
    /**
     * Screen Y range that the grid occupies, recomputed by updateVerticalPosition().
     */
    private int topBound;
    private int bottomBound;
    /**
     * Cell pitch in pixels; tileHeight includes room for the label above or below the icon.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Size multiplier for automatic layout; layout() caps it at 1.0, so it can only shrink tiles.
     */
    private float scaleFactor;
    /**
     * When true, drawFrame() measures originX from the right edge of the display instead of the
     * left.
     */
    private boolean alignRight;
    private boolean tileEdgeEnabled;      // タイルの枠線の色設定の有効化
    private float tileEdgeThickness;      // タイルの枠線の太さ
    /**
     * Gap kept inside each cell rectangle on every side; findCellAt() grows cells by the same
     * amount so the gaps still count as hits.
     */
    private int margin;
    private float titleSize;              // アイテムラベルサイズ
    /**
     * Subtracted from the Y of the enlarged label in the selection highlight, which moves that
     * label up.
     */
    private float titleAdjust;
    /**
     * Colour washed over the whole canvas behind an enlarged selected item outside edit mode.
     */
    private int selectedMaskColor;
    private float pageTextSize;           // ページ名サイズ
    private boolean enlargeSelected;      // 選択時アイテムを大きめに表示するか
    /**
     * Bounding box of all cell rectangles relative to the drawing origin; it starts at 0 and
     * layout() only widens it with min/max.
     */
    private float gridTop;
    private float gridBottom;
    private float gridLeft;
    private float gridRight;
    private int dragOffset;               // 選択中アイテムのオフセット
    private boolean positionMode;         // 位置調整モード
    private boolean editMode;             // 編集モード
    private boolean editJustStarted;
    private boolean dragMode;             // ドラッグモード
    private float touchX;                 // タッチのｘ座標（描画原点基準）
    private float touchRawY;              // タッチのｙ座標（描画原点基準）
    /**
     * Extra frames to draw after a mode change; drawFrame() counts it down and needsRedraw()
     * reports it.
     */
    private int redrawFrames;
    private boolean scrolling;            // スクロール中か
    private boolean pageChanging;         // ページ切り替え中か
    private ArrayList<SidebarItem> items;
    SideLauncherDbHelper dbHelper;        // DBヘルパー
    SQLiteDatabase db;                    // データベースオブジェクト
    private boolean menuPositionFix;      // メニュー垂直座標固定
    private boolean autoSizeDisabled;     // サイズの自動計算を無効化
    private RectF selectRect;             // 選択レクト（再利用）
    private RectF textRect;               // テキストレクト（再利用）
    private Paint fillPaint;              // 塗りつぶし用Paint（再利用）
    private Paint textPaint;              // テキスト書き込み用Paint（再利用）
    private float cornerRadius;           // 角丸の半径
    private boolean hovering;
    private boolean noTitle;              // ラベルを描画しない(アイテム)
    private boolean lowerTitle;           // ラベルを底部に描画する(アイテム)
    private boolean noPage;               // ページ名を描画しない
    private int titleColor;               // ラベルの色(アイテム)
    private int pageColor;                // ページ名の色
    private int itemBackgroundColor;      // すべてのアイテムの背景色
    private boolean itemBackgroundEnabled;    // すべてのアイテムの背景色設定の有効化
    private int itemSelectColor;          // 選択時の色
    private boolean itemEdgeEnabled;      // すべてのアイテムの枠描画
    private int itemEdgeColor;            // すべてのアイテムの枠線の色
    private int itemEdgeThickness;        // アイテムの枠線の太さ
    private int animFrames;               // 残りアニメフレーム
    /**
     * Divides the canvas width to get the slide distance per remaining frame; every animation
     * start sets it to 5.
     */
    private int animDivisor;
    /**
     * Enables the slide-in when the menu opens; lightIgnition additionally hides the items until
     * that slide finishes.
     */
    private boolean menuAnimation;
    private boolean lightIgnition;
    private boolean pageAnimation;
    /**
     * Direction of the slide animation: false starts the grid shifted right (positive X or Y),
     * true starts it shifted left or up.
     */
    private boolean forward;
    private final int minAlpha;
    private final int minSteps;
    private final int maxSteps;
    private final int maxDivisor;
    /**
     * Speeds are stored as 10 minus the preference value, so a higher setting gives fewer frames
     * and a shorter slide.
     */
    private int animSpeed;
    private int pageAnimSpeed;            // ページ移動のアニメスピード
    /**
     * Percentage of the cell's icon area the icon fills; for example 95 leaves a 2.5% inset on
     * each side.
     */
    private int iconSizeFactor;
    private int pageSwitchColor;
    private boolean pageSwitchVisible;
    private int pageJumpColor;
    private boolean pageJumpVisible;
    private int pendingFrames;            // アニメーション完了後に続けて再描画するフレーム数
    private boolean backgroundImageEnabled; // 背景画像の有効化
    private String[] pageNames;           // ページ名リスト
    private boolean ecoMode;              // エコモードの有無
    private Context context;
    private int backgroundColor;
    private int tileColor;                // タイルの色
    private int tileEdgeColor;            // タイルの枠線の色

    /**
     * メニューの生成
     * @param c
     */
    public SideLauncherMenu(Context c) {
        // Loop counter for the page-name loop at the end of the constructor.
        int i = 0;
        // パラメータ初期化
        currentPage = 0;
        maxPage = 2;
        backgroundIconEnabled = true;
        backgroundIconScale = 100;
        columns = 6;
        rows = 3;
        cellCount = 12;
        selectedItemIndex = -1;
        pressedIndex = -1;
        pressedPage = 0;
        touchY = -1;
        menuOffsetX = 80;
        scrollX = 0;
        scrollY = 0;
        centerX = 0;
        centerY = 0;
        topBound = 0;
        bottomBound = 0;
        tileWidth = 70;
        tileHeight = 70;
        scaleFactor = 1.0f;
        alignRight = true;
        tileEdgeEnabled = false;
        tileEdgeThickness = 1.0f;
        margin = 5;
        titleSize = 10.0f;
        titleAdjust = 0.0f;
        selectedMaskColor = 0;
        pageTextSize = 10.0f;
        enlargeSelected = false;
        gridTop = 0.0f;
        gridBottom = 0.0f;
        gridLeft = 0.0f;
        gridRight = 0.0f;
        dragOffset = 0;
        positionMode = false;
        editMode = false;
        editJustStarted = false;
        dragMode = false;
        touchX = 0.0f;
        touchRawY = 0.0f;
        redrawFrames = 0;
        scrolling = false;
        pageChanging = false;
        items = new ArrayList<>();
        dbHelper = null;
        db = null;
        menuPositionFix = false;
        autoSizeDisabled = false;
        selectRect = null;
        textRect = null;
        fillPaint = null;
        textPaint = null;
        cornerRadius = 10.0f;
        hovering = false;
        noTitle = false;
        lowerTitle = false;
        noPage = false;
        titleColor = 0;
        pageColor = 0;
        itemBackgroundColor = 0;
        itemBackgroundEnabled = false;
        itemSelectColor = 0;
        itemEdgeEnabled = false;
        itemEdgeColor = 0;
        itemEdgeThickness = 2;
        animFrames = 0;
        animDivisor = 0;
        menuAnimation = false;
        lightIgnition = false;
        pageAnimation = false;
        forward = true;
        minAlpha = 1;
        minSteps = 1;
        maxSteps = 5;
        maxDivisor = 5;
        animSpeed = 0;
        pageAnimSpeed = 0;
        iconSizeFactor = 80;
        pageSwitchColor = 0xff00ff00;
        pageSwitchVisible = true;
        pageJumpColor = 0xff00ffff;
        pageJumpVisible = true;
        pendingFrames = 0;
        backgroundImageEnabled = false;
        pageNames = null;
        ecoMode = false;

        // 引数の控え
        context = c;
        positionMode = false;
        editMode = false;
        dragMode = false;
        scrolling = false;
        pageChanging = false;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);

        // 設定されたページ数を取得
        maxPage = Integer.parseInt(p.getString("sidelauncher_max_page_count", "2")) - 1;
        maxPage = (maxPage < 0) ? 0 : maxPage;

        // 描画用インスタンス生成
        selectRect = new RectF();
        textRect = new RectF();
        fillPaint = new Paint();
        textPaint = new Paint();

        // メニューのY座標を固定するかどうか
        menuPositionFix = p.getBoolean("sidelauncher_menu_position_fix", true);

        backgroundColor = p.getInt("sidelauncher_background_color", 0xdf000000);

        noTitle = p.getBoolean("sidelauncher_no_title", false);
        lowerTitle = p.getBoolean("sidelauncher_lower_title", false);

        // アイテムのラベル色
        titleColor = p.getInt("sidelauncher_title_color", 0xffffffff);
        int titleSizeSetting = p.getInt("sidelauncher_title_size", 25);
        if (!noTitle) {
            // The stored setting is scaled by 0.4, so the default 25 gives 10.0, which layout()
            // then multiplies by scaledDensity. With labels turned off, the size is 0 so no space
            // is reserved for them.
            titleSize = titleSizeSetting * 4.0f / 10.0f;
        } else {
            titleSize = 0.0f;
        }

        titleAdjust = p.getInt("sidelauncher_title_selected_adjust", 0);
        selectedMaskColor = p.getInt("sidelauncher_item_selected_mask_color", 0x00000000);
        enlargeSelected = p.getBoolean("sidelauncher_enlarge_selected_item", false);
        // ページ切替アニメーションの色取得
        pageSwitchColor = p.getInt("sidelauncher_page_switch_color", 0x0000ff00);
        // Each effect colour doubles as an on/off switch: a colour with alpha 0 disables that
        // effect.
        pageSwitchVisible = (Color.alpha(pageSwitchColor) != 0);
        pageJumpColor = p.getInt("sidelauncher_page_jump_color", 0x0000ffff);
        pageJumpVisible = (Color.alpha(pageJumpColor) != 0);

        // ページ名の色
        noPage = p.getBoolean("sidelauncher_no_page", false);
        pageColor = p.getInt("sidelauncher_page_color", 0x33ffffff);
        int pageSizeSetting = p.getInt("sidelauncher_page_size", 25);
        if (!noPage) {
            // Same 0.4 scaling as the item labels; drawPageName() later draws at five times this
            // value, for example 10.0 gives a 50 px text size.
            pageTextSize = pageSizeSetting * 4.0f / 10.0f;
        } else {
            pageTextSize = 0.0f;
        }

        // アイテムの背景タイル色を取得
        tileColor = p.getInt("sidelauncher_tile_color", 0x586666ae);
        // アイテムのタイル枠線色を取得
        tileEdgeColor = p.getInt("sidelauncher_tileedge_color", 0x000033ff);
        tileEdgeEnabled = (Color.alpha(tileEdgeColor) != 0);
        // The preference is counted in quarter pixels, so the default 12 gives a 3.0 px edge.
        tileEdgeThickness = p.getInt("sidelauncher_tileedge_thickness", 12) * 0.25f;

        // アイテムすべての背景色を取得
        itemBackgroundColor = p.getInt("sidelauncher_item_background_color", 0x00000000);
        itemBackgroundEnabled = (Color.alpha(itemBackgroundColor) != 0);
        itemSelectColor = p.getInt("sidelauncher_item_select_color", 0x99ffff00);
        // アイテムすべての枠線色を取得
        itemEdgeColor = p.getInt("sidelauncher_item_edge_color", 0x00000000);
        itemEdgeEnabled = (Color.alpha(itemEdgeColor) != 0);

        touchY = -1;

        backgroundIconEnabled = p.getBoolean("sidelauncher_background_icon", false);
        // Stored as a percentage of the icon square; the default 60 becomes 70, and drawMenuIcon()
        // trims (100 - 70) / 2 = 15% from each side.
        backgroundIconScale = p.getInt("sidelauncher_background_icon_size", 60) + 10;

        menuAnimation = p.getBoolean("sidelauncher_menu_animation", false);
        lightIgnition = p.getBoolean("sidelauncher_menu_animation_light_ignition", false);
        // For example, the default 9 gives animSpeed 1, so the opening animation starts with
        // animFrames = 2.
        animSpeed = 10 - p.getInt("sidelauncher_animation_speed", 9);
        pageAnimation = p.getBoolean("sidelauncher_menu_animation_page", true);
        pageAnimSpeed = 10 - p.getInt("sidelauncher_animation_page_speed", 9);
        animFrames = animSpeed + 1;
        // Two frames are still reported by needsRedraw() after the animation ends.
        pendingFrames = 2;
        animDivisor = 5;

        // Default 75 plus 20 gives an icon that fills 95% of its area.
        iconSizeFactor = p.getInt("sidelauncher_view_icon_size_factor", 75) + 20;
        backgroundImageEnabled = p.getBoolean("sidelauncher_background_image_enable", false);

        scrollX = 0;
        scrollY = 0;

        // アイテム自動サイズ計算の無効化を取得
        autoSizeDisabled = p.getBoolean("sidelauncher_launcher_tile_disable_auto_size", false);

        // バッテリー残量による機能自動無効化設定を取得
        int threshold = p.getInt("sidelauncher_ecomode_battery_threshold", 30);
        // At or below the battery threshold, every decorative stroke, background and animation is
        // switched off, and drawItems() also skips per-item tile colours while ecoMode is set.
        if (MainReceiver.batteryLevel <= threshold) {
            ecoMode = true;
            itemEdgeEnabled = false;
            itemBackgroundEnabled = false;
            tileEdgeEnabled = false;
            backgroundIconEnabled = false;
            menuAnimation = false;
            pageAnimation = false;
            pageJumpVisible = false;
            pageSwitchVisible = false;
        }

        // ページ名の取得（8ページ分まで）
        if (!noPage) {
            // One name per page; only pages 1 to 8 have preference keys, and any further page
            // keeps the empty name. With page names disabled, the array stays null and
            // drawPageName() falls back to an empty string.
            pageNames = new String[maxPage + 1];
            if (pageNames != null) {
                for (; i < pageNames.length; i++) {
                    String name = "";
                    switch (i + 1) {
                        case 1:
                            name = p.getString("sidelauncher_page_name_1", "Page 1");
                            break;
                        case 2:
                            name = p.getString("sidelauncher_page_name_2", "Page 2");
                            break;
                        case 3:
                            name = p.getString("sidelauncher_page_name_3", "Page 3");
                            break;
                        case 4:
                            name = p.getString("sidelauncher_page_name_4", "Page 4");
                            break;
                        case 5:
                            name = p.getString("sidelauncher_page_name_5", "Page 5");
                            break;
                        case 6:
                            name = p.getString("sidelauncher_page_name_6", "Page 6");
                            break;
                        case 7:
                            name = p.getString("sidelauncher_page_name_7", "Page 7");
                            break;
                        case 8:
                            name = p.getString("sidelauncher_page_name_8", "Page 8");
                            break;
                        default:
                            break;
                    }
                    pageNames[i] = name;
                }
            }
        }
    }

    /**
     * 最大ページ番号取得
     * @return 最大ページ番号
     */
    public int getPageCount() {
        return maxPage;
    }

    /**
     * 指定座標のセルインデックスを取得
     * @param x x座標
     * @param y y座標
     * @return セルインデックス（存在しない場合-1）
     */
    public int findCellAt(float x, float y) {
        // Touch coordinates are made relative to the drawing origin and kept, because
        // isInsideGrid(), isPastCenter() and the drag highlight in drawItems() read the last touch
        // stored here. layout() must have built cellRects first.
        x -= originX;
        y -= originY;
        touchX = x;
        touchRawY = y;
        int result = -1;
        RectF drawRect;
        // Each cell is grown by margin on every side so the gap between tiles still hits a cell.
        // The loop does not stop at a match, so on a shared border the higher index wins.
        for (int i = 0; i < cellRects.length; ++i) {
            drawRect = new RectF();
            drawRect.set(cellRects[i]);
            drawRect.inset(-margin, -margin);
            if (drawRect.contains(x, y)) result = i;
        }
        return result;
    }

    /**
     * 指定したテキストを指定の幅に収まるように末尾を...で切り詰める
     * @param paint ペイント
     * @param text テキスト
     * @param width 幅
     * @return 処理済みテキスト
     */
    public String ellipsize(Paint paint, String text, double width) {
        // Null paint, null text or empty text are returned unchanged.
        if (paint != null && text != null && text.length() > 0) {
            float textSize = paint.measureText(text);
            String trimmed = text;
            // Drops one character per pass and re-measures with "..." appended until the text
            // fits. If every character is removed, the result is "..." even when that is still
            // wider than the limit.
            while (textSize > width && trimmed.length() > 0) {
                try {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                } catch (StringIndexOutOfBoundsException e) {
                    trimmed = "";
                }
                text = trimmed + "...";
                textSize = paint.measureText(text);
            }
        }
        return text;
    }

    /**
     * スケール率を設定
     * @param scale スケール率
     */
    public void setScale(float scale) {
        scaleFactor = scale;
    }

    /**
     * 指定ページへ移動
     * @param pageNo ページ番号
     */
    public void setCurrentPage(int pageNo) {
        // The requested page is clamped into 0..maxPage before it becomes current.
        if (pageNo < 0) pageNo = 0;
        if (pageNo > maxPage) pageNo = maxPage;
        // scrolling together with pageChanging makes drawFrame() run the vertical jump animation
        // and drawSelection() draw the jump glow.
        scrolling = true;
        pageChanging = true;
        forward = true;
        int pageAnimSpeed2 = pageAnimSpeed;
        if (pageNo >= currentPage) {
            currentPage = pageNo;
            currentPage = (currentPage > maxPage) ? 0 : currentPage;
            // In edit mode the jump is kept short: 2 frames going up a page and 1 going down.
            // Otherwise the page animation speed is used.
            if (editMode) pageAnimSpeed2 = 1; else pageAnimSpeed2 = pageAnimSpeed;
        } else if (pageNo < currentPage) {
            currentPage = pageNo;
            currentPage = (currentPage < 0) ? maxPage : currentPage;
            if (editMode) pageAnimSpeed2 = 0; else pageAnimSpeed2 = pageAnimSpeed;
        }
        animFrames = pageAnimSpeed2 + 1;
        pendingFrames = 2;
        animDivisor = 5;
        // commit() writes the page synchronously so that layout() can restore it when no start
        // page is given.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("sidelauncher_current_page", currentPage);
        ed.commit();
        scrollX = 0;
        scrollY = 0;

        // 選択を解除
        setSelected(-1);
    }

    /**
     * アイテムの位置を入れ替える
     * @param origin 移動元インデックス（通算）
     * @param dest 移動先セル（現在ページ内）
     */
    public void swapItems(int origin, int dest) {
        // dest is a cell on the current page and origin is an index into the whole list, so dest
        // is converted first; for example page 1, 18 cells, cell 4 gives index 22.
        int destIndex = currentPage * cellRects.length + dest;
        if (origin >= 0 && dest >= 0 && origin >= 0) {
            if (destIndex < 0) return;
            // Both positions must already exist in the list; an equal pair is a no-op.
            if (origin < items.size() && destIndex < items.size() && origin != destIndex) {
                SidebarItem orgItem = items.get(origin);     // 移動元
                // Copies of both items are written through setItem(), so neither slot keeps the
                // same object that was read from the other.
                SidebarItem dstItemCopy = SidebarItem.copy(items.get(destIndex));    // 移動先のコピー
                SidebarItem orgItemCopy = SidebarItem.copy(orgItem);    // 移動元のコピー
                setItem(origin, dstItemCopy);
                setItem(destIndex, orgItemCopy);
            }
        }
    }

    /**
     * アイテムを設定（範囲外なら追加）
     * @param dest 設定先インデックス
     * @param item
     */
    public void setItem(int dest, SidebarItem item) {
        if (item != null) {
            // An index outside the list does not pad the list; the item is simply appended at the
            // end. A null item is ignored.
            if (dest >= 0 && dest < items.size()) items.set(dest, item); else addItem(item);
        }
        if (dest >= 0) {
            items.size();
        }
    }

    /**
     * メニュー背景の枠描画
     * @param c
     */
    public void drawSelection(Canvas c) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(tileColor);
        // The background box is the grid bounds plus two margins above, below and on the right,
        // the same box used by isInsideGrid() and the position-mode frame.
        selectRect.top = gridTop - margin * 2;
        selectRect.bottom = gridBottom + margin * 2;
        selectRect.left = gridLeft;
        selectRect.right = gridRight + margin * 2;

        if (positionMode) {
            // 位置調整中はタッチ位置に水平の赤線を描画
            if (!menuPositionFix) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.RED);
                textPaint.setStrokeWidth(10);
                textPaint.setAlpha(100);
                // The canvas is already translated by the origin, so the screen touch Y is shifted
                // back by originY. The line spans beyond both screen edges.
                c.drawLine(-display.getWidth(), touchY - originY, display.getWidth() * 2, touchY - originY, textPaint);
            }
        } else {
            if (pageChanging && pageJumpVisible) {
                fillPaint.setColor(pageJumpColor);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setDither(true);
                fillPaint.setAntiAlias(true);
                fillPaint.setFilterBitmap(true);
                // Eight stroked rectangles on the box edge. Alpha rises from 0 to 20 while the
                // stroke width shrinks from 75 px to 0, which gives a glow that is faintest far
                // from the edge and strongest at it.
                for (float i = 0; i <= 7; i += 1) {
                    float per = i / 7;
                    fillPaint.setAlpha((int) (per * 20));
                    fillPaint.setStrokeWidth((1 - per) * 75);
                    c.drawRect(selectRect, fillPaint);
                }
            }
            // Horizontal page switches set scrolling without pageChanging, so they get the other
            // glow colour.
            if (scrolling && !pageChanging && pageSwitchVisible) {
                fillPaint.setColor(pageSwitchColor);
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setDither(true);
                fillPaint.setAntiAlias(true);
                fillPaint.setFilterBitmap(true);
                for (float i = 0; i <= 7; i += 1) {
                    float per = i / 7;
                    fillPaint.setAlpha((int) (per * 20));
                    fillPaint.setStrokeWidth((1 - per) * 75);
                    c.drawRect(selectRect, fillPaint);
                }
            }
        }
        // 編集モード時の縦線の描画
        if (editMode) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.RED);
            textPaint.setStrokeWidth(10);
            textPaint.setAlpha(100);
            // Vertical red lines run from far above the box to its top and from its bottom to far
            // below, centred on the box.
            c.drawLine(selectRect.centerX(), -display.getHeight(),
                    selectRect.centerX(), selectRect.top,
                    textPaint);
            c.drawLine(selectRect.centerX(), selectRect.bottom,
                    selectRect.centerX(), 2 * display.getHeight(),
                    textPaint);
        }
        // The tile fill is drawn after the glows and guide lines, so it covers the inner half of
        // those strokes.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(tileColor);
        c.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
        if (tileEdgeEnabled) {
            // タイルの枠線の描画処理
            fillPaint.setDither(true);
            fillPaint.setColor(tileEdgeColor);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(tileEdgeThickness);
            c.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
        }
    }

    /**
     * 背景アイコンの描画
     * @param c
     * @param alpha
     */
    public void drawMenuIcon(Canvas c, int alpha) {
        if (!backgroundIconEnabled) return; // 背景アイコン無効時は描画しない
        int x = originX;
        int y = originY;
        // The icon square has a side equal to the shorter screen dimension. It is placed on the
        // opposite half from the menu: on a 1920-wide landscape screen with the grid on the right,
        // left equals originX, so the square starts at screen x = cut; with the grid on the left,
        // it starts at 1920 - 1080 + cut.
        int width = Math.min(display.getWidth(), display.getHeight());
        int left = (centerX < display.getWidth() / 2) ? x - (display.getWidth() - width) : x;
        int top = (centerY < display.getHeight() / 2) ? y - (display.getHeight() - width) : y;
        // cut trims each side by half the unused percentage; with scale 70 and width 1080, cut =
        // 30 * 1080 / 200 = 162 and size = 756.
        int cut = (100 - backgroundIconScale) * width / 200;
        int offsetX = left - cut;
        int offsetY = top - cut;
        int size = width - 2 * cut;
        if (editMode) {
            BitmapDrawable icon;
            // Edit mode shows a settings icon, or a drag icon rotated 45 degrees while dragging.
            // The bitmaps are decoded again on every call.
            if (!dragMode) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                        com.lansator.litesub.R.drawable.ic_menu_settings);
                icon = new BitmapDrawable(bm);
                icon.setAlpha(alpha);
            } else {
                Bitmap original = BitmapFactory.decodeResource(context.getResources(),
                        com.lansator.litesub.R.drawable.ic_item_drag);
                Matrix m = new Matrix();
                m.postRotate(45);
                Bitmap rotatedBmp = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
                icon = new BitmapDrawable(rotatedBmp);
                if (icon != null) icon.setAlpha(alpha);
            }
            if (icon != null) {
                icon.setBounds(-offsetX, -offsetY, size - offsetX, size - offsetY);
                icon.draw(c);
            }
        }
        // Outside position mode and while not scrolling, the pressed item's own icon fills the
        // square. The item is looked up by selectedItemIndex and skipped when hidden or in edit
        // mode.
        if ((positionMode ? -1 : pressedIndex) >= 0 && !scrolling) {
            int index = this.selectedItemIndex;
            if (index < items.size()) {
                SidebarItem item1 = items.get(index);
                if (!item1.isHidden()) {
                    BitmapDrawable icon = null;
                    if (!editMode) {
                        icon = item1.getIcon();
                        if (icon != null) {
                            icon.setAlpha(alpha);
                        }
                    }
                    if (icon != null) {
                        icon.setBounds(-offsetX, -offsetY, size - offsetX, size - offsetY);
                        icon.draw(c);
                    }
                }
            }
        }
        // Position mode adds a position icon rotated 45 degrees in the same square.
        if (positionMode) {
            Bitmap original = BitmapFactory.decodeResource(context.getResources(),
                    com.lansator.litesub.R.drawable.ic_position_xy);
            Matrix m = new Matrix();
            m.postRotate(45);
            Bitmap rotatedBmp = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
            BitmapDrawable icon = new BitmapDrawable(rotatedBmp);
            if (icon != null) {
                icon.setAlpha(alpha);
                icon.setBounds(-offsetX, -offsetY, size - offsetX, size - offsetY);
                icon.draw(c);
            }
        }
    }

    /**
     * 1フレーム描画する
     * @param c
     */
    public void drawFrame(Canvas c, boolean ajustVisible) {
        c.save();
        if (!backgroundImageEnabled) {
            int bgColor = backgroundColor;
            // Position mode tints the background blue and edit mode makes it a dark purple; both
            // keep the configured alpha. The canvas is cleared first so that a translucent colour
            // does not build up across frames.
            if (positionMode) {
                bgColor = Color.argb(Color.alpha(backgroundColor), 0, 0, 255);
            } else if (editMode) {
                bgColor = Color.argb(Color.alpha(backgroundColor), 15, 7, 27);
            }
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.drawColor(bgColor);
        } else {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        originX = menuOffsetX;
        if (alignRight) {
            // Right alignment puts the grid's right edge menuOffsetX pixels from the screen's
            // right edge.
            originX = display.getWidth() - columns * tileWidth - menuOffsetX;
        }
        originX += scrollX;
        centerX = originX + columns * tileWidth / 2;
        // Once the frames run out, the scroll and page-change flags are cleared here, which moves
        // the next frame into the opening-animation branch with nothing left to animate.
        if (animFrames == 0) {
            scrolling = false;
            pageChanging = false;
        }
        originY = centerY - tileHeight / 2;
        originY += scrollY;
        if (!scrolling) {
            // メニュー表示アニメーション
            if (positionMode || !menuAnimation || animFrames == 0) {
                animFrames = 0;
            } else {
                int d = (!forward) ? 1 : -1;
                originX += d * animFrames * c.getWidth() / animDivisor / (animSpeed / 2 + 1);
                animFrames -= 1;
            }
        } else if (pageChanging) {
            // ページジャンプアニメーション（縦方向）
            if (!positionMode && pageAnimation && animFrames != 0) {
                int d = (!forward) ? 1 : -1;
                originY += d * animFrames * c.getWidth() / animDivisor / (pageAnimSpeed / 2 + 1);
                animFrames -= 1;
            } else {
                animFrames = 0;
            }
        } else if (positionMode || !pageAnimation || animFrames == 0) {
            animFrames = 0;
        } else {
            // ページ切り替えアニメーション（横方向）
            int d = (!forward) ? 1 : -1;
            originX += d * animFrames * c.getWidth() / animDivisor / (pageAnimSpeed / 2 + 1);
            animFrames -= 1;
        }
        // All following drawing is relative to the grid origin, and c.restore() at the end removes
        // this translation.
        c.translate(originX, originY);
        drawSelection(c);

        // The background icon is drawn at alpha 100 of 255, and only when the menu is settled and
        // not scrolling.
        if (animFrames == 0 && !scrolling) drawMenuIcon(c, 100);
        drawPageName(c);

        // With lightIgnition, the items stay hidden while the opening slide runs and appear once
        // it ends.
        if (!(animFrames > 0 && !scrolling && lightIgnition)) {
            drawItems(c);
        }

        // After a mode change, the icon is drawn once more at alpha 50 on top of the items for
        // each remaining redraw frame.
        if (animFrames == 0 && redrawFrames > 0) {
            if (!scrolling) drawMenuIcon(c, 50);
            --redrawFrames;
            if (redrawFrames < 0) redrawFrames = 0;
        }

        c.restore();
    }

    /**
     * アイテムレイアウトの計算
     * @param di ディスプレイインスタンス
     * @param startPageNo 起動ページ
     */
    public void layout(Display di, int startPageNo) {
        display = di;
        context.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        scaledDensity = dm.scaledDensity;

        // Turns the preference-derived label size into pixels using the font scale.
        titleSize = titleSize * scaledDensity;
        if (!autoSizeDisabled) {
            // Automatic sizing: the shorter screen side is split by the larger of columns and
            // rows, then scaled again, with a floor of 6% of that side. For example 1080 px, 6
            // columns and scale 1 give 180 px, and tileHeight = 180 + titleSize.
            int sizemin = Math.min(dm.widthPixels, dm.heightPixels);
            float scale = Math.min(this.scaleFactor, 1.0f);
            int maxCount = Math.max(this.columns, this.rows);
            float sizeminF = sizemin;
            tileWidth = (int) (sizeminF * scale / maxCount);
            tileWidth = Math.max((int) (tileWidth * scale), (int) (sizeminF * 0.06f));
            tileHeight = tileWidth + (int) titleSize;
        } else {
            Math.min(dm.widthPixels, dm.heightPixels);
            float scale = Math.min(this.scaleFactor, 1.0f);
            // Manual sizing splits the screen height by rows in landscape, or the width by columns
            // in portrait. It has a floor of 10% of that side, and the label size is taken from or
            // added to the icon part of the tile.
            if (dm.widthPixels >= dm.heightPixels) {
                tileHeight = (int) (dm.heightPixels * scale / this.rows);
                tileHeight = Math.max(tileHeight, (int) (dm.heightPixels * 0.1f));    // 下限設定
                tileWidth = tileHeight - (int) titleSize;
            } else {
                tileWidth = (int) (dm.widthPixels * scale / this.columns);
                tileWidth = Math.max(tileWidth, (int) (dm.widthPixels * 0.1f));    // 下限設定
                tileHeight = tileWidth + (int) titleSize;
            }
        }
        menuOffsetX = margin * 2;
        // Until updateVerticalPosition() is called, the grid is centred vertically on the display.
        centerY = di.getHeight() / 2;

        cellCount = columns * rows;
        cellRects = new RectF[cellCount];
        if (!autoSizeDisabled) {
            int winWidth = di.getWidth();
            int winHeight = di.getHeight();
            int winSize = Math.min(winWidth, winHeight);

            // columns列分の幅が確保されていないとき、タイルサイズを調整
            if (tileWidth * columns + menuOffsetX > winWidth) {
                tileWidth = (winSize - menuOffsetX) / columns;
                tileHeight = tileWidth + (int) titleSize;
            }
            // rows行分の高さが確保されていないとき、タイルサイズを調整
            if (tileHeight * rows > winHeight) {
                // The height fix uses the shorter screen side and gives up label room from
                // tileWidth.
                tileHeight = (winSize - margin * 2) / rows;
                tileWidth = tileHeight - (int) titleSize;
            }
        }
        RectF[] tiles = new RectF[cellCount]; // 後でcellRectsの順に並べ替える
        int row = 0;
        int tileY = 0;
        int col = 0;
        for (int i = 0; i < cellCount; ++i) {
            // Rows are laid out outwards from the centre, alternating above and below it. Starting
            // at tileY 0, row 1 moves to -h, row 2 to +h, row 3 to -2h and row 4 to +2h.
            if (i != 0 && i % columns == 0) {
                // 次の行へ（中央から上下交互に配置）
                row = row + 1;
                tileY = ((tileY < 0) ? 1 : -1) * (tileHeight * row) + tileY;
                col = 0;
            }
            // Each cell is one tile pitch wide with margin trimmed on every side; X starts at 0
            // relative to the origin.
            int tileX = tileWidth / 2 + tileWidth * col + margin;
            RectF rect = new RectF();
            rect.top = margin + tileY;
            rect.bottom = tileHeight - margin + tileY;
            rect.left = margin + tileX - tileWidth / 2;
            rect.right = -margin + tileX + tileWidth / 2;
            tiles[i] = rect;
            col++;
            gridTop = Math.min(gridTop, rect.top);
            gridBottom = Math.max(gridBottom, rect.bottom);
            gridLeft = Math.min(gridLeft, rect.left);
            gridRight = Math.max(gridRight, rect.right);
        }
        int start;
        // Reorders the centre-out tiles into top-to-bottom rows. With 3 rows and 6 columns: start
        // = 6 and middleRow = 1, so rows come from tiles 6..11 (above), 0..5 (centre) and 12..17
        // (below). With 4 rows: start = 18, giving tiles 18.., 6.., 0.. and 12.., which are -2h,
        // -h, 0 and +h.
        if (rows % 2 == 0) start = cellCount - columns; else start = cellCount - columns * 2;
        int middleRow = rows / 2;
        int k = 0;
        for (int r = 0; r < rows; ++r) {
            for (int i = 0; i < columns; ++i) {
                int src = (r < middleRow) ? Math.abs(start - 2 * r * columns + i)
                        : (r == middleRow) ? i : (r > middleRow) ? (r - middleRow) * 2 * columns + i : 0;
                cellRects[k] = new RectF(tiles[src]);
                ++k;
            }
        }
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // startPageNo -1 and -2 both mean use the saved page. -2 also overrides the
        // always-start-on-first-page preference. Other values are capped at maxPage.
        if (p.getBoolean("sidelauncher_start_page_first", false) && startPageNo != -2) {
            // 指定にかかわらず0ページ表示とする
            currentPage = 0;
        } else if (startPageNo != -1 && startPageNo != -2) {
            // 起動ページの設定
            currentPage = (startPageNo >= maxPage) ? maxPage : startPageNo;
        } else {
            // preference指定
            currentPage = p.getInt("sidelauncher_current_page", 0);
        }
    }

    /**
     * アイテムを追加
     * @param item
     */
    public void addItem(SidebarItem item) {
        items.add(item);
    }

    /**
     * アイテム一覧を設定
     * @param items アイテムリスト
     */
    public void setItems(ArrayList<SidebarItem> items) {
        // Stores the caller's list itself, so later changes through either reference are seen by
        // both.
        this.items = items;
    }

    /**
     * アニメーション方向を設定
     * @param f
     */
    public void setForward(boolean f) {
        forward = f;
    }

    /**
     * 次のページ
     */
    public void nextPage() {
        // Going forward starts the grid shifted right (forward = false) and slides it back left.
        // Past the last page it wraps to page 0. Edit mode uses 2 frames.
        animFrames = (editMode ? 1 : pageAnimSpeed) + 1;
        pendingFrames = 2;
        animDivisor = 5;
        forward = false;
        currentPage += 1;
        currentPage = (currentPage > maxPage) ? 0 : currentPage;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("sidelauncher_current_page", currentPage);
        ed.commit();
        scrollX = 0;
        scrollY = 0;
        // pageChanging is cleared so that drawFrame() uses the horizontal slide when the caller
        // has set scrolling, instead of the vertical jump.
        pageChanging = false;
    }

    /**
     * 前のページ
     */
    public void previousPage() {
        // Going back starts the grid shifted left and wraps from page 0 to maxPage. Edit mode uses
        // 1 frame.
        animFrames = (editMode ? 0 : pageAnimSpeed) + 1;
        pendingFrames = 2;
        animDivisor = 5;
        forward = true;
        currentPage -= 1;
        currentPage = (currentPage < 0) ? maxPage : currentPage;
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("sidelauncher_current_page", currentPage);
        ed.commit();
        scrollX = 0;
        scrollY = 0;
        pageChanging = false;
    }

    /**
     * メニューの垂直位置を更新
     * @param y
     */
    public void updateVerticalPosition(int y) {
        int h = display.getHeight();
        // Only the first touch since touchY was reset is remembered.
        if (touchY < 0) touchY = y;
        if (!positionMode) {
            int menuOffset = 0;
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            // メニューのY座標を固定しない場合は調整値を加える
            if (!menuPositionFix) {
                // Rotations 1 and 3 (90 and 270 degrees) read the landscape adjustment. The stored
                // value is a fraction of the display height added to the requested Y.
                int n = display.getRotation();
                menuOffset = (int) (p.getFloat(n != 0 && n != 2
                        ? "sidelauncher_view_y_position_adjust_landscape"
                        : "sidelauncher_view_y_position_adjust_portrait", 0.0f) * display.getHeight());
            }
            y += menuOffset;
        }
        // topOffset is half the grid height plus two margins; with 3 rows of 204 px and margin 5,
        // the grid runs from -199 to 403, so the offset is 301 + 10 = 311.
        int topOffset = (int) Math.abs(gridBottom - gridTop) / 2 + margin * 2;
        int bottomOffset;
        // With an even row count the grid has one more row above the centre row than below it, so
        // the space needed above grows by half a tile and the space below shrinks by the same
        // amount.
        if (rows % 2 == 0) {
            int top = tileHeight / 2 + topOffset;
            bottomOffset = topOffset - tileHeight / 2;
            topOffset = top;
        } else {
            bottomOffset = topOffset;
        }
        // centerY is clamped so the whole grid stays on screen; with the example above, y = 100
        // becomes 311, and y near the bottom becomes height - 311.
        if (y - topOffset < 0) {
            centerY = topOffset;
        } else if (y + bottomOffset > h) {
            centerY = h - bottomOffset;
        } else {
            centerY = y;
        }
        topBound = centerY - topOffset;
        bottomBound = centerY + bottomOffset;
    }

    /**
     * アイテムの位置を移動する
     * @param origin 移動元インデックス（通算）
     * @param dest 移動先セル（現在ページ内）
     */
    public void moveItem(int origin, int dest) {
        // pageStart..pageEnd are the list indices shown on the current page; for example page 1
        // with 18 cells covers 18..35.
        int destIndex = currentPage * cellRects.length + dest;
        int pageStart = currentPage * cellRects.length;
        int pageEnd = cellRects.length + pageStart - 1;
        if (origin >= 0 && dest >= 0 && origin >= 0) {
            if (destIndex < 0) return;
            if (origin == destIndex) return;

            if (origin < items.size() && destIndex < items.size() && origin != destIndex) {
                // Dropping onto an empty slot, or moving within one page, is a plain swap.
                if (!items.get(destIndex).isLoaded()) {
                    // 空きタイルへの移動は入れ替え
                    swapItems(origin, dest);
                    return;
                }
                if (origin >= pageStart && origin <= pageEnd) {
                    // 同じページ内での移動は入れ替え
                    swapItems(origin, dest);
                    return;
                }
                SidebarItem orgItem = items.get(origin);     // 移動元
                if (orgItem.isLoaded()) {
                    // Moving onto a filled slot from another page inserts instead of swapping. The
                    // origin becomes a blank, and one blank elsewhere is removed so the list
                    // length stays the same.
                    items.set(origin, new SidebarItem());
                    boolean found = false;

                    // 移動先ページ内で最も近い空きタイルを探して詰める
                    int limit1 = Math.max(destIndex - pageStart, pageEnd - destIndex);
                    // Searches outwards from the target; at each distance the slot before is tried
                    // before the slot after, and only slots on the target page are checked.
                    for (int i = 1; i <= limit1; ++i) {
                        int prev = destIndex - i; // 前方向
                        int next = destIndex + i; // 後方向
                        if (prev >= pageStart && !items.get(prev).isLoaded()) {
                            items.remove(prev);
                            found = true;
                            break;
                        } else if (next <= pageEnd && !items.get(next).isLoaded()) {
                            items.remove(next);
                            found = true;
                            break;
                        }
                    }
                    // 見つからなければページ外を探す
                    if (!found) {
                        // Falls back to the nearest blank outside the page, and the blank just
                        // written at origin is one of the candidates. If the removed blank lay
                        // before destIndex, the following items shift back one and the moved item
                        // lands just after the one that was at destIndex.
                        int limit2 = Math.max(pageStart, items.size() - 1 - pageEnd);
                        for (int i = 1; i <= limit2; ++i) {
                            int prev = pageStart - i;
                            int next = pageEnd + i;
                            if (prev >= 0 && !items.get(prev).isLoaded()) {
                                items.remove(prev);
                                found = true;
                                break;
                            } else if (next <= items.size() - 1 && !items.get(next).isLoaded()) {
                                items.remove(next);
                                found = true;
                                break;
                            }
                        }
                    }
                    // 空きがなければ元に戻す
                    if (!found) {
                        items.set(origin, orgItem);
                        return;
                    }
                } else {
                    // An unloaded origin is removed outright before the insert.
                    items.remove(origin);
                }
                items.add(destIndex, orgItem);
            }
        }
    }

    /**
     * アイテムを描画する
     * @param canvas 描画先Canvasインスタンス
     */
    public void drawItems(Canvas canvas) {
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);
        int page = currentPage;
        // Position mode never shows a pressed cell.
        int itemCount = (positionMode) ? -1 : pressedIndex;
        for (int i = 0; i < cellRects.length; ++i) {
            int globalIndex = cellRects.length * page + i;
            if (globalIndex < this.items.size()) {
                // In edit mode the pressed cell is left blank in the grid, because the highlight
                // pass below draws it lifted; it only counts when the press happened on the page
                // now shown.
                boolean isSelected = (editMode && i == itemCount && pressedPage == currentPage);
                SidebarItem item = items.get(globalIndex);
                // Hidden items are skipped in normal use but shown in edit mode so they can be
                // moved.
                if ((!editMode && !item.isHidden()) || editMode) {
                    selectRect.set(cellRects[i]);
                    if (itemEdgeEnabled) {
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(itemEdgeThickness);
                        fillPaint.setColor(itemEdgeColor);
                        canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
                    }
                    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    fillPaint.setStrokeWidth(0);
                    if (itemBackgroundEnabled) {
                        fillPaint.setColor(itemBackgroundColor);    // アイテム背景色
                        canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
                    }

                    // アイテムごとのタイル色
                    int itemColor = item.getOrder();
                    if (Color.alpha(itemColor) != 0 && !isSelected && !ecoMode) {
                        fillPaint.setColor(itemColor);
                        canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
                    }

                    // 押下色
                    if (!enlargeSelected && i == itemCount && Color.alpha(itemSelectColor) != 0 && !isSelected && !editMode) {
                        fillPaint.setColor(itemSelectColor);
                        canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
                    }

                    if (item.isLoaded() && !item.isHidden() && !isSelected) {
                        BitmapDrawable icon1 = item.getIcon();
                        if (icon1 != null) {
                            icon1.setAlpha(255);
                            // The icon area excludes the label band, which sits at the top unless
                            // lowerTitle moves it to the bottom.
                            float topOffset = (lowerTitle) ? 0 : titleSize;
                            float bottomOffset = (lowerTitle) ? titleSize : 0;
                            textRect.set(selectRect.left, selectRect.top + topOffset,
                                    selectRect.right, selectRect.bottom - bottomOffset);
                            // The inset per side is half the unused percentage; with
                            // iconSizeFactor 95 and a 170 px area it is 5 * 170 / 200 = 4.25 px.
                            float addWidth = (100 - iconSizeFactor) * textRect.width() / 200f;
                            float addHeight = (100 - iconSizeFactor) * textRect.height() / 200f;
                            float moveVector;
                            float moveVectorHeight;
                            if (editMode) {
                                // 編集中はアイコンを揺らす
                                float wave = (float) (Math.sin(System.currentTimeMillis() / 100L) + 1.0);
                                moveVector = wave * addWidth / 2;
                                moveVectorHeight = wave * addHeight / 2;
                            } else {
                                moveVectorHeight = 0;
                                moveVector = 0;
                            }
                            textRect.inset(addWidth + moveVector, addHeight + moveVectorHeight);
                            icon1.setBounds((int) textRect.left, (int) textRect.top,
                                    (int) textRect.right, (int) textRect.bottom);
                            icon1.draw(canvas);
                        }

                        // アイテムラベルを描画
                        if (!noTitle) {
                            String title = item.getLabel();
                            // Labels are drawn twice: first as a 1 px black stroke outline, then
                            // filled in titleColor over it.
                            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                            textPaint.setStrokeWidth(1);
                            textPaint.setColor(0xff000000);        // 黒縁
                            textPaint.setStyle(Paint.Style.STROKE);
                            textPaint.setTextSize(titleSize);
                            title = ellipsize(textPaint, title, selectRect.width());
                            if (title != null) {
                                float texWidth = textPaint.measureText(title);
                                Paint.FontMetrics fm = textPaint.getFontMetrics();
                                float cx = selectRect.right / 2 + selectRect.left / 2;
                                float top = selectRect.top;
                                float labelOffset = lowerTitle ? selectRect.height() - titleSize - itemEdgeThickness : 0;
                                float tx = cx - texWidth / 2;
                                // Centres the text vertically in a band of titleSize height by
                                // using the font's ascent and descent.
                                float ty = top + labelOffset + titleSize / 2 - (fm.ascent + fm.descent) / 2;
                                canvas.drawText(title, tx, ty, textPaint);
                                textPaint.setStrokeWidth(0);
                                textPaint.setColor(titleColor);
                                textPaint.setStyle(Paint.Style.FILL);
                                canvas.drawText(title, tx, ty, textPaint);
                            }
                        }
                    } else {
                        if (!item.isHidden() && !noTitle && editMode) {
                            // 空きタイルに番号を光彩つきで描画
                            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                            textPaint.setStrokeWidth(3);
                            textPaint.setColor(0xff000000);
                            textPaint.setStyle(Paint.Style.STROKE);
                            // Empty slots in edit mode show their 1-based list position; the text
                            // size is 70% of the tile width divided by the character count, so
                            // longer numbers get smaller.
                            String text = "# " + Integer.toString(globalIndex + 1);
                            float charWidth = selectRect.width() / text.length();
                            textPaint.setTextSize(charWidth * 0.7f);
                            float texWidth = textPaint.measureText(text);
                            Paint.FontMetrics fm = textPaint.getFontMetrics();
                            float cx = selectRect.right / 2 + selectRect.left / 2;
                            float top = selectRect.top;
                            float labelOffset = lowerTitle ? selectRect.height() - titleSize - itemEdgeThickness : 0;
                            float tx = cx - texWidth / 2;
                            float ty = top + labelOffset + titleSize - (fm.ascent + fm.descent) / 2;
                            canvas.drawText(text, tx, ty, textPaint);
                            textPaint.setStrokeWidth(0);
                            textPaint.setColor(titleColor);
                            textPaint.setStyle(Paint.Style.FILL);
                            canvas.drawText(text, tx, ty, textPaint);
                        }
                        if (editMode || !item.isHidden()) {
                            // The add icon is decoded once and cached in addIcon for later frames.
                            if (addIcon == null) {
                                Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                                        com.lansator.litesub.R.drawable.ic_input_add);
                                addIcon = new BitmapDrawable(bm);
                            }
                            if (addIcon != null) {
                                addIcon.setAlpha(255);
                                // Placed below the label band and inset by a quarter on each side,
                                // so it covers the middle half of the tile.
                                RectF r = new RectF(selectRect.left, selectRect.top + titleSize, selectRect.right, selectRect.bottom);
                                r.inset(r.width() / 4, r.height() / 4);
                                addIcon.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                                addIcon.draw(canvas);
                            }
                        }
                    }
                }
            }
        }
        // 選択中アイテムの強調表示
        if (itemCount >= 0) {
            // The item comes from selectedItemIndex while the cell rectangle comes from the
            // pressed cell index, so both are expected to be set together by setSelected().
            int index = this.selectedItemIndex;
            if (index < this.items.size()) {
                SidebarItem item = items.get(index);
                if ((!editMode && !item.isHidden() && enlargeSelected) || editMode) {
                    selectRect.set(cellRects[itemCount]);
                    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    if (!editMode && item.isLoaded()) {
                        canvas.drawColor(selectedMaskColor);
                        fillPaint.setColor(itemSelectColor);
                    } else if (dragMode) {
                        // ドラッグ中のタイルはタッチ位置に追従
                        fillPaint.setColor(Color.rgb(0xff, 0x45, 0x00));
                        // While dragging, the highlighted tile is moved so its centre follows the
                        // last touch from findCellAt().
                        float x = touchX - (selectRect.right + selectRect.left) / 2;
                        float y = touchRawY - (selectRect.top + selectRect.bottom) / 2;
                        selectRect.offset(x, y);
                    } else if (!editJustStarted) {
                        fillPaint.setColor(Color.rgb(0xff, 0x8c, 0));
                    } else {
                        fillPaint.setColor(Color.rgb(0xff, 0xcc, 0x99));
                    }

                    float height = selectRect.height();
                    dragOffset += 80;
                    // edgeDistance is height * 0, which is 0, so dragOffset is capped at 0 after
                    // the first frame and hovering becomes true.
                    int edgeDistance = (int) (height * 0.0f);
                    dragOffset = Math.min(edgeDistance, dragOffset);
                    hovering = dragOffset >= edgeDistance;

                    // The highlight is raised by titleSize unless edit mode has just started.
                    float labelOffset = editJustStarted ? 0 : titleSize;
                    selectRect.top -= dragOffset + labelOffset;
                    int h = (int) (selectRect.width() / 5);
                    // Outside edit mode, the background is widened by a fifth of the tile width on
                    // each side, then restored so the icon keeps the tile width.
                    if (!editMode) {
                        selectRect.inset(-h, 0); // アイテム選択背景幅変更
                    }
                    canvas.drawRoundRect(selectRect, cornerRadius, cornerRadius, fillPaint);
                    if (!editMode) {
                        selectRect.inset(h, 0);
                    }
                    selectRect.bottom -= (float) (dragOffset + (int) labelOffset);
                    textRect.set(selectRect);
                    if (editMode) {
                        // In edit mode a second, wider rounded rectangle with three times the
                        // corner radius is drawn around the raised tile.
                        textRect.inset(-textRect.width() / 5, 0);
                        canvas.drawRoundRect(textRect, cornerRadius * 3, cornerRadius * 3, fillPaint);
                    }
                    textPaint.setSubpixelText(true);
                    textPaint.setStrokeWidth(4);
                    textPaint.setColor(Color.RED);
                    textPaint.setStyle(Paint.Style.STROKE);
                    // The enlarged label is 1.5 times the normal size, with a 4 px red outline
                    // under the titleColor fill. It sits a quarter tile above the raised
                    // rectangle's top.
                    textPaint.setTextSize(titleSize * 1.5f);
                    if (item.isLoaded() && !item.isHidden()) {
                        BitmapDrawable icon1 = item.getIcon();
                        if (icon1 != null) {
                            icon1.setAlpha(255);
                            icon1.setBounds((int) selectRect.left, (int) selectRect.top, (int) selectRect.right, (int) selectRect.bottom);
                            icon1.draw(canvas);
                        }
                        if (!noTitle) {
                            String title = item.getLabel();
                            if (title != null) {
                                float texWidth = textPaint.measureText(title);
                                Paint.FontMetrics fm = textPaint.getFontMetrics();
                                float cx = selectRect.right / 2 + selectRect.left / 2;
                                float cy = selectRect.top - selectRect.height() / 4;
                                float tx = cx - texWidth / 2;
                                float ty = cy + (int) titleSize - titleAdjust - (fm.ascent + fm.descent) / 2;
                                canvas.drawText(title, tx, ty, textPaint);
                                textPaint.setStrokeWidth(0);
                                textPaint.setColor(titleColor);
                                textPaint.setStyle(Paint.Style.FILL);
                                canvas.drawText(title, tx, ty, textPaint);
                            }
                        }
                    } else if (!item.isHidden() && !noTitle) {
                        // ラベルなしアイテムを光彩つきで描画
                        String text = "# " + Integer.toString(index + 1);
                        float texWidth = textPaint.measureText(text);
                        Paint.FontMetrics fm = textPaint.getFontMetrics();
                        float cx = selectRect.right / 2 + selectRect.left / 2;
                        float cy = selectRect.top / 2 + selectRect.bottom / 2;
                        float tx = cx - texWidth / 2;
                        float ty = cy - (fm.ascent + fm.descent) / 2;
                        canvas.drawText(text, tx, ty, textPaint);
                        textPaint.setStrokeWidth(0);
                        textPaint.setColor(titleColor);
                        textPaint.setStyle(Paint.Style.FILL);
                        canvas.drawText(text, tx, ty, textPaint);
                    }
                }
            }
        }
        if (positionMode) {
            // 位置調整モード時にランチャー領域の枠線を表示する
            selectRect.top = gridTop - margin * 2;
            selectRect.bottom = gridBottom + margin * 2;
            selectRect.left = gridLeft;
            selectRect.right = gridRight + 2 * margin;
            fillPaint.setColor(Color.YELLOW);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setDither(true);
            fillPaint.setAntiAlias(true);
            fillPaint.setFilterBitmap(true);
            // Twenty-one stroked rectangles, alpha 0 to 20 and width 45 to 0, give a yellow glow
            // around the grid box while its position is being adjusted.
            for (float i = 0; i <= 20; i += 1) {
                float per = i / 20;
                fillPaint.setAlpha((int) (20 * per));
                fillPaint.setStrokeWidth((1 - per) * 45);
                canvas.drawRect(selectRect, fillPaint);
            }
        }
    }

    /**
     * 位置調整モード設定
     * @param b
     */
    public void setPositionMode(boolean b) {
        positionMode = b;
        // Asks for one more frame so the mode's background and icons are drawn.
        redrawFrames = 1;
    }

    /**
     * ページ名を表示する
     * @param c
     */
    public void drawPageName(Canvas c) {
        // The page name is hidden while scrolling, and also when turned off, but edit mode shows
        // it in both cases.
        if ((!scrolling || editMode) && (!noPage || editMode)) {
            int page = currentPage;
            int x = originX;
            int y = originY;
            // Uses the same square as drawMenuIcon(), so the page name sits over the background
            // icon on the side away from the grid.
            int width = Math.min(display.getWidth(), display.getHeight());
            int left = (centerX < display.getWidth() / 2) ? x - (display.getWidth() - width) : x;
            int top = (centerY < display.getHeight() / 2) ? y - (display.getHeight() - width) : y;
            int cut = (100 - backgroundIconScale) * width / 200;
            int offsetX = left - cut;
            int offsetY = top - cut;
            int size = width - cut * 2;
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStrokeWidth(2);
            textPaint.setColor(Color.DKGRAY);
            // The outline is dark grey with the alpha of the page colour, drawn under the filled
            // text.
            textPaint.setAlpha(Color.alpha(pageColor));
            textPaint.setTextSize(pageTextSize * 5);
            textPaint.setStyle(Paint.Style.STROKE);
            String pageName = "";
            if (pageNames != null && page < pageNames.length) pageName = pageNames[page];
            float texWidth = textPaint.measureText(pageName);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            selectRect.set(-offsetX, -offsetY, size - offsetX, size - offsetY);
            float cx = selectRect.right / 2 + selectRect.left / 2;
            // メニューが上半分にあるときは下寄り、下半分にあるときは上寄りに描画
            float cy;
            // A menu in the upper half puts the name three quarters of the way down the square; a
            // menu in the lower half puts it a quarter of the way down.
            if (centerY < display.getHeight() / 2) {
                cy = selectRect.top / 4 + 3 * selectRect.bottom / 4;
            } else {
                cy = selectRect.bottom / 4 + 3 * selectRect.top / 4;
            }
            float tx = cx - texWidth / 2;
            float ty = cy - (fm.ascent + fm.descent) / 2;
            c.drawText(pageName, tx, ty, textPaint);
            textPaint.setStrokeWidth(0);
            textPaint.setColor(pageColor);
            textPaint.setStyle(Paint.Style.FILL);
            c.drawText(pageName, tx, ty, textPaint);
        }
    }

    /**
     * 編集モード設定
     * @param b 編集モード
     */
    public void setEditMode(boolean b) {
        // editJustStarted is set only when edit mode turns on, and setDragMode() clears it.
        // drawItems() uses it to pick the lighter highlight colour and to skip the label lift.
        if (!editMode && b) editJustStarted = true;
        editMode = b;
        redrawFrames = 1;
        if (editMode) {
            scrollX = 0;
            scrollY = 0;
        }
    }

    /**
     * メニューのX座標を相対移動
     * @param dx
     */
    public void moveMenuX(int dx) {
        setMenuX(menuOffsetX + dx);
    }

    /**
     * メニューのX座標を設定
     * @param x
     */
    public void setMenuX(int x) {
        int remain = display.getWidth();
        // The upper limit keeps all columns on screen and is checked first; values below it are
        // raised to two margins.
        if (x > remain - columns * tileWidth) {
            x = remain - columns * tileWidth;
        } else if (x < margin * 2) {
            x = margin * 2;
        }
        menuOffsetX = x;
    }

    /**
     * ドラッグフラグをセット
     * @param b ドラッグならtrue
     */
    public void setDragMode(boolean b) {
        if (!dragMode && b) {
            // Starting a drag asks for three extra frames; any call ends the just-started state.
            redrawFrames = 3;
        }
        dragMode = b;
        editJustStarted = false;
    }

    /**
     * 描画が必要かどうか
     * @return 必要ならtrue
     */
    public boolean needsRedraw() {
        boolean result = (animFrames > 0) || (redrawFrames > 0);
        // pendingFrames are used up one per call, but only while nothing else needs a frame.
        if (!result && pendingFrames > 0) {
            --pendingFrames;
            result = true;
        }
        // Edit mode keeps redrawing continuously, which the wobbling icons need.
        return editMode ? true : result;
    }

    /**
     * タッチY座標を取得
     * @return タッチY座標
     */
    public int getTouchY() {
        return touchY;
    }

    /**
     * 水平スクロールさせる
     * @param x スクロール量
     */
    public void addScrollX(int x) {
        scrollX += x;
    }

    /**
     * スクロール状態を設定
     * @param scrolling スクロール中ならtrue
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * 中心のY座標を取得
     * @return 中心Y座標
     */
    public int getCenterY() {
        return centerY;
    }

    /**
     * 垂直スクロール量を加算
     * @param y
     */
    public void addScrollY(int y) {
        scrollY += y;
    }

    /**
     * 表示範囲の上限Y座標を取得
     * @return 上限座標Y
     */
    public int getTopBound() {
        return topBound;
    }

    /**
     * 指定のセルを選択状態にする
     * @param index 選択セル（-1で解除）
     */
    public void setSelected(int index) {
        if (pressedIndex != index) {
            // A new pressed cell resets the highlight lift to a full tile in edit mode and to 0
            // otherwise.
            dragOffset = (editMode) ? tileHeight : 0;
        }
        // Clearing the selection with -1 sets hovering and leaves selectedItemIndex at its last
        // value.
        hovering = (index == -1);
        pressedIndex = index;
        if (index > -1) {
            // The list index is the cell plus the page offset, for example cell 4 on page 2 with
            // 18 cells gives 40.
            selectedItemIndex = index + currentPage * cellRects.length;
            pressedPage = currentPage;
        }
    }

    /**
     * 表示範囲の下限Y座標を取得
     * @return 下限座標Y
     */
    public int getBottomBound() {
        return bottomBound;
    }

    /**
     * 現在表示中のページ番号を設定
     * @param page
     */
    public void setPageIndex(int page) {
        // Values above maxPage wrap to page 0; unlike setCurrentPage(), nothing is saved and no
        // animation starts.
        currentPage = (page > maxPage) ? 0 : page;
    }

    /**
     * メニューの左座標を取得
     * @return メニューの左座標
     */
    public int getMenuX() {
        return menuOffsetX;
    }

    /**
     * 現在ページの指定セルのアイテムを取得
     * @param i セルインデックス
     * @return アイテムインスタンス
     */
    public SidebarItem getItemAt(int i) {
        int p = items.size();
        int j = currentPage * cellRects.length + i;
        // Returns null for a negative cell or a position past the end of the list.
        if (i >= 0 && j >= 0 && p > j)
            return this.items.get(j);
        else
            return null;
    }

    /**
     * 列数を設定
     * @param cols
     */
    public void setColumns(int cols) {
        columns = cols;
    }

    /**
     * ホバリング中フラグの取得
     * @return ホバリング中の場合true
     */
    public boolean isHovering() {
        return hovering;
    }

    /**
     * 行数を設定
     * @param rows
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * タッチ位置が中心を超えたかどうか
     * @return 超えたらtrue
     */
    public boolean isPastCenter() {
        // The centre is that of the background box, which extends one extra margin pair to the
        // right. touchX is the last value stored by findCellAt().
        int cx = (int) ((gridLeft + gridRight + 2 * margin) / 2);
        return touchX > cx;
    }

    /**
     * ページ内インデックスを通算インデックスに変換
     * @param index
     * @return
     */
    public int toAbsoluteIndex(int index) {
        // Uses cellCount, which equals cellRects.length once layout() has run.
        return index + currentPage * cellCount;
    }

    /**
     * タッチ座標がメニュー領域に含まれているか
     * @return
     */
    public boolean isInsideGrid() {
        // Same box as the background drawn by drawSelection(), compared with the last touch
        // recorded by findCellAt().
        RectF r = new RectF();
        r.top = gridTop - margin * 2;
        r.bottom = gridBottom + margin * 2;
        r.left = gridLeft;
        r.right = gridRight + 2 * margin;
        return r.contains(touchX, touchRawY);
    }

    /**
     * 押下状態のインデックスを取得
     * @return 押下状態のインデックス
     */
    public int getPressedIndex() {
        return pressedIndex;
    }

    /**
     * 選択中のインデックスを取得
     * @return 選択中インデックス
     */
    public int getSelectedIndex() {
        return selectedItemIndex;
    }

    /**
     * 表示ページ番号を取得
     * @return ページ番号
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * アイテムインデックスを0から振り直す
     */
    public void refreshItemIndices() {
        int l = items.size();
        for (int i = 0; i < l; ++i) {
            // Sets each item's index to its list position; saveItemOrder() needs the old indices
            // first, so it refreshes only after writing.
            items.get(i).setIndex(i);
        }
    }

    /**
     * アイテムの合計数を取得
     * @return 合計数
     */
    public int getTotalCount() {
        // Slots across all pages, for example 18 cells * 3 pages = 54.
        return cellCount + (maxPage * cellCount);
    }

    /**
     * スクロール中かどうかのフラグを取得
     * @return スクロール中の場合true
     */
    public boolean isScrolling() {
        return scrolling;
    }

    /** ドラッグ終了時、_idとlocal_indexをデータベースに登録 **/
    public void saveItemOrder() {
        // Writes only while a drag is active; otherwise it just renumbers the items.
        if (dragMode) {
            dbHelper = new SideLauncherDbHelper(context);
            if (db == null || !db.isOpen()) {
                try {
                    // If the database cannot be opened, the method returns without renumbering the
                    // items.
                    db = dbHelper.getWritableDatabase();
                } catch (SQLiteException e) {
                    dbHelper.close();
                    return;
                }
            }
            db.beginTransaction();
            try {
                Cursor c = db.query("registered_app", new String[] { "_id", "local_index" }, null, null, null, null, "local_index asc");
                try {
                    if (c != null && c.moveToFirst()) {
                        int count = c.getCount();
                        for (int i = 0; i < count; i++) {
                            String id = c.getString(c.getColumnIndex("_id"));
                            int localIndex = c.getInt(c.getColumnIndex("local_index"));
                            if (localIndex < items.size()) {
                                for (int j = 0; j < items.size(); j++) {
                                    // Each stored row is matched to the item whose old index
                                    // equals its local_index and gets that item's new list
                                    // position. For example an item with index 5 that now sits at
                                    // position 2 has its row set to 2.
                                    if (localIndex == items.get(j).getIndex()) {
                                        ContentValues values = new ContentValues();
                                        values.put("local_index", Integer.valueOf(j));
                                        db.update("registered_app", values, "_id=?", new String[] { id });
                                    }
                                }
                            }
                            c.moveToNext();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // The transaction is marked successful only after all rows are processed, so an
                // exception leaves all the updates uncommitted.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Sets a preference flag recording that the stored order has changed.
            e.putBoolean("sidelauncher_db_updated_flag", true);
            e.commit();

            refreshItemIndices();
            return;
        }
        refreshItemIndices();
    }

    /**
     * 中心のX座標を取得
     * @return 中心X座標
     */
    public int getCenterX() {
        return centerX;
    }

    /**
     * アイテム一覧をサービスへ渡す
     */
    public void publishItems() {
        // Hands the same list object to the service's static field; no copy is made, so later
        // edits here are seen there.
        MainService.sideLauncherItems = items;
    }
}
