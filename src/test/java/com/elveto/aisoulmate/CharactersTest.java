/*
 * Robolectric tests that drive the app's character screens against the test server from
 * AppTestSupport. Each test signs in a fresh phone number, sets its VIP flag on the server, builds
 * activities, clicks views, and then checks both what the screens show and what the server stored,
 * using direct HTTP calls that carry the session token. The helpers wait on the main looper
 * through idleUntil, answer pickers that were started for a result, and find rows or dialog
 * buttons by their text. startServer runs before each test, so server() exists before signIn sets
 * the phone and token that every http helper call depends on.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.directCall;
import static com.elveto.aisoulmate.AppTestSupport.findText;
import static com.elveto.aisoulmate.AppTestSupport.follow;
import static com.elveto.aisoulmate.AppTestSupport.fromMe;
import static com.elveto.aisoulmate.AppTestSupport.fromSettings;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.layout;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.texts;
import static com.elveto.aisoulmate.AppTestSupport.type;
import static com.elveto.aisoulmate.AppTestSupport.waitForDialog;
import static com.elveto.aisoulmate.AppTestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elveto.aisoulmate.ui.CharacterSettingsActivity;
import com.elveto.aisoulmate.ui.ChatActivity;
import com.elveto.aisoulmate.ui.ChatSettingsActivity;
import com.elveto.aisoulmate.ui.CreateCharacterActivity;
import com.elveto.aisoulmate.ui.MainActivity;
import com.elveto.aisoulmate.ui.MyCharactersActivity;
import com.elveto.aisoulmate.ui.RechargeActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12-J15: create/edit, my characters, character settings, chat bubbles and backgrounds; their rules. */
@RunWith(RobolectricTestRunner.class)
public class CharactersTest extends AppTestSupport.AppTest {
    /**
     * One shared client fetches uploaded media by plain URL and without the token, so bytes()
     * shows that a file is served at the path the server returned.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * j13 compares the stored chat background with this array byte for byte, so the upload must
     * keep the picked file unchanged.
     */
    private static final byte[] GIF = "GIF89a: sent as picked".getBytes();

    /**
     * Set by signIn. phone keys the server's user lookups and setVip, and token authenticates
     * every http call.
     */
    private String phone;
    private String token;

    @Before
    public void startServer() {
        // Called for its effect of making the test server available before any activity or HTTP
        // call in the test.
        server();
    }

    /**
     * A new phone per test keeps user rows and character counts from carrying over between tests.
     * The VIP flag is set on the server after sign-in, so the app only learns it when it next
     * fetches the user.
     */
    private void signIn(boolean vip) {
        phone = AppTestSupport.newPhone();
        token = AppTestSupport.signIn(phone, true);
        server().setVip(phone, vip);
    }

    // ---------- jobs ----------

