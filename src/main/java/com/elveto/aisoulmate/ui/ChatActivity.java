/*
 * Shows one session's chat: it loads the message list from the server on every resume and sends
 * text, sticker or quick-reply messages. A send first appends a local placeholder marked
 * "sending", then swaps it for the server's copy and appends the character's replies. The
 * pendingLoad callback acts as a token, so that a reload asked for before a send cannot overwrite
 * the list afterwards; the send reloads again when it is answered. The background comes from the
 * intent extras, then the user's custom image, then a preset from /api/config; that config also
 * gives the user bubble skin. Background music and voice-message playback each keep at most one
 * MediaPlayer and release it on pause.
 */
package com.elveto.aisoulmate.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.databinding.ActivityChatBinding;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulFormDialog;
import com.elveto.aisoulmate.util.BeijingTime;
import com.elveto.aisoulmate.util.BuiltinBackgroundMusic;
import com.elveto.aisoulmate.util.BundledRoleMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 聊天页：消息、表情、快捷回复、语音回复、背景与背景音乐。 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Captures what is inside hsl(...); for "hsl(340, 80%, 60%)" group 1 is "340, 80%, 60%".
     */
    private static final Pattern HSL = Pattern.compile("hsl\\(([^)]+)\\)");

    private ActivityChatBinding binding;
    private String sessionId = "";
    private String characterId = "";
    private String title = "";
    private String characterAvatar = "";
    /**
     * Server message objects plus local placeholders, in display order; adapter rows map one to
     * one onto this list.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private MessageAdapter adapter;
    /**
     * True from the start of a send until its answer; it blocks a second send and the reload in
     * onResume.
     */
    private boolean sending = false;
    /**
     * Records that a reload was in flight when the send started; its answer is then discarded, and
     * a fresh reload runs once the send is answered.
     */
    private boolean reloadAfterSend = false;
    /**
     * The callback of the newest loadMessages request. An answer arriving on any other callback
     * object is ignored, and the field is cleared when the answer is used or a send starts.
     */
    private ApiClient.ApiCallback pendingLoad;
    /**
     * The chatBubbles entry from the config whose id matches the user's choice; while it is null,
     * user bubbles use the default drawable.
     */
    private JSONObject bubbleSkin;
    private ExoPlayer videoPlayer;
    private MediaPlayer voicePlayer;
    /**
     * Id of the message whose voice is playing, and empty when none is; the adapter compares it to
     * mark the playing row.
     */
    private String playingVoiceId = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int typingStep = 0;
    private final Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2 to show ".", "..", "..." and re-posts itself every 400 ms until
            // setTyping(false) removes it.
            typingStep = (typingStep + 1) % 3;
            binding.tvTypingDots.setText(typingStep == 0 ? "." : typingStep == 1 ? ".." : "...");
            handler.postDelayed(this, 400);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        sessionId = extra("session_id");
        characterId = extra("character_id");
        title = extra("title");
        characterAvatar = extra("character_avatar");

        // Extras are never null after extra(), so a missing title simply shows the fallback name.
        binding.tvCharName.setText(title.isEmpty() ? "AI角色" : title);
        showIntimacy(0);
        if (!characterAvatar.isEmpty()) {
            Glide.with(this).load(ApiClient.absoluteUrl(characterAvatar))
                    .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                    .dontAnimate().into(binding.ivCharAvatar);
        } else {
            binding.ivCharAvatar.setImageResource(R.mipmap.ic_launcher);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom of the screen, as chats
        // usually are.
        layoutManager.setStackFromEnd(true);
        binding.rvMessages.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        binding.rvMessages.setAdapter(adapter);
        binding.rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // canScrollVertically(1) is true while there is more content below, and only then
                // is the jump-to-bottom button shown.
                binding.btnScrollBottom.setVisibility(rv.canScrollVertically(1) ? View.VISIBLE : View.GONE);
            }
        });
        binding.btnScrollBottom.setOnClickListener(v -> scrollToBottom());

        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnSend.setOnClickListener(v -> {
            String text = binding.etMessage.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
                return;
            }
            sendMessage(text, "text", "");
        });
        binding.btnSticker.setOnClickListener(v -> showStickerPanel());
        binding.btnVoice.setOnClickListener(v -> {
            // The setting lives in App, so it persists beyond this screen and is read by the next
            // send.
            boolean enabled = !App.getInstance().isVoiceReplyEnabled();
            App.getInstance().setVoiceReplyEnabled(enabled);
            updateVoiceStatus();
            Toast.makeText(this, enabled ? "已开启语音回复" : "已关闭语音回复", Toast.LENGTH_SHORT).show();
        });
        binding.btnGift.setOnClickListener(v -> {
            Intent intent = new Intent(this, GiftShopActivity.class);
            intent.putExtra("character_id", characterId);
            startActivity(intent);
        });
        binding.btnMore.setOnClickListener(v -> {
            Intent intent = new Intent(this, CharacterSettingsActivity.class);
            intent.putExtra("character_id", characterId);
            intent.putExtra("character_name", binding.tvCharName.getText().toString());
            startActivity(intent);
        });
        binding.btnAiCall.setOnClickListener(v -> {
            Intent intent = new Intent(this, AiCallActivity.class);
            intent.putExtra("session_id", sessionId);
            intent.putExtra("character_id", characterId);
            intent.putExtra("title", title);
            intent.putExtra("character_avatar", characterAvatar);
            startActivity(intent);
        });

        updateVoiceStatus();
        // Quick replies, the typing dots and the empty state stay hidden until server data or a
        // send decides them.
        binding.quickRepliesScroll.setVisibility(View.GONE);
        binding.typingIndicator.setVisibility(View.GONE);
        binding.emptyChatView.setVisibility(View.GONE);
        // An extras background is applied at once; loadChatConfig later applies a custom or preset
        // background only when no extras background was given.
        applyExtraBackground();
        loadChatConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, e.g. a gift sent from the gift shop adds a notice.
        if (!sending) loadMessages();
        // The background video is prepared in applyExtraBackground but only plays while the screen
        // is resumed.
        if (videoPlayer != null) videoPlayer.play();
        startMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) videoPlayer.pause();
        // Music and voice players are released rather than paused, and onResume builds a new music
        // player.
        stopMusic();
        stopVoice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the typing runnable, which would otherwise keep re-posting itself.
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        stopMusic();
        stopVoice();
    }

    /**
     * A missing extra becomes an empty trimmed string, so callers test isEmpty without checking
     * for null.
     */
    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value.trim();
    }

    // ---- messages ----

    private void loadMessages() {
        // A new callback object is created for each request and stored as the token that its
        // answer must still match.
        pendingLoad = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                // A send that started after this reload was asked for may be missing from its
                // answer, which would drop it from the list; the send reloads once it is answered.
                if (pendingLoad != this) return;
                pendingLoad = null;
                try {
                    JSONObject json = new JSONObject(body);
                    JSONArray list = json.optJSONArray("messages");
                    // The list is replaced wholesale by the server's list, so local placeholders
                    // are dropped as well.
                    messages.clear();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject message = list.optJSONObject(i);
                            if (message != null) messages.add(message);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    showIntimacy(json.optInt("intimacy", 0));
                    showQuickReplies(json.optJSONArray("quickReplies"));
                    updateEmptyView();
                    scrollToBottom();
                } catch (Exception e) {
                    Toast.makeText(ChatActivity.this, "消息解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // Updating the empty view here lets the empty state appear when the very first
                // load fails.
                updateEmptyView();
                Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        };
        ApiClient.get("/api/sessions/" + sessionId + "/messages", pendingLoad);
    }

    /**
     * Ignored while another send is in progress, so quick taps cannot send twice.
     */
    private void sendMessage(String content, String type, String stickerUrl) {
        if (sending) return;
        sending = true;
        // Example: onResume starts a reload, then the user taps send before it answers.
        // reloadAfterSend becomes true, the reload's answer is discarded because pendingLoad no
        // longer matches, and the send's success calls loadMessages again.
        reloadAfterSend = pendingLoad != null;
        pendingLoad = null;
        JSONObject local = new JSONObject();
        JSONObject body = new JSONObject();
        boolean voiceReply = App.getInstance().isVoiceReplyEnabled();
        try {
            // The placeholder is found again later by the object itself, not by this id.
            local.put("id", "local_" + System.currentTimeMillis());
            local.put("role", "user");
            local.put("type", type);
            local.put("content", content);
            local.put("stickerUrl", stickerUrl);
            local.put("status", "sending");
            local.put("createdAt", BeijingTime.nowDateTime());
            body.put("content", content);
            body.put("type", type);
            // The request carries stickerUrl only when it is non-empty, while the placeholder
            // always carries it so its fields match server messages.
            if (!stickerUrl.isEmpty()) body.put("stickerUrl", stickerUrl);
            body.put("voiceReply", voiceReply);
            String voiceId = App.getInstance().getVoiceId();
            // A voice id is sent only when voice reply is on and a voice has been chosen.
            if (voiceReply && !voiceId.isEmpty()) body.put("voiceId", voiceId);
        } catch (Exception ignored) {}
        // Only typed text clears the input; stickers and quick replies leave any draft in place.
        if ("text".equals(type)) binding.etMessage.setText("");
        messages.add(local);
        adapter.notifyDataSetChanged();
        updateEmptyView();
        setTyping(true);
        scrollToBottom();

        ApiClient.post("/api/sessions/" + sessionId + "/messages", body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                sending = false;
                setTyping(false);
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject sent = json.optJSONObject("message");
                    // If the placeholder is still in the list and the server returned its copy,
                    // the copy takes its place; otherwise the placeholder itself is marked sent.
                    int index = messages.indexOf(local);
                    if (sent != null && index >= 0) {
                        messages.set(index, sent);
                    } else {
                        local.put("status", "sent");
                    }
                    // The character's replies are appended in the order the server lists them.
                    JSONArray replies = json.optJSONArray("replies");
                    if (replies != null) {
                        for (int i = 0; i < replies.length(); i++) {
                            JSONObject message = replies.optJSONObject(i);
                            if (message != null) messages.add(message);
                        }
                    }
                    // Intimacy and quick replies change only when the response carries them;
                    // otherwise the current values stay.
                    if (json.has("intimacy")) showIntimacy(json.optInt("intimacy", 0));
                    if (json.has("quickReplies")) showQuickReplies(json.optJSONArray("quickReplies"));
                } catch (Exception ignored) {}
                adapter.notifyDataSetChanged();
                updateEmptyView();
                scrollToBottom();
                if (reloadAfterSend) loadMessages();
            }

            @Override
            public void onError(String error) {
                sending = false;
                setTyping(false);
                try {
                    // The failed placeholder stays in the list showing "发送失败" until the next
                    // reload replaces the list.
                    local.put("status", "failed");
                } catch (Exception ignored) {}
                adapter.notifyDataSetChanged();
                Toast.makeText(ChatActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showIntimacy(int value) {
        binding.tvIntimacy.setText("亲密度 " + value);
    }

    /**
     * Rebuilds the chip strip from scratch. A null array counts as empty, blank entries are
     * skipped, tapping a chip sends its text, and the strip hides when no chip was added.
     */
    private void showQuickReplies(JSONArray replies) {
        binding.llQuickReplies.removeAllViews();
        int count = replies == null ? 0 : replies.length();
        for (int i = 0; i < count; i++) {
            String text = replies.optString(i, "").trim();
            if (text.isEmpty()) continue;
            TextView chip = new TextView(this);
            chip.setText(text);
            chip.setTextSize(13);
            chip.setTextColor(getColor(R.color.primary));
            chip.setBackgroundResource(R.drawable.bg_tag);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setOnClickListener(v -> sendMessage(text, "text", ""));
            binding.llQuickReplies.addView(chip, lp);
        }
        binding.quickRepliesScroll.setVisibility(
                binding.llQuickReplies.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateEmptyView() {
        binding.emptyChatView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setTyping(boolean typing) {
        // Removing first means repeated calls never run two dot animations at once.
        handler.removeCallbacks(typingRunnable);
        binding.typingIndicator.setVisibility(typing ? View.VISIBLE : View.GONE);
        if (typing) handler.post(typingRunnable);
    }

    private void scrollToBottom() {
        // Scrolling sets the position directly, so the scroll listener may not run; the button is
        // therefore hidden here by hand.
        if (!messages.isEmpty()) binding.rvMessages.scrollToPosition(messages.size() - 1);
        binding.btnScrollBottom.setVisibility(View.GONE);
    }

    private void updateVoiceStatus() {
        boolean enabled = App.getInstance().isVoiceReplyEnabled();
        String voiceId = App.getInstance().getVoiceId();
        // Shows the chosen voice id after the "on" text, for example "语音回复已开启 · " followed by that
        // id.
        binding.tvVoiceStatus.setText(enabled
                ? "语音回复已开启" + (voiceId.isEmpty() ? "" : " · " + voiceId)
                : "语音回复已关闭");
        binding.btnVoice.setAlpha(enabled ? 1f : 0.5f);
    }

    private void showStickerPanel() {
        String[] files;
        try {
            // Each file in the stickers asset folder becomes one tile; a listing failure is
            // treated the same as an empty folder.
            files = getAssets().list("stickers");
        } catch (Exception e) {
            files = new String[0];
        }
        if (files == null || files.length == 0) {
            Toast.makeText(this, "暂无可用表情", Toast.LENGTH_SHORT).show();
            return;
        }
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        // A one-slot array lets the tile click handlers reach the dialog, which exists only after
        // the grid is built.
        Dialog[] holder = new Dialog[1];
        for (String file : files) {
            // The same relative path is used to load the tile image and is sent as the message's
            // stickerUrl.
            String stickerUrl = "stickers/" + file;
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(dp(6), dp(6), dp(6), dp(6));
            Glide.with(this).load(ApiClient.absoluteUrl(stickerUrl)).into(iv);
            iv.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                sendMessage("[表情]", "sticker", stickerUrl);
            });
            grid.addView(iv, new ViewGroup.LayoutParams(dp(64), dp(64)));
        }
        holder[0] = BeautifulFormDialog.show(this, "选择表情", grid, "关闭", null, null);
    }

    // ---- voice playback ----

    private void playVoice(JSONObject message) {
        // Tapping the message that is playing stops it; tapping another message stops the current
        // one and starts the new one. For example, tapping A twice plays it and then stops it.
        String id = message.optString("id", "");
        boolean wasPlaying = voicePlayer != null && id.equals(playingVoiceId);
        stopVoice();
        if (wasPlaying) return;
        String url = message.optString("audioUrl", "");
        if (url.isEmpty()) {
            Toast.makeText(this, "语音暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored before it is configured, so stopVoice in the catch block and the listeners
            // releases this instance and clears the id.
            voicePlayer = player;
            playingVoiceId = id;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(ApiClient.absoluteUrl(url));
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stopVoice());
            player.setOnErrorListener((mp, what, extra) -> {
                stopVoice();
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            stopVoice();
            Toast.makeText(this, "语音播放失败", Toast.LENGTH_SHORT).show();
        }
        // Rebinding the rows lets the tapped message show "■ 播放中".
        adapter.notifyDataSetChanged();
    }

    private void stopVoice() {
        // Both fields are cleared before release, so rows rebound afterwards no longer show a
        // playing state; rows are rebound only when a player actually existed.
        MediaPlayer player = voicePlayer;
        voicePlayer = null;
        playingVoiceId = "";
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {}
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    // ---- background and bubble style ----

    /** A role's own background from the extras wins over the user's chosen one. */
    private void applyExtraBackground() {
        String url = extra("chat_background_url");
        if (url.isEmpty()) return;
        // Without an explicit type, the URL decides it: one containing ".mp4" is video, ".gif" is
        // gif, and anything else is an image. Gifs and images both load through Glide.
        String type = extra("chat_background_type").toLowerCase();
        String lower = url.toLowerCase();
        if (type.isEmpty()) type = lower.contains(".mp4") ? "video" : lower.contains(".gif") ? "gif" : "image";
        binding.bgMediaScrim.setVisibility(View.VISIBLE);
        if ("video".equals(type)) {
            binding.bgMediaImage.setVisibility(View.GONE);
            binding.bgMediaVideo.setVisibility(View.VISIBLE);
            binding.bgMediaVideo.setUseController(false);
            binding.bgMediaVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            videoPlayer = new ExoPlayer.Builder(this).build();
            // Muted and repeating a single item, so the background loops silently; playback itself
            // starts in onResume.
            videoPlayer.setVolume(0f);
            videoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            videoPlayer.setMediaItem(MediaItem.fromUri(BundledRoleMedia.videoUri(url)));
            binding.bgMediaVideo.setPlayer(videoPlayer);
            videoPlayer.prepare();
        } else {
            binding.bgMediaVideo.setVisibility(View.GONE);
            binding.bgMediaImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(ApiClient.absoluteUrl(url)).centerCrop().into(binding.bgMediaImage);
        }
    }

    private void loadChatConfig() {
        // The bubble skin is applied whatever the background. The background precedence is the
        // extras background, then the custom one, then the preset from this config; on an error
        // only the custom background is tried.
        ApiClient.get("/api/config", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    bubbleSkin = findById(json.optJSONArray("chatBubbles"), App.getInstance().getChatBubbleId());
                    adapter.notifyDataSetChanged();
                    if (extra("chat_background_url").isEmpty() && !applyCustomBackground()) {
                        applyPresetBackground(findById(json.optJSONArray("chatBackgrounds"),
                                App.getInstance().getChatBackgroundId()));
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onError(String error) {
                if (extra("chat_background_url").isEmpty()) applyCustomBackground();
            }
        });
    }

    private boolean applyCustomBackground() {
        String custom = App.getInstance().getCustomChatBackground();
        // Applies only when the chosen background id is "custom" and a non-blank URI is stored;
        // otherwise it returns false so the caller falls back to the preset.
        if (!"custom".equals(App.getInstance().getChatBackgroundId()) || custom.trim().isEmpty()) return false;
        binding.bgMediaVideo.setVisibility(View.GONE);
        binding.bgMediaImage.setVisibility(View.VISIBLE);
        binding.bgMediaScrim.setVisibility(View.VISIBLE);
        // Glide decodes a GIF as an animation on its own, so both stored types load the same way.
        Glide.with(this).load(Uri.parse(custom)).centerCrop().into(binding.bgMediaImage);
        return true;
    }

    private void applyPresetBackground(JSONObject skin) {
        if (skin == null) return;
        String asset = skin.optString("asset", "");
        // The asset string is looked up as a drawable name in this package; when it is missing or
        // unknown, res is 0 and a two-colour gradient is painted on the chat background instead.
        int res = asset.isEmpty() ? 0 : getResources().getIdentifier(asset, "drawable", getPackageName());
        binding.bgMediaVideo.setVisibility(View.GONE);
        if (res != 0) {
            binding.bgMediaImage.setVisibility(View.VISIBLE);
            binding.bgMediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            binding.bgMediaImage.setImageResource(res);
        } else {
            binding.bgMediaImage.setVisibility(View.GONE);
            binding.chatBackground.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, gradientColors(skin)));
        }
    }

    /**
     * Returns the first entry whose id matches, or null for a null array, a null id or no match.
     */
    private JSONObject findById(JSONArray items, String id) {
        if (items == null || id == null) return null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    private void styleUserBubble(TextView bubble) {
        int padH = dp(14), padV = dp(10);
        if (bubbleSkin == null) {
            bubble.setBackgroundResource(R.drawable.bg_bubble_user);
            bubble.setPadding(padH, padV, padH, padV);
            bubble.setTextColor(Color.WHITE);
            return;
        }
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, gradientColors(bubbleSkin));
        // Radii come in pairs for the top-left, top-right, bottom-right and bottom-left corners,
        // so the bottom-right corner is the sharper 8 dp one.
        gd.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), dp(8), dp(8), dp(20), dp(20)});
        // The value passes through unit(), is clamped to 0.35..1 and scaled to 0..255. The default
        // 0.84 gives 214, 200 gives 200, and 0.2 is raised to 0.35, which gives 89.
        gd.setAlpha((int) Math.round(Math.max(0.35, Math.min(1, unit(bubbleSkin.optDouble("alpha", 0.84)))) * 255));
        int stroke = parseColor(bubbleSkin.optString("strokeColor", "#FFFFFF"), Color.WHITE);
        // Clamped to 0..1 instead; the default 0.45 gives 115.
        int strokeAlpha = (int) Math.round(Math.max(0, Math.min(1, unit(bubbleSkin.optDouble("strokeAlpha", 0.45)))) * 255);
        gd.setStroke(dp(1), ColorUtils.setAlphaComponent(stroke, strokeAlpha));
        bubble.setBackground(gd);
        bubble.setPadding(padH, padV, padH, padV);
        // An explicit textColor wins; without one, only the skin with id "gold" gets dark text and
        // every other skin gets white.
        if (bubbleSkin.has("textColor")) {
            bubble.setTextColor(parseColor(bubbleSkin.optString("textColor", "#FFFFFF"), Color.WHITE));
        } else {
            bubble.setTextColor("gold".equals(bubbleSkin.optString("id", "")) ? Color.parseColor("#3A2A0D") : Color.WHITE);
        }
    }

    /** Values above 1 are on the 0-255 scale. */
    private double unit(double value) {
        // For example, 128 becomes about 0.502, while 0.84 and 1 are returned unchanged.
        return value > 1 ? value / 255 : value;
    }

    /**
     * The "gradient" field is either a JSON array of colour strings or a string from which each
     * hsl(...) is pulled. Only the first two colours are used, and fewer than two gives a fixed
     * pink-to-purple pair. An unparseable entry becomes the pink fallback but still counts, so the
     * string "linear-gradient(135deg, hsl(340,80%,60%), hsl(260,70%,65%))" yields two colours.
     */
    private int[] gradientColors(JSONObject skin) {
        List<Integer> colors = new ArrayList<>();
        JSONArray array = skin.optJSONArray("gradient");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) colors.add(parseColor(array.optString(i, ""), 0xFFFF6B8A));
        } else {
            Matcher matcher = HSL.matcher(skin.optString("gradient", ""));
            while (matcher.find()) colors.add(parseColor(matcher.group(), 0xFFFF6B8A));
        }
        if (colors.size() < 2) return new int[]{0xFFFF6B8A, 0xFF7C6BFF};
        return new int[]{colors.get(0), colors.get(1)};
    }

    /**
     * In the hsl form, commas and spaces both separate the parts, the hue stays in degrees, and
     * saturation and lightness are divided by 100. For example, "hsl(340, 80%, 60%)" gives {340,
     * 0.8, 0.6}. Any other text goes to Color.parseColor, and every failure returns the fallback.
     */
    private int parseColor(String value, int fallback) {
        try {
            Matcher matcher = HSL.matcher(value);
            if (matcher.find()) {
                String[] parts = matcher.group(1).replace(",", " ").trim().split("\\s+");
                return ColorUtils.HSLToColor(new float[]{Float.parseFloat(parts[0]),
                        Float.parseFloat(parts[1].replace("%", "")) / 100f,
                        Float.parseFloat(parts[2].replace("%", "")) / 100f});
            }
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private int dp(int value) {
        // The cast truncates; at density 2.75, 12 dp becomes 33 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    // ---- background music ----

    private MediaPlayer musicPlayer;
    /**
     * True between startMusic and stopMusic; playMusic checks it, so a track list from /api/music
     * that arrives after onPause starts nothing.
     */
    private boolean musicWanted = false;

    private void startMusic() {
        App app = App.getInstance();
        musicWanted = true;
        // Nothing starts while the user has paused music or while a player already exists.
        if (app.isMusicPaused() || musicPlayer != null) return;
        String mode = app.getMusicMode();
        // The "local" and "server" modes play their stored source; any other mode, or an empty
        // source, picks a random track from /api/music.
        if ("local".equals(mode) && !app.getMusicLocalUri().isEmpty()) {
            playMusic(app.getMusicLocalUri());
        } else if ("server".equals(mode) && !app.getMusicServerUrl().isEmpty()) {
            playMusic(app.getMusicServerUrl());
        } else {
            ApiClient.get("/api/music", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String body) {
                    JSONArray list;
                    try {
                        list = new JSONArray(body);
                    } catch (Exception e) {
                        list = BuiltinBackgroundMusic.toJsonList();
                    }
                    // An unparseable body or an empty list falls back to the built-in tracks.
                    playRandom(list.length() > 0 ? list : BuiltinBackgroundMusic.toJsonList());
                }

                @Override
                public void onError(String error) {
                    playRandom(BuiltinBackgroundMusic.toJsonList());
                }
            });
        }
    }

    private void playRandom(JSONArray tracks) {
        List<JSONObject> enabled = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // A track counts unless it is marked disabled, and a track without a url is skipped.
            if (track != null && track.optBoolean("enabled", true) && !track.optString("url", "").isEmpty()) enabled.add(track);
        }
        if (enabled.isEmpty()) return;
        playMusic(enabled.get(new Random().nextInt(enabled.size())).optString("url", ""));
    }

    private void playMusic(String source) {
        if (!musicWanted || musicPlayer != null || App.getInstance().isMusicPaused()) return;
        try {
            // A built-in track is looked up first, by a resource id read from the source and then
            // by find(source). Otherwise content: and file: URIs open through the context, and
            // anything else is resolved as a server URL.
            int resId = BuiltinBackgroundMusic.resourceIdFromSource(source);
            BuiltinBackgroundMusic.Track track = resId == 0 ? BuiltinBackgroundMusic.find(source) : null;
            if (track != null) resId = track.resId;
            MediaPlayer player = new MediaPlayer();
            // Stored before setup, so releaseMusic in the catch block and the error listener frees
            // this instance.
            musicPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (resId != 0) {
                player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
            } else if (source.startsWith("content:") || source.startsWith("file:")) {
                player.setDataSource(this, Uri.parse(source));
            } else {
                player.setDataSource(ApiClient.absoluteUrl(source));
            }
            float volume = App.getInstance().getMusicVolume();
            player.setVolume(volume, volume);
            player.setLooping(true);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnErrorListener((mp, what, extra) -> {
                // An error releases the player without retrying; because the field is now null,
                // the next startMusic may try again.
                releaseMusic();
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            releaseMusic();
        }
    }

    private void stopMusic() {
        musicWanted = false;
        releaseMusic();
    }

    private void releaseMusic() {
        // The field is cleared before release, so later checks see no player even if release
        // throws.
        MediaPlayer player = musicPlayer;
        musicPlayer = null;
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {}
    }

    // ---- message rows ----

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.VH> {
        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // One row layout holds the system, AI and user variants; binding hides all three and
            // then shows one.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            JSONObject message = messages.get(position);
            // Only "system" and "user" are special, so a missing or unknown role shows as an AI
            // row.
            String role = message.optString("role", "assistant");
            String type = message.optString("type", "text");
            String content = message.optString("content", "");
            String time = BeijingTime.formatMinute(message.optString("createdAt", ""));
            holder.tvSystem.setVisibility(View.GONE);
            holder.llAi.setVisibility(View.GONE);
            holder.llUser.setVisibility(View.GONE);

            if ("system".equals(role)) {
                holder.tvSystem.setVisibility(View.VISIBLE);
                holder.tvSystem.setText(content);
            } else if ("user".equals(role)) {
                holder.llUser.setVisibility(View.VISIBLE);
                // User rows have no image view, so a sticker sent here shows its "[表情]" text.
                holder.tvUserContent.setText(content);
                styleUserBubble(holder.tvUserContent);
                // A time formatted as "-" is shown as blank.
                holder.tvUserTime.setText("-".equals(time) ? "" : time);
                String status = statusText(message.optString("status", ""));
                holder.tvUserStatus.setText(status);
                holder.tvUserStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
                loadAvatar(userAvatar(), holder.ivUserAvatar);
            } else {
                holder.llAi.setVisibility(View.VISIBLE);
                holder.tvAiTime.setText("-".equals(time) ? "" : time);
                loadAvatar(characterAvatar, holder.ivAiAvatar);
                boolean sticker = "sticker".equals(type);
                boolean voice = "voice".equals(type);
                boolean transfer = "transfer".equals(type);
                holder.ivAiSticker.setVisibility(sticker ? View.VISIBLE : View.GONE);
                holder.tvAiVoice.setVisibility(voice ? View.VISIBLE : View.GONE);
                holder.llAiTransfer.setVisibility(transfer ? View.VISIBLE : View.GONE);
                // Text is hidden for stickers, transfers and empty content, so a voice message
                // that has content shows both its button and its text.
                boolean showText = !sticker && !transfer && !content.isEmpty();
                holder.tvAiContent.setVisibility(showText ? View.VISIBLE : View.GONE);
                holder.tvAiContent.setText(content);
                if (sticker) {
                    Glide.with(ChatActivity.this).load(ApiClient.absoluteUrl(message.optString("stickerUrl", "")))
                            .into(holder.ivAiSticker);
                }
                if (voice) {
                    boolean playing = voicePlayer != null && message.optString("id", "").equals(playingVoiceId);
                    // For example, a playing message with durationSec 5 reads "■ 播放中 5″".
                    holder.tvAiVoice.setText((playing ? "■ 播放中 " : "▶ 语音 ") + message.optInt("durationSec", 0) + "″");
                    holder.tvAiVoice.setOnClickListener(v -> playVoice(message));
                }
                if (transfer) {
                    String transferTitle = message.optString("transferTitle", "");
                    holder.tvTransferTitle.setText(transferTitle.isEmpty() ? "转账" : transferTitle);
                    holder.tvTransferAmount.setText("¥" + message.optString("transferAmount", "0"));
                    String note = message.optString("transferNote", "");
                    // Without a transfer note, the message content is used.
                    holder.tvTransferNote.setText(note.isEmpty() ? content : note);
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * An empty status shows nothing, and any unknown non-empty status is shown as delivered.
         */
        private String statusText(String status) {
            switch (status) {
                case "":
                    return "";
                case "sending":
                    return "发送中";
                case "failed":
                    return "发送失败";
                case "read":
                    return "已读";
                default:
                    return "已送达";
            }
        }

        private String userAvatar() {
            try {
                JSONObject user = new JSONObject(App.getInstance().getUserJson());
                // Tries avatarUrl, then avatar_url, then avatar; stored JSON that fails to parse
                // gives an empty string, which shows the launcher icon.
                return user.optString("avatarUrl", user.optString("avatar_url", user.optString("avatar", "")));
            } catch (Exception e) {
                return "";
            }
        }

        private void loadAvatar(String url, ImageView target) {
            if (url == null || url.isEmpty()) {
                target.setImageResource(R.mipmap.ic_launcher);
                return;
            }
            Glide.with(ChatActivity.this).load(ApiClient.absoluteUrl(url))
                    .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher)
                    .circleCrop().into(target);
        }

        /**
         * Holds the views found once per row, so that rebinding does not search the layout again.
         */
        class VH extends RecyclerView.ViewHolder {
            LinearLayout llAi, llAiTransfer, llUser;
            ImageView ivAiAvatar, ivAiSticker, ivUserAvatar;
            TextView tvAiContent, tvAiTime, tvAiVoice, tvTransferTitle, tvTransferAmount, tvTransferNote;
            TextView tvUserContent, tvUserTime, tvUserStatus, tvSystem;

            VH(View v) {
                super(v);
                llAi = v.findViewById(R.id.ll_ai_msg);
                ivAiAvatar = v.findViewById(R.id.iv_ai_avatar);
                tvAiContent = v.findViewById(R.id.tv_ai_content);
                tvAiTime = v.findViewById(R.id.tv_ai_time);
                tvAiVoice = v.findViewById(R.id.tv_ai_voice);
                ivAiSticker = v.findViewById(R.id.iv_ai_sticker);
                llAiTransfer = v.findViewById(R.id.ll_ai_transfer);
                tvTransferTitle = v.findViewById(R.id.tv_ai_transfer_title);
                tvTransferAmount = v.findViewById(R.id.tv_ai_transfer_amount);
                tvTransferNote = v.findViewById(R.id.tv_ai_transfer_note);
                llUser = v.findViewById(R.id.ll_user_msg);
                ivUserAvatar = v.findViewById(R.id.iv_user_avatar);
                tvUserContent = v.findViewById(R.id.tv_user_content);
                tvUserTime = v.findViewById(R.id.tv_user_time);
                tvUserStatus = v.findViewById(R.id.tv_user_status);
                tvSystem = v.findViewById(R.id.tv_system_msg);
            }
        }
    }
}
