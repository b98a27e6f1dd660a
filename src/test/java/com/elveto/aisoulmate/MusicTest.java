/*
 * Checks the music settings screen and the background music a chat plays, using Robolectric's
 * shadow MediaPlayer. setUp makes every media source look playable and collects each created
 * player, in creation order, into players, so a test can inspect the player a chat creates.
 * Helpers open the settings screen once its track list has loaded, open a chat from Home's first
 * recommended role, and click options by the text they start with.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.tapFirstRecommendedRole;
import static com.elveto.aisoulmate.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elveto.aisoulmate.ui.ChatActivity;
import com.elveto.aisoulmate.ui.MainActivity;
import com.elveto.aisoulmate.ui.MusicSettingsActivity;
import com.elveto.aisoulmate.ui.RechargeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J16: music settings and the chat's background music. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestSupport.AppTest {
    /**
     * Filled by the create listener, so index 0 is the first player created during the test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppTestSupport.server();
        // Any source reports 100,000 ms of media with no preparation delay, so players can prepare
        // and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppTestSupport.signIn(AppTestSupport.newPhone(), true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Me › 设置 › 背景音乐, waiting for the server's track list. */
    private MusicSettingsActivity openMusicSettings() {
        MusicSettingsActivity settings = AppTestSupport.fromSettings(main.get(), "背景音乐");
        // The track list comes from the server; the known title appearing marks that it has
        // landed.
        idleUntil(() -> AppTestSupport.texts(settings.findViewById(R.id.ll_server_music)).contains("星河夜曲"));
        return settings;
    }

    /** Home's first recommended role opens its chat. */
    private ActivityController<ChatActivity> openChatFromHome() {
        MainActivity m = main.get();
        ((BottomNavigationView) m.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_home);
        tapFirstRecommendedRole(m);
        // Robolectric does not start the next activity by itself, so the chat is built from the
        // intent Home handed to the system.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(m).getNextStartedActivity()).setup();
    }

    @Test
    public void chosenTrackPlaysFromTheAppAtTheChosenVolumeWhileTheChatIsOpen() {
        MusicSettingsActivity settings = openMusicSettings();
        clickTextStartingWith(settings.findViewById(R.id.ll_server_music), "风又寄语");
        SeekBar volume = settings.findViewById(R.id.seek_volume);
        // Four right-key presses take the volume from 18%, the level the other test's summary
        // shows untouched, to 38%.
        for (int i = 0; i < 4; i++) volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("当前：曲库单曲《风又寄语》 · 音量 38%", text(settings, R.id.tv_music_summary));
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());

        ActivityController<ChatActivity> chat = openChatFromHome();
        // Music starts only after the chat has been set up, so the test waits until a player
        // exists and has started.
        idleUntil(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(1, players.size());
        MediaPlayer music = players.get(0);
        // 风又寄语 is expected to play from the app's own raw resource, not from a streamed file.
        Uri builtin = Uri.parse("android.resource://" + settings.getPackageName() + "/" + R.raw.bgm_builtin_03);
        assertEquals(DataSource.toDataSource(settings, builtin), shadowOf(music).getDataSource());
        // The 38% setting appears as a left-channel volume of 0.38.
        assertEquals(0.38f, shadowOf(music).getLeftVolume(), 0.001f);
        assertTrue(music.isLooping());

        chat.get().findViewById(R.id.btn_back).performClick();
        chat.pause().stop().destroy();
        // Destroying the chat must release its player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void pausedMusicStaysSilentAndLocalMusicAsksForVip() {
        MusicSettingsActivity settings = openMusicSettings();
        clickTextStartingWith(settings.findViewById(R.id.ll_server_music), "星河夜曲");
        // Tapping the playing option toggles it, and the summary then ends with 已暂停.
        clickTextStartingWith(settings.findViewById(R.id.ll_music_options), "背景音乐播放中");
        assertEquals("当前：曲库单曲《星河夜曲》 · 音量 18% · 已暂停", text(settings, R.id.tv_music_summary));

        // A non-VIP user choosing a local file is offered the recharge screen instead.
        clickTextStartingWith(settings.findViewById(R.id.ll_music_options), "本地音乐（VIP）");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(AppTestSupport.texts(offer.getWindow().getDecorView()).contains("VIP专属"));
        clickTextStartingWith(offer.getWindow().getDecorView(), "去充值");
        assertTrue(AppTestSupport.follow(settings) instanceof RechargeActivity);
        // Turning down the VIP offer for recharge leaves the music mode as it was.
        assertEquals("server", App.getInstance().getMusicMode());

        openChatFromHome();
        // While the music is paused, opening a chat creates no player at all.
        assertEquals(0, players.size());
    }

    /** Clicks the nearest clickable view holding a text that starts with the given one. */
    private static void clickTextStartingWith(View root, String start) {
        View hit = find(root, start);
        // The failure message lists every text under the root, to show what was there instead.
        if (hit == null) throw new AssertionError("no \"" + start + "\" in\n" + AppTestSupport.texts(root));
        while (!hit.isClickable()) hit = (View) hit.getParent();
        // The match may be a bare label inside a clickable row, so the code climbs parent by
        // parent to the first clickable view.
        hit.performClick();
    }

    private static View find(View view, String start) {
        // Selected options carry a "✓ " mark, which is removed so they still match by their plain
        // text.
        if (view instanceof TextView && ((TextView) view).getText().toString().replace("✓ ", "").startsWith(start)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so the first match found wins.
                View hit = find(((ViewGroup) view).getChildAt(i), start);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
