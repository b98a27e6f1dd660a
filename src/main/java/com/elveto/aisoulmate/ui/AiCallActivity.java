/*
 * Runs a turn-based voice call with a character over a WebSocket that is opened with the session
 * id and the user's token. The server's "ready" frame sets the ready flag, and only then does a
 * microphone tap start recording. A second tap reads the recorded M4A file, Base64-encodes it and
 * sends it as one "audio" frame together with its duration. Incoming frames are posted to the main
 * thread: a transcript of what the user said, then a reply whose optional audio URL is played at
 * the seek-bar volume. The hungUp and destroyed flags keep late socket callbacks from rewriting
 * the screen after a hang-up or teardown.
 */
package com.elveto.aisoulmate.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.databinding.ActivityAiCallBinding;
import com.elveto.aisoulmate.network.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * AI语音通话：按一次录音、再按一次发送，一轮一轮地和角色通话。
 * Extras: session_id, character_id, title, character_avatar.
 */
public class AiCallActivity extends AppCompatActivity {

    /**
     * Checked in onRequestPermissionsResult, so only the microphone prompt raised here can start a
     * recording.
     */
    private static final int REQUEST_RECORD_AUDIO = 3101;

    private ActivityAiCallBinding binding;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The socket gets its own client: no read timeout, so a quiet call is not cut off. */
    private final OkHttpClient socketClient = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Set once in connect and cleared by closeSocket; while it is null, no hangup frame can be
     * sent.
     */
    private WebSocket webSocket;
    /**
     * True from the server's "ready" frame until the call ends; gates both starting a recording
     * and sending audio.
     */
    private boolean ready = false;
    /**
     * Set on hang-up so the onClosed and onFailure callbacks that follow no longer change the call
     * state text.
     */
    private boolean hungUp = false;
    /**
     * Set first in onDestroy, so frames and replay requests that arrive during teardown do
     * nothing.
     */
    private boolean destroyed = false;

    /**
     * Non-null exactly while a turn is being recorded; toggleRecording uses it to tell a start tap
     * from a stop tap.
     */
    private MediaRecorder recorder;
    private File recordFile;
    /**
     * Taken from elapsedRealtime, which is monotonic, so the sent duration is not affected by
     * wall-clock changes.
     */
    private long recordStartedAt = 0L;
    private MediaPlayer player;
    /**
     * Audio URL of the most recent reply, replayed by tapping the play label; it stays empty until
     * a reply carries audio.
     */
    private String lastAudioUrl = "";
    /**
     * Shared by the seek bar and the reply player, on a 0 to 1 scale.
     */
    private float volume = 0.8f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAiCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String sessionId = getIntent().getStringExtra("session_id");
        String title = getIntent().getStringExtra("title");
        String avatar = getIntent().getStringExtra("character_avatar");

        binding.tvName.setText(title == null || title.trim().isEmpty() ? "AI角色" : title);
        Glide.with(this)
                .load(ApiClient.absoluteUrl(avatar))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(binding.ivAvatar);
        binding.tvCallState.setText("正在接通...");
        binding.tvVoice.setText("音色：-");
        binding.tvHint.setText("接通后点击麦克风说话，再次点击结束并发送");
        binding.tvRecordTip.setVisibility(View.GONE);
        binding.tvUserText.setVisibility(View.GONE);
        binding.tvAiText.setVisibility(View.GONE);
        binding.tvAudioPlay.setVisibility(View.GONE);

        binding.seekVolume.setMax(100);
        // Progress runs from 0 to 100, so the default 0.8 shows as 80; moving it to 45 sets the
        // volume to 0.45, which is applied at once to any reply that is playing.
        binding.seekVolume.setProgress(Math.round(volume * 100));
        binding.seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volume = progress / 100f;
                if (player != null) player.setVolume(volume, volume);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        binding.btnBack.setOnClickListener(v -> hangUp());
        binding.btnRecord.setOnClickListener(v -> toggleRecording());
        binding.tvAudioPlay.setOnClickListener(v -> playReply(lastAudioUrl));

        // These default figures stay on screen until /api/plans answers with a rules object.
        showLimit(100, 3);
        loadRules();

