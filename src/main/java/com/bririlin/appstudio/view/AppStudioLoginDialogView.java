/*
 * Shows the login page inside an AlertDialog. showAlertDialog creates and shows the dialog from a
 * builder and keeps it, and a successful login dismisses the dialog if it is still showing. The
 * skip-to-store button hook does nothing in this variant.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class AppStudioLoginDialogView extends AppStudioLoginPage{

	private AlertDialog mAlertDialog;
	
	public AppStudioLoginDialogView(Context context) {
		super(context);
	}
	
	public AppStudioLoginDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AppStudioLoginDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setSkipToStoreButton()
	{
		
	}
	
	@Override
	public void handleLoginSuccess() {
		// Any error while dismissing is logged and swallowed. The finally block clears the
		// reference either way, so a later success cannot dismiss the same dialog again.
		try
		{
			if (mAlertDialog != null && mAlertDialog.isShowing()) 
			{
				mAlertDialog.dismiss();
			}
		}
		catch(Exception e) 
		{
			Log.i("Error", e.toString());
		}
		finally
		{
			mAlertDialog = null;
		}
	}	
	
	public void showAlertDialog(AlertDialog.Builder builder) {
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}	
}
