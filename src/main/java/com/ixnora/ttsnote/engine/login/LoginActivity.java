package com.ixnora.ttsnote.engine.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.web.HttpTools;

import java.security.SecureRandom;

/**
 * Logs in to the app's account server with an email and password, or registers an email once the
 * code mailed to it is typed back. HttpTools broadcasts "action_qq_login_success" when the server
 * accepts the login; the session then starts and the dashboard opens. A refused login changes
 * nothing.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mEmail;
    private EditText mPassword;
    private EditText mRegisterEmail;
    private EditText mRegisterName;
    private EditText mCode;
    /** The code mailed and the address it went to. */
    private String mSentCode;
    private String mSentEmail;
    /** The user of the login under way. */
    private String mUserEmail;
    private String mUserName;

    private final BroadcastReceiver mLoggedIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new SessionHandler(getApplicationContext()).loginUser(mUserEmail, mUserName, 0);
            startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        mEmail = findViewById(R.id.login_email);
        mPassword = findViewById(R.id.login_password);
        mRegisterEmail = findViewById(R.id.register_email);
        mRegisterName = findViewById(R.id.register_name);
        mCode = findViewById(R.id.register_code);
        IntentFilter loggedIn = new IntentFilter("action_qq_login_success");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mLoggedIn, loggedIn, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mLoggedIn, loggedIn);
        }

        findViewById(R.id.btn_login).setOnClickListener(v -> {
            mUserEmail = text(mEmail);
            mUserName = mUserEmail;
            HttpTools.login(this, mUserEmail, text(mPassword));
        });
        findViewById(R.id.btn_send_code).setOnClickListener(v -> {
            final String email = text(mRegisterEmail);
            final String code = String.format("%06d", new SecureRandom().nextInt(1000000));
            mSentEmail = email;
            mSentCode = code;
            // The request blocks, so it goes off the main thread.
            new Thread(() -> HttpTools.SendVerifyCode(email, code)).start();
            CommonTools.showToast(getString(R.string.account_code_sent));
        });
        findViewById(R.id.btn_register).setOnClickListener(v -> {
            String email = text(mRegisterEmail);
            if (mSentCode == null || !mSentCode.equals(text(mCode)) || !email.equals(mSentEmail)) {
                CommonTools.showToast(getString(R.string.account_code_wrong));
                return;
            }
            mUserEmail = email;
            mUserName = text(mRegisterName);
            HttpTools.RegisteAndLogin(this, mUserEmail, mUserName);
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLoggedIn);
        super.onDestroy();
    }

    private static String text(EditText edit) {
        return edit.getText().toString().trim();
    }
}
