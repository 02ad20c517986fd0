package com.lansator.litesub.sidelauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.litesub.R;

/**
 * Floating confirmation sheet. One touch listener serves four child views: title-bar drag,
 * drag-resize while size mode is on, and taps on the outer area. The dialog position lives in
 * positionLayout's left/top padding.
 */
public class ActionStartConfirmationViewLayout extends LinearLayout implements View.OnTouchListener{

	private Context context = null;
	private Window window = null;
	LinearLayout parentLayout = null;
	LinearLayout positionLayout = null;
	LinearLayout mainLayout = null;
	LinearLayout sheetLayout = null;
	LinearLayout controlLayout = null;
	private ImageView closeButton = null;
	private ImageView sizeButton = null;
	private int topOffset = 0;
	private int leftOffset = 0;
	private boolean sizeChangeMode = false;
	private boolean longPressed = false;
	private float lastRawX = 0;
	private float lastRawY = 0;
	private int dragDirectionX = 1;
	private int dragDirectionY = 1;
	private boolean moved = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private DisplayMetrics displayMetrics = null;
	private Button startButton = null;
	private OnCloseButtonPressedListener closeListener = null;
	private OnStartButtonPressedListener startListener = null;
	private TextView appNameView = null;
	private OnSizePositionChangedListener sizeListener = null;

