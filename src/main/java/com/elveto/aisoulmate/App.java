/*
 * Holds app-wide settings in one private preferences store and, while the app is in the foreground
 * with a stored token and the top activity is not the chat screen, repeatedly polls the sessions
 * endpoint and plays a sound when a new proactive assistant message appears. Activity lifecycle
 * callbacks count started activities and record whether the resumed activity is the chat screen,
 * and every change goes through updateMessagePollingState, which starts or cancels the one shared
 * poll runnable. Each poll picks the newest proactive assistant session and sounds only when its
 * key differs from the last one seen. Sounds come from a bundled asset manifest, a user-chosen
 * local URI, or a synthesized tone as the last fallback.
 */
package com.elveto.aisoulmate;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.elveto.aisoulmate.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Set in onCreate, so getInstance returns null if called before the platform has created the
     * Application.
     */
    private static App instance;
    /**
     * Raised on each start and lowered on each stop, clamped at zero so an unmatched stop cannot
     * make it negative; appForeground is true exactly while it is above zero.
     */
    private int startedActivityCount = 0;
    private boolean appForeground = false;
    private boolean currentActivityIsChat = false;
    /**
     * True while a poll cycle should run; the runnable and scheduleNextMessagePoll both check it,
     * so a cancelled cycle does not post itself again.
     */
    private boolean messagePolling = false;
    /**
     * Becomes true after the first successful poll and stays true; it also picks the delay before
     * the first poll of a cycle, 1200 ms before priming and 4500 ms after.
     */
    private boolean messageNotifyPrimed = false;
    /**
     * Holds the id|createdAt|lastMessage key of the newest proactive session already handled, so
     * the same message does not sound twice.
     */
    private String lastMessageNotifyKey = "";
    private Handler mainHandler;
    private JSONArray bundledMessageSounds;
    /**
     * The one player for message sounds; each play path releases it before creating a new one, so
     * a new sound stops the previous one.
     */
    private MediaPlayer messageSoundPlayer;
    private SharedPreferences prefs;
    /**
     * A single shared instance lets removeCallbacks cancel any pending poll before a new post,
     * keeping at most one poll queued.
     */
    private final Runnable messagePollRunnable = new Runnable() {
        @Override
        public void run() {
            pollLatestAiMessage();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Assigned before the callbacks are registered because they call isLoggedIn, which reads
        // these preferences.
        prefs = getSharedPreferences("ai_soul_mate", MODE_PRIVATE);
        // Created before registering callbacks; updateMessagePollingState does nothing while this
        // is null.
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount = Math.max(0, startedActivityCount + 1);
                appForeground = startedActivityCount > 0;
                updateMessagePollingState();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Decided on resume rather than start, so leaving the chat screen for another
                // activity resumes that one, sets this back to false and lets polling restart.
                currentActivityIsChat = isChatActivity(activity);
                updateMessagePollingState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount = Math.max(0, startedActivityCount - 1);
                appForeground = startedActivityCount > 0;
                updateMessagePollingState();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * An empty token means logged out; isLoggedIn and every polling check depend on this.
     */
    public String getToken() {
        return prefs.getString("token", "");
    }

    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public String getUserJson() {
        return prefs.getString("user_json", "");
    }

    public void setUserJson(String json) {
        prefs.edit().putString("user_json", json).apply();
    }

    public boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    /**
     * Clears the account and all music settings in one edit; chat look, voice, gender and message
     * sound choices survive. The poll loop ends at its next tick because each step rechecks
     * isLoggedIn.
     */
    public void logout() {
        prefs.edit().remove("token").remove("user_json").remove("music_mode").remove("music_server_url").remove("music_server_name").remove("music_local_uri").remove("music_paused").remove("music_volume").apply();
    }

    public boolean hasSelectedGender() {
        return prefs.getBoolean("gender_selected", false);
    }

    public void setGenderSelected(boolean selected) {
        prefs.edit().putBoolean("gender_selected", selected).apply();
    }

    public String getChatBubbleId() {
        return prefs.getString("chat_bubble_id", "default");
    }

    public void setChatBubbleId(String bubbleId) {
        prefs.edit().putString("chat_bubble_id", bubbleId).apply();
    }

    public String getChatBackgroundId() {
        return prefs.getString("chat_bg_id", "default");
    }

    public void setChatBackgroundId(String bgId) {
        prefs.edit().putString("chat_bg_id", bgId).apply();
    }

    public String getCustomChatBackground() {
        return prefs.getString("custom_chat_bg", "");
    }

    public void setCustomChatBackground(String path) {
        prefs.edit().putString("custom_chat_bg", path).apply();
    }

    public String getCustomChatBackgroundType() {
        return prefs.getString("custom_chat_bg_type", "image");
    }

    public void setCustomChatBackgroundType(String type) {
        // A null type is stored as "image", the same value the getter returns when nothing is
        // stored.
        prefs.edit().putString("custom_chat_bg_type", type == null ? "image" : type).apply();
    }

    /**
     * Resets the background id to "default" in the same edit that removes the custom path and
     * type.
     */
    public void clearCustomChatBackground() {
        prefs.edit().remove("custom_chat_bg").remove("custom_chat_bg_type").putString("chat_bg_id", "default").apply();
    }

    public boolean isVoiceReplyEnabled() {
        return prefs.getBoolean("voice_reply_enabled", false);
    }

    public void setVoiceReplyEnabled(boolean enabled) {
        prefs.edit().putBoolean("voice_reply_enabled", enabled).apply();
    }

    public String getVoiceId() {
        return prefs.getString("voice_id", "");
    }

    public void setVoiceId(String voiceId) {
        prefs.edit().putString("voice_id", voiceId == null ? "" : voiceId).apply();
    }

    public String getMessageSoundId() {
        return prefs.getString("message_sound_id", "soft");
    }

    public void setMessageSoundId(String soundId) {
        prefs.edit().putString("message_sound_id", soundId == null ? "soft" : soundId).apply();
    }

    public String getMessageSoundLocalUri() {
        return prefs.getString("message_sound_local_uri", "");
    }

    public void setMessageSoundLocalUri(String uri) {
        prefs.edit().putString("message_sound_local_uri", uri == null ? "" : uri).apply();
    }

    /**
     * The id "off" doubles as the disabled flag; there is no separate boolean.
     */
    public boolean isMessageSoundEnabled() {
        return !"off".equals(getMessageSoundId());
    }

    /**
     * Enabling keeps an existing choice and only replaces "off" with "soft"; with "warm" stored,
     * enabling leaves "warm" unchanged.
     */
    public void setMessageSoundEnabled(boolean enabled) {
        if (!enabled) {
            setMessageSoundId("off");
        } else if ("off".equals(getMessageSoundId())) {
            setMessageSoundId("soft");
        }
    }

    /**
     * Plays the given id, not the stored one, and ignores the enabled setting; a null or blank id
     * plays "soft", and "custom" without a stored URI also plays "soft".
     */
    public void previewMessageSound(String soundId) {
        String normalized = soundId == null ? "" : soundId.trim();
        if ("off".equals(normalized)) {
            return;
        }
        if ("custom".equals(normalized)) {
            String uri = getMessageSoundLocalUri();
            if (uri != null && !uri.trim().isEmpty()) {
                playLocalMessageSound(uri);
                return;
            }
            playBuiltInMessageSound("soft");
            return;
        }
        playBuiltInMessageSound(normalized.isEmpty() ? "soft" : normalized);
    }

    /**
     * Parsed once and cached; any read or parse failure caches the built-in list instead, so the
     * asset is not read again.
     */
    public JSONArray getBundledMessageSounds() {
        if (bundledMessageSounds != null) {
            return bundledMessageSounds;
        }
        try {
            String manifest = readAssetText("message_sounds/manifest.json");
            bundledMessageSounds = new JSONArray(manifest);
        } catch (Exception ignored) {
            bundledMessageSounds = defaultMessageSounds();
        }
        return bundledMessageSounds;
    }

    /**
     * Accepts either key, with "isVip" taking precedence when present; an empty or malformed user
     * JSON counts as not VIP.
     */
    public boolean isCurrentUserVip() {
        try {
            JSONObject user = new JSONObject(getUserJson());
            return user.optBoolean("isVip", user.optBoolean("is_vip", false));
        } catch (Exception ignored) {
            return false;
        }
    }

    public String getMusicMode() {
        return prefs.getString("music_mode", "server_random");
    }

    public void setMusicMode(String mode) {
        prefs.edit().putString("music_mode", mode == null ? "server_random" : mode).apply();
    }

    public String getMusicServerUrl() {
        return prefs.getString("music_server_url", "");
    }

    public void setMusicServerUrl(String url) {
        prefs.edit().putString("music_server_url", url == null ? "" : url).apply();
    }

    public String getMusicServerName() {
        return prefs.getString("music_server_name", "");
    }

    public void setMusicServerName(String name) {
        prefs.edit().putString("music_server_name", name == null ? "" : name).apply();
    }

    public String getMusicLocalUri() {
        return prefs.getString("music_local_uri", "");
    }

    public void setMusicLocalUri(String uri) {
        prefs.edit().putString("music_local_uri", uri == null ? "" : uri).apply();
    }

    public boolean isMusicPaused() {
        return prefs.getBoolean("music_paused", false);
    }

    public void setMusicPaused(boolean paused) {
        prefs.edit().putBoolean("music_paused", paused).apply();
    }

    /**
     * Clamped on read as well, so any stored value still yields 0..1; 0.18 is used when nothing is
     * stored.
     */
    public float getMusicVolume() {
        float value = prefs.getFloat("music_volume", 0.18f);
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    public void setMusicVolume(float volume) {
        // For example 1.5 is stored as 1.0 and -0.2 as 0.0.
        float normalized = Math.max(0f, Math.min(1f, volume));
        prefs.edit().putFloat("music_volume", normalized).apply();
    }

    private boolean isChatActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Matched by class-name suffix, so any class named ChatActivity in a package ending in ui
        // counts.
        String name = activity.getClass().getName();
        return name != null && name.endsWith(".ui.ChatActivity");
    }

    private void updateMessagePollingState() {
        if (mainHandler == null) {
            return;
        }
        boolean shouldPoll = appForeground && isLoggedIn() && !currentActivityIsChat;
        // Acts only on transitions: starting posts the first poll, stopping removes the pending
        // one; calls that leave the state unchanged do nothing, so repeated lifecycle events do
        // not stack posts.
        if (shouldPoll && !messagePolling) {
            messagePolling = true;
            mainHandler.removeCallbacks(messagePollRunnable);
            mainHandler.postDelayed(messagePollRunnable, messageNotifyPrimed ? 4500 : 1200);
        } else if (!shouldPoll && messagePolling) {
            messagePolling = false;
            mainHandler.removeCallbacks(messagePollRunnable);
        }
    }

    private void scheduleNextMessagePoll() {
        // Any failed condition ends the loop without rescheduling; only updateMessagePollingState
        // can start it again.
        if (mainHandler == null || !messagePolling || currentActivityIsChat || !isLoggedIn()) {
            return;
        }
        mainHandler.removeCallbacks(messagePollRunnable);
        // The next poll is posted only after a response or error arrives, 20 seconds later, so
        // requests never overlap.
        mainHandler.postDelayed(messagePollRunnable, 20000);
    }

    private void pollLatestAiMessage() {
        // Conditions may have changed while the post was pending; then no request is sent and
        // scheduleNextMessagePoll declines as well, ending the loop.
        if (!messagePolling || currentActivityIsChat || !isLoggedIn()) {
            scheduleNextMessagePoll();
            return;
        }
        ApiClient.get("/api/sessions", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // The response is handled before rescheduling; the error path also reschedules, so
                // one failed request does not stop polling.
                handleMessagePoll(body);
                scheduleNextMessagePoll();
            }

            @Override
            public void onError(String error) {
                scheduleNextMessagePoll();
            }
        });
    }

    private void handleMessagePoll(String body) {
        // Checked again because the response arrives later; if the chat screen opened or the user
        // logged out meanwhile, the result is dropped.
        if (!messagePolling || currentActivityIsChat || !isLoggedIn()) {
            return;
        }
        try {
            JSONArray sessions = new JSONArray(body);
            String newestKey = "";
            String newestTime = "";
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                if (session == null) {
                    continue;
                }
                // Only sessions whose latest message is from the assistant and is flagged
                // proactive by either field are considered.
                boolean latestFromAssistant = "assistant".equals(session.optString("latestRole", ""));
                boolean proactive = session.optBoolean("hasProactiveUpdate", false) || session.optBoolean("latestIsProactive", false);
                if (!latestFromAssistant || !proactive) {
                    continue;
                }
                // Falls back to updatedAt. Times are compared as strings, so ordering holds only
                // when they share a fixed-width sortable format.
                String latestCreatedAt = session.optString("latestCreatedAt", session.optString("updatedAt", ""));
                // A change in id, time or text makes a new key; for example "a|t1|hi" and
                // "a|t1|hey" differ and would sound again.
                String key = session.optString("id", "") + "|" + latestCreatedAt + "|" + session.optString("lastMessage", "");
                // The first qualifying session is always taken; a later one replaces it only with
                // a strictly greater time, so ties keep array order.
                if (newestKey.isEmpty() || latestCreatedAt.compareTo(newestTime) > 0) {
                    newestKey = key;
                    newestTime = latestCreatedAt;
                }
            }
            // The first successful poll only records its newest key, empty or not, and stays
            // silent. Without this, a message already waiting when polling starts would sound as if
            // it had just arrived; the first one that arrives later sounds.
            if (!messageNotifyPrimed) {
                messageNotifyPrimed = true;
                lastMessageNotifyKey = newestKey;
                return;
            }
            // With no qualifying session the previous key is kept, so the same message reappearing
            // later does not sound.
            if (newestKey.isEmpty()) {
                return;
            }
            if (!newestKey.equals(lastMessageNotifyKey)) {
                lastMessageNotifyKey = newestKey;
                playMessageSound();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Respects the "off" setting; "custom" with a blank URI falls through to
     * playBuiltInMessageSound, which tries a bundled entry with that id and then "soft".
     */
    private void playMessageSound() {
        if (!isMessageSoundEnabled()) {
            return;
        }
        String soundId = getMessageSoundId();
        if ("custom".equals(soundId)) {
            String uri = getMessageSoundLocalUri();
            if (uri != null && !uri.trim().isEmpty()) {
                playLocalMessageSound(uri);
                return;
            }
        }
        playBuiltInMessageSound(soundId);
    }

    /**
     * Falls back in three steps: the requested bundled asset, the bundled "soft" asset, then a
     * synthesized tone chosen by id, with any unknown id using the acknowledgement tone.
     */
    private void playBuiltInMessageSound(String soundId) {
        if (playBundledMessageSound(soundId)) {
            return;
        }
        if (!"soft".equals(soundId) && playBundledMessageSound("soft")) {
            return;
        }
        try {
            int tone;
            int duration;
            if ("bright".equals(soundId)) {
                tone = ToneGenerator.TONE_PROP_BEEP;
                duration = 210;
            } else if ("warm".equals(soundId)) {
                tone = ToneGenerator.TONE_PROP_PROMPT;
                duration = 240;
            } else {
                tone = ToneGenerator.TONE_PROP_ACK;
                duration = 170;
            }
            // ToneGenerator volume runs 0 to 100; the generator is released the tone length plus
            // 180 ms later, for example 210 + 180 = 390 ms for "bright", so release does not cut
            // the tone short.
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 82);
            generator.startTone(tone, duration);
            if (mainHandler != null) {
                mainHandler.postDelayed(generator::release, duration + 180);
            } else {
                generator.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true once asynchronous preparation has started, not when sound plays; a later
     * prepare failure goes to the error listener and does not trigger the caller's fallback.
     */
    private boolean playBundledMessageSound(String soundId) {
        try {
            JSONObject sound = bundledMessageSound(soundId);
            if (sound == null) {
                return false;
            }
            String asset = sound.optString("asset", "");
            // The asset must be a bare file name: names with a slash or ".." are rejected, so
            // lookup stays inside message_sounds.
            if (asset.trim().isEmpty() || asset.contains("..") || asset.contains("/")) {
                return false;
            }
            AssetFileDescriptor descriptor = getAssets().openFd("message_sounds/" + asset);
            releaseMessageSoundPlayer();
            MediaPlayer player = new MediaPlayer();
            messageSoundPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mediaPlayer -> {
                // The identity check keeps a finishing older player from clearing the reference to
                // a newer one.
                if (messageSoundPlayer == mediaPlayer) {
                    messageSoundPlayer = null;
                }
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (messageSoundPlayer == mediaPlayer) {
                    messageSoundPlayer = null;
                }
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.prepareAsync();
            return true;
        } catch (Exception ignored) {
            // Releases a player created before the failure, such as one whose data source could
            // not be set.
            releaseMessageSoundPlayer();
            return false;
        }
    }

    private JSONObject bundledMessageSound(String soundId) {
        // A null or blank id looks up "soft".
        String id = soundId == null || soundId.trim().isEmpty() ? "soft" : soundId.trim();
        JSONArray sounds = getBundledMessageSounds();
        for (int i = 0; i < sounds.length(); i++) {
            JSONObject sound = sounds.optJSONObject(i);
            if (sound != null && id.equals(sound.optString("id", ""))) {
                return sound;
            }
        }
        return null;
    }

    private String readAssetText(String path) throws Exception {
        try (InputStream input = getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // Bytes are decoded as UTF-8 and a leading byte-order mark is removed before the text
            // is parsed as JSON.
            return stripUtf8Bom(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private String stripUtf8Bom(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.charAt(0) == '\uFEFF' ? value.substring(1) : value;
    }

    /**
     * Fallback catalogue whose three ids match the tone branches in playBuiltInMessageSound; the
     * named asset files must still exist for bundled playback.
     */
    private JSONArray defaultMessageSounds() {
        JSONArray sounds = new JSONArray();
        try {
            sounds.put(new JSONObject().put("id", "soft").put("name", "轻柔提示").put("displayName", "轻柔提示").put("asset", "msg_soft.wav").put("description", "短促柔和，不打扰但能听见"));
            sounds.put(new JSONObject().put("id", "bright").put("name", "清亮提示").put("displayName", "清亮提示").put("asset", "msg_bright.wav").put("description", "更明显，适合嘈杂环境"));
            sounds.put(new JSONObject().put("id", "warm").put("name", "温暖提示").put("displayName", "温暖提示").put("asset", "msg_warm.wav").put("description", "像轻轻提醒你有人在等"));
        } catch (Exception ignored) {
        }
        return sounds;
    }

    /**
     * Any failure while setting up, or later while preparing or playing through the error
     * listener, falls back to the built-in "soft" sound.
     */
    private void playLocalMessageSound(String uri) {
        try {
            releaseMessageSoundPlayer();
            MediaPlayer player = new MediaPlayer();
            messageSoundPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, Uri.parse(uri));
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mediaPlayer -> {
                if (messageSoundPlayer == mediaPlayer) {
                    messageSoundPlayer = null;
                }
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
            });
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (messageSoundPlayer == mediaPlayer) {
                    messageSoundPlayer = null;
                }
                try {
                    mediaPlayer.release();
                } catch (Exception ignored) {
                }
                playBuiltInMessageSound("soft");
                return true;
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            playBuiltInMessageSound("soft");
        }
    }

    /**
     * Clears the field first; stop and release are wrapped separately, so a stop that throws on an
     * unprepared player still lets release run.
     */
    private void releaseMessageSoundPlayer() {
        MediaPlayer player = messageSoundPlayer;
        messageSoundPlayer = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }
}