    @Test
    public void j13_createFromHomeSendsEveryFieldAndIsCounted() throws Exception {
        signIn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity loads the user asynchronously. Waiting until the cached user JSON shows VIP
        // means the create screen accepts the GIF background instead of showing the VIP dialog.
        idleUntil(() -> App.getInstance().getUserJson().contains("\"isVip\":true"));
        // follow(main) is assigned to CreateCharacterActivity, so this click must start the create
        // screen.
        main.findViewById(R.id.btn_recharge).performClick();
        CreateCharacterActivity create = follow(main);

        type(create, R.id.et_char_name, "星野");
        type(create, R.id.et_description, "会弹吉他的邻家少女");
        // The tags mix an ASCII comma, a full-width comma and an enumeration comma. The stored
        // array a, b, c, d checks that all three act as separators.
        type(create, R.id.et_tags, "a,b，c、d");
        create.findViewById(R.id.rb_gender_female).performClick();
        // Autofill builds the prompt from the name, the description and the female choice. Later
        // the stored systemPrompt is compared with this text after trimming.
        create.findViewById(R.id.btn_autofill_prompt).performClick();
        String prompt = text(create, R.id.et_prompt);
        assertTrue(prompt, prompt.startsWith("你是星野，一个温柔自然的女性AI伙伴。你的简介是：会弹吉他的邻家少女。"));

        create.findViewById(R.id.btn_pick_avatar).performClick();
        // A 40x30 PNG is picked as the avatar. It is later expected back as a .jpg starting with
        // the JPEG marker, so the app re-encodes it before upload.
        pick(create, new Intent().setData(Uri.fromFile(image(create, "face.png"))));
        // A 64 MB video is refused without being read whole.
        long[] served = {0};
        // Every read() call returns 0 until the counter reaches 64 << 20 = 67,108,864, and -1
        // after that. served therefore counts exactly how many bytes the app pulled.
        Uri clip = Uri.parse("content://com.example.files/clip.mp4");
        shadowOf(create.getContentResolver()).registerInputStream(clip, new InputStream() {
            @Override
            public int read() {
                return served[0]++ < 64 << 20 ? 0 : -1;
            }
        });
        create.findViewById(R.id.btn_pick_background).performClick();
        pick(create, new Intent().setData(clip));
        waitForToast("背景文件不能超过12MB");
        // 13 << 20 = 13,631,488. The app must stop soon after the 12 MB limit (12 << 20 =
        // 12,582,912) instead of reading all 64 MB first.
        assertTrue(served[0] + " bytes read", served[0] < 13 << 20);
        File gif = new File(create.getCacheDir(), "rain.gif");
        Files.write(gif.toPath(), GIF);
        create.findViewById(R.id.btn_pick_background).performClick();
        pick(create, new Intent().setData(Uri.fromFile(gif)));
        // Both choices are asserted later as momentsEnabled and isPrivate being true.
        create.findViewById(R.id.cb_moments_enabled).performClick();
        create.findViewById(R.id.rb_private).performClick();

        create.findViewById(R.id.btn_create).performClick();
        waitForDialog("角色已创建");
        // Dismissing the success dialog is what finishes the create screen.
        clickInDialog("知道了");
        assertTrue(create.isFinishing());

        assertEquals(1, characters().length());
        JSONObject c = characters().getJSONObject(0);
        assertEquals("星野", c.getString("name"));
        assertEquals("嗨，我是星野。今天想和我聊点什么？我会认真听你说。", c.getString("greeting"));
        assertEquals(prompt.trim(), c.getString("systemPrompt"));
        assertEquals("female", c.getString("gender"));
        assertEquals("[\"a\",\"b\",\"c\",\"d\"]", c.getJSONArray("tags").toString());
        assertTrue(c.getBoolean("isPrivate"));
        assertTrue(c.getBoolean("momentsEnabled"));
        assertEquals("ai", c.getString("roleKind"));
        // The avatar path must be an uploaded .jpg under /media/upload/.
        assertTrue(c.getString("avatar"), c.getString("avatar").matches("/media/upload/.*\\.jpg"));
        byte[] avatar = bytes(c.getString("avatar"));
        // Masking with 0xFF stops Java's signed bytes from extending their sign. The bytes 0xFF
        // and 0xD8 give (0xFF << 8) | 0xD8 = 0xFFD8.
        assertEquals(0xFFD8, ((avatar[0] & 0xFF) << 8) | (avatar[1] & 0xFF));
        assertEquals("gif", c.getString("chatBackgroundType"));
        assertArrayEquals(GIF, bytes(c.getString("chatBackgroundUrl")));
        // The server's per-user count of created characters rises by one with the UI create.
        assertEquals(1, server().user(phone).getInt("customCharCount"));
    }

