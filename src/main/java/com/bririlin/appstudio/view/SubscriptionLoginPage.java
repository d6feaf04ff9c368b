/*
 * Connects the controls of an inflated login form to overridable hooks, and listens on the app's
 * event centre for login results while the view is attached to a window. The login button must be
 * in the layout, because it is used without a null check. The forgot-password, register and
 * skip-to-store views are optional and are wired only when found. A successful login and the skip
 * button both lead to openIssueManager, which starts the issue manager and closes the activity.
 * The base login() only hides the keyboard, so a subclass must send the credentials.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.AppStudioLoginHelper;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Login form inflated from XML (ids login_email, login_password, login_button,
 * login_forgot_password, login_register and, on the welcome page, login_skip_to_store). Its
 * controls call the overridable login(), handleForgotPassword(), handleRegister(); a login result
 * reported on the event centre calls handleLoginSuccess() or handleLoginFailure(String).
 */
public class SubscriptionLoginPage extends LinearLayout {

    protected EditText mEmailText;
    protected EditText mPasswordText;
    protected TextView mLoginButton;
    protected View mForgotPasswordView;
    protected View mRegisterView;
    protected View mSkipToStoreButton;

    /**
     * The listener is registered only for the success and failure types, so any event that is not
     * a failure is handled as a success.
     */
    private final EventListener mLoginListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            if (event.isType(AppStudioLoginHelper.EVENT_LOGIN_FAILURE)) {
                handleLoginFailure(event.getStringProperty(AppStudioLoginHelper.KEY_MESSAGE));
            } else {
                handleLoginSuccess();
            }
        }
    };

    public SubscriptionLoginPage(Context context) {
        super(context);
    }

    public SubscriptionLoginPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionLoginPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEmailText = (EditText) findViewById(R.id.login_email);
        mPasswordText = (EditText) findViewById(R.id.login_password);
        // This view is dereferenced on the next statement without a check, so a layout without
        // login_button throws a NullPointerException here.
        mLoginButton = (TextView) findViewById(R.id.login_button);
        mForgotPasswordView = findViewById(R.id.login_forgot_password);
        mRegisterView = findViewById(R.id.login_register);
        mSkipToStoreButton = findViewById(R.id.login_skip_to_store);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        if (mForgotPasswordView != null) {
            mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleForgotPassword();
                }
            });
        }
        if (mRegisterView != null) {
            mRegisterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRegister();
                }
            });
        }
        // This runs last, so a subclass override finds every field already looked up.
        setSkipToStoreButton();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment and matched in onDetachedFromWindow. A view that is
        // detached and attached again registers again.
        AppStudioCore.getEventCentre().registerEventListener(mLoginListener, AppStudioLoginHelper.EVENT_LOGIN_SUCCESS,
                AppStudioLoginHelper.EVENT_LOGIN_FAILURE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the super call, so its handlers no longer run for this
        // detached form.
        AppStudioCore.getEventCentre().unregisterEventListener(mLoginListener);
        super.onDetachedFromWindow();
    }

    /** Sends the entered credentials; this base has no login service and only hides the keyboard. */
    public void login() {
        dismissKeyboard();
    }

    /**
     * This is an empty hook, so in the base class a tap on forgot-password does nothing.
     */
    public void handleForgotPassword() {
    }

    /**
     * This is an empty hook, so in the base class a tap on register does nothing.
     */
    public void handleRegister() {
    }

    /**
     * Shows the skip-to-store button (when the layout has one), which opens the issue manager.
     */
    public void setSkipToStoreButton() {
        if (mSkipToStoreButton != null) {
            mSkipToStoreButton.setVisibility(VISIBLE);
            mSkipToStoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIssueManager();
                }
            });
        }
    }

    /**
     * After a login the welcome page goes on to the issue manager.
     */
    public void handleLoginSuccess() {
        openIssueManager();
    }

    /**
     * A login attempt failed: restores the button label and shows aMessage.
     */
    public void handleLoginFailure(String aMessage) {
        mLoginButton.setText(R.string.log_in);
        // A null message resets the label but shows no toast.
        if (aMessage != null) {
            Toast.makeText(getContext(), aMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the issue manager and closes the hosting activity.
     */
    protected void openIssueManager() {
        Context context = getContext();
        context.startActivity(new Intent(context, AppStudioCore.getInstance().getIssueManagerActivityClass()));
        // finish() is called only when the context is an Activity. From any other context the
        // issue manager is started and nothing is closed.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    protected void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the hide call is guarded. Flag 0 hides the keyboard
        // without any hide conditions.
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
