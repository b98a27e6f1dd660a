/*
 * Resets a password by phone number. sendCode asks the server for an SMS code and, on success,
 * locks the send button through a 60-second countdown. doReset checks the inputs and posts the
 * phone, code and new password, and the screen closes on success. Two flags stop repeat requests
 * while one is pending. The callbacks update views directly.
 */
package com.elveto.aisoulmate.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText etPhone, etCode, etNewPassword, etConfirmPassword;
    private TextView btnSendCode, btnSubmit;
    /**
     * Cancelled before a new countdown starts and in onDestroy, so no timer keeps writing to the
     * button after the screen is gone.
     */
    private CountDownTimer countDownTimer;
    /**
     * Stays true after a successful send until the countdown finishes, so taps during the
     * countdown are ignored, not only taps while the request runs.
     */
    private boolean isSendingCode = false;
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        etPhone           = findViewById(R.id.et_phone);
        etCode            = findViewById(R.id.et_code);
        etNewPassword     = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnSendCode       = findViewById(R.id.btn_send_code);
        btnSubmit         = findViewById(R.id.btn_submit);

        btnSendCode.setOnClickListener(v -> sendCode());
        btnSubmit.setOnClickListener(v -> doReset());
    }

    private void sendCode() {
        if (isSendingCode) return;
        String phone = etPhone.getText().toString().trim();
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        setSendLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            ApiClient.post("/api/auth/send-code", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(String response) {
                    Toast.makeText(ForgotPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    // The loading state is not cleared here; the countdown keeps the button
                    // disabled and clears it in onFinish.
                    startCountDown();
                }
                @Override public void onError(String error) {
                    setSendLoading(false);
                    Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            setSendLoading(false);
            Toast.makeText(this, "验证码请求失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void startCountDown() {
        if (countDownTimer != null) countDownTimer.cancel();
        btnSendCode.setEnabled(false);
        // 60 seconds with 1-second ticks; integer division floors, so 59400 ms remaining shows
        // "59s".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override public void onTick(long ms) {
                btnSendCode.setText((ms / 1000) + "s");
            }
            @Override public void onFinish() {
                // Clears the flag and enables the button again.
                setSendLoading(false);
                btnSendCode.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Checks run in order and the first failure shows its message and stops. Passwords are trimmed
     * first, so "  abcde " counts as 5 characters and is rejected.
     */
    private void doReset() {
        if (isSubmitting) return;
        String phone   = etPhone.getText().toString().trim();
        String code    = etCode.getText().toString().trim();
        String newPass = etNewPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();

        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show(); return;
        }
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show(); return;
        }
        if (newPass.length() < 6) {
            Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show(); return;
        }
        if (!newPass.equals(confirm)) {
            Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show(); return;
        }

        setSubmitLoading(true);
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("code", code);
            body.put("newPassword", newPass);

            ApiClient.post("/api/auth/forgot-password", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(String response) {
                    Toast.makeText(ForgotPasswordActivity.this, "密码重置成功，请重新登录", Toast.LENGTH_LONG).show();
                    finish();
                }
                @Override public void onError(String error) {
                    setSubmitLoading(false);
                    Toast.makeText(ForgotPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            setSubmitLoading(false);
            Toast.makeText(this, "重置请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isValidPhone(String phone) {
        // The whole string must be 11 digits starting with 1: "13800000000" passes, while 10 or 12
        // digits or any other first digit fails.
        return phone != null && phone.matches("^1\\d{10}$");
    }

    private void setSendLoading(boolean loading) {
        isSendingCode = loading;
        btnSendCode.setEnabled(!loading);
        btnSendCode.setAlpha(loading ? 0.65f : 1f);
        if (loading) {
            btnSendCode.setText("发送中...");
        } else {
            btnSendCode.setText("获取验证码");
        }
    }

    /**
     * Blocks repeat submits and changes the button label while the reset request is pending.
     */
    private void setSubmitLoading(boolean loading) {
        isSubmitting = loading;
        btnSubmit.setEnabled(!loading);
        btnSubmit.setAlpha(loading ? 0.65f : 1f);
        btnSubmit.setText(loading ? "重置中..." : "重置密码");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) countDownTimer.cancel();
    }
}
