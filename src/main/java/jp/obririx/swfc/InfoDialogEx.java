/*
 * Themed dialog built from the info_dialog layout, with one message and one button set up through
 * chainable, AlertDialog-style setters. The positive and neutral setters both configure that
 * single button, and the negative setter changes nothing. Text size depends on the screen's
 * smallest width.
 */
package jp.obririx.swfc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * ダイアログ
 *
 */
public class InfoDialogEx extends Dialog{
	private TextView MessageText = null;
	private Button OkButton = null;

	public InfoDialogEx(Context context) {
		super(context,R.style.Theme_CustomDialog);
		setContentView(R.layout.info_dialog);

		// If a view lookup or the sizing throws, the error is printed and the fields can stay
		// null; setNeutralButton skips its work when OkButton is null.
		try {
			MessageText = (TextView)findViewById(R.id.DialogTextMessage);
			OkButton = (Button)findViewById(R.id.DialogButtonOK);

			// 画面サイズを元に文字サイズを決定
			Resources r = context.getResources();
			Configuration configuration = r.getConfiguration();
			// For example, a smallest width of 800dp gives 24 and 360dp gives 14.
			int fontSize = configuration.smallestScreenWidthDp >= 600 ? 24 : 14;

			// テキストサイズ設定
			MessageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			OkButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * メッセージ設定
	 * @param mes
	 */
	public void setMessage(CharSequence mes){
		MessageText.setText(mes);
		// Left alignment is applied each time a message is set.
		MessageText.setGravity(Gravity.LEFT);
	}

	/**
	 * OkButton設定
	 * @param text
	 * @param listener
	 */
	public InfoDialogEx setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener){
		if(OkButton != null){
			OkButton.setText(text);
			final InfoDialogEx ex = this;

			OkButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// The listener is optional and receives this dialog, with the button's view id
					// as which; the dialog is dismissed after it in every case.
					if (listener != null){
						listener.onClick(ex, R.id.DialogButtonOK);
					}
					ex.dismiss();					
				}
			});
		}
		return this;
	}

	/**
	 * Shares the single button, so whichever of the positive and neutral setters is called last
	 * sets its text and listener.
	 */
	public InfoDialogEx setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return this.setNeutralButton(text, listener);
	}

	/**
	 * The arguments are ignored; returning this keeps call chains working.
	 */
	public InfoDialogEx setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		return this;
	}


	/**
	 * Returns the same, already built instance.
	 */
	public InfoDialogEx create_2(){
		return this;
	}

}
