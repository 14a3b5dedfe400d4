// Stand-in for the Facebook SDK 3.x LoginButton: a tap signs the stand-in account in at once, as if the login dialog returned OK.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(v -> {
            Session session = Session.getActiveSession();
            if (session == null || session.isClosed()) {
                session = new Session(getContext());
                Session.setActiveSession(session);
            }
            session.logIn(fragment);
        });
    }

    /** The fragment that gets the login dialog's result. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        // the stand-in account grants every permission asked for
    }
}
