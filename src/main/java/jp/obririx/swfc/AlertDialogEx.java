/*
 * Provides a one-button alert dialog built from a custom layout, copying part of the AlertDialog
 * builder API. The constructor looks up the title, message and button views and sizes their text
 * by screen width. The setters then write into those views, and the button methods attach a click
 * action that also closes the dialog.
 */
package jp.obririx.swfc;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialogEx extends Dialog
{
	private TextView TitleText = null;
	private TextView MessageText = null;
	private Button OkButton = null;

	public AlertDialogEx(Context context)
	{
		super(context,R.style.Theme_CustomDialog);

		setContentView( R.layout.custom_dialog );

		try
		{
			TitleText   = (TextView)findViewById(R.id.DialogTextTitle);
			MessageText = (TextView)findViewById(R.id.DialogTextMessage);
			OkButton    = (Button) findViewById(R.id.DialogButtonOK);
			
			Resources res = context.getResources();
			Configuration config = res.getConfiguration();
			int txtSize;
			int w_dp = config.smallestScreenWidthDp;

			// A smallest width of 600dp or more gives 24dp text, so 800 gives 24 and 360 gives 14.
			if( w_dp >= 600 )
			{
				txtSize = 24;
			}
			else
			{
				txtSize = 14;
			}
			
			TitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize );
			MessageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize );
			OkButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void setTitle(CharSequence mes)
	{
		// The views stay null if the constructor's lookup threw, which makes these setters no-ops.
		if( TitleText != null )
			TitleText.setText(mes);
	}

	public void setMessage(CharSequence mes)
	{
		if( MessageText != null )
			MessageText.setText(mes);
	}

	public AlertDialogEx setNeutralButton(CharSequence text, final OnClickListener listener)
	{
		if( OkButton != null )
		{
			OkButton.setText(text);

			final AlertDialogEx ex = this;
			OkButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if( listener != null )
						{
							// The button's view id is passed as the which argument. The dialog
							// then closes whether or not a listener was given.
							listener.onClick(ex, R.id.DialogButtonOK);
						}
						ex.dismiss();
					}
				}
			);
		}

		return this;
	}

	public AlertDialogEx setPositiveButton(CharSequence text, final OnClickListener listener)
	{
		// Positive and neutral share the single button, so whichever is set last decides its text
		// and action.
		return setNeutralButton(text, listener);
	}

	public AlertDialogEx create_2()
	{
		return this;
	}
}
