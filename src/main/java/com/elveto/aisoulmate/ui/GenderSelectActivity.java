/*
 * Asks a new user for a gender and saves the choice to the server profile at /api/me, storing the
 * returned user data when the request succeeds. Every path marks gender as selected in App and
 * opens the main screen, whether the save works, fails or is skipped.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import org.json.JSONObject;

public class GenderSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_select);

        findViewById(R.id.btn_male).setOnClickListener(v  -> selectGender("male"));
        findViewById(R.id.btn_female).setOnClickListener(v -> selectGender("female"));
        findViewById(R.id.btn_skip).setOnClickListener(v  -> {
            App.getInstance().setGenderSelected(true);
            goToMain();
        });
    }

    private void selectGender(String gender) {
        try {
            JSONObject body = new JSONObject();
            body.put("gender", gender);
            ApiClient.put("/api/me", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(String response) {
                    // The updated user data from the server becomes the app's cached user; if
                    // storing it fails, navigation still goes ahead.
                    try { App.getInstance().setUserJson(response); } catch (Exception ignored) {}
                    App.getInstance().setGenderSelected(true);
                    runOnUiThread(GenderSelectActivity.this::goToMain);
                }
                @Override public void onError(String error) {
                    // The gender is marked selected even when the server update fails, so the user
                    // still moves on.
                    App.getInstance().setGenderSelected(true);
                    runOnUiThread(() -> {
                        Toast.makeText(GenderSelectActivity.this,
                            "设置失败，可稍后修改", Toast.LENGTH_SHORT).show();
                        goToMain();
                    });
                }
            });
        } catch (Exception e) { goToMain(); }
    }

    /**
     * Finishing removes this screen, so Back from the main screen does not return here.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
