/*
 * Robolectric tests for the account screens, run against StubServer. Each test makes fresh phone
 * numbers with newPhone. It either creates users on the server or stores a token directly with
 * signIn. Then it types into fields, clicks, and waits for a toast or a started activity, because
 * replies arrive from OkHttp threads. Outcomes are checked on both sides: App's stored flags and
 * user JSON, and the server's points, gender and accepted password. The helpers at the bottom read
 * SMS codes from the server once the countdown shows, and wait for a new toast rather than any
 * toast.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.directCall;
import static com.elveto.aisoulmate.AppTestSupport.follow;
import static com.elveto.aisoulmate.AppTestSupport.fromSettings;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.newPhone;
import static com.elveto.aisoulmate.AppTestSupport.nextStarted;
import static com.elveto.aisoulmate.AppTestSupport.routeFromSplash;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.signIn;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.elveto.aisoulmate.ui.ChangePasswordActivity;
import com.elveto.aisoulmate.ui.ForgotPasswordActivity;
import com.elveto.aisoulmate.ui.GenderSelectActivity;
import com.elveto.aisoulmate.ui.LoginActivity;
import com.elveto.aisoulmate.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2 register, J3 log in, J4 forgot password, J5 gender choice, J29 change password, and their input rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport.AppTest {

    /**
     * Fetches the StubServer before each test, ahead of any screen that calls the API.
     */
    @Before
    public void startServer() {
        server();
    }

    @Test
    public void registerWithCodeAndInviteCodeOpensGenderChoiceAndCreditsInviter() throws Exception {
        // The inviter's points are read before registration, so the credit can be checked as an
        // increase rather than a fixed amount.
        String inviter = newPhone();
        server().createUser(inviter, "secret123");
        int inviterPoints = server().points(inviter);
        LoginActivity login = openLogin();
        // Switching to registration mode relabels the main button to 注册 and reveals the
        // invite-code field.
        click(login, R.id.btn_switch_mode);
        assertEquals("注册", text(login, R.id.btn_login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_invite_code).getVisibility());

        String phone = newPhone();
        type(login, R.id.et_code, sendCode(login, phone));
        type(login, R.id.et_password, "abc123");
        type(login, R.id.et_invite_code, "NOPE00");
        // An unknown invite code is refused with a toast, and no screen is started.
        assertEquals("邀请码无效", toastOf(() -> click(login, R.id.btn_login)));
        // The refused invite code left the SMS code usable.
        type(login, R.id.et_invite_code, server().user(inviter).getString("inviteCode"));
        // Resubmits without asking for a new SMS code, which proves the refused attempt did not
        // use up the code.
        click(login, R.id.btn_login);

        assertEquals(GenderSelectActivity.class.getName(), started(login));
        // Login must finish itself, or Back would return to it after registration.
        assertTrue(login.isFinishing());
        assertFalse(App.getInstance().hasSelectedGender());
        assertTrue(App.getInstance().getUserJson().contains(phone));
        assertTrue(server().points(inviter) > inviterPoints);
        // The new user's balance must be above 100 after registering with an invite code.
        assertTrue(server().points(phone) > 100);
    }

    @Test
    public void logInByPasswordAndByCodeOpensMain() throws Exception {
        String phone = newPhone();
        String token = server().createUser(phone, "secret123");
        // Setting a gender through the API first makes login route to MainActivity instead of
        // gender selection.
        assertEquals(200, call("PUT", "/api/me", new JSONObject().put("gender", "male"), token));

        LoginActivity login = openLogin();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, "secret123");
        click(login, R.id.btn_login);
        assertEquals(MainActivity.class.getName(), started(login));
        assertTrue(App.getInstance().hasSelectedGender());

        // After logout a fresh LoginActivity is built directly, because routing from the splash
        // would also work but is not under test here.
        App.getInstance().logout();
        LoginActivity byCode = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(byCode, R.id.btn_switch_login_type);
        // Code login hides the password field entirely; only the phone number and SMS code are
        // used.
        assertEquals(View.GONE, byCode.findViewById(R.id.layout_password).getVisibility());
        type(byCode, R.id.et_code, sendCode(byCode, phone));
        click(byCode, R.id.btn_login);
        assertEquals(MainActivity.class.getName(), started(byCode));
        assertTrue(App.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordSetsANewOneForLogin() {
        String phone = newPhone();
        server().createUser(phone, "secret123");
        LoginActivity login = openLogin();
        click(login, R.id.btn_forgot_password);
        // follow() builds the screen that login asked for, as the system would.
        ForgotPasswordActivity forgot = follow(login);
        type(forgot, R.id.et_code, sendCode(forgot, phone));
        type(forgot, R.id.et_new_password, "newpass1");
        type(forgot, R.id.et_confirm_password, "newpass1");
        click(forgot, R.id.btn_submit);
        // The reset reply comes from an OkHttp thread, so the test waits until the screen finishes
        // before reading the toast.
        idleUntil(forgot::isFinishing);
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_phone, phone);
        type(login, R.id.et_password, "secret123");
        assertEquals("密码错误", toastOf(() -> click(login, R.id.btn_login)));
        assertNull(shadowOf(login).peekNextStartedActivity());
        type(login, R.id.et_password, "newpass1");
        click(login, R.id.btn_login);
        // This lands on gender selection rather than main, because createUser never set a gender
        // for this user.
        assertEquals(GenderSelectActivity.class.getName(), started(login));
    }

    @Test
    public void genderChoiceIsStoredAndSkipAlsoOpensMain() throws Exception {
        String phone = newPhone();
        // signIn with genderChosen false stores a token but no gender, so the splash routes to
        // GenderSelectActivity.
        signIn(phone, false);
        GenderSelectActivity gender = (GenderSelectActivity) routeFromSplash();
        click(gender, R.id.btn_female);
        assertEquals(MainActivity.class.getName(), started(gender));
        // The choice is stored on the server, in App's flag, and in the locally cached user JSON.
        assertEquals("female", server().user(phone).getString("gender"));
        assertTrue(App.getInstance().hasSelectedGender());
        assertEquals("female", new JSONObject(App.getInstance().getUserJson()).getString("gender"));

        String other = newPhone();
        signIn(other, false);
        // Built directly instead of through the splash; the token of the second user is already
        // stored by signIn.
        GenderSelectActivity skip = Robolectric.buildActivity(GenderSelectActivity.class).setup().get();
        click(skip, R.id.btn_skip);
        assertEquals(MainActivity.class.getName(), started(skip));
        assertTrue(App.getInstance().hasSelectedGender());
        // Skipping sets only the local flag; the server's gender stays the empty string.
        assertEquals("", server().user(other).getString("gender"));
    }

    @Test
    public void changePasswordFromMeSettingsChecksTheOldOne() throws Exception {
        String phone = newPhone();
        signIn(phone, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fromSettings opens the Me tab, taps settings and picks the 修改密码 entry in the dialog.
        ChangePasswordActivity change = fromSettings(main, "修改密码");

        type(change, R.id.et_old_password, "wrong99");
        type(change, R.id.et_new_password, "newpass1");
        type(change, R.id.et_confirm_password, "newpass1");
        // A wrong old password gives a toast and, per the next check, leaves the screen open.
        assertEquals("原密码错误", toastOf(() -> click(change, R.id.btn_submit)));
        assertFalse(change.isFinishing());
        type(change, R.id.et_old_password, "secret123");
        click(change, R.id.btn_submit);
        idleUntil(change::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // Checked with direct calls that bypass the app: the new password logs in with 200, and
        // the old one is refused with 400.
        assertEquals(200, call("POST", "/api/auth/login", new JSONObject().put("phone", phone).put("password", "newpass1"), null));
        assertEquals(400, call("POST", "/api/auth/login", new JSONObject().put("phone", phone).put("password", "secret123"), null));
    }

    @Test
    public void loginScreenRefusesBadInputAndShowsServerRefusals() {
        String phone = newPhone();
        server().createUser(phone, "secret123");
        LoginActivity login = openLogin();
        // Seven digits are refused by both send-code and login before anything reaches the server.
        type(login, R.id.et_phone, "1381234");
        assertEquals("请输入正确的手机号", toastOf(() -> click(login, R.id.btn_send_code)));
        assertEquals("请输入正确的手机号", toastOf(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_phone, phone);
        assertEquals("请输入密码", toastOf(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_password, "wrong99");
        assertEquals("密码错误", toastOf(() -> click(login, R.id.btn_login)));
        // Only the phone changes, so the same password now hits an unregistered number.
        type(login, R.id.et_phone, newPhone());
        assertEquals("该手机号未注册，请先注册", toastOf(() -> click(login, R.id.btn_login)));

        type(login, R.id.et_phone, phone);
        click(login, R.id.btn_switch_login_type);
        // In code mode an empty code is the first thing refused.
        assertEquals("请输入验证码", toastOf(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_code, "000000");
        assertEquals("验证码错误", toastOf(() -> click(login, R.id.btn_login)));

        click(login, R.id.btn_switch_mode);
        String fresh = newPhone();
        type(login, R.id.et_phone, fresh);
        // Clears the code typed in code mode, so registration checks start from an empty code.
        type(login, R.id.et_code, "");
        type(login, R.id.et_password, "12345");
        // A 5-character password is refused before the missing code, so the password length is
        // checked first.
        assertEquals("密码至少6位", toastOf(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_password, "abcdef");
        assertEquals("请输入验证码", toastOf(() -> click(login, R.id.btn_login)));
        String code = sendCode(login, fresh);
        // Types a code that is sure to differ from the real one: 111111 if the server sent 000000,
        // else 000000.
        type(login, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", toastOf(() -> click(login, R.id.btn_login)));
        type(login, R.id.et_code, code);
        type(login, R.id.et_invite_code, "NOCODE");
        assertEquals("邀请码无效", toastOf(() -> click(login, R.id.btn_login)));
        // None of the refused attempts started a screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void passwordScreensRefuseBadInput() {
        String phone = newPhone();
        signIn(phone, true);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Ten digits starting with 2 are refused as a phone number.
        type(forgot, R.id.et_phone, "2381234567");
        assertEquals("请输入正确的手机号", toastOf(() -> click(forgot, R.id.btn_submit)));
        type(forgot, R.id.et_phone, phone);
        assertEquals("请输入验证码", toastOf(() -> click(forgot, R.id.btn_submit)));
        type(forgot, R.id.et_code, "000000");
        type(forgot, R.id.et_new_password, "12345");
        assertEquals("密码至少6位", toastOf(() -> click(forgot, R.id.btn_submit)));
        type(forgot, R.id.et_new_password, "abcdef");
        type(forgot, R.id.et_confirm_password, "abcdeg");
        assertEquals("两次密码不一致", toastOf(() -> click(forgot, R.id.btn_submit)));
        type(forgot, R.id.et_confirm_password, "abcdef");
        // All local checks pass here, so 000000 is refused as a wrong code only when it is checked
        // against the code that was sent.
        assertEquals("验证码错误", toastOf(() -> click(forgot, R.id.btn_submit)));
        assertFalse(forgot.isFinishing());

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.et_old_password, "secret123");
        type(change, R.id.et_new_password, "12345");
        // Change password checks in this order: new length, then confirmation, then new equal to
        // old.
        assertEquals("新密码至少6位", toastOf(() -> click(change, R.id.btn_submit)));
        type(change, R.id.et_new_password, "secret123");
        type(change, R.id.et_confirm_password, "secret124");
        assertEquals("两次密码不一致", toastOf(() -> click(change, R.id.btn_submit)));
        type(change, R.id.et_confirm_password, "secret123");
        assertEquals("新密码不能和当前密码相同", toastOf(() -> click(change, R.id.btn_submit)));
        assertFalse(change.isFinishing());
    }

    // ---------- steps ----------

    private static LoginActivity openLogin() {
        // The cast holds only when no token is stored, since otherwise the splash routes
        // elsewhere.
        return (LoginActivity) routeFromSplash();
    }

    /** Taps "get code" for the phone; returns the code once the countdown shows on the button. */
    private static String sendCode(Activity screen, String phone) {
        type(screen, R.id.et_phone, phone);
        click(screen, R.id.btn_send_code);
        // Waits until the button shows a countdown such as 60s, which means the server accepted
        // the request; the button must then be disabled.
        idleUntil(() -> text(screen, R.id.btn_send_code).matches("\\d+s"));
        assertFalse(screen.findViewById(R.id.btn_send_code).isEnabled());
        return server().lastCode(phone);
    }

    /** Class name of the screen the activity starts, once it does. */
    private static String started(Activity from) {
        // Waits for the started intent and consumes it, so a later peek on the same activity sees
        // only newer starts.
        return nextStarted(from).getComponent().getClassName();
    }

    private static String toastOf(Runnable action) {
        // Counting the toasts first means an earlier toast with the same text cannot satisfy the
        // wait; only a toast shown by this action can.
        int shown = ShadowToast.shownToastCount();
        action.run();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A direct call to the stand-in, for setup and for checking which password it accepts. */
    private static int call(String method, String path, JSONObject body, String token) throws Exception {
        // Only the status code is kept; the body is dropped.
        return directCall(method, path, token, body).code;
    }
}
