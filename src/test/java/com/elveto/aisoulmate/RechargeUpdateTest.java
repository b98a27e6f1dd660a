/*
 * Tests recharge through a stubbed Alipay answer, the orders list, the profile detail screens and
 * the in-app update download, each starting from a freshly signed-in user. PayTaskAnswer decides
 * what the pay step reports, and the @After method sets it back to "6001", the answer under which
 * the first test expects the cancelled-payment toast. Tests that change server config go through
 * setConfig, which keeps the first earlier value for each key in configBefore so restore can put
 * every changed key back after the test. The step helpers open a screen and wait until its data
 * has loaded before returning it.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.clickText;
import static com.elveto.aisoulmate.AppTestSupport.dialogTitled;
import static com.elveto.aisoulmate.AppTestSupport.follow;
import static com.elveto.aisoulmate.AppTestSupport.fromMe;
import static com.elveto.aisoulmate.AppTestSupport.fromSettings;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.layout;
import static com.elveto.aisoulmate.AppTestSupport.newPhone;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.signIn;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.texts;
import static com.elveto.aisoulmate.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTaskAnswer;
import com.elveto.aisoulmate.ui.MainActivity;
import com.elveto.aisoulmate.ui.OrdersActivity;
import com.elveto.aisoulmate.ui.ProfileDetailActivity;
import com.elveto.aisoulmate.ui.RechargeActivity;
import com.elveto.aisoulmate.ui.UpdateActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J26 recharge and orders, J27 profile detail, J28 update download and install. */
@RunWith(RobolectricTestRunner.class)
public class RechargeUpdateTest extends AppTestSupport.AppTest {
    /**
     * Server config values from before each test, keyed by setting in the order they were first
     * changed; only the first value per key is kept, so a key set twice is still restored to its
     * value from before the test.
     */
    private final Map<String, Object> configBefore = new LinkedHashMap<>();

    @Before
    public void startServer() {
        // Touches the shared server before each test so it is running by the time signIn or
        // setConfig use it.
        server();
    }

    @After
    public void restore() {
        // paidAnswerFromAlipayShowsSuccessAndLeadsToOrders sets 9000, so the answer the
        // cancelled-payment test relies on is put back after every test.
        PayTaskAnswer.set("6001");
        // Replays the saved values; when no test called setConfig the map is empty and nothing
        // changes.
        configBefore.forEach((key, value) -> server().setConfig(key, value));
    }

    @Test
    public void rechargeOrderStaysPendingUntilTheServerMarksItPaid() throws Exception {
        String phone = newPhone();
        RechargeActivity recharge = openRecharge(phone);
        // The summary counts 3 membership plans and 4 points plans.
        assertTrue(text(recharge, R.id.tv_recharge_summary).startsWith("会员套餐 3 个 · 积分套餐 4 个"));
        assertTrue(texts(recharge.findViewById(R.id.rv_plans)).contains("30 天会员"));
        payFirstPlan(recharge);
        // Under the default pay answer, payment comes back cancelled and the order is left for the
        // orders page.
        waitForToast("已取消支付，可在订单页重新查看状态");

        OrdersActivity orders = openOrders(recharge);
        RecyclerView rows = orders.findViewById(R.id.rv_orders);
        // The first row, the order just placed, is still pending.
        assertEquals("待支付", text(rows.getChildAt(0), R.id.tv_order_status));
        rows.getChildAt(0).performClick();
        // The order id is read from the detail dialog's text: the group captures the run of word
        // characters after the label, and markOrderPaid later takes it.
        Matcher id = Pattern.compile("订单号：(\\w+)").matcher(texts(dialogTitled("订单详情").getWindow().getDecorView()));
        assertTrue(id.find());
        // A cancelled payment must not grant VIP.
        assertFalse(server().user(phone).getBoolean("isVip"));

        // The server marks the order paid with no client pay step; the orders page, opened again,
        // must then show it paid, and the user must now be VIP.
        server().markOrderPaid(id.group(1));
        orders = openOrders(recharge);
        rows = orders.findViewById(R.id.rv_orders);
        assertEquals("已支付", text(rows.getChildAt(0), R.id.tv_order_status));
        assertTrue(server().user(phone).getBoolean("isVip"));
        // The app's cached user JSON catches up asynchronously, so the test waits until it carries
        // isVip true.
        idleUntil(() -> App.getInstance().getUserJson().contains("\"isVip\":true"));
    }