        // The UI is built before this check, but with a missing or blank session id the activity
        // finishes without connecting.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            Toast.makeText(this, "会话不存在，无法发起通话", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        connect(sessionId);
    }

    /**
     * Parse errors and network errors are ignored, so the default limit text stays.
     */
    private void loadRules() {
        ApiClient.get("/api/plans", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String body) {
                try {
                    JSONObject rules = new JSONObject(body).optJSONObject("rules");
                    if (rules == null) return;
                    showLimit(rules.optInt("aiCallCostPerMinute", 100), rules.optInt("aiCallVipFreeMinutes", 3));
                } catch (Exception ignored) {}
            }
            @Override public void onError(String error) {}
        });
    }

    /**
     * The wording depends on whether App reports the current user as VIP at the moment of the
     * call.
     */
    private void showLimit(int costPerMinute, int vipFreeMinutes) {
        if (App.getInstance().isCurrentUserVip()) {
            binding.tvLimit.setText("VIP每日前" + vipFreeMinutes + "分钟免费，之后每分钟" + costPerMinute + "积分");
        } else {
            binding.tvLimit.setText("通话每分钟消耗" + costPerMinute + "积分，VIP每日免费" + vipFreeMinutes + "分钟");
        }
    }

    private void connect(String sessionId) {
        String url;
        try {
            // Both the session id and the token are URL-encoded into the query string; if encoding
            // throws, a failure state is shown and no socket is opened.
            url = ApiClient.websocketUrl("/api/ai-call?sessionId=" + URLEncoder.encode(sessionId, "UTF-8")
                    + "&token=" + URLEncoder.encode(ApiClient.token(), "UTF-8"));
        } catch (Exception e) {
            binding.tvCallState.setText("连接失败");
            return;
        }
        // OkHttp calls the listener on its own threads, so every callback posts to mainHandler
        // before it touches views.
        webSocket = socketClient.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onMessage(@NonNull WebSocket ws, @NonNull String text) {
                mainHandler.post(() -> handleFrame(text));
            }
            @Override public void onClosing(@NonNull WebSocket ws, int code, @NonNull String reason) {
                // Answering the server's close with the normal close code completes the close
                // handshake, after which onClosed follows.
                ws.close(1000, null);
            }
            @Override public void onClosed(@NonNull WebSocket ws, int code, @NonNull String reason) {
                // The text depends on whether "ready" ever arrived: a socket that closes before
                // "ready" shows "未接通" instead of "通话已结束".
                mainHandler.post(() -> onCallEnded(ready ? "通话已结束" : "未接通"));
            }
            @Override public void onFailure(@NonNull WebSocket ws, @NonNull Throwable t, Response response) {
                mainHandler.post(() -> onCallEnded(ready ? "通话已断开" : "连接失败"));
            }
        });
    }

    /**
     * Frames that are not valid JSON, and frames of an unknown type, are dropped without any
     * change to the screen.
     */
    private void handleFrame(String text) {
        if (destroyed) return;
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String type = frame.optString("type", "");
        if ("ready".equals(type)) {
            ready = true;
            binding.tvCallState.setText("通话中");
            binding.tvVoice.setText("音色：" + frame.optString("voice", "默认"));
            // Missing numbers in the ready frame show as 0.
            binding.tvHint.setText("剩余积分 " + frame.optInt("points", 0) + " · 免费时长 "
                    + frame.optInt("freeMinutesLeft", 0) + " 分钟 · 每分钟 " + frame.optInt("costPerMinute", 0) + " 积分\n点击麦克风说话，再次点击结束并发送");
        } else if ("transcript".equals(type)) {
            binding.tvUserText.setText(frame.optString("text", ""));
            binding.tvUserText.setVisibility(View.VISIBLE);
            binding.tvCallState.setText("对方思考中...");
        } else if ("reply".equals(type)) {
            binding.tvCallState.setText("通话中");
            binding.tvAiText.setText(frame.optString("text", ""));
            binding.tvAiText.setVisibility(View.VISIBLE);
            // A reply without audio stores an empty URL, so a later tap on the play label does
            // nothing, because playReply returns early on an empty URL.
            lastAudioUrl = frame.optString("audioUrl", "");
            if (!lastAudioUrl.isEmpty()) playReply(lastAudioUrl);
        } else if ("error".equals(type)) {
            // An error frame leaves the call open; the state text only reflects whether the call
            // was ever ready.
            binding.tvCallState.setText(ready ? "通话中" : "未接通");
            Toast.makeText(this, frame.optString("error", "通话出错"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skipped after a hang-up or teardown; otherwise it ends any recording, and because ready is
     * now false, later microphone taps only show "not connected".
     */
    private void onCallEnded(String state) {
        if (destroyed || hungUp) return;
        ready = false;
        stopRecorder();
        binding.tvRecordTip.setVisibility(View.GONE);
        binding.tvCallState.setText(state);
    }

    private void toggleRecording() {
        // The stop tap is checked before the ready test, so a turn that is being recorded can
        // always be finished.
        if (recorder != null) {
            finishRecording();
            return;
        }
        if (!ready) {
            Toast.makeText(this, "通话尚未接通", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this only asks for it; recording starts later from
            // onRequestPermissionsResult if the call is still ready.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            return;
        }
        startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        // An empty result array, as when the dialog is dismissed, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ready) startRecording();
        } else {
            Toast.makeText(this, "需要麦克风权限才能语音通话", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void startRecording() {
        // Any reply that is playing is released before the microphone opens.
        stopPlayer();
        // Every turn reuses one cache file, and the previous turn's copy is deleted before the new
        // recording writes to it.
        recordFile = new File(getCacheDir(), "ai_call_turn.m4a");
        if (recordFile.exists()) recordFile.delete();
        MediaRecorder r = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, start. On any failure the half-built recorder is released and the recorder
            // field stays null, so the next tap tries again.
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(recordFile.getAbsolutePath());
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            Toast.makeText(this, "录音启动失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The field is set only after start succeeds, so a failed start never looks like a
        // recording in progress.
        recorder = r;
        recordStartedAt = SystemClock.elapsedRealtime();
        binding.tvRecordTip.setText("正在录音...再次点击结束并发送");
        binding.tvRecordTip.setVisibility(View.VISIBLE);
        binding.tvCallState.setText("正在聆听");
    }

    private void finishRecording() {
        // Measured before stopping. For example, a start at 10000 ms and a tap at 13500 ms send
        // durationMs 3500.
        long durationMs = SystemClock.elapsedRealtime() - recordStartedAt;
        stopRecorder();
        binding.tvRecordTip.setVisibility(View.GONE);
        byte[] data = readFile(recordFile);
        // When nothing was captured, stop fails and the file reads back empty, so the turn is
        // dropped and the user is asked to retry.
        if (data.length == 0) {
            binding.tvCallState.setText("通话中");
            Toast.makeText(this, "没有录到声音，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject frame = new JSONObject();
            frame.put("type", "audio");
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            frame.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            frame.put("durationMs", durationMs);
            // send returns false once the socket can no longer take the frame; the state text
            // changes to recognising only when the frame was accepted.
            if (webSocket != null && ready && webSocket.send(frame.toString())) {
                binding.tvCallState.setText("识别中...");
            } else {
                Toast.makeText(this, "通话已断开，发送失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing when no recorder exists, and it always releases and clears the recorder even
     * when stop throws.
     */
    private void stopRecorder() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (Exception ignored) {
            // stop() throws when nothing was captured; the empty file is handled by the caller.
        }
        recorder.release();
        recorder = null;
    }

    /**
     * A missing file or any read error gives an empty array, which finishRecording treats as
     * nothing recorded. The loop exists because a single read may return fewer bytes than were
     * asked for; it ends when the buffer is full or the stream ends.
     */
    private byte[] readFile(File file) {
        if (file == null || !file.exists()) return new byte[0];
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @SuppressWarnings("deprecation")
    private void playReply(String audioUrl) {
        if (destroyed || audioUrl == null || audioUrl.isEmpty()) return;
        stopPlayer();
        binding.tvAudioPlay.setVisibility(View.VISIBLE);
        binding.tvAudioPlay.setText("🔊 语音播放中...");
        MediaPlayer mp = new MediaPlayer();
        // Stored before it is configured, so stopPlayer in the catch block and in the listeners
        // releases this very instance.
        player = mp;
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(ApiClient.absoluteUrl(audioUrl));
            mp.setVolume(volume, volume);
            // prepareAsync loads the remote stream without blocking the main thread, and playback
            // starts only once the player is prepared.
            mp.setOnPreparedListener(MediaPlayer::start);
            // When playback finishes the player is released, and the label becomes a replay button
            // that plays lastAudioUrl again.
            mp.setOnCompletionListener(p -> {
                binding.tvAudioPlay.setText("▶ 重播语音");
                stopPlayer();
            });
            mp.setOnErrorListener((p, what, extra) -> {
                binding.tvAudioPlay.setText("▶ 语音播放失败，点击重试");
                stopPlayer();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            stopPlayer();
            binding.tvAudioPlay.setText("▶ 语音播放失败，点击重试");
        }
    }

    /**
     * Does nothing without a player; a failing release is swallowed so the player field is still
     * cleared.
     */
    private void stopPlayer() {
        if (player == null) return;
        try {
            player.release();
        } catch (Exception ignored) {}
        player = null;
    }

    /**
     * Sends the hangup frame at most once, then closes with the normal code. Clearing webSocket
     * makes any later call return at once, and setting hungUp first makes the onCallEnded posted
     * by onClosed do nothing.
     */
    private void closeSocket() {
        if (webSocket == null) return;
        if (!hungUp) {
            hungUp = true;
            try {
                webSocket.send(new JSONObject().put("type", "hangup").toString());
            } catch (Exception ignored) {}
        }
        webSocket.close(1000, "hangup");
        webSocket = null;
    }

    private void hangUp() {
        closeSocket();
        // Set again here because closeSocket returns before setting it when no socket was ever
        // opened.
        hungUp = true;
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // The back key goes through hangUp, so the server also receives the hangup frame.
        hangUp();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        stopRecorder();
        stopPlayer();
        closeSocket();
        // Drops frames and end callbacks that the socket threads posted but the main thread has
        // not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        // Shuts down the executor of this activity's own OkHttpClient, so its threads can end once
        // the socket is closed.
        socketClient.dispatcher().executorService().shutdown();
        super.onDestroy();
    }
}
