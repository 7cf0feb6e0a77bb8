/*
 * Shows a bottom-anchored input bar, a text field beside an OK button, and reports the result to a
 * named Unity game object. The constructor builds the views through createSoftInputView, then
 * configures them. The OK button, the IME Done action, the back key and a touch outside all end
 * input through finish, which sends the trimmed text as OnSubmitCall or OnCancelledCall;
 * mHasFinished lets only the first of these send. finish leaves the dialog on screen until the
 * caller dismisses it.
 */
package jp.obririx.input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicInteger;

public final class InputDialog extends Dialog {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private Context		mContext;
	private String 		mGameObject;
	/**
	 * Never reset, so one dialog instance reports at most one result.
	 */
	private boolean 	mHasFinished = false; // 多重finish防止用
	
	private Window 		mWindow = null;
	
	private EditText	mEditText = null;
	private Button		mButton = null;
	
	/** @brief コンストラクタ */
	public InputDialog(Context context,
						final String gameObject,
						final String originlizeText,
						final int inputType,
						final boolean autoCorrect,
						final boolean multiline,
						final boolean password,
						final String previewText
						)
	{
		super(context);
        mContext = context;
        mGameObject = gameObject;
		
        //------------------ ソフトウェアキーボード入力用レイアウトに変更 -----------------//
        mWindow = getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        // requestFeature has to run before setContentView below, or the window throws.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	
    	// createSoftInputView assigns mEditText and mButton, so every use of them below relies on
    	// this call coming first.
    	setContentView(createSoftInputView());
    	
       	// The bar spans the full width and is only as tall as its content.
       	WindowManager.LayoutParams lp = mWindow.getAttributes();
    	lp.width  = WindowManager.LayoutParams.FILL_PARENT;
    	lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    	mWindow.setAttributes(lp);
    	
    	// 背景の暗転を無効にし、外側タッチでの自動キャンセルを止める.
    	mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	setCanceledOnTouchOutside(false);
    	
		//------------------ ソフトウェアキーボード入力動作設定				-----------------//
    	// [確定]ボタン押下時処理
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// view == mButton holds for clicks on the button, so this path reports a submit.
				finish(getText(), view == mButton);
			}
		});
		
		// 仕様: "完了"ボタン有効化
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// 初期文字列設定
		mEditText.setText(originlizeText);
		// プレビューテキスト設定
		mEditText.setHint(previewText);
		// 各種オプションを設定
		mEditText.setInputType(toInputType(inputType, autoCorrect, multiline, password));
		mEditText.setClickable(true);
		
		// multiline時の処理調整
		if( multiline == false ){
			// 全選択
			mEditText.selectAll();
		}
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener(){
			public final void onFocusChange( View v, boolean bHasFocus){
				// フォーカス取得時はソフトキーボードを常に表示する
				if( bHasFocus==true){
					mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
    }

	/**
	 * Receives touches no view in the dialog consumed; a point outside the decor view's hit
	 * rectangle ends input as a cancel, e.g. with a rectangle spanning y 0 to 200, a touch at y
	 * 250 cancels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		Rect rect = new Rect();
		Window window = getWindow();
		View decor = window.getDecorView();
		decor.getHitRect(rect);

		boolean bTouch = rect.contains((int) e.getX(), (int) e.getY());

		if (!bTouch) {
			finish(getText(), false);
		}
		
		// falseで返すと、それより下に表示されているウインドウにイベントが流れる
		return true;
	}

    /**
     * Combines the option flags with one entry of an eight-entry table chosen by style; a style
     * outside 0..7 adds nothing, e.g. style 9 with autoCorrect and password true gives
     * TYPE_TEXT_FLAG_AUTO_CORRECT | TYPE_TEXT_VARIATION_PASSWORD only.
     */
    private static int toInputType(int style, boolean autoCorrect, boolean multiLine, boolean password)
    {
        int flags = (
        		(autoCorrect ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT : 0) |
        		(multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0) |
        		(password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)
        );

        if(style >= 0 && style <= 7){
            flags |= new int[]{
            		0x00000001, 0x00004001, 0x00003002,
                    0x00000011, 0x00000002, 0x00000003,
                    0x00000061, 0x00000021
                }[style];
        }
        return flags;
    }
    
    // 入力終了時に、入力内容、ボタン状態を通知する
	private void finish(String strResult, boolean clickdOK)
	{
		// JAVAでは多重実行扱いになる可能性がある
		if(mHasFinished){
			// The flag is set only after the message is sent, so any later call finds it true and
			// sends nothing.
			return; // 二重処理されてしまうことを回避
		}
		
		// 端に残っている文字列セレクトを消す.
		Editable text = mEditText.getEditableText();
		// The text was already read by the caller; this just clears any selection left in the
		// field.
		Selection.removeSelection(text);
		
		// ボタンの種類に応じて送り先を決定しSendMessageする.
		String status = clickdOK ? "OnSubmitCall" : "OnCancelledCall";
		// OnSubmitCall follows the OK button and IME Done; OnCancelledCall follows back keys and
		// outside touches.
		UnityPlayer.UnitySendMessage(mGameObject, status, strResult);
		
		// 送信し終わったので処理済みとする
		mHasFinished = true;
	}
	
	// Android端末のBackButton押下時の制御
    @Override public final void onBackPressed() {
        // Overriding without calling super keeps the back key from cancelling the dialog; it only
        // reports a cancel.
        finish(getText(), false);
    }

    /** @brief ソフトキーボード入力ビューの生成 */
    protected final View createSoftInputView()
    {
    	//親のレイアウト
    	LinearLayout layout = new LinearLayout(mContext);
    	layout.setLayoutParams(new LinearLayout.LayoutParams(
    			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT
    			));
    	layout.setBackgroundColor(Color.WHITE);
    	layout.setOrientation(LinearLayout.HORIZONTAL);

    	//エディットテキスト
    	mEditText = new EditText(mContext)
    	{
    		// キーボードのキー操作の際のイベント
    		@Override public final boolean onKeyPreIme(int keyCode, KeyEvent event) {

    			// Back and search are consumed here before the IME sees them, back also ending
    			// input as a cancel; all other keys get the default handling.
    			boolean result = true;
    			if(keyCode == KeyEvent.KEYCODE_BACK){
    				// 戻るボタン押下時
    				InputDialog.this.finish(InputDialog.this.getText(), false);
    			} else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
    				// 検索キーは消費して無視する
    	    	} else {
    				result = super.onKeyPreIme(keyCode, event);
    			}
    			return result;
    		}

    		// フォーカス変化時のイベント
    		// つまり FocusIn / FocusOut時
    		@Override public final void onWindowFocusChanged(boolean hasFocus) {
    			super.onWindowFocusChanged(hasFocus);

    			// Each time the dialog window gains focus, the soft keyboard is requested for this
    			// field.
    			if (hasFocus) {
    				((InputMethodManager)InputDialog.this.mContext.getSystemService(
    						Context.INPUT_METHOD_SERVICE)).showSoftInput(this, 0);
    			}
    		}
    	};
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the field all the row width the button does not take.
		params.weight = 1;
		mEditText.setLayoutParams(params);
		mEditText.setTextColor( Color.argb(222, 0, 0, 0) );
    	layout.addView(mEditText);

    	//決定ボタン  -- ソフトウェアボタンのリソースより取得.
    	mButton = new Button( mContext );
    	// getIdentifier looks up the platform's "ok" string resource, and setText with that ID
    	// shows its text.
    	mButton.setText( mContext.getResources()
    			.getIdentifier("ok", "string", "android") );
    	mButton.setLayoutParams(new LinearLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
    	// -- テキストは黒で表示する
    	mButton.setTextColor( Color.argb(222, 0, 0, 0) );
    	mButton.setBackgroundColor( Color.TRANSPARENT );
    	layout.addView(mButton);
    	
    	// 決定ボタン(Soft Keyboard)が押された時に呼ばれる
    	mEditText.setOnEditorActionListener(new OnEditorActionListener() {
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    		{
    			switch(actionId){
    			case EditorInfo.IME_ACTION_DONE:
    				// ソフトキーボードから"完了"を選択した場合[Enter]とは別扱い
    				finish(getText(), true);
    				break;
    			}
    			// Returning false leaves the action unconsumed, so default handling still runs
    			// after Done.
    			return false;
    		}
    	});

    	layout.setPadding(16, 16, 16, 16);
    	return layout;
    }

    /** @brief 入力テキストの取得 */
    private String getText()
    {
    	// Returns null only before createSoftInputView runs; otherwise the trimmed text, e.g. "
    	// abc " becomes "abc".
    	if( mEditText == null ){
    		return null;
    	}
    	return mEditText.getText().toString().trim();
    }
}
