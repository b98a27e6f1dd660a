/*
 * Lets a signed-in user change their password: doChange checks the three fields locally, then
 * posts the old and new passwords to /api/me/change-password and closes the screen on success.
 * setSubmitLoading sets isSubmitting, which keeps a second tap from sending another request while
 * one is pending.
 */
package com.elveto.aisoulmate.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText etOldPassword, etNewPassword, etConfirmPassword;
    private TextView btnSubmit;
    /**
     * True while a request is pending; only an error clears it, since success closes the activity.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> doChange());
    }

    private void doChange() {
        if (isSubmitting) return;

        String oldPwd = etOldPassword.getText().toString().trim();
        String newPwd = etNewPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();

        // Checks run in order on trimmed text: at least 6 characters, a matching confirmation, and
        // a new password different from the old one. An empty old password skips the last check
        // and is sent as "".
        if (newPwd.length() < 6) {
            Toast.makeText(this, "新密码至少6位", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPwd.equals(confirm)) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!oldPwd.isEmpty() && oldPwd.equals(newPwd)) {
            Toast.makeText(this, "新密码不能和当前密码相同", Toast.LENGTH_SHORT).show();
            return;
        }

        setSubmitLoading(true);
        try {
            JSONObject payload = new JSONObject();
            payload.put("oldPassword", oldPwd);
            payload.put("newPassword", newPwd);

            ApiClient.post("/api/me/change-password", payload, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onError(String error) {
                    setSubmitLoading(false);
                    Toast.makeText(ChangePasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Reached only if building the payload fails, so the button is re-enabled before the
            // message.
            setSubmitLoading(false);
            Toast.makeText(this, "修改请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the button and dims it to 0.65 alpha while loading, then restores its text, state
     * and opacity.
     */
    private void setSubmitLoading(boolean loading) {
        isSubmitting = loading;
        btnSubmit.setEnabled(!loading);
        btnSubmit.setAlpha(loading ? 0.65f : 1.0f);
        btnSubmit.setText(loading ? "修改中..." : "确认修改");
    }
}