    @Test
    public void j14_myCharactersFromMeListRefreshEditAndChat() throws Exception {
        signIn(false);
        // The character exists on the server before MainActivity is built, so the list opens with
        // exactly one row.
        makeCharacter("阿澈", "学长,温柔");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyCharactersActivity list = loaded(fromMe(main, R.id.stat_characters), 1);

        // Added after the list has loaded, so it only appears after the refresh below.
        makeCharacter("小满", "");
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_my_chars);
        // Refreshing is set to true first, so the later isRefreshing() false shows that the
        // activity itself clears the spinner when the reload completes.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no public way to fire its listener. Reflection reads the
        // private mListener and calls onRefresh, as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        loaded(list, 2);
        assertFalse(swipe.isRefreshing());
        View row = row(list, 0);
        assertTrue(texts(row).contains("阿澈"));
        // The expected row text, with its exact spacing, is the stored tags string "学长,温柔" as the
        // list formats it.
        assertTrue(texts(row).contains("学长 ·  温柔"));

        // Captured before editing so the test can show that a save without a new pick keeps the
        // same avatar path.
        String avatar = characters().getJSONObject(0).getString("avatar");
        row.findViewById(R.id.btn_edit).performClick();
        // The edit button starts the create screen for a result. Building it from that intent is
        // what puts it in edit mode, with its edit title and the tags shown as "学长, 温柔".
        ShadowActivity.IntentForResult editReq = shadowOf(list).getNextStartedActivityForResult();
        CreateCharacterActivity edit = Robolectric.buildActivity(CreateCharacterActivity.class, editReq.intent).setup().get();
        assertEquals("编辑我的AI角色", text(edit, R.id.tv_title));
        assertEquals("学长, 温柔", text(edit, R.id.et_tags));
        type(edit, R.id.et_char_name, "阿澈学长");
        edit.findViewById(R.id.btn_create).performClick();
        waitForDialog("角色已保存");
        clickInDialog("知道了");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject saved = characters().getJSONObject(0);
        assertEquals("阿澈学长", saved.getString("name"));
        assertEquals("[\"学长\",\"温柔\"]", saved.getJSONArray("tags").toString());
        assertEquals(avatar, saved.getString("avatar"));

        // Robolectric does not pass the edit screen's result back to the list, so it is delivered
        // by hand. The list must reload on RESULT_OK for the new name to appear.
        shadowOf(list).receiveResult(editReq.intent, Activity.RESULT_OK, null);
        idleUntil(() -> texts(row(list, 0)).contains("阿澈学长"));

