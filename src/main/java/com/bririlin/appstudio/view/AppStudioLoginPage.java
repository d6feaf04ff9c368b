/*
 * Login page that sends both forgot-password and register to WebViewActivity with the login
 * service URL. login validates the email and password and passes them to AppStudioLoginHelper.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bririlin.appstudio.R;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.util.AppStudioLoginHelper;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.selvevio.utils.Validation;

public class AppStudioLoginPage extends SubscriptionLoginPage {

	public AppStudioLoginPage(Context context) {
		super(context);
	}

	public AppStudioLoginPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppStudioLoginPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void handleForgotPassword() {
		openWebPage();
	}
	
	@Override
	public void handleRegister() {
		openWebPage();
	}
	
	public void openWebPage() {
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_KEY_URL, getContext().getString(R.string.appstudio_login_service));
		getContext().startActivity(intent);
	}

	@Override
	public void login() {
		dismissKeyboard();
		// When offline, the only effect is that the keyboard is hidden.
		if (OfflineHelper.isOffline() == false)
		{
			String email = mEmailText.getText().toString();
			String password = mPasswordText.getText().toString();
			
			// Email format is checked before the password. On the first failure an error is set on
			// that field and login stops, so the helper is never called with invalid input.
			if (!Validation.isValidEmailFormat(email))
			{
				mEmailText.setError(getContext().getString(R.string.invalid_email_format));
				return;
			} 
			else if (TextUtils.isEmpty(password)) 
			{
				mPasswordText.setError(getContext().getString(R.string.empty_field));
				return;
			}
			
			// The button label switches to the logging-in text just before the helper call starts
			// the login.
			mLoginButton.setText(R.string.logging_in);
			AppStudioLoginHelper.handleAppStudioLogin(email, password, getContext());
		}
	}

}
