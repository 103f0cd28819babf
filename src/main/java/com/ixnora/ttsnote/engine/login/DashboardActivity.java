/*
 * Shows a welcome screen built from the stored session's user and lets the user log out. On create
 * it reads the user from a SessionHandler and shows the full name and session expiry. Logout calls
 * the handler's logout, opens the login screen and finishes this activity so Back does not return
 * to it.
 */
package com.ixnora.ttsnote.engine.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnora.ttsnote.R;

public class DashboardActivity extends AppCompatActivity {

    private SessionHandler session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        session = new SessionHandler(getApplicationContext());

        // The result is dereferenced with no null check, so a stored user must exist before this
        // screen opens.
        User user = session.getUserDetails();

        TextView welcome = findViewById(R.id.welcomeText);
        String welcomeString = "Welcome " + user.getFullName() + ", your session will expire on " + user.getSessionExpiryDate();
        welcome.setText(welcomeString);

        Button logout = findViewById(R.id.btnLogout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is logged out before the login screen starts.
                session.logoutUser(DashboardActivity.this);
                Intent login = new Intent(DashboardActivity.this, LoginActivity.class);
                startActivity(login);
                finish();
            }
        });
    }
}
