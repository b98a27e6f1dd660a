/*
 * Robolectric tests of the AI voice call: Main's first recommended role opens a chat, and the
 * chat's call button opens AiCallActivity. Each screen is built from the intent the previous one
 * started. The fields chat and call hold those controllers; they are set by openCallFromHome and
 * callFromChat and are needed afterwards by hangUp. ShadowMediaPlayer is set up so every media
 * source reports a fixed length, and every player created is collected, which lets a test find the
 * player for the AI reply. Charging is checked through the server's points and the call-end notice
 * the server writes into the chat.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.api;
import static com.elveto.aisoulmate.AppTestSupport.boundRow;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.tapFirstRecommendedRole;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static com.elveto.aisoulmate.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.ui.AiCallActivity;
import com.elveto.aisoulmate.ui.ChatActivity;
import com.elveto.aisoulmate.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J11: the AI voice call opened from the chat. */
@RunWith(RobolectricTestRunner.class)
public class AiCallTest extends AppTestSupport.AppTest {
    /**
     * Shadows of every MediaPlayer created during the test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private String phone;
    private ActivityController<ChatActivity> chat;
    private ActivityController<AiCallActivity> call;

    @Before
    public void setUp() {
        AppTestSupport.server();
        // Every data source reports 100,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        phone = AppTestSupport.newPhone();
        // genderChosen true, so MainActivity can be built directly.
        AppTestSupport.signIn(phone, true);
    }

    /** Home's first recommended role, then the chat's call button. */
    private AiCallActivity openCallFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapFirstRecommendedRole(main);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return callFromChat();
    }

    private AiCallActivity callFromChat() {
        chat.get().findViewById(R.id.btn_ai_call).performClick();
        // The chat is paused as it would be under a new activity; hangUp resumes it later.
        chat.pause();
        call = Robolectric.buildActivity(AiCallActivity.class, shadowOf(chat.get()).getNextStartedActivity()).setup();
        return call.get();
    }

    /** Hangs up, waits for the server to note the call in the chat, and returns to the chat. */
    private String hangUp() {
        call.get().findViewById(R.id.btn_back).performClick();
        assertTrue(call.get().isFinishing());
        call.pause();
        // The session id comes from the chat's own intent, so the server's messages for that chat
        // can be polled.
        String sessionId = chat.get().getIntent().getStringExtra("session_id");
        // Waits on the server, not the screen, because the chat shows the end notice only once the
        // server has it.
        idleUntil(() -> lastMessage(sessionId).startsWith("AI通话结束"));
        chat.resume();
        // The call is stopped and destroyed only after the chat is back in front, as when a
        // finished activity is removed.
        call.stop().destroy();
        RecyclerView rv = chat.get().findViewById(R.id.rv_messages);
        idleUntil(() -> lastRowSystemText(rv).startsWith("AI通话结束"));
        return lastRowSystemText(rv);
    }

    private static String lastRowSystemText(RecyclerView rv) {
        // Position -1 binds the adapter's last item, so its text is readable without laying out
        // the list.
        return text(boundRow(rv, -1), R.id.tv_system_msg);
    }

    @Test
    public void vipCallConnectsTakesATurnAndIsFreeWithinTheFreeMinutes() throws Exception {
        server().setVip(phone, true);
        AiCallActivity screen = openCallFromHome();
        // Players created so far; the reply's player must be the next one.
        int callPlayers = players.size();
        idleUntil(() -> text(screen, R.id.tv_call_state).equals("通话中")
                && text(screen, R.id.tv_limit).equals("VIP每日前3分钟免费，之后每分钟100积分"));
        assertEquals("星灵", text(screen, R.id.tv_name));
        assertEquals("音色：neutral", text(screen, R.id.tv_voice));
        TextView state = screen.findViewById(R.id.tv_call_state);
        int badge = ((GradientDrawable) state.getBackground()).getColor().getDefaultColor();
        // A contrast ratio of 4.5 between the text and its badge color is required.
        assertTrue("call state readable on its badge", ColorUtils.calculateContrast(state.getCurrentTextColor(), badge) >= 4.5);
        assertTrue(text(screen, R.id.tv_hint).contains("免费时长 3 分钟"));
        int points = server().points(phone);

        // The first tap asks for the microphone; granting it starts the recording.
        screen.findViewById(R.id.btn_record).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is delivered by hand, as the system would after the prompt.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("正在聆听", text(screen, R.id.tv_call_state));
        // Writes 2048 bytes to ai_call_turn.m4a in the cache directory, so the turn has a
        // non-empty recording.
        try (FileOutputStream out = new FileOutputStream(new File(screen.getCacheDir(), "ai_call_turn.m4a"))) {
            out.write(new byte[2048]);
        }
        // Three seconds pass while recording; the transcript checked below carries the same 3秒.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.findViewById(R.id.btn_record).performClick();
        assertEquals("识别中...", text(screen, R.id.tv_call_state));

        idleUntil(() -> screen.findViewById(R.id.tv_ai_text).getVisibility() == View.VISIBLE);
        assertEquals("我想跟你说说话（3秒）", text(screen, R.id.tv_user_text));
        assertFalse(text(screen, R.id.tv_ai_text).isEmpty());
        assertEquals("🔊 语音播放中...", text(screen, R.id.tv_audio_play));
        // Exactly one player was created for the spoken reply.
        assertEquals(callPlayers + 1, players.size());
        ShadowMediaPlayer reply = players.get(callPlayers);
        idleUntil(() -> reply.getState() == ShadowMediaPlayer.State.STARTED);

        String notice = hangUp();
        // Within the VIP free minutes, the notice mentions no charge and the balance has not
        // dropped.
        assertFalse(notice, notice.contains("消耗"));
        assertTrue(server().points(phone) >= points);
    }

    @Test
    public void callIsChargedPerStartedMinuteAndRefusedWithoutPoints() {
        AiCallActivity first = openCallFromHome();
        idleUntil(() -> text(first, R.id.tv_call_state).equals("通话中")
                && text(first, R.id.tv_limit).equals("通话每分钟消耗100积分，VIP每日免费3分钟"));
        // A new non-VIP user starts with 100 points, which is exactly one minute.
        assertEquals(100, server().points(phone));
        assertTrue(hangUp().endsWith("消耗100积分"));
        assertEquals(20, server().points(phone)); // 100 - one started minute + the first call's achievement

        AiCallActivity second = callFromChat();
        // With 20 points left the second call is refused, and the screen stays unconnected.
        waitForToast("积分不足，AI通话每分钟需要100积分");
        idleUntil(() -> text(second, R.id.tv_call_state).equals("未接通"));
        second.findViewById(R.id.btn_record).performClick();
        // Recording is refused while the call is not connected.
        assertEquals("通话尚未接通", ShadowToast.getTextOfLatestToast());
    }

    private static String lastMessage(String sessionId) {
        String body = api("GET", "/api/sessions/" + sessionId + "/messages", null);
        try {
            JSONArray list = new JSONObject(body).getJSONArray("messages");
            // An empty list or an "error: ..." body also throws, and the body becomes the
            // AssertionError's message.
            return list.getJSONObject(list.length() - 1).getString("content");
        } catch (Exception e) {
            throw new AssertionError(body, e);
        }
    }
}
