/*
 * A themed dialog built from the simple_dialog layout with one message and two buttons, whose text
 * size depends on screen width. Each button setter gives its button a label and a click handler
 * that calls the given listener, if any, and then dismisses. setPositiveButton reuses the OK
 * button through setNeutralButton. create_2 just returns this, so calls can be chained.
 */
package jp.obririx.swfc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SimpleDialogEx extends Dialog {
	
	/** テキスト表示メッセージ */
	private TextView MessageText = null;

	/** 確定ボタン */
	private Button OkButton = null;
	/** 否定ボタン */
	private Button NgButton = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SimpleDialogEx(Context context) {
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.simple_dialog);
		
		// Any failure here is caught and printed, so a view not found leaves fields null;
		// setMessage and the button setters check for null and then do nothing.
		try
		{
			// Bind.
			MessageText = (TextView)findViewById(R.id.DialogTextMessage);
			OkButton = (Button)findViewById(R.id.DialogButtonOK);
			NgButton = (Button)findViewById(R.id.DialogButtonNG);

			// ダイアログのサイズフォント調整
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			int fontSize;
			// 600 dp smallest width divides phones from tablets: 360 dp gives 14 dip text, 800 dp
			// gives 24.
			if (config.smallestScreenWidthDp < 600) {
				// スマートフォン.
				fontSize = 14;
			} else {
				// タブレット.
				fontSize = 24;
			}
			MessageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			OkButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			NgButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * メッセージテキストの設定
	 * @param mes テキスト内容
	 */
	public void setMessage(CharSequence mes) {
		if (MessageText != null) {
			MessageText.setText(mes);
		}
	}
	
	/**
	 * 中立ボタン設定
	 * @param button_name 表示ボタン文字列
	 * @param listener クリックリスナ
	 */
	public SimpleDialogEx setNeutralButton(CharSequence button_name,
			 final DialogInterface.OnClickListener listener) {
		if (OkButton != null) {
			OkButton.setText(button_name);
			final Dialog dialog = this;
			OkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The listener receives the button's view id as the which value, not a
						// DialogInterface.BUTTON_ constant.
						listener.onClick(dialog, R.id.DialogButtonOK);
					}
					// The dialog is dismissed after the listener returns, whether or not one was
					// given.
					dialog.dismiss();
				}
			});
		}

		return this;
	}
	
	/**
	 * ポジティブボタン設定
	 * @param button_name 表示ボタン文字列
	 * @param listener クリックリスナ
	 */
	public SimpleDialogEx setPositiveButton(CharSequence button_name,
			final DialogInterface.OnClickListener listener) {
		
		// Sets the same OK button as setNeutralButton, so calling both leaves only the last label
		// and listener.
		return setNeutralButton(button_name, listener);
	}
	
	/**
	 * ネガティブボタン設定
	 * @param button_name 表示ボタン文字列
	 * @param listener クリックリスナ
	 */
	public SimpleDialogEx setNegativeButton(CharSequence button_name,
			final DialogInterface.OnClickListener listener) {
		if (NgButton != null) {
			NgButton.setText(button_name);
			final Dialog dialog = this;
			NgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, R.id.DialogButtonNG);
					}
					dialog.dismiss();
				}
			});
		}
		
		return this;
	}

    public SimpleDialogEx create_2()
    {
        return this;
    }
}
