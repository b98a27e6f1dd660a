/*
 * Robolectric tests of the main screen's four tabs (Home, the chat list, Discover and Me) and the
 * server-side rules behind them. openMain builds MainActivity from the intent the splash screen
 * starts and stores the controller and activity in fields that nav, tab, started and the other
 * main-bound helpers read, so it must run before them. Server state is prepared and checked
 * through api, which calls the server directly with a token and fails on any non-2xx reply, while
 * shareByOtherUser and session set up data as other users. tap, tapText and dialogRoot idle the
 * main looper so that posted work and dialogs have appeared before the assertions.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.directCall;
import static com.elveto.aisoulmate.AppTestSupport.editText;
import static com.elveto.aisoulmate.AppTestSupport.findAll;
import static com.elveto.aisoulmate.AppTestSupport.findText;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.layout;
import static com.elveto.aisoulmate.AppTestSupport.newPhone;
import static com.elveto.aisoulmate.AppTestSupport.nextStarted;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.signIn;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.ui.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6–J9: the four tabs of the main screen (Home, chat list, Discover, Me) and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends AppTestSupport.AppTest {
    /**
     * Kept so a test can pause, resume or destroy MainActivity, for instance to make the Me tab
     * reload or to leave while a request is in flight.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startServer() {
        server();
    }

    @Test
    public void homeShowsGreetingPointsTopRolesAndQuickButtons() throws Exception {
        String token = signIn(newPhone(), true);
        // The user's gender is set to male before the main screen opens, which decides the role
        // order Home shows.
        api("PUT", "/api/me", token, new JSONObject().put("gender", "male"));
        openMain();
        View home = tab(HomeFragment.class);
        RecyclerView rv = home.findViewById(R.id.rv_characters);
        // The test waits for three role cards, a visible list and the default 100 points, all of
        // which load asynchronously.
        idleUntil(() -> items(rv) == 3 && rv.isShown() && text(home, R.id.tv_points).equals("100积分"));
        layout(main, 800);
        // The greeting depends on the time of day, so any of the six is accepted.
        assertTrue(Arrays.asList("早上好 ☀️", "上午好 🌤️", "中午好 🌞", "下午好 🌅", "晚上好 🌙", "夜深了 ✨")
                .contains(text(home, R.id.tv_greeting)));
        // A male viewer gets the female roles first.
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("苏晚", "夏栀", "白露").get(i), text(rv.getChildAt(i), R.id.tv_name));
            assertEquals("女", text(rv.getChildAt(i), R.id.tv_gender));
        }

        // The avatar is a shortcut to the Me tab and selects its nav item.
        home.findViewById(R.id.iv_avatar).performClick();
        assertTrue(tab(ProfileFragment.class).isShown());
        assertEquals(R.id.nav_me, nav().getSelectedItemId());
        nav().setSelectedItemId(R.id.nav_home);
        assertTrue(tab(HomeFragment.class).isShown());
        // Tapping the second card opens a chat with 夏栀, and the session id it passes must be the
        // one the server just created, first in the user's list.
        tap(rv.getChildAt(1));
        Intent chat = started(ChatActivity.class);
        assertEquals("夏栀", chat.getStringExtra("title"));
        assertEquals("sys_f2", chat.getStringExtra("character_id"));
        String session = new JSONArray(api("GET", "/api/sessions", token, null)).getJSONObject(0).getString("id");
        assertEquals(session, chat.getStringExtra("session_id"));

        // Each quick button must start the activity paired with it here.
        click(home.findViewById(R.id.btn_sign_in), SignInActivity.class);
        click(home.findViewById(R.id.btn_recharge), CreateCharacterActivity.class);
        click(home.findViewById(R.id.btn_invite), RankingActivity.class);
        // The all-roles button switches to the Discover tab rather than starting an activity.
        home.findViewById(R.id.btn_all_roles).performClick();
        assertTrue(tab(DiscoverFragment.class).isShown());
        assertEquals(R.id.nav_discover, nav().getSelectedItemId());
    }

    @Test
    public void chatListShowsProactiveBadgeOpensDeletesAndRefreshes() throws Exception {
        String token = signIn(newPhone(), true);
        // Two sessions: quiet gets no messages, and talked gets one message so the server has
        // something to follow up on.
        String quiet = session(token, "sys_m1");
        String talked = session(token, "sys_f1");
        api("POST", "/api/sessions/" + talked + "/messages", token,
                new JSONObject().put("content", "今天好累呀").put("type", "text").put("voiceReply", false));
        // A 1 s idle time makes the server produce a proactive update soon; the finally puts 600
        // back even if the wait fails, so later tests are not affected.
        server().setProactiveIdleSeconds(1);
        try {
            idleUntil(() -> api("GET", "/api/sessions", token, null).contains("\"hasProactiveUpdate\":true"));
        } finally {
            server().setProactiveIdleSeconds(600);
        }
        openMain();
        nav().setSelectedItemId(R.id.nav_chat);
        View list = tab(ChatListFragment.class);
        RecyclerView rv = list.findViewById(R.id.rv_sessions);
        idleUntil(() -> items(rv) == 2);
        layout(main, 800);
        // Rows are found by title: talked is the 苏晚 session (sys_f1), and quiet is the one titled
        // 林深.
        View proactive = row(rv, R.id.tv_session_title, "苏晚");
        View plain = row(rv, R.id.tv_session_title, "林深");
        // Only the proactive session shows the badge and a last message prefixed TA主动找你; the plain
        // row still shows a normal last message and a time.
        assertTrue(proactive.findViewById(R.id.tv_proactive_badge).isShown());
        assertTrue(text(proactive, R.id.tv_last_msg).startsWith("TA主动找你 · "));
        assertFalse(plain.findViewById(R.id.tv_proactive_badge).isShown());
        assertFalse(text(plain, R.id.tv_last_msg).isEmpty() || text(plain, R.id.tv_last_msg).startsWith("TA"));
        assertFalse(text(plain, R.id.tv_session_time).isEmpty());

        tap(proactive);
        Intent chat = started(ChatActivity.class);
        assertEquals(talked, chat.getStringExtra("session_id"));
        assertEquals("sys_f1", chat.getStringExtra("character_id"));

        // Deleting asks for confirmation naming the role; after confirming, the row is gone and so
        // is the server's session.
        plain.findViewById(R.id.btn_delete_session).performClick();
        View confirm = dialogRoot();
        assertTrue(texts(confirm).contains("确定删除与「林深」的聊天记录吗"));
        tapText(confirm, "删除");
        idleUntil(() -> "对话已删除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && items(rv) == 1);
        assertFalse(api("GET", "/api/sessions", token, null).contains(quiet));

        // The other session goes away elsewhere; a pull brings the list in line, empty state and all.
        api("DELETE", "/api/sessions/" + talked, token, null);
        // Layout gives the swipe view a width, which pull uses for its x position; only the pull
        // makes the list notice the deletion.
        layout(main, 800);
        pull(list.findViewById(R.id.swipe_refresh_sessions));
        idleUntil(() -> list.findViewById(R.id.empty_state).isShown());
        assertEquals("还没有对话", text(list, R.id.tv_empty_title));
        list.findViewById(R.id.btn_explore_roles).performClick();
        assertTrue(tab(DiscoverFragment.class).isShown());
    }

    @Test
    public void chatListKeepsItsScrolledPlaceOnEachPoll() throws Exception {
        String token = signIn(newPhone(), true);
        // Eight sessions, one per listed role, give enough rows that scrolling moves the first
        // visible one past 0.
        for (String role : new String[]{"sys_m1", "sys_m2", "sys_m3", "sys_f1", "sys_f2", "sys_f3", "sys_s1", "sys_s2"}) session(token, role);
        openMain();
        nav().setSelectedItemId(R.id.nav_chat);
        RecyclerView rv = tab(ChatListFragment.class).findViewById(R.id.rv_sessions);
        LinearLayoutManager rows = (LinearLayoutManager) rv.getLayoutManager();
        // appIdle is waited on as well, so no late load resets the list after the scroll.
        idleUntil(() -> items(rv) == 8 && AppTestSupport.appIdle());
        rv.scrollToPosition(7);
        idle();
        int first = rows.findFirstVisibleItemPosition();
        assertTrue(first > 0);
        // The quiet poll 20 s on does not scroll the list back to the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // appIdle waits until whatever the poll started has finished before the position is
        // compared.
        idleUntil(AppTestSupport::appIdle);
        assertEquals(first, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void discoverShowsTabsAndLetsUserLikeCommentGiftAndChatWithAShare() throws Exception {
        // The share is made by another account before this user signs in, so it is someone else's
        // public character.
        String[] share = shareByOtherUser();
        String token = signIn(newPhone(), true);
        openMain();
        nav().setSelectedItemId(R.id.nav_discover);
        View discover = tab(DiscoverFragment.class);
        RecyclerView rv = discover.findViewById(R.id.rv_discover_list);
        // The default tab lists 8 roles; the gift ranking tab lists at least 9, with the first row
        // prefixed TOP 1, and hides the gender filter.
        idleUntil(() -> items(rv) == 8);

        discover.findViewById(R.id.tab_gift_rank).performClick();
        idleUntil(() -> items(rv) >= 9);
        layout(main, 800);
        assertTrue(text(rv.getChildAt(0), R.id.tv_role_name).startsWith("TOP 1 · "));
        assertFalse(discover.findViewById(R.id.gender_filter_bar).isShown());

        // showShare narrows the user-share tab to this one row by searching its name.
        View row = showShare(discover, share[1]);
        assertEquals(share[1], text(row, R.id.tv_role_name));
        assertEquals("由 " + share[2] + " 分享", text(row, R.id.tv_sharer));
        assertEquals("♡ 赞 0", text(row, R.id.tv_likes));
        row.findViewById(R.id.tv_likes).performClick();
        // A like flips the heart and the count once the server answers.
        idleUntil(() -> text(row, R.id.tv_likes).equals("♥ 已赞 1"));

        row.findViewById(R.id.tv_comments).performClick();
        View comments = dialogRoot();
        // Comments load in a dialog; an empty list shows its prompt, and after sending, the new
        // comment appears and the row's count rises to 1.
        idleUntil(() -> texts(comments).contains("还没有评论，来做第一个鼓励TA的人"));
        editText(comments, 0).setText("声音好温柔");
        tapText(comments, "发送评论");
        idleUntil(() -> "评论成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && texts(comments).contains("声音好温柔\n"));
        assertEquals("💬 评论 1", text(row, R.id.tv_comments));
        // The dialog is dismissed so later clicks reach the row.
        ShadowDialog.getLatestDialog().dismiss();

        // Gift opens the gift shop for this share's character, and tapping the row opens a chat
        // whose session the server now lists.
        assertEquals(share[0], click(row.findViewById(R.id.tv_gift), GiftShopActivity.class).getStringExtra("character_id"));
        tap(row);
        Intent chat = started(ChatActivity.class);
        assertEquals(share[0], chat.getStringExtra("character_id"));
        assertEquals(share[1], chat.getStringExtra("title"));
        assertTrue(api("GET", "/api/sessions", token, null).contains("\"id\":\"" + chat.getStringExtra("session_id") + "\""));
    }

    /**
     * Native graphics mode gives real bitmap pixels, which greenPng and isGreen depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meShowsProfileEditsWithAvatarOpensEveryRowAndLogsOut() throws Exception {
        String phone = newPhone();
        signIn(phone, true);
        View me = openMe();
        // The profile loads asynchronously; a new user is named 用户 plus the phone from index 7
        // onward, with 100 points, gender 保密 and a placeholder bio.
        idleUntil(() -> text(me, R.id.tv_nickname).equals("用户" + phone.substring(7)));
        assertEquals("100", text(me, R.id.tv_points));
        assertEquals("保密", text(me, R.id.tv_gender));
        assertEquals("写一句介绍，让AI更懂你。", text(me, R.id.tv_bio));
        assertFalse(me.findViewById(R.id.tv_vip_badge).isShown());

        // Edit: nickname, bio, gender and an avatar from the gallery.
        me.findViewById(R.id.btn_edit_profile).performClick();
        View edit = dialogRoot();
        // editText picks the dialog's n-th text field: index 0 is the nickname and index 1 the
        // bio.
        editText(edit, 0).setText("晚星");
        editText(edit, 1).setText("喜欢看海");
        tapText(edit, "女");
        tapText(edit, "更换头像");
        // Changing the avatar starts a gallery pick for a result.
        ShadowActivity.IntentForResult pick = startedForResult(Intent.ACTION_PICK);
        Uri image = Uri.parse("content://gallery.test/images/1");
        // The picked content URI is backed by the green PNG so the app can read and upload it.
        shadowOf(main.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(greenPng()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        ImageView avatar = me.findViewById(R.id.iv_profile_avatar);
        // The local preview is kept to tell it apart from the image fetched from the server later.
        Drawable picked = avatar.getDrawable();
        tapText(edit, "保存");
        idleUntil(() -> text(me, R.id.tv_nickname).equals("晚星"));
        assertEquals("资料已更新", ShadowToast.getTextOfLatestToast());
        assertEquals("喜欢看海", text(me, R.id.tv_bio));
        assertEquals("女", text(me, R.id.tv_gender));
        // Saving uploads the avatar, and the server stores a path under /media/upload/.
        assertTrue(server().user(phone).getString("avatarUrl").startsWith("/media/upload/"));
        // Layout lets the avatar view draw; the wait that follows allows up to 20 000 ms for a
        // drawable other than the local preview that is still green.
        layout(main, 800);
        // The header then shows the uploaded picture as the server serves it.
        idleUntil(() -> avatar.getDrawable() != picked && isGreen(avatar.getDrawable()), 20_000);

        // Each Me row id is paired with the activity its click must start; points and the gift
        // shop both open GiftShopActivity.
        Object[][] rows = {
                {R.id.stat_points, GiftShopActivity.class}, {R.id.stat_characters, MyCharactersActivity.class},
                {R.id.stat_achievements, AchievementsActivity.class}, {R.id.menu_sign_in, SignInActivity.class},
                {R.id.menu_daily_tasks, DailyTasksActivity.class}, {R.id.menu_daily_invite, InviteActivity.class},
                {R.id.menu_daily_moments, MomentsActivity.class}, {R.id.menu_recharge, RechargeActivity.class},
                {R.id.menu_gift_shop, GiftShopActivity.class}, {R.id.menu_gift_history, GiftHistoryActivity.class},
                {R.id.menu_orders, OrdersActivity.class}};
        for (Object[] r : rows) click(me.findViewById((Integer) r[0]), (Class<?>) r[1]);
        Object[][] settings = {
                {"聊天气泡与背景", ChatSettingsActivity.class}, {"背景音乐", MusicSettingsActivity.class},
                {"修改密码", ChangePasswordActivity.class}, {"系统同步", ProfileDetailActivity.class}};
        // The settings menu is reopened for each entry, and the system entry must also pass mode
        // system.
        for (Object[] s : settings) {
            me.findViewById(R.id.menu_settings).performClick();
            tapText(dialogRoot(), (String) s[0]);
            Intent next = started((Class<?>) s[1]);
            if (s[1] == ProfileDetailActivity.class) assertEquals("system", next.getStringExtra("mode"));
        }

        // Logout: cancel keeps the session; confirm clears token, user and music settings only.
        App app = App.getInstance();
        // Music mode, volume and message sound are changed first so the logout can be seen to
        // reset some of them and keep others.
        app.setMusicMode("server_one");
        app.setMusicVolume(0.6f);
        app.setMessageSoundId("warm");
        me.findViewById(R.id.btn_logout).performClick();
        tapText(dialogRoot(), "取消");
        // Cancelling keeps the user logged in.
        assertTrue(app.isLoggedIn());
        me.findViewById(R.id.btn_logout).performClick();
        tapText(dialogRoot(), "退出");
        // Confirming starts login and finishes main; token and user JSON are cleared and music
        // mode and volume return to server_random and 0.18, while the message sound and the gender
        // choice survive.
        started(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(app.isLoggedIn());
        assertEquals("", app.getUserJson());
        assertEquals("server_random", app.getMusicMode());
        assertEquals(0.18f, app.getMusicVolume(), 0.001f);
        assertEquals("warm", app.getMessageSoundId());
        assertTrue(app.hasSelectedGender());
    }

    // ---------- rules ----------

    @Test
    public void discoverSearchAndGenderChipsFilterAndSortForTheViewer() throws Exception {
        String token = signIn(newPhone(), true);
        api("PUT", "/api/me", token, new JSONObject().put("gender", "male"));
        openMain();
        // The cached user must carry the male gender before Discover sorts for it.
        idleUntil(() -> App.getInstance().getUserJson().contains("\"gender\":\"male\""));
        nav().setSelectedItemId(R.id.nav_discover);
        View discover = tab(DiscoverFragment.class);
        RecyclerView rv = discover.findViewById(R.id.rv_discover_list);
        EditText search = discover.findViewById(R.id.et_discover_search);
        View male = discover.findViewById(R.id.btn_gender_male);
        idleUntil(() -> items(rv) == 8);
        layout(main, 800);
        // For a male viewer the first three roles are female.
        for (int i = 0; i < 3; i++) assertTrue(text(rv.getChildAt(i), R.id.tv_role_category).startsWith("女"));

        // The male chip toggles: the first press filters to the three male roles, and the second
        // brings back all 8.
        male.performClick();
        assertEquals(Arrays.asList("林深", "陆沉", "顾星河"), names(rv));
        male.performClick();
        assertEquals(8, items(rv));
        // "male" is a gender word: it must not match every "female" role as a substring.
        search.setText("male");
        assertEquals(Arrays.asList("林深", "陆沉", "顾星河"), names(rv));
        // A keyword matches two roles of either gender, and with the male chip on only 林深 remains.
        search.setText("温柔");
        assertEquals(Arrays.asList("苏晚", "林深"), names(rv));
        male.performClick();
        assertEquals(Arrays.asList("林深"), names(rv));
        // With no match the list is empty, and the empty text names the query.
        search.setText("火星人");
        assertEquals(0, items(rv));
        assertEquals("没有找到匹配 “火星人” 的角色\n可以换个关键词或取消性别筛选", text(discover, R.id.tv_discover_empty));
    }

    @Test
    public void shareLikeTogglesAndCommentCountFollowsTheServer() throws Exception {
        String[] share = shareByOtherUser();
        String token = signIn(newPhone(), true);
        openMain();
        nav().setSelectedItemId(R.id.nav_discover);
        View row = showShare(tab(DiscoverFragment.class), share[1]);
        TextView likes = row.findViewById(R.id.tv_likes);
        // The second press undoes the first; each wait also requires the button to be enabled
        // again, so the next press is not made while a request is still pending.
        likes.performClick();
        idleUntil(() -> likes.isEnabled() && likes.getText().toString().equals("♥ 已赞 1"));
        likes.performClick();
        idleUntil(() -> likes.isEnabled() && likes.getText().toString().equals("♡ 赞 0"));

        // Someone comments after the list loaded: opening the comments shows it and raises the count.
        String other = server().createUser(newPhone(), "secret123");
        api("POST", "/api/discover/user-shares/" + share[0] + "/comment", other, new JSONObject().put("content", "好可爱"));
        // Until the dialog opens, the row keeps the count it loaded with the list.
        assertEquals("💬 评论 0", text(row, R.id.tv_comments));
        row.findViewById(R.id.tv_comments).performClick();
        View comments = dialogRoot();
        idleUntil(() -> texts(comments).contains("好可爱\n"));
        assertEquals("💬 评论 1", text(row, R.id.tv_comments));
        // An empty comment is refused before any request.
        tapText(comments, "发送评论");
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        // The server still holds only the other user's comment.
        assertEquals(1, new JSONArray(api("GET", "/api/discover/user-shares/" + share[0] + "/comments", token, null)).length());

        // The user leaves before a sent comment is answered: the answer finds no screen and is dropped.
        editText(comments, 0).setText("晚安");
        // The send label may not be clickable itself, so the loop climbs to the nearest parent
        // that has a listener.
        View send = findText(comments, "发送评论");
        while (!send.hasOnClickListeners()) send = (View) send.getParent();
        send.performClick();
        // MainActivity is destroyed before the reply arrives; the request still lands, so the
        // server ends with 2 comments.
        controller.pause().stop().destroy();
        idleUntil(AppTestSupport::appIdle);
        assertEquals(2, new JSONArray(api("GET", "/api/discover/user-shares/" + share[0] + "/comments", token, null)).length());
    }

    @Test
    public void messageSoundChoosesBundledOrOffAndCustomNeedsVip() throws Exception {
        String phone = newPhone();
        signIn(phone, true);
        View me = openMe();
        idleUntil(() -> text(me, R.id.tv_nickname).startsWith("用户"));
        App app = App.getInstance();

        // The bundled soft sound is the default choice.
        View sounds = openMessageSounds(me);
        assertTrue(texts(sounds).contains("✓ 轻柔提示"));
        tapText(sounds, "清亮提示");
        assertEquals("bright", app.getMessageSoundId());
        assertTrue(texts(sounds).contains("✓ 清亮提示\n") && texts(sounds).contains("\n轻柔提示\n"));
        tapText(sounds, "关闭提示音");
        // Turning the sound off stores the off id, as the check after the refusal shows.
        assertFalse(app.isMessageSoundEnabled());

        // Not VIP: the custom sound is refused with a way to recharge, and the choice stays.
        tapText(sounds, "本地音频（VIP）");
        View refusal = dialogRoot();
        assertTrue(texts(refusal).contains("VIP专属"));
        // A non-VIP user never reaches the file picker and keeps the off choice.
        assertNull(startedForResult(Intent.ACTION_OPEN_DOCUMENT));
        assertEquals("off", app.getMessageSoundId());
        tapText(refusal, "去充值");
        started(RechargeActivity.class);

        // Back from recharge as a VIP: the profile reloads and a local file may be chosen.
        server().setVip(phone, true);
        controller.pause().resume();
        idleUntil(app::isCurrentUserVip);
        sounds = openMessageSounds(me);
        tapText(sounds, "本地音频（VIP）");
        // As VIP, the picker opens for audio files, and the chosen URI is saved as the custom
        // sound.
        ShadowActivity.IntentForResult pick = startedForResult(Intent.ACTION_OPEN_DOCUMENT);
        assertEquals("audio/*", pick.intent.getType());
        Uri file = Uri.parse("content://files.test/audio/ding.wav");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("custom", app.getMessageSoundId());
        assertEquals(file.toString(), app.getMessageSoundLocalUri());
        assertEquals("已设置为本地提示音", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(sounds).contains("✓ 本地音频（VIP）"));
    }

    // ---------- helpers ----------

    private void openMain() {
        // The splash screen picks its route after a delay; 1 s of looper time lets it start
        // MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the splash screen's own intent, so it gets whatever extras
        // the splash screen set.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
    }

    private View openMe() {
        openMain();
        nav().setSelectedItemId(R.id.nav_me);
        return tab(ProfileFragment.class);
    }

    private BottomNavigationView nav() {
        return main.findViewById(R.id.bottom_nav);
    }

    private View tab(Class<? extends Fragment> type) {
        // Idling first lets pending fragment transactions commit before the fragments are
        // searched.
        idle();
        // Returns the view of the first fragment of this type; it may be hidden, so callers check
        // isShown where it matters.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The user-share tab narrowed by search to one share's row. */
    private View showShare(View discover, String name) {
        RecyclerView rv = discover.findViewById(R.id.rv_discover_list);
        // Switching to the user-share tab and then searching the name narrows the list to one row.
        discover.findViewById(R.id.tab_user_share).performClick();
        ((EditText) discover.findViewById(R.id.et_discover_search)).setText(name);
        idleUntil(() -> items(rv) == 1);
        layout(main, 800);
        return rv.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on a view that answers after its press animation. */
    private static void tap(View view) {
        view.performClick();
        // 500 ms covers the press animation, after which the view reacts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Intent started(Class<?> screen) {
        // nextStarted consumes the next start from main, so each call checks a different start.
        Intent next = nextStarted(main);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private Intent click(View view, Class<?> screen) {
        view.performClick();
        return started(screen);
    }

    /** The activity started for a result with this action, skipping other starts. */
    private ShadowActivity.IntentForResult startedForResult(String action) {
        // Drains the queue of starts for a result; entries that do not match are consumed and
        // lost, and null means none matched.
        idle();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) return next;
        }
        return null;
    }

    private static int items(RecyclerView rv) {
        // -1 when there is no adapter keeps a wait on items(rv) == 0 from passing before the list
        // is even set up.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static View row(RecyclerView rv, int id, String value) {
        // Only laid-out children are searched, so callers lay the screen out first.
        for (int i = 0; i < rv.getChildCount(); i++) if (text(rv.getChildAt(i), id).equals(value)) return rv.getChildAt(i);
        throw new AssertionError("no row " + value);
    }

    private List<String> names(RecyclerView rv) {
        // Lays out first so the children reflect the current filter.
        layout(main, 800);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), R.id.tv_role_name));
        return out;
    }

    private static View dialogRoot() {
        idle();
        // The newest dialog, read after idling so that one opened just before is showing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view showing exactly this text, or its nearest clickable parent. */
    private static void tapText(View root, String value) {
        View view = null;
        // Picks the first shown, non-editable TextView whose text equals value, in findAll order;
        // labels often carry no listener, so the loop after the null check climbs to the nearest
        // ancestor that has one.
        for (View v : findAll(root, View.class)) {
            if (view == null && v instanceof TextView && !(v instanceof EditText) && v.isShown()
                    && ((TextView) v).getText().toString().equals(value)) view = v;
        }
        if (view == null) throw new AssertionError("no \"" + value + "\" in\n" + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private View openMessageSounds(View me) {
        me.findViewById(R.id.menu_settings).performClick();
        // The message sounds list is a second dialog opened from the settings dialog.
        tapText(dialogRoot(), "消息提示音");
        return dialogRoot();
    }

    /** A downward drag on the list, as a user pulls to refresh. */
    private static void pull(View swipe) {
        // Builds a drag from y 40 downward in twelve 40 px steps 16 ms apart to y 520, a 480 px
        // pull, then lifts at 208 ms.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        for (int i = 1; i <= 12; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 40 + i * 40, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 13 * 16, MotionEvent.ACTION_UP, x, 520, 0));
        // One second of looper time lets the spinner animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's view animation without the view's end callback, which is
        // what tells the refresh listener; deliver it as a drawn frame would.
        ViewGroup group = (ViewGroup) swipe;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only the spinner child is picked, matched by simple class name, and its end callback
            // is called by reflection with access forced.
            if (!child.getClass().getSimpleName().equals("CircleImageView")) continue;
            try {
                java.lang.reflect.Method end = child.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static byte[] greenPng() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A 64×64 bitmap filled with rgb(30, 200, 90); PNG is lossless, so the quality argument
        // has no effect.
        bitmap.eraseColor(Color.rgb(30, 200, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static boolean isGreen(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples the centre pixel; the thresholds accept rgb(30, 200, 90) with room for changes
        // from scaling or decoding.
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.green(c) > 160 && Color.red(c) < 80 && Color.blue(c) < 140;
    }

    // ---------- server calls made as other users or devices ----------

    private static String api(String method, String path, String token, JSONObject body) {
        AppTestSupport.Reply reply = directCall(method, path, token, body);
        // Any reply outside 200–299 fails the test with the method, path, status and body.
        if (reply.code < 200 || reply.code > 299) throw new AssertionError(method + " " + path + " -> " + reply.code + " " + reply.body);
        return reply.body;
    }

    private static String session(String token, String characterId) throws Exception {
        // Returns the new session's id.
        return new JSONObject(api("POST", "/api/sessions", token, new JSONObject().put("characterId", characterId))).getString("id");
    }

    /** Another user's public character: {id, name, sharer nickname}. */
    private static String[] shareByOtherUser() throws Exception {
        String phone = newPhone();
        String token = server().createUser(phone, "secret123");
        // The phone suffix makes the name unique per created user, and the sharer is shown by the
        // default nickname built the same way.
        String name = "晚风" + phone.substring(7);
        // isPublic true is what puts the character in Discover's user-share tab.
        JSONObject body = new JSONObject().put("name", name).put("description", "海边的守灯人").put("greeting", "你来啦")
                .put("gender", "female").put("systemPrompt", "温和的守灯人").put("tags", new JSONArray().put("治愈"))
                .put("isPrivate", false).put("isPublic", true).put("momentsEnabled", false).put("roleKind", "ai");
        String id = new JSONObject(api("POST", "/api/my/characters", token, body)).getString("id");
        return new String[]{id, name, "用户" + phone.substring(7)};
    }
}