    @Test
    public void paidAnswerFromAlipayShowsSuccessAndLeadsToOrders() {
        // With 9000 the pay step reports success, and the success dialog's button must lead to
        // OrdersActivity.
        PayTaskAnswer.set("9000");
        RechargeActivity recharge = openRecharge(newPhone());
        payFirstPlan(recharge);
        clickText(dialogTitled("支付提交成功").getWindow().getDecorView(), "查看订单");
        assertEquals(OrdersActivity.class.getName(), shadowOf(recharge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileDetailShowsSystemGrowthAndAccount() throws Exception {
        String phone = newPhone();
        signIn(phone, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fromSettings opens a detail screen by its settings entry, and loaded waits until its
        // primary button shows.
        ProfileDetailActivity system = loaded(fromSettings(main, "系统同步"));
        String shown = texts(system.getWindow().getDecorView());
        // The screen text is the assertion message, so a failure prints what the screen showed.
        assertTrue(shown, shown.contains("发现新安装包") && shown.contains("V1.35（可更新）"));
        assertEquals("下载最新安装包", text(system, R.id.btn_primary_action));

        // After setVip, the growth screen, opened fresh, shows the VIP profile with an expiry
        // line.
        server().setVip(phone, true);
        ProfileDetailActivity growth = loaded(fromSettings(main, "成长状态"));
        assertEquals("VIP 成长档案", text(growth, R.id.tv_summary_title));
        assertTrue(texts(growth.findViewById(R.id.detail_container)).contains("VIP 到期 "));

        ProfileDetailActivity account = loaded(fromSettings(main, "账号信息"));
        String inviteCode = server().user(phone).getString("inviteCode");
        // The account section lists the phone, then the invite code label and the code, one per
        // line.
        assertTrue(texts(account.findViewById(R.id.detail_container)).contains(phone + "\n邀请码\n" + inviteCode));
        clickText(account.getWindow().getDecorView(), "复制邀请码");
        ClipboardManager clipboard = (ClipboardManager) account.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(inviteCode, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying shows a toast as well as filling the clipboard.
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadsVerifiedApkAndStartsInstall() {
        signIn(newPhone(), true);
        // The update screen is reached from a system detail screen opened with mode system.
        UpdateActivity update = openUpdate(detail("system"));
        assertEquals("发现新版本 V1.35", text(update, R.id.tv_update_title));
        assertEquals("下载并安装最新版本", text(update, R.id.btn_download));
        update.findViewById(R.id.btn_download).performClick();
        // idleUntil allows up to 60 000 ms here for the download to report done.
        idleUntil(() -> "下载完成".equals(text(update, R.id.tv_download_state)), 60_000);
        assertTrue(text(update, R.id.tv_download_progress).contains("SHA256 校验通过"));
        // More than 1 MiB (1 048 576 bytes) must have been written to the downloads file.
        assertTrue(apkFile(update).length() > 1024 * 1024);

        // The first install attempt, without permission to install unknown apps, asks for it and
        // sends the user to that settings screen.
        clickText(dialogTitled("下载完成").getWindow().getDecorView(), "立即安装");
        clickText(dialogTitled("需要安装权限").getWindow().getDecorView(), "去设置");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(update).getNextStartedActivity().getAction());
        // With the permission granted in the shadow package manager, tapping the same button
        // starts the installer straight away.
        shadowOf(update.getPackageManager()).setCanRequestPackageInstalls(true);
        update.findViewById(R.id.btn_download).performClick();
        // The installer gets a URI from the app's FileProvider authority with read permission
        // granted on it.
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.elveto.aisoulmate.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkWithWrongHashIsRefusedAndBrowserOffered() throws Exception {
        // The advertised hash is 64 hex characters, the length of a SHA-256 digest, but does not
        // match the downloaded bytes, so verification must fail.
        setConfig("apk", new JSONObject().put("exists", true).put("sizeMb", "1.50").put("sha256", "ab".repeat(32)));
        signIn(newPhone(), true);
        UpdateActivity update = openUpdate(detail("system"));
        update.findViewById(R.id.btn_download).performClick();
        idleUntil(() -> "下载失败".equals(text(update, R.id.tv_download_state)), 60_000);
        assertTrue(text(update, R.id.tv_download_progress).contains("安装包校验失败"));
        // The failed download leaves no file behind.
        assertFalse(apkFile(update).exists());

        // The fallback opens the server's APK download URL in a browser.
        clickText(dialogTitled("下载失败").getWindow().getDecorView(), "用浏览器下载");
        Intent browser = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server().baseUrl() + "/download/app.apk", browser.getDataString());
    }

    @Test
    public void unknownServerVersionIsNotReadAsANewOne() {
        // An empty download version leaves the server's version unknown, and it must not be read
        // as a newer one.
        setConfig("downloadVersion", "");
        signIn(newPhone(), true);
        ProfileDetailActivity system = detail("system");
        // The system detail then reports synced, shows the version as unknown and offers only to
        // view the package; the update screen likewise offers to check rather than install.
        assertEquals("系统已同步", text(system, R.id.tv_summary_title));
        assertTrue(texts(system.findViewById(R.id.detail_container)).contains("-（未知）"));
        assertEquals("查看安装包", text(system, R.id.btn_primary_action));
        UpdateActivity update = openUpdate(system);
        assertEquals("版本状态待确认", text(update, R.id.tv_update_title));
        assertEquals("检查安装包", text(update, R.id.btn_download));
    }

    // ---------- steps ----------

    private void setConfig(String key, Object value) {
        // setConfig returns the value it replaced, and putIfAbsent keeps only the earliest one per
        // key.
        Object old = server().setConfig(key, value);
        configBefore.putIfAbsent(key, old);
    }

    private static RechargeActivity openRecharge(String phone) {
        signIn(phone, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RechargeActivity recharge = fromMe(main, R.id.menu_recharge);
        // Plans arrive asynchronously, and the list turns visible once they have loaded.
        idleUntil(() -> recharge.findViewById(R.id.rv_plans).getVisibility() == View.VISIBLE);
        // Layout gives the RecyclerView child views, so clickText and getChildAt can find rows.
        layout(recharge, 1600);
        return recharge;
    }

    /** Taps the first plan card and goes on to Alipay in the confirmation dialog. */
    private static void payFirstPlan(RechargeActivity recharge) {
        // The first plan card is the one labelled 月度会员; confirming in the Alipay dialog runs the
        // stubbed pay step.
        clickText(recharge.findViewById(R.id.rv_plans), "月度会员");
        clickText(dialogTitled("支付宝APP支付").getWindow().getDecorView(), "去支付");
    }

    private static OrdersActivity openOrders(RechargeActivity recharge) {
        // Each call starts a new OrdersActivity, so opening it again after markOrderPaid loads the
        // list afresh.
        recharge.findViewById(R.id.btn_orders).performClick();
        OrdersActivity orders = follow(recharge);
        idleUntil(() -> orders.findViewById(R.id.rv_orders).getVisibility() == View.VISIBLE);
        layout(orders, 1600);
        return orders;
    }

    /** ProfileDetailActivity opened with the mode extra, as ProfileFragment does, once loaded. */
    private static ProfileDetailActivity detail(String mode) {
        // The mode extra picks which detail section the screen shows, such as system.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailActivity.class).putExtra("mode", mode);
        return loaded(Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get());
    }

    /** The screen once its details have loaded. */
    private static ProfileDetailActivity loaded(ProfileDetailActivity screen) {
        // The primary action button turns visible only once the details have loaded, which the
        // tests take as the loaded signal.
        idleUntil(() -> screen.findViewById(R.id.btn_primary_action).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static UpdateActivity openUpdate(ProfileDetailActivity system) {
        system.findViewById(R.id.btn_primary_action).performClick();
        UpdateActivity update = follow(system);
        // The status text starts with the syncing message until the version check returns.
        idleUntil(() -> !text(update, R.id.tv_update_status).startsWith("正在同步"));
        return update;
    }

    private static File apkFile(Activity update) {
        // The file the update screen writes: a fixed file name under the app's external Downloads
        // directory.
        return new File(update.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "xingli-ai-partner-latest.apk");
    }
}
