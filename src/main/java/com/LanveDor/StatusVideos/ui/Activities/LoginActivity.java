/*
 * Signs a person in from an account id typed on one screen. The id is trimmed, so input made only
 * of spaces is refused with a toast; otherwise both keys are stored and the activity finishes,
 * returning to whatever started it. MainActivity then asks the Follow page to check the login
 * again when it resumes.
 */
package com.LanveDor.StatusVideos.ui.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.LanveDor.StatusVideos.R;
import com.LanveDor.StatusVideos.storage.Preferences;

/**
 * Stand-in for the sign-in service, which is not rebuilt here: the person gives an account id,
 * which is stored as the signed-in user (LOGGED "TRUE", ID_USER), and the screen returns. An empty
 * id is refused.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText accountId = findViewById(R.id.edit_text_account_id);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = accountId.getText().toString().trim();
                if (id.isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.account_id_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Preferences preferences = new Preferences(getApplicationContext());
                // The trimmed text is what is kept, so " 3 " is stored as "3" and later sent as
                // user=3.
                preferences.setString("ID_USER", id);
                preferences.setString("LOGGED", "TRUE");
                finish();
            }
        });
    }
}
