package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;
import com.elveto.aisoulmate.util.BuiltinBackgroundMusic;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 背景音乐设置：播放方式（曲库随机 / 曲库单曲 / VIP本地音乐）、暂停和音量，聊天页读取这些设置。
 */
public class MusicSettingsActivity extends AppCompatActivity {

    private static final int PICK_LOCAL_MUSIC = 4201;

    private LinearLayout llMusicOptions, llServerMusic;
    private TextView tvMusicSummary;
    /** Starts with the bundled list so the screen works before (or without) the server list. */
    private JSONArray tracks = BuiltinBackgroundMusic.toJsonList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_settings);

        llMusicOptions = findViewById(R.id.ll_music_options);
        llServerMusic = findViewById(R.id.ll_server_music);
        tvMusicSummary = findViewById(R.id.tv_music_summary);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        SeekBar seekVolume = findViewById(R.id.seek_volume);
        seekVolume.setMax(100);
        seekVolume.setProgress(Math.round(App.getInstance().getMusicVolume() * 100));
        seekVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                App.getInstance().setMusicVolume(progress / 100f);
                updateSummary();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        render();
        loadTracks();
    }

    private void loadTracks() {
        ApiClient.get("/api/music", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String body) {
                try {
                    JSONArray list = new JSONArray(body);
                    if (list.length() > 0) {
                        tracks = list;
                        render();
                    }
                } catch (Exception ignored) {
                    // Keeps the bundled list.
                }
            }
            @Override public void onError(String error) {
                Toast.makeText(MusicSettingsActivity.this, "曲库同步失败，已显示内置曲目", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void render() {
        App app = App.getInstance();
        String mode = app.getMusicMode();
        llMusicOptions.removeAllViews();
        addOption(llMusicOptions, "随机播放曲库", "进入聊天时从曲库随机挑选一首",
                "server_random".equals(mode), () -> {
                    app.setMusicMode("server_random");
                    render();
                });
        String localUri = app.getMusicLocalUri();
        addOption(llMusicOptions, "本地音乐（VIP）", localUri.isEmpty() ? "VIP可选择手机里的音频文件" : "已选择本地音频，点击更换",
                "local".equals(mode), this::chooseLocal);
        boolean paused = app.isMusicPaused();
        addOption(llMusicOptions, paused ? "背景音乐已暂停" : "背景音乐播放中",
                paused ? "点击恢复播放" : "点击暂停背景音乐", paused, () -> {
                    app.setMusicPaused(!app.isMusicPaused());
                    render();
                });

        llServerMusic.removeAllViews();
        String serverUrl = app.getMusicServerUrl();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null || !track.optBoolean("enabled", true)) continue;
            String url = track.optString("url", "");
            if (url.isEmpty()) continue;
            String name = track.optString("name", "未命名曲目");
            boolean selected = "server".equals(mode) && url.equals(serverUrl);
            addOption(llServerMusic, name, track.optBoolean("builtin", false) ? "内置曲目" : "曲库曲目",
                    selected, () -> {
                        app.setMusicServerUrl(url);
                        app.setMusicServerName(name);
                        app.setMusicMode("server");
                        render();
                        Toast.makeText(this, "已选择：" + name, Toast.LENGTH_SHORT).show();
                    });
        }
        updateSummary();
    }

    private void updateSummary() {
        App app = App.getInstance();
        String mode = app.getMusicMode();
        String choice;
        if ("server".equals(mode)) {
            String name = app.getMusicServerName();
            choice = "曲库单曲《" + (name.isEmpty() ? "未命名曲目" : name) + "》";
        } else if ("local".equals(mode)) {
            choice = "本地音乐";
        } else {
            choice = "随机播放曲库";
        }
        tvMusicSummary.setText("当前：" + choice + " · 音量 " + Math.round(app.getMusicVolume() * 100) + "%"
                + (app.isMusicPaused() ? " · 已暂停" : ""));
    }

    @SuppressWarnings("deprecation")
    private void chooseLocal() {
        if (!App.getInstance().isCurrentUserVip()) {
            BeautifulDialog.show(this, "VIP专属", "本地背景音乐是VIP权益。开通后可以选择手机里的音乐作为聊天背景音乐。", "去充值", "取消",
                    () -> startActivity(new Intent(this, RechargeActivity.class)));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, PICK_LOCAL_MUSIC);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_LOCAL_MUSIC || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Not every provider grants a persistable permission; the uri is kept anyway.
        }
        App.getInstance().setMusicLocalUri(uri.toString());
        App.getInstance().setMusicMode("local");
        render();
        Toast.makeText(this, "已设置为本地背景音乐", Toast.LENGTH_SHORT).show();
    }

    private void addOption(LinearLayout parent, String title, String subtitle, boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(11), dp(14), dp(11));
        row.setBackground(optionBg(selected));
        row.setClickable(true);
        row.setFocusable(true);

        TextView tvTitle = new TextView(this);
        tvTitle.setText((selected ? "✓ " : "") + title);
        tvTitle.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#2D1B3E"));
        tvTitle.setTextSize(15);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        row.addView(tvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tvSub = new TextView(this);
        tvSub.setText(subtitle);
        tvSub.setTextColor(Color.parseColor(selected ? "#FFF4F7" : "#7C6B86"));
        tvSub.setTextSize(12);
        tvSub.setPadding(0, dp(4), 0, 0);
        row.addView(tvSub, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        parent.addView(row, lp);
        row.setOnClickListener(v -> action.run());
    }

    private GradientDrawable optionBg(boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        if (selected) {
            bg.setColors(new int[]{Color.parseColor("#FF6B8A"), Color.parseColor("#7C6BFF")});
            bg.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        } else {
            bg.setColor(Color.parseColor("#FFF8FA"));
            bg.setStroke(dp(1), Color.parseColor("#F0D9E3"));
        }
        return bg;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
