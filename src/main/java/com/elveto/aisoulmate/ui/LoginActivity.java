/*
 * Drives one screen that handles both sign-in and registration by phone number, with sign-in done
 * either by password or by SMS code. The flags isLoginMode and isCodeLogin decide which input
 * groups updateUI shows and which request body doSubmit builds. doRequest then posts that body
 * and, when the response carries a token, stores the token and user on App before opening either
 * gender selection or the main screen. Code sending runs separately through sendCode and a
 * 60-second CountDownTimer. isSubmitting and isSendingCode guard against repeated taps and are
 * changed only through setSubmitLoading and setSendLoading, which keeps the buttons in step with
 * them.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etPhone, etPassword, etCode, etInviteCode;
    private TextView btnSendCode, btnLogin, btnSwitchMode, btnForgotPassword, btnSwitchLoginType;
    private LinearLayout layoutPassword, layoutCode, layoutInviteCode;

    /**
     * When isLoginMode is true the screen signs in, and when false it registers. isCodeLogin only
     * matters in sign-in mode, because registration always shows both the password and code
     * fields.
     */
    private boolean isLoginMode = true;
    private boolean isCodeLogin = false;
    private boolean isSubmitting = false;
    private boolean isSendingCode = false;

    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPhone = findViewById(R.id.et_phone);
        etPassword = findViewById(R.id.et_password);
        etCode = findViewById(R.id.et_code);
        etInviteCode = findViewById(R.id.et_invite_code);
        btnSendCode = findViewById(R.id.btn_send_code);
        btnLogin = findViewById(R.id.btn_login);
        btnSwitchMode = findViewById(R.id.btn_switch_mode);
        btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnSwitchLoginType = findViewById(R.id.btn_switch_login_type);
        layoutPassword = findViewById(R.id.layout_password);
        layoutCode = findViewById(R.id.layout_code);
        layoutInviteCode = findViewById(R.id.layout_invite_code);

        btnSendCode.setOnClickListener(v -> sendCode());
        btnLogin.setOnClickListener(v -> doSubmit());
        btnSwitchMode.setOnClickListener(v -> toggleMode());
        btnForgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        });
        btnSwitchLoginType.setOnClickListener(v -> toggleLoginType());

        // Applies the starting state (sign-in by password) here, so the layout file's own
        // visibility settings don't decide what appears first.
        updateUI();
    }

    private void toggleMode() {
        // Mode changes are blocked while a request is in flight; register mode always needs a code.
        if (isSubmitting) return;
        isLoginMode = !isLoginMode;
        if (!isLoginMode) {
            isCodeLogin = true;
        }
        updateUI();
    }

    /**
     * Does nothing during registration, because that form always needs both a password and a code.
     * It also does nothing while a request is pending.
     */
    private void toggleLoginType() {
        if (isSubmitting || !isLoginMode) return;
        isCodeLogin = !isCodeLogin;
        updateUI();
    }

    /**
     * Rebuilds every label and visibility from the flags alone, so it can run after any flag
     * change without knowing the previous state. The submit button label also reflects
     * isSubmitting.
     */
    private void updateUI() {
        if (isLoginMode) {
            btnLogin.setText(isSubmitting ? "登录中..." : "登录");
            btnSwitchMode.setText("没有账号？立即注册");
            btnForgotPassword.setVisibility(View.VISIBLE);
            layoutInviteCode.setVisibility(View.GONE);

            if (isCodeLogin) {
                layoutPassword.setVisibility(View.GONE);
                layoutCode.setVisibility(View.VISIBLE);
                btnSwitchLoginType.setText("使用密码登录");
            } else {
                layoutPassword.setVisibility(View.VISIBLE);
                layoutCode.setVisibility(View.GONE);
                btnSwitchLoginType.setText("使用验证码登录");
            }
            btnSwitchLoginType.setVisibility(View.VISIBLE);
        } else {
            btnLogin.setText(isSubmitting ? "注册中..." : "注册");
            btnSwitchMode.setText("已有账号？立即登录");
            btnForgotPassword.setVisibility(View.GONE);
            btnSwitchLoginType.setVisibility(View.GONE);

            layoutPassword.setVisibility(View.VISIBLE);
            layoutCode.setVisibility(View.VISIBLE);
            layoutInviteCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isSendingCode stays true from the request until the countdown ends, so a second tap during
     * the call or during the 60 seconds returns at once. On success the flag is not cleared here:
     * startCountDown takes over and clears it in onFinish. On an error callback or a failure
     * building the JSON body, the button is re-enabled straight away.
     */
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
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(LoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
                    startCountDown();
                }

                @Override
                public void onError(String error) {
                    setSendLoading(false);
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            setSendLoading(false);
            Toast.makeText(this, "验证码请求失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling the previous timer first stops two timers from writing the button text at the
     * same time.
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Keep the button disabled while counting down; the sending state is cleared when it finishes.
        btnSendCode.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 59400 ms remaining shows as 59s.
                btnSendCode.setText((millisUntilFinished / 1000) + "s");
            }
            public void onFinish() {
                setSendLoading(false);
                btnSendCode.setText("获取验证码");
            }
        }.start();
    }

    /**
     * Validation failures return before any loading state is set, which leaves the form usable.
     * Sign-in by code adds mode "login" to the body. Registration needs a trimmed password of at
     * least six characters and a code, and sends the invite code only when one was typed.
     */
    private void doSubmit() {
        if (isSubmitting) return;
        String phone = etPhone.getText().toString().trim();
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);

            if (isLoginMode) {
                if (isCodeLogin) {
                    String code = etCode.getText().toString().trim();
                    if (code.isEmpty()) {
                        Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    body.put("code", code);
                    body.put("mode", "login");
                } else {
                    String password = etPassword.getText().toString().trim();
                    if (password.isEmpty()) {
                        Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    body.put("password", password);
                }
                doRequest("/api/auth/login", body);
            } else {
                String password = etPassword.getText().toString().trim();
                String code = etCode.getText().toString().trim();
                if (password.length() < 6) {
                    Toast.makeText(this, "密码至少6位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (code.isEmpty()) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                body.put("password", password);
                body.put("code", code);
                String inviteCode = etInviteCode.getText().toString().trim();
                if (!inviteCode.isEmpty()) {
                    body.put("inviteCode", inviteCode);
                }
                doRequest("/api/auth/register", body);
            }
        } catch (Exception e) {
            // Resets the loading state and the button label in case the exception came after
            // doRequest had already set them.
            setSubmitLoading(false);
            Toast.makeText(this, "\u8BF7\u6C42\u751F\u6210\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the loading state before posting, so the guard at the top of doSubmit blocks double
     * taps while the call is pending.
     */
    private void doRequest(String url, JSONObject body) {
        setSubmitLoading(true);
        ApiClient.post(url, body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String token = json.optString("token", "");
                    // A success response without a token counts as a failure: the user stays on
                    // this screen and the form is re-enabled.
                    if (token.isEmpty()) {
                        setSubmitLoading(false);
                        Toast.makeText(LoginActivity.this, "\u767B\u5F55\u72B6\u6001\u83B7\u53D6\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    App.getInstance().setToken(token);

                    // The user object is optional, so a missing one leaves the stored user JSON as
                    // it was.
                    JSONObject user = json.optJSONObject("user");
                    if (user != null) {
                        App.getInstance().setUserJson(user.toString());
                    }

                    // Without any new-user flag in the response, a registration counts as a new user.
                    boolean isNewUser = json.has("needsGenderSelection")
                            || json.has("isNewUser")
                            || json.has("newUser")
                            ? json.optBoolean("needsGenderSelection", false)
                            || json.optBoolean("isNewUser", false)
                            || json.optBoolean("newUser", false)
                            : !isLoginMode;
                    // Marks gender selection as done only for returning users. For example, a
                    // sign-in response with isNewUser false stores true and opens MainActivity. If
                    // the response has no flag, a registration stores false and opens
                    // GenderSelectActivity.
                    App.getInstance().setGenderSelected(!isNewUser);

                    Intent intent;
                    if (isNewUser) {
                        intent = new Intent(LoginActivity.this, GenderSelectActivity.class);
                    } else {
                        intent = new Intent(LoginActivity.this, MainActivity.class);
                    }
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so pressing back
                    // after success doesn't return to the form.
                    finish();
                } catch (Exception e) {
                    setSubmitLoading(false);
                    Toast.makeText(LoginActivity.this, "\u767B\u5F55\u7ED3\u679C\u89E3\u6790\u5931\u8D25\uFF0C\u8BF7\u91CD\u8BD5", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                setSubmitLoading(false);
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isValidPhone(String phone) {
        // Accepts exactly eleven digits that start with 1. A number with a leading plus and
        // country code fails, and so does a ten-digit number. The input is trimmed before this
        // check, so surrounding spaces don't cause a rejection.
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /**
     * Besides the submit button, this also disables the mode and login-type switches. It then
     * calls updateUI so the button shows the in-progress label.
     */
    private void setSubmitLoading(boolean loading) {
        isSubmitting = loading;
        btnLogin.setEnabled(!loading);
        btnLogin.setAlpha(loading ? 0.65f : 1f);
        btnSwitchMode.setEnabled(!loading);
        btnSwitchLoginType.setEnabled(!loading);
        updateUI();
    }

    /**
     * Sets the button label on both paths, so the same call also serves as the countdown's final
     * state.
     */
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

    @Override
    protected void onDestroy() {
        // Cancelling the timer here stops onTick and onFinish from touching the views of a
        // destroyed activity.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