	public ActionStartConfirmationViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.action_start_confirmation_layout, this, true);
		this.parentLayout = (LinearLayout)this.findViewById(R.id.layoutParent);
		this.positionLayout = (LinearLayout)this.findViewById(R.id.layoutPosition);
		this.mainLayout = (LinearLayout)this.findViewById(R.id.layoutMain);
		this.sheetLayout = (LinearLayout)this.findViewById(R.id.layoutStartConfirmationSheet);
		this.controlLayout = (LinearLayout)this.findViewById(R.id.layoutStartConfirmationControl);
		this.controlLayout.setOnTouchListener(this);
		this.mainLayout.setOnTouchListener(this);
		this.sheetLayout.setOnTouchListener(this);
		this.positionLayout.setOnTouchListener(this);	
	}

	/**
	 * Uses the context stored by initialize, so initialize must run before size mode can be
	 * toggled. Size mode shows the frame background and disables the sheet.
	 */
	private void setSizeChangeMode(boolean sizeChange) {
		if (sizeChange) {
			Vibrator vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			this.mainLayout.setBackgroundResource(R.drawable.rectangle);
			this.sheetLayout.setEnabled(false);
		}else {
			this.mainLayout.setBackgroundDrawable(null);
			this.sheetLayout.setEnabled(true);
		}
		this.sizeChangeMode = sizeChange;
	}

	public boolean isMoved() {
		return this.moved;
	}

	/**
	 * width, height and margins are percentages of the screen. On a 1080 px wide screen, width 80
	 * gives 864 px and marginLeft 10 gives 108 px. Always returns true.
	 */
	public boolean initialize(Context context, Window window, int width, int height, int marginLeft, int marginTop){
		this.moved = false;
		this.context = context;
		
		this.window = window;
		this.displayMetrics = this.context.getResources().getDisplayMetrics();
		this.screenWidth = this.displayMetrics == null ? 0 : this.displayMetrics.widthPixels;
		this.screenHeight = this.displayMetrics == null ? 0 : this.displayMetrics.heightPixels;
		
		// Multiplying before dividing keeps the integer result: 1080 * 80 / 100 = 864, whereas 80
		// / 100 would give 0.
		int widthPixels = (this.screenWidth) * width / 100;
		int heightPixels = (this.screenHeight) * height / 100;
		int merginLeftPixels = (this.screenWidth) * marginLeft / 100;
		int merginTopPixels = (this.screenHeight) * marginTop / 100;
		
		// タッチイベントはこの関数で一括で実装
		this.setOnTouchListener(this);
		
		LayoutParams targetLayoutParams = (LinearLayout.LayoutParams)this.controlLayout.getLayoutParams();
		targetLayoutParams.width = widthPixels;
		this.controlLayout.setLayoutParams(targetLayoutParams);
		
		// 右肩×ボタンを押したら終了
		this.closeButton = (ImageView)this.findViewById(R.id.imageViewStartConfirmationClose);
		this.closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (closeListener != null) {
					closeListener.onCloseButtonPressed(true);
				}
			}
		});
		
		// ダイアログサイズの変更ボタン
		this.sizeButton = (ImageView)this.findViewById(R.id.imageViewDlgSize);
		this.sizeButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (sizeChangeMode) {
					setSizeChangeMode(false);
				}else {
					// Setting longPressed makes the next title-bar ACTION_UP clear the flag
					// instead of leaving size mode.
					setSizeChangeMode(true);
					longPressed = true; // これはもともとロングプッシュの変数
				}
			}
		});
		
		// スタートボタンの処理はリスナー側で実装。
		this.startButton = (Button)this.findViewById(R.id.buttonStartConfirmationStart);
		this.startButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startListener.onStartButtonPressed();				
			}
		});
		
		// アプリ名称
		this.appNameView = (TextView)this.findViewById(R.id.textViewStartConfirmationAppName);

		// ダイアログ位置をパディングで指定
		this.leftOffset = merginLeftPixels;
		this.topOffset = merginTopPixels;
		// Keeps the dialog on screen. With 1080 px and an 864 px dialog, leftOffset is held in
		// 0..216. If the dialog is wider than the screen, the negative upper bound wins.
		this.leftOffset = Math.min(Math.max(this.leftOffset, 0), this.screenWidth - widthPixels);
		this.topOffset = Math.min(Math.max(this.topOffset, 0), this.screenHeight - heightPixels);
		this.positionLayout.setPadding(this.leftOffset, this.topOffset, -this.leftOffset, -this.topOffset);
		
		
		return true;
	}
	
	/**
	 * Taken from the laid-out sheet, so it is 0 before layout. 960 px of a 1920 px screen gives
	 * 50. The result is clamped to 0..100.
	 */
	public int getHeightRatio() {
		int heightRatio = 0;
		int heightPixels = this.sheetLayout.getHeight();
		heightRatio = this.screenHeight > 0 ? 100 * heightPixels / this.screenHeight : 0;
		return Math.min(Math.max(heightRatio, 0), 100);
	}
	
	/**
	 * Reverses initialize's conversion with truncation: 108 px of 1080 gives 10, but 100 px gives
	 * 9.
	 */
	public int getMerginLeftRatio() {
		int merginLeftRatio = 0;
		int merginLeftPixes = this.leftOffset;
		merginLeftRatio = this.screenWidth > 0 ? 100 * merginLeftPixes / this.screenWidth : 0;
		return Math.min(Math.max(merginLeftRatio, 0), 100);
	}
	
	public int getMerginTopRatio() {
		int merginTopRatio = 0;
		int merginTopPixels = this.topOffset;
		merginTopRatio = this.screenHeight > 0 ? 100 * merginTopPixels / this.screenHeight : 0;
		return Math.min(Math.max(merginTopRatio, 0), 100);
	}
	
	public int getWidthRatio() {
		int widthRatio = 0;
		int widthPixels = this.sheetLayout.getWidth();
		widthRatio = this.screenWidth > 0 ? 100 * widthPixels / this.screenWidth : 0;
		return Math.min(Math.max(widthRatio, 0), 100);
	}

	/**
	 * Views are told apart by id, and a controlLayout event passes through both the title-bar
	 * block and the resize block. Returning true (title-bar down, or down in size mode) keeps
	 * MOVE/UP of that gesture coming. Other downs return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isSpinnerStopNeeded = false;
		// コントロール部分(タイトルバー）のタッチイベント
		if (v.getId() == this.controlLayout.getId()) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// Outside size mode, the down caches the position and starts a 1000 ms timer that
				// only sets longPressed.
				if (this.sizeChangeMode == false) {
					this.lastRawX = event.getRawX();
					this.lastRawY = event.getRawY();
					// 現在の位置をなんとなくキャッシュしておく
					this.topOffset = this.positionLayout.getPaddingTop();
					this.leftOffset = this.positionLayout.getPaddingLeft();
					// 指定時間過ぎたらロングプッシュ扱いになるようハンドラでディレイを入れておく
					handler.postDelayed( longPressRunnable, 1000 );
				}
				// Set on every title-bar down: left half gives 1, right half gives -1.
				this.dragDirectionX = event.getX() < this.controlLayout.getWidth() / 2 ? 1 : -1; // リサイズするときのドラッグの方向
				this.dragDirectionY = 1;
				isSpinnerStopNeeded = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// リサイズモードでない（タイトルバーリサイズ除く）ときはパディングで移動
				if (this.sizeChangeMode == false) {
					// 移動する場合はロングプッシュとしない。移動が終わっても、すぐにロングプッシュモードに入らないようにChangeMode=falseで移動判断
					handler.removeCallbacks(longPressRunnable);
					float newRawX = event.getRawX();
					float newRawY = event.getRawY();
					// 移動量を算出
					float movedX = this.lastRawX - newRawX;
					float movedY = this.lastRawY - newRawY;
					this.leftOffset -= (int)movedX;
					this.topOffset -= (int)movedY;
					int mainWidth = 0;
					int mainHeight = 0;
					mainWidth = this.mainLayout.getWidth();
					mainHeight = this.mainLayout.getHeight();
					// Keeps mainLayout fully inside positionLayout.
					this.leftOffset = Math.min(Math.max(this.leftOffset, 0), this.positionLayout.getWidth() - mainWidth);
					this.topOffset = Math.min(Math.max(this.topOffset, 0), this.positionLayout.getHeight() - mainHeight);
					this.positionLayout.setPadding(this.leftOffset, this.topOffset, 0, 0);
					this.lastRawX = newRawX;
					this.lastRawY = newRawY;
					this.moved = true; // とりあえず移動した。
				}
				break;
			// Size mode ends on UP only if nothing set longPressed during the gesture (timer, size
			// button or resize drag). The flag is then cleared. The size listener is told on every
			// title-bar UP, moved or not.
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks( longPressRunnable );
				if (this.sizeChangeMode) {
					if (this.longPressed == false) {
						this.setSizeChangeMode(false);
					}
				}
				if (longPressed) {
					this.longPressed = false; //ACTION_UPも発生するもんな
				}
				if (this.sizeListener != null) {
					this.sizeListener.onSizePositionChanged();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks( longPressRunnable );
				break;
			}
		}

		// ドラッグ用
		if (v.getId() == this.mainLayout.getId() || v.getId() == this.controlLayout.getId() || v.getId() == this.sheetLayout.getId()) {
			if (this.sizeChangeMode) { // リサイズ中はドラッグリサイズ
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					this.lastRawX = event.getRawX();
					// 現在の位置を適当にキャッシュ
					this.topOffset = this.positionLayout.getPaddingTop();
					this.leftOffset = this.positionLayout.getPaddingLeft();
					// X方向 ----------------------
					// 画面の左半分を指定して始めたときは、左端を動かして右端は固定、逆もだいたい同じ
					if (v.getId() == this.mainLayout.getId() || v.getId() == this.sheetLayout.getId()) {
						float downedX = event.getX();
						float downedY = event.getY();
						// Only main/sheet touches pick a direction from the touched half. A
						// title-bar touch keeps the value from the first block, with Y forced to
						// 1.
						this.dragDirectionX = downedX < this.mainLayout.getWidth() / 2 ? 1 : -1; // リサイズするときのドラッグの方向
						this.dragDirectionY = downedY < this.mainLayout.getHeight() / 2 ? 1 : -1;
					}
					isSpinnerStopNeeded = true;
					break;
				case MotionEvent.ACTION_MOVE:
					float newRawX = event.getRawX();
					float movedX = this.lastRawX - newRawX;
					// X方向
					int newWidth = this.sheetLayout.getWidth() + (this.dragDirectionX * (int)movedX);
					int newHeight = this.sheetLayout.getHeight();
					// The width grows when dragging outward on either half. With direction 1 and a
					// move 40 px left, movedX = 40 and width +40. With direction -1 and a move 40
					// px right, it is -1 * -40 = +40.
					int movedWidth = this.sheetLayout.getWidth() + this.dragDirectionX * (int)movedX;
					int widthLimit = 0;
					widthLimit = this.positionLayout.getWidth();
					newWidth = Math.max(movedWidth, 0);
					newWidth = Math.min(newWidth, widthLimit);
					// The 200 px floor is applied last, so it wins even when positionLayout is
					// narrower.
					newWidth = Math.max(newWidth, 200);
					LayoutParams parentParams = (LinearLayout.LayoutParams)this.controlLayout.getLayoutParams();
					parentParams.width = newWidth;
					this.controlLayout.setLayoutParams(parentParams);
					// The offset shifts by half the movement, so a 40 px widening moves the left
					// edge 20 px. This happens only while above the floor.
					if(newWidth > 200) {
						this.leftOffset -= (this.dragDirectionX * (int)(movedX / 2.0f));
					}
					// The upper bound here is the full container width, not width minus dialog.
					this.leftOffset = Math.min(Math.max(this.leftOffset, 0), this.positionLayout.getWidth());
					this.positionLayout.setPadding(this.leftOffset, this.topOffset, 0, 0);
					// 移動量のキャッシュ
					this.lastRawX = newRawX;
					// Marks the gesture so the title-bar UP keeps size mode on.
					longPressed = true;
					this.moved = true;
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
			}
		}

		// 外側のタッチイベント（自身がクローズボタン押したのでfalse、それ以外のときはtrue）
		if (v.getId() == this.positionLayout.getId()) {
			switch(event.getAction()){
			// A down reaching positionLayout outside the dialog's frame leaves size mode or
			// reports close with buttonPressed=false. A down inside the frame does nothing.
			case MotionEvent.ACTION_DOWN:
				float lastX = event.getX();
				float lastY = event.getY();
				int width = this.mainLayout.getWidth();
				int height = this.mainLayout.getHeight();
				
				if (lastX < this.leftOffset - 7 || (lastX > this.leftOffset + width + 14) ||
						lastY < this.topOffset - 7 || lastY > this.topOffset + height + 14) {
					if (lastX < this.leftOffset - 7) {}
					if (lastX > this.leftOffset + width + 14) {}
					if (lastY < this.topOffset - 7) {}
					if (lastY > this.topOffset + height + 14) {}
				}else {
					// タッチが枠内になら何もしない
					break;
				}
					// 外側をタッチなのでダイアログ閉じる。あるいはサイズ変更中ならも終了
					if (this.sizeChangeMode) {
						this.setSizeChangeMode(false);
					}else {
						if (this.closeListener != null) {
							this.closeListener.onCloseButtonPressed(false);
						}
					}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		return isSpinnerStopNeeded;
	}
	
	public void setAppName(String appName) {
		this.appNameView.setText(appName);
	}
	
	public void setOnCloseButtonPressedListener(OnCloseButtonPressedListener listener) {
		this.closeListener = listener;
	}
	
	public void setOnSizePositionChangedListener(OnSizePositionChangedListener listener) {
		this.sizeListener = listener;
	}
	
	public void setOnStartButtonPressedListener(OnStartButtonPressedListener listener) {
		this.startListener = listener;
	}
	
	public interface OnCloseButtonPressedListener {
		void onCloseButtonPressed(boolean buttonPressed);
	}
	public interface OnSizePositionChangedListener {
		void onSizePositionChanged();
	}
	public interface OnStartButtonPressedListener {
		void onStartButtonPressed();
	}

	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	private final Handler handler = new Handler();
	public final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
		}
	};
}
