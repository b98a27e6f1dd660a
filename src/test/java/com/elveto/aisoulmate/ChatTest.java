package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.api;
import static com.elveto.aisoulmate.AppTestSupport.boundRow;
import static com.elveto.aisoulmate.AppTestSupport.findAll;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.tapFirstRecommendedRole;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.type;
import static com.elveto.aisoulmate.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.ui.ChatActivity;
import com.elveto.aisoulmate.ui.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J10 the chat screen, J17 the sound of a proactive message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport.AppTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private String phone;
    private ActivityController<MainActivity> main;
    private ActivityController<ChatActivity> chat;

    @Before
    public void setUp() {
        AppTestSupport.server();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Players opened on an asset's file descriptor (the message sounds) are named by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        phone = AppTestSupport.newPhone();
        AppTestSupport.signIn(phone, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server().setProactiveIdleSeconds(600);
    }

    /** Taps the first recommended role on Home and opens the chat it starts, as the system would. */
    private ChatActivity openChatFromHome() {
        MainActivity m = main.get();
        tapFirstRecommendedRole(m);
        main.pause();
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(m).getNextStartedActivity()).setup();
        idleUntil(() -> count() > 0);
        return chat.get();
    }

    /** The back button: the chat finishes and Home comes back. */
    private void closeChat() {
        chat.get().findViewById(R.id.btn_back).performClick();
        assertTrue(chat.get().isFinishing());
        chat.pause();
        main.resume();
        chat.stop().destroy();
    }

    private int count() {
        RecyclerView rv = chat.get().findViewById(R.id.rv_messages);
        return rv.getAdapter().getItemCount();
    }

    /** Message row at position (negative: from the end), bound by the chat's own adapter. */
    private View row(int position) {
        return boundRow(chat.get().findViewById(R.id.rv_messages), position);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void send(String words) {
        int before = count();
        type(chat.get(), R.id.et_message, words);
        chat.get().findViewById(R.id.btn_send).performClick();
        assertEquals(before + 1, count());
    }

    private boolean typing() {
        return chat.get().findViewById(R.id.typing_indicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chatFromHomeRepliesAndKeepsItsHistory() {
        openChatFromHome();
        assertEquals("星灵", text(chat.get(), R.id.tv_char_name));
        assertTrue(shown(row(0), R.id.tv_ai_content)); // the role's greeting

        send("今天好累");
        assertTrue(typing());
        assertEquals("发送中", text(row(-1), R.id.tv_user_status));
        idleUntil(() -> !typing());
        assertEquals(3, count());
        assertEquals("今天好累", text(row(1), R.id.tv_user_content));
        assertEquals("已读", text(row(1), R.id.tv_user_status));
        assertTrue(text(row(2), R.id.tv_ai_content).contains("今天好累"));
        String reply = text(row(2), R.id.tv_ai_content);
        Intent opened = chat.get().getIntent();
        closeChat();

        chat = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        idleUntil(() -> count() == 3);
        assertEquals("今天好累", text(row(1), R.id.tv_user_content));
        assertEquals(reply, text(row(2), R.id.tv_ai_content));

        // Back from another screen, a message sent at once keeps its bubble when the reload lands.
        chat.pause().resume();
        send("我回来啦");
        waitFor(chat.get(), "我回来啦");
        assertEquals(5, count());
        assertEquals("我回来啦", text(row(3), R.id.tv_user_content));
        assertTrue(text(row(4), R.id.tv_ai_content).contains("我回来啦"));
    }

    @Test
    public void everyRowKindAndTheRefusalWhenPointsRunOut() throws Exception {
        openChatFromHome();
        ChatActivity screen = chat.get();

        // A sticker is answered with a sticker.
        screen.findViewById(R.id.btn_sticker).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        findAll(panel.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        assertFalse(panel.isShowing());
        idleUntil(() -> count() == 3 && !typing());
        assertEquals("[表情]", text(row(1), R.id.tv_user_content));
        assertTrue(shown(row(2), R.id.iv_ai_sticker));
        assertFalse(shown(row(2), R.id.tv_ai_content));

        // The voice switch makes the reply a voice message, charged 2 + 5 points.
        screen.findViewById(R.id.btn_voice).performClick();
        assertEquals("语音回复已开启", text(screen, R.id.tv_voice_status));
        int points = server().points(phone);
        send("你喜欢下雨天吗");
        idleUntil(() -> count() == 5 && !typing());
        assertEquals(points - 7, server().points(phone));
        View voice = row(4);
        assertTrue(shown(voice, R.id.tv_ai_voice));
        assertTrue(text(voice, R.id.tv_ai_voice).startsWith("▶ 语音 "));
        voice.findViewById(R.id.tv_ai_voice).performClick();
        assertTrue(text(row(4), R.id.tv_ai_voice).startsWith("■ 播放中"));
        ShadowMediaPlayer voicePlayer = players.get(players.size() - 1);
        idleUntil(() -> voicePlayer.getState() == ShadowMediaPlayer.State.STARTED);

        // The quick reply asking for a red packet is answered with a transfer.
        LinearLayout chips = screen.findViewById(R.id.ll_quick_replies);
        View redPacket = null;
        for (TextView chip : findAll(chips, TextView.class)) {
            if (chip.getText().toString().equals("给我发个红包吧")) redPacket = chip;
        }
        redPacket.performClick();
        idleUntil(() -> count() == 8 && !typing());
        View transfer = row(7);
        assertTrue(shown(transfer, R.id.ll_ai_transfer));
        assertEquals("红包", text(transfer, R.id.tv_ai_transfer_title));
        assertEquals("¥5.20", text(transfer, R.id.tv_ai_transfer_amount));

        // A gift sent to the role elsewhere shows as a system notice when the chat comes back.
        String characterId = screen.getIntent().getStringExtra("character_id");
        call("/api/gifts/purchase", new JSONObject().put("giftId", "g_rose"));
        call("/api/gifts/send", new JSONObject().put("giftId", "g_rose").put("characterId", characterId));
        chat.pause().resume();
        idleUntil(() -> count() == 9);
        assertTrue(shown(row(8), R.id.tv_system_msg));
        assertTrue(text(row(8), R.id.tv_system_msg).contains("玫瑰"));

        // Too few points: the server's refusal is shown and the message is marked failed.
        server().setPoints(phone, 1);
        send("还在吗");
        idleUntil(() -> !typing());
        assertEquals("积分不足，请先充值", ShadowToast.getTextOfLatestToast());
        assertEquals("发送失败", text(row(-1), R.id.tv_user_status));
        assertEquals(10, count());
    }

    @Test
    public void proactiveMessageSoundsOnlyOutsideTheChat() throws Exception {
        App.getInstance().setMessageSoundId("bright");
        long bright = App.getInstance().getAssets().openFd("message_sounds/msg_bright.wav").getStartOffset();

        // Polling starts with no proactive message waiting: its first poll only records that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        idleUntil(ChatTest::nextPollScheduled);

        // The first proactive message that arrives later plays the chosen sound's asset.
        leaveChatTillTheRoleSpeaks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        idleUntil(() -> messageSounds(bright, true) == 1);

        // While the chat is open, nothing sounds; the proactive message shows in it.
        openChatFromHome();
        assertTrue(text(row(-1), R.id.tv_ai_content).contains("今天好累"));
        send("我回来啦");
        idleUntil(() -> !typing());
        idleUntil(ChatTest::proactiveWaiting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(1, messageSounds(bright, false));

        // Back outside the chat, the next poll finds the new message and plays the sound again.
        closeChat();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        idleUntil(() -> messageSounds(bright, false) == 2 && messageSounds(bright, true) == 1);
    }

    @Test
    public void proactiveMessageWaitingWhenPollingStartsStaysSilent() throws Exception {
        long soft = App.getInstance().getAssets().openFd("message_sounds/msg_soft.wav").getStartOffset();
        leaveChatTillTheRoleSpeaks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        idleUntil(ChatTest::nextPollScheduled);
        assertEquals(0, messageSounds(soft, false));
    }

    /** Says a word in a role's chat and leaves it; the role's proactive message comes a second later. */
    private void leaveChatTillTheRoleSpeaks() {
        server().setProactiveIdleSeconds(1);
        openChatFromHome();
        send("今天好累");
        idleUntil(() -> !typing());
        closeChat();
        idleUntil(ChatTest::proactiveWaiting);
    }

    /** Players opened on the asset; with playingOnly, those playing it (one that failed to open it is released at once). */
    private int messageSounds(long assetOffset, boolean playingOnly) {
        int n = 0;
        for (ShadowMediaPlayer p : players) {
            if (DataSource.toDataSource("fd@" + assetOffset).equals(p.getDataSource())
                    && (!playingOnly || p.getState() == ShadowMediaPlayer.State.STARTED)) n++;
        }
        return n;
    }

    /** The latest word of the user's (only) session is a proactive one, as the server tells it. */
    private static boolean proactiveWaiting() {
        String sessions = api("GET", "/api/sessions", null);
        try {
            return new JSONArray(sessions).optJSONObject(0).optBoolean("latestIsProactive");
        } catch (Exception e) {
            throw new AssertionError(sessions, e);
        }
    }

    /** App schedules its next poll 20 s out once a poll's reply has been handled. */
    private static boolean nextPollScheduled() {
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 19_000;
    }

    private static void call(String path, JSONObject body) {
        String answer = api("POST", path, body);
        assertFalse(path + ": " + answer, answer.startsWith("error: "));
    }
}