        ChatActivity chat = openChat(list, 0);
        assertEquals("阿澈学长", text(chat, R.id.tv_char_name));
    }

    @Test
    public void j12_characterSettingsFromChatSteerReplies() throws Exception {
        signIn(true);
        // The returned id addresses this character's settings under /api/me/settings/.
        String id = makeCharacter("阿澈", "");
        MyCharactersActivity list = myList();
        ChatActivity chat = openChat(list, 0);
        chat.findViewById(R.id.btn_more).performClick();
        CharacterSettingsActivity settings = follow(chat);
        assertEquals("阿澈 - 个性设定", text(settings, R.id.tv_title));
        // The VIP hint is filled in after the user loads. Saving before then could meet the
        // non-VIP refusal.
        idleUntil(() -> text(settings, R.id.tv_vip_hint).startsWith("VIP专属"));

        // withText climbs from the emotion label to its clickable parent, so the click selects
        // that emotion.
        withText(settings.findViewById(R.id.ll_emotions), "害羞").performClick();
        type(settings, R.id.et_plot_system, "我们在海边散步");
        type(settings, R.id.et_custom_system_prompt, "叫我小星星");
        settings.findViewById(R.id.btn_save).performClick();
        waitForDialog("保存成功");
        JSONObject stored = new JSONObject(http("GET", "/api/me/settings/" + id, null));
        assertEquals("害羞", stored.getString("emotion"));
        assertEquals("我们在海边散步", stored.getString("plotSystem"));

        // The server's reply reflects both the saved emotion and the custom instruction, shown by
        // the two sentences asserted below.
        send(chat, "今天好热");
        layout(chat, 4000);
        String shown = texts(chat.findViewById(R.id.rv_messages));
        assertTrue(shown, shown.contains("被你这么一说，我都不好意思了。"));
        assertTrue(shown, shown.contains("我会记得你的嘱咐：「叫我小星星」"));

        // Reset asks for confirmation first. After confirming, the custom field is cleared locally
        // and the server's emotion returns to auto.
        settings.findViewById(R.id.btn_reset).performClick();
        clickInDialog("恢复默认");
        waitForToast("已恢复默认设定");
        assertEquals("", text(settings, R.id.et_custom_system_prompt));
        assertEquals("auto", new JSONObject(http("GET", "/api/me/settings/" + id, null)).getString("emotion"));
    }

    @Test
    public void j15_bubbleAndBackgroundFromMeShowInChat() throws Exception {
        signIn(true);
        makeCharacter("阿澈", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatSettingsActivity skins = fromSettings(main, "聊天气泡与背景");
        RecyclerView bubbles = skins.findViewById(R.id.rv_bubbles);
        RecyclerView backgrounds = skins.findViewById(R.id.rv_backgrounds);
        // The adapters are null until the catalogs load. The expected totals are 5 bubbles and 6
        // backgrounds.
        idleUntil(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getItemCount() == 5
                && backgrounds.getAdapter().getItemCount() == 6);
        // Gives the lists a size so that rows get bound. Without this, withText would find no
        // child views to click.
        layout(skins, 4000);
        // The chosen bubble and background are stored in App, and the chat screen reads them from
        // there when it opens.
        withText(bubbles, "樱花粉").performClick();
        withText(backgrounds, "月湖").performClick();

        MyCharactersActivity list = myList();
        ChatActivity chat = openChat(list, 0);
        ImageView bg = chat.findViewById(R.id.bg_media_image);
        idleUntil(() -> bg.getVisibility() == View.VISIBLE);
        // The moon-lake background is set from its drawable resource, not loaded from a URL.
        assertEquals(R.drawable.bg_moon_lake, shadowOf(bg.getDrawable()).getCreatedFromResId());
        send(chat, "你好");
        layout(chat, 4000);
        TextView mine = (TextView) findText(chat.findViewById(R.id.rv_messages), "你好");
        // Only the sent message carries the chosen bubble, a two-color pink gradient.
        assertArrayEquals(new int[]{0xFFFF8FB1, 0xFFFFC2D4}, ((GradientDrawable) mine.getBackground()).getColors());

        skins.findViewById(R.id.btn_custom_bg).performClick();
        ShadowActivity.IntentForResult req = shadowOf(skins).getNextStartedActivityForResult();
        // The custom background button starts a chooser that wraps an ACTION_OPEN_DOCUMENT intent
        // in EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Answering with a document URI enables the custom background. A newly opened chat then
        // shows both the scrim and the image.
        shadowOf(skins).receiveResult(req.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A7")));
        assertEquals("VIP自定义背景 · 已启用（长按恢复默认）", text(skins, R.id.btn_custom_bg));
        ChatActivity again = openChat(list, 0);
        idleUntil(() -> again.findViewById(R.id.bg_media_scrim).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.bg_media_image).getVisibility());
    }

    // ---------- rules ----------

    @Test
    public void vipGatesRefuseNonVipOnEveryScreen() throws Exception {
        // A non-VIP user is used so that every gated control on the three screens gets refused.
        signIn(false);
        CreateCharacterActivity create = Robolectric.buildActivity(CreateCharacterActivity.class).setup().get();
        create.findViewById(R.id.btn_pick_background).performClick();
        assertTrue(dialogText().contains("自定义动态聊天背景需要VIP会员"));
        // Only a dialog appears; no picker is started for the background.
        assertNull(shadowOf(create).getNextStartedActivity());
        // Moments are disabled outright for non-VIP users, without a dialog.
        assertFalse(create.findViewById(R.id.cb_moments_enabled).isEnabled());
        create.findViewById(R.id.rb_style_reference).performClick();
        assertTrue(dialogText().contains("模拟真人需要VIP会员才可以创建"));
        // The dialog's recharge button starts RechargeActivity.
        clickInDialog("充值");
        assertEquals(RechargeActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        type(create, R.id.et_char_name, "小雨");
        type(create, R.id.et_greeting, "你好");
        create.findViewById(R.id.btn_create).performClick();
        // Pressing create also starts RechargeActivity here. The count check at the end shows that
        // no character was created.
        assertEquals(RechargeActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // The settings screen opens for any character_id. Here it is given sys_m1 with a non-VIP
        // account.
        Intent open = new Intent(create, CharacterSettingsActivity.class).putExtra("character_id", "sys_m1");
        CharacterSettingsActivity settings = Robolectric.buildActivity(CharacterSettingsActivity.class, open).setup().get();
        idleUntil(() -> text(settings, R.id.tv_vip_hint).startsWith("当前账号不是VIP"));
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(dialogText().contains("只有VIP用户可以编辑AI角色设定"));
        settings.findViewById(R.id.btn_reset).performClick();
        assertTrue(dialogText().contains("只有VIP用户可以恢复或编辑AI角色设定"));

        ChatSettingsActivity skins = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        RecyclerView bubbles = skins.findViewById(R.id.rv_bubbles);
        idleUntil(() -> bubbles.getAdapter() != null);
        layout(skins, 4000);
        withText(bubbles, "鎏金").performClick();
        assertTrue(dialogText().contains("该聊天气泡为VIP会员专属"));
        withText(skins.findViewById(R.id.rv_backgrounds), "玫瑰云").performClick();
        assertTrue(dialogText().contains("该聊天背景为VIP会员专属"));
        // Earlier starts are cleared so that the null check below only sees what btn_custom_bg
        // starts.
        shadowOf(skins).clearNextStartedActivities();
        skins.findViewById(R.id.btn_custom_bg).performClick();
        assertTrue(dialogText().contains("开通VIP后可使用手机本地图片或GIF作为聊天背景"));
        assertNull(shadowOf(skins).getNextStartedActivity());
        // The refused bubble and background picks leave both App settings at default.
        assertEquals("default", App.getInstance().getChatBubbleId());
        assertEquals("default", App.getInstance().getChatBackgroundId());
        assertEquals(0, server().user(phone).getInt("customCharCount"));
    }

    @Test
    public void styleReferenceRoleNeedsConsentAndScreenshotsAndStaysPrivate() throws Exception {
        signIn(true);
        // Writing the server's user JSON straight into App makes VIP visible at once, without
        // waiting for a fetch.
        App.getInstance().setUserJson(server().user(phone).toString());
        CreateCharacterActivity create = Robolectric.buildActivity(CreateCharacterActivity.class).setup().get();
        create.findViewById(R.id.rb_style_reference).performClick();
        // An empty string means no dialog is showing, so a VIP user gets no gate here.
        assertEquals("", dialogText());
        // Public is disabled for this role kind, which is why isPrivate is true below.
        assertFalse(create.findViewById(R.id.rb_public).isEnabled());
        type(create, R.id.et_char_name, "小林");
        type(create, R.id.et_greeting, "下班了吗");
        type(create, R.id.et_style_sample, "嗯嗯 好的呀");
        // The checks run in order: consent comes first, then at least one screenshot.
        create.findViewById(R.id.btn_create).performClick();
        assertEquals("请确认已获得聊天截图和风格参考授权", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.cb_style_consent).performClick();
        create.findViewById(R.id.btn_create).performClick();
        assertEquals("请先上传至少一张聊天截图", ShadowToast.getTextOfLatestToast());
        // A ClipData holding two file URIs stands for a multi-select result. The count label must
        // read 2.
        ClipData shots = ClipData.newRawUri("", Uri.fromFile(image(create, "s1.png")));
        shots.addItem(new ClipData.Item(Uri.fromFile(image(create, "s2.png"))));
        create.findViewById(R.id.btn_pick_screenshots).performClick();
        Intent result = new Intent();
        result.setClipData(shots);
        pick(create, result);
        assertEquals("已上传 2 张截图", text(create, R.id.tv_screenshot_count));
        create.findViewById(R.id.btn_create).performClick();
        waitForDialog("角色已创建");
        JSONObject c = characters().getJSONObject(0);
        assertEquals("style_reference", c.getString("roleKind"));
        assertEquals("嗯嗯 好的呀", c.getString("styleReferenceText"));
        assertTrue(c.getBoolean("isPrivate"));
        // Moments stay off for a style-reference role, even for a VIP user.
        assertFalse(c.getBoolean("momentsEnabled"));
    }

    @Test
    public void serverRefusalsShowPolicyDialogOrErrorToast() throws Exception {
        signIn(false);
        CreateCharacterActivity create = Robolectric.buildActivity(CreateCharacterActivity.class).setup().get();
        type(create, R.id.et_char_name, "小雨");
        // This description makes the server refuse the submission. The screen stays open, shows
        // the policy dialog, and nothing is stored or counted.
        type(create, R.id.et_description, "带你赌博赢大钱");
        type(create, R.id.et_greeting, "你好");
        create.findViewById(R.id.btn_create).performClick();
        waitForDialog("提交失败");
        assertTrue(dialogText().contains("内容不符合平台要求，请修改后再提交。"));
        assertFalse(create.isFinishing());
        assertEquals(0, characters().length());
        assertEquals(0, server().user(phone).getInt("customCharCount"));

        // edit_id points at a character the server does not have. The server's error message is
        // shown after the failure prefix.
        Intent gone = new Intent(create, CreateCharacterActivity.class).putExtra("edit_id", "uc_missing")
                .putExtra("edit_name", "旧角色").putExtra("edit_greeting", "在吗");
        CreateCharacterActivity edit = Robolectric.buildActivity(CreateCharacterActivity.class, gone).setup().get();
        edit.findViewById(R.id.btn_create).performClick();
        // The wait is only for the prefix, because the toast comes after an asynchronous call. The
        // full text is asserted next.
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("操作失败: "));
        assertEquals("操作失败: 角色不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksFirstThenDropsRowCountAndSession() throws Exception {
        signIn(false);
        String id = makeCharacter("阿澈", "");
        // A session for the character means the delete must also remove it from the session list.
        http("POST", "/api/sessions", new JSONObject().put("characterId", id));
        MyCharactersActivity list = myList();

        assertTrue(http("GET", "/api/sessions", null).contains(id));
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        assertTrue(dialogText().contains("确定删除「阿澈」吗？"));
        // Cancelling leaves the character on the server.
        clickInDialog("取消");
        assertEquals(1, characters().length());
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        clickInDialog("删除");
        waitForToast("角色已删除");
        // After deletion the adapter is empty, the empty-state title shows, and both the server
        // list and the count drop to zero.
        assertEquals(0, list.<RecyclerView>findViewById(R.id.rv_my_chars).getAdapter().getItemCount());
        assertEquals("角色已删除", ShadowToast.getTextOfLatestToast());
        assertEquals("还没有创建角色", text(list, R.id.tv_empty_title));
        assertEquals(0, characters().length());
        assertEquals(0, server().user(phone).getInt("customCharCount"));
        assertFalse(http("GET", "/api/sessions", null).contains(id));
    }

    // ---------- helpers ----------

    private static MyCharactersActivity loaded(MyCharactersActivity list, int rows) {
        // Both conditions are waited for, because the list can hold the right number of rows
        // before it is made visible, or stay hidden while the empty state shows.
        RecyclerView rv = list.findViewById(R.id.rv_my_chars);
        idleUntil(() -> rv.getAdapter().getItemCount() == rows && rv.getVisibility() == View.VISIBLE);
        return list;
    }

    private static MyCharactersActivity myList() {
        // Assumes the signed-in user owns exactly one character.
        return loaded(Robolectric.buildActivity(MyCharactersActivity.class).setup().get(), 1);
    }

    private static File image(Activity a, String name) throws Exception {
        // Writes a 40x30 black RGB PNG into the activity's cache, where a file URI can reach it.
        File f = new File(a.getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private String makeCharacter(String name, String tags) throws Exception {
        // Creates the character through the API, bypassing the UI. tags is a comma-separated
        // string; the new character's id is returned.
        JSONObject body = new JSONObject().put("name", name).put("greeting", "你来啦").put("tags", tags)
                .put("systemPrompt", "你是" + name + "，温柔的学长");
        return new JSONObject(http("POST", "/api/my/characters", body)).getString("id");
    }

    private JSONArray characters() throws Exception {
        return new JSONArray(http("GET", "/api/my/characters", null));
    }

    private String http(String method, String path, JSONObject body) throws Exception {
        // Only the response body is returned; the status code is not checked here.
        return directCall(method, path, token, body).body;
    }

    private static byte[] bytes(String path) throws Exception {
        // Fails the test unless the path is served with status 200.
        try (Response r = HTTP.newCall(new Request.Builder().url(server().baseUrl() + path).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().bytes();
        }
    }

    /** Taps the chat button of a row and follows the chat screen it opens. */
    private static ChatActivity openChat(MyCharactersActivity list, int position) {
        // Clearing first makes the wait below stop only for the chat this click starts, not for an
        // older started activity.
        shadowOf(list).clearNextStartedActivities();
        row(list, position).findViewById(R.id.btn_chat).performClick();
        idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        ChatActivity chat = follow(list);
        // Returns only once the message list holds at least one item, so callers see a loaded
        // chat.
        idleUntil(() -> chat.<RecyclerView>findViewById(R.id.rv_messages).getAdapter().getItemCount() > 0);
        return chat;
    }

    /** Sends a text and waits for the stand-in's reply to be listed. */
    private static void send(ChatActivity chat, String words) {
        RecyclerView.Adapter<?> messages = chat.<RecyclerView>findViewById(R.id.rv_messages).getAdapter();
        int before = messages.getItemCount();
        type(chat, R.id.et_message, words);
        chat.findViewById(R.id.btn_send).performClick();
        // Done when at least two new items are listed, the sent message and the reply, and the
        // typing indicator is gone.
        idleUntil(() -> messages.getItemCount() >= before + 2 && chat.findViewById(R.id.typing_indicator).getVisibility() != View.VISIBLE);
    }

    /** Answers the picker the activity asked for with the given document. */
    private static void pick(Activity activity, Intent result) {
        // Must follow the click that started the picker, because it takes the next activity
        // started for a result.
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, result);
    }

    private static View row(Activity a, int position) {
        // Lays the list out so children exist. getChildAt counts visible children, which matches
        // the adapter position only while the list is unscrolled.
        layout(a, 4000);
        return a.<RecyclerView>findViewById(R.id.rv_my_chars).getChildAt(position);
    }


    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read. An empty string means no dialog is showing.
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static void clickInDialog(String label) {
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        // Running the main looper lets the dialog's click handler and anything it posts finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nearest clickable view holding a text equal to {@code label}. */
    private static View withText(View root, String label) {
        View found = findText(root, label);
        if (found == null) throw new AssertionError("no view shows " + label);
        View v = found;
        while (!v.isClickable() && v.getParent() instanceof View && v != root) v = (View) v.getParent();
        return v.isClickable() ? v : found;
    }

}
