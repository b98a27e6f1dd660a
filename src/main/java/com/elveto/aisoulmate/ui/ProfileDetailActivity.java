/*
 * Shows a detail page in one of three modes chosen by the "mode" intent extra: account data and
 * growth stats both come from the same user request, while "system" mode fetches app
 * configuration. onCreate binds the views and calls loadData, which resets the page to a loading
 * state and picks the request; each response either fills the rows through a render method or
 * falls to renderError. Every render rebuilds the detail container with addRow and rewires both
 * action buttons, so their listeners match the last render. System mode keeps config values in
 * fields so the update screen can be given them later.
 */
package com.elveto.aisoulmate.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elveto.aisoulmate.BuildConfig;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.util.BeijingTime;
import com.elveto.aisoulmate.util.TextSanitizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileDetailActivity extends AppCompatActivity {
    /**
     * Any value other than "account" or "system" behaves as growth mode, both for the request
     * chosen in loadData and for the title in pageTitle.
     */
    private String mode = "growth";

    private TextView tvTitle;
    private TextView tvSummaryTitle;
    private TextView tvSummarySubtitle;
    private LinearLayout detailContainer;
    private TextView btnPrimaryAction;
    private TextView btnSecondaryAction;

    /**
     * Snapshot of the last parsed config response; openUpdateActivity forwards these as extras, so
     * they must be filled by loadSystemConfig before the primary button is used.
     */
    private String latestServerVersion = "";
    private String latestDownloadUrl = "";
    private String latestDownloadNotice = "";
    private String latestServerTime = "";
    private String latestApkSizeMb = "";
    private String latestApkUpdatedAt = "";
    private String latestApkSha256 = "";
    /**
     * Starts true, so download is treated as allowed until a config response says otherwise.
     */
    private boolean latestDownloadEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);

        // A missing or blank extra becomes "growth"; the value is trimmed, so " system " still
        // selects system mode.
        mode = trimmedOrFallback(getIntent().getStringExtra("mode"), "growth");

        tvTitle = findViewById(R.id.tv_title);
        tvSummaryTitle = findViewById(R.id.tv_summary_title);
        tvSummarySubtitle = findViewById(R.id.tv_summary_subtitle);
        detailContainer = findViewById(R.id.detail_container);
        btnPrimaryAction = findViewById(R.id.btn_primary_action);
        btnSecondaryAction = findViewById(R.id.btn_secondary_action);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_refresh).setOnClickListener(v -> loadData());
        renderLoading();
        loadData();
    }

    /**
     * Clears the old rows and hides both buttons before the request, so a stale result is never
     * shown next to a new one while the request is pending.
     */
    private void loadData() {
        renderLoading();
        if ("system".equals(mode)) {
            loadSystemConfig();
        } else {
            loadUserInfo();
        }
    }

    private void renderLoading() {
        tvTitle.setText(pageTitle());
        tvSummaryTitle.setText("正在同步");
        tvSummarySubtitle.setText("正在读取 MySQL 数据...");
        detailContainer.removeAllViews();
        btnPrimaryAction.setVisibility(View.GONE);
        btnSecondaryAction.setVisibility(View.GONE);
    }

    private String pageTitle() {
        if ("account".equals(mode)) return "账号信息";
        if ("system".equals(mode)) return "系统同步";
        return "成长状态";
    }

    /**
     * Account and growth modes share this one request; the mode is checked again inside onSuccess
     * to pick the renderer.
     */
    private void loadUserInfo() {
        ApiClient.get("/api/me", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject data = new JSONObject(body);
                    if ("account".equals(mode)) {
                        renderAccount(data);
                    } else {
                        renderGrowth(data);
                    }
                } catch (Exception e) {
                    renderError("资料解析失败，请刷新重试");
                }
            }

            @Override
            public void onError(String error) {
                renderError("资料同步失败：" + error);
            }
        });
    }

    private void renderGrowth(JSONObject data) {
        // The camelCase key wins; the snake_case key is read only as the fallback, and both
        // missing means not VIP.
        boolean isVip = data.optBoolean("isVip", data.optBoolean("is_vip", false));
        int streak = data.optInt("consecutiveSignDays", 0);
        int messages = data.optInt("totalMessages", 0);
        int completion = profileCompletion(data);
        JSONArray achievements = data.optJSONArray("achievements");
        // Counts every entry in the array, so the number shown is simply its length; a missing or
        // non-array value counts as zero.
        int unlockedAchievements = achievements == null ? 0 : achievements.length();

        tvSummaryTitle.setText(isVip ? "VIP 成长档案" : "普通用户成长档案");
        tvSummarySubtitle.setText("已按北京时间同步 " + BeijingTime.nowDateTime());

        resetRows();
        addRow("会员状态", formatVipStatus(data, isVip));
        addRow("连续签到", streak + " 天");
        addRow("累计聊天", messages + " 条消息");
        addRow("资料完整度", completion + "%");
        addRow("已获得成就", unlockedAchievements + " 个");

        btnPrimaryAction.setText("去每日签到");
        btnPrimaryAction.setVisibility(View.VISIBLE);
        btnPrimaryAction.setOnClickListener(v -> startActivity(new Intent(this, SignInActivity.class)));

        btnSecondaryAction.setText("查看每日任务");
        btnSecondaryAction.setVisibility(View.VISIBLE);
        btnSecondaryAction.setOnClickListener(v -> startActivity(new Intent(this, DailyTasksActivity.class)));
    }

    private void renderAccount(JSONObject data) {
        // Missing fields become empty strings here and are swapped for placeholder text by
        // displayValue when the rows are added.
        String phone = data.optString("phone", "");
        String inviteCode = data.optString("inviteCode", "");
        String createdAt = data.optString("createdAt", "");

        tvSummaryTitle.setText("账号资料已收起展示");
        tvSummarySubtitle.setText("手机号、邀请码和注册时间仅在此页查看");

        resetRows();
        addRow("手机号", displayValue(phone, "未绑定"));
        addRow("邀请码", displayValue(inviteCode, "暂无"));
        addRow("注册时间", formatAccountTime(createdAt));
        addRow("昵称", displayValue(data.optString("nickname", ""), "用户"));
        addRow("账号状态", displayValue(data.optString("status", ""), "active"));

        btnPrimaryAction.setText("复制邀请码");
        btnPrimaryAction.setVisibility(View.VISIBLE);
        // The untrimmed code is captured; copyText and shareInviteCode trim it and show a toast
        // instead of acting when it is empty.
        btnPrimaryAction.setOnClickListener(v -> copyText("邀请码", inviteCode));

        btnSecondaryAction.setText("分享邀请");
        btnSecondaryAction.setVisibility(View.VISIBLE);
        btnSecondaryAction.setOnClickListener(v -> shareInviteCode(inviteCode));
    }

    private void loadSystemConfig() {
        ApiClient.get("/api/config", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject data = new JSONObject(body);
                    // Top-level fields are overwritten on every successful response, so a key
                    // absent from the reply clears the value kept from an earlier refresh.
                    latestServerVersion = data.optString("downloadVersion", "");
                    latestDownloadUrl = data.optString("downloadUrl", "");
                    latestDownloadNotice = TextSanitizer.cleanUpdateNotice(data.optString("downloadNotice", ""));
                    latestServerTime = data.optString("serverTime", "");
                    JSONObject apk = data.optJSONObject("apk");
                    // sha256 is replaced whenever an apk object is present; size and updatedAt are
                    // read when exists is true and cleared when it is not. Without an apk object
                    // the values from an earlier refresh are kept, while the top-level fields are
                    // reset to "" when missing.
                    if (apk != null) {
                        latestApkSha256 = apk.optString("sha256", latestApkSha256);
                        if (apk.optBoolean("exists", false)) {
                            latestApkSizeMb = apk.optString("sizeMb", latestApkSizeMb);
                            latestApkUpdatedAt = apk.optString("updatedAt", latestApkUpdatedAt);
                        } else {
                            latestApkSizeMb = "";
                            latestApkUpdatedAt = "";
                        }
                    }
                    // A reply without this key re-enables download, even if an earlier reply had
                    // disabled it.
                    latestDownloadEnabled = data.optBoolean("downloadEnabled", true);
                    renderSystem(data);
                } catch (Exception e) {
                    renderError("系统配置解析失败，请刷新重试");
                }
            }

            @Override
            public void onError(String error) {
                renderError("系统配置同步失败：" + error);
            }
        });
    }

    private void renderSystem(JSONObject data) {
        String currentAppVersion = BuildConfig.VERSION_NAME;
        // Integer.MIN_VALUE is also negative, so each "newer on server" test below must exclude it
        // explicitly; otherwise an unknown version would read as an available update.
        int compare = compareVersions(currentAppVersion, latestServerVersion);
        // Only this exact zone string gets the friendly label; any other value is shown as sent.
        String timeZone = data.optString("timeZone", "Asia/Shanghai");

        tvSummaryTitle.setText(compare < 0 && compare != Integer.MIN_VALUE ? "发现新安装包" : "系统已同步");
        tvSummarySubtitle.setText("APP、后台、服务器时间统一使用北京时间");

        resetRows();
        addRow("当前 APP", displayVersion(currentAppVersion));
        addRow("后台版本", displayVersion(latestServerVersion) + versionStatus(compare));
        addRow("服务器时间", displayValue(latestServerTime, BeijingTime.nowDateTime()));
        addRow("时区", "Asia/Shanghai".equals(timeZone) ? "北京时间（Asia/Shanghai）" : timeZone);
        addRow("下载状态", latestDownloadEnabled ? "已开放" : "暂未开放");
        addRow("安装包", apkSummary());
        addRow("更新说明", displayValue(latestDownloadNotice, "暂无更新说明"));

        btnPrimaryAction.setText(compare < 0 && compare != Integer.MIN_VALUE ? "下载最新安装包" : "查看安装包");
        btnPrimaryAction.setVisibility(View.VISIBLE);
        // The button is disabled and dimmed when download is off; openUpdateActivity repeats the
        // check with a toast.
        btnPrimaryAction.setEnabled(latestDownloadEnabled);
        btnPrimaryAction.setAlpha(latestDownloadEnabled ? 1f : 0.55f);
        btnPrimaryAction.setOnClickListener(v -> openUpdateActivity());

        btnSecondaryAction.setText("刷新同步状态");
        btnSecondaryAction.setVisibility(View.VISIBLE);
        // Unlike the header refresh, this calls the request directly without renderLoading, so the
        // current rows stay visible until the reply arrives.
        btnSecondaryAction.setOnClickListener(v -> loadSystemConfig());
    }

    /**
     * Used for both user and system modes; the retry button goes through loadData, so it repeats
     * whichever request the current mode uses.
     */
    private void renderError(String error) {
        tvSummaryTitle.setText("同步失败");
        tvSummarySubtitle.setText(error);
        resetRows();
        addRow("当前时间", BeijingTime.nowDateTime());
        addRow("处理建议", "检查网络后点击右上角刷新");
        btnPrimaryAction.setVisibility(View.GONE);
        btnSecondaryAction.setText("重新同步");
        btnSecondaryAction.setVisibility(View.VISIBLE);
        btnSecondaryAction.setOnClickListener(v -> loadData());
    }

    private void resetRows() {
        detailContainer.removeAllViews();
    }

    /**
     * Each call appends a label/value pair followed by a divider, so the last row also ends with a
     * divider. An empty or blank value is shown as "-".
     */
    private void addRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(10), 0, dp(10));

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(getColor(R.color.text_hint));
        labelView.setTextSize(12);
        row.addView(labelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView valueView = new TextView(this);
        valueView.setText(displayValue(value, "-"));
        valueView.setTextColor(getColor(R.color.text_primary));
        valueView.setTextSize(15);
        valueView.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(4);
        row.addView(valueView, valueParams);

        detailContainer.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View divider = new View(this);
        divider.setBackgroundColor(getColor(R.color.divider));
        detailContainer.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(1))));
    }

    private String formatVipStatus(JSONObject data, boolean isVip) {
        if (!isVip) return "普通用户";
        // The camelCase key is tried first; a formatted result of "-" or empty is treated as
        // having no expiry date.
        String expireAt = BeijingTime.formatMinute(data.optString("vipExpireAt", data.optString("vip_expire_at", "")));
        if ("-".equals(expireAt) || expireAt.isEmpty()) return "VIP 权益生效中";
        return "VIP 到期 " + expireAt;
    }

    /**
     * Five fields each count 20%: with phone, nickname and bio set but no avatar and gender
     * "secret", completed is 3 and the result is round(300 / 5) = 60.
     */
    private int profileCompletion(JSONObject data) {
        int completed = 0;
        if (!displayValue(data.optString("phone", ""), "").isEmpty()) completed++;
        if (!displayValue(data.optString("nickname", ""), "").isEmpty()) completed++;
        // The avatar is looked up under three key names in order, and the first one present is
        // used even if it is blank.
        if (!displayValue(data.optString("avatarUrl", data.optString("avatar_url", data.optString("avatar", ""))), "").isEmpty()) completed++;
        if (!displayValue(data.optString("bio", ""), "").isEmpty()) completed++;
        // A missing gender defaults to "secret", so it counts as incomplete just like an explicit
        // "secret".
        if (!"secret".equals(data.optString("gender", "secret"))) completed++;
        return Math.round(completed * 100f / 5f);
    }

    private void copyText(String label, String value) {
        String content = value == null ? "" : value.trim();
        if (content.isEmpty()) {
            Toast.makeText(this, label + "暂无可复制内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, content));
            Toast.makeText(this, label + "已复制", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareInviteCode(String inviteCode) {
        String code = inviteCode == null ? "" : inviteCode.trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "邀请码同步中，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "我在用星黎AI伴侣，邀请码 " + code + "，一起和AI角色聊天：https://app.invite.example/invite?code=" + code);
        startActivity(Intent.createChooser(shareIntent, "分享邀请码"));
    }

    /**
     * Passes every cached config field to the update screen under the same names, so the values
     * seen there come from the last successful config reply.
     */
    private void openUpdateActivity() {
        if (!latestDownloadEnabled) {
            Toast.makeText(this, "下载暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("downloadVersion", latestServerVersion);
        intent.putExtra("downloadUrl", latestDownloadUrl);
        intent.putExtra("downloadNotice", latestDownloadNotice);
        intent.putExtra("serverTime", latestServerTime);
        intent.putExtra("apkSizeMb", latestApkSizeMb);
        intent.putExtra("apkUpdatedAt", latestApkUpdatedAt);
        intent.putExtra("apkSha256", latestApkSha256);
        intent.putExtra("downloadEnabled", latestDownloadEnabled);
        startActivity(intent);
    }

    /**
     * Without a size the package is shown as still syncing, even if a hash or date is known; the
     * date and short hash are each appended only when present.
     */
    private String apkSummary() {
        String size = displayValue(latestApkSizeMb, "");
        if (size.isEmpty()) return "同步中";
        String updatedAt = displayValue(latestApkUpdatedAt, "");
        String sha = shortHash(latestApkSha256);
        return size + " MB"
                + (updatedAt.isEmpty() ? "" : " · " + updatedAt)
                + (sha.isEmpty() ? "" : " · SHA256 " + sha);
    }

    private String formatAccountTime(String value) {
        String time = BeijingTime.formatMinute(value);
        return "-".equals(time) || time.isEmpty() ? "未知" : time;
    }

    // Returns Integer.MIN_VALUE when either version is missing.
    private int compareVersions(String currentVersion, String serverVersion) {
        String current = normalizeVersion(currentVersion);
        String server = normalizeVersion(serverVersion);
        // Missing parts are treated as 0, so "1.2" and "1.2.0" compare equal. Example: "v1.2"
        // against "1.10.0" compares 1 with 1, then 2 with 10, and returns -1.
        if (current.isEmpty() || server.isEmpty()) return Integer.MIN_VALUE;
        String[] currentParts = current.split("\\.");
        String[] serverParts = server.split("\\.");
        int max = Math.max(currentParts.length, serverParts.length);
        for (int i = 0; i < max; i++) {
            int currentValue = i < currentParts.length ? parseVersionPart(currentParts[i]) : 0;
            int serverValue = i < serverParts.length ? parseVersionPart(serverParts[i]) : 0;
            if (currentValue != serverValue) {
                return currentValue < serverValue ? -1 : 1;
            }
        }
        return 0;
    }

    private String normalizeVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        // Only one leading "v" or "V" is removed; other text stays and is later filtered out by
        // parseVersionPart.
        if (normalized.startsWith("v") || normalized.startsWith("V")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    private String displayVersion(String version) {
        String safe = displayValue(version, "-");
        if ("-".equals(safe)) return safe;
        // Versions already marked with "v" are shown unchanged, so the prefix is never doubled.
        if (safe.startsWith("v") || safe.startsWith("V")) return safe;
        return "v" + safe;
    }

    private int parseVersionPart(String part) {
        // Letters and symbols are dropped and the digits joined, so "3-beta" reads as 3 and "rc"
        // reads as 0.
        String digits = part == null ? "" : part.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0;
        try {
            // Keeping at most eight digits keeps the number well inside int range; a part such as
            // "20240101123" is read as 20240101.
            if (digits.length() > 8) {
                digits = digits.substring(0, 8);
            }
            return Integer.parseInt(digits);
        } catch (Exception e) {
            return 0;
        }
    }

    private String trimmedOrFallback(String text, String fallback) {
        String clean = text == null ? "" : text.trim();
        return clean.isEmpty() ? fallback : clean;
    }

    private String displayValue(String value, String fallback) {
        return trimmedOrFallback(value, fallback);
    }

    /**
     * Non-hex characters are removed first; fewer than 12 hex digits yields an empty string, which
     * apkSummary uses to leave the hash out, while a full hash shows its first 12 digits and an
     * ellipsis.
     */
    private String shortHash(String value) {
        String clean = trimmedOrFallback(value, "").replaceAll("[^A-Fa-f0-9]", "");
        if (clean.length() < 12) return "";
        return clean.substring(0, 12) + "...";
    }

    /**
     * Converts density-independent units to pixels by truncating, so at density 2.75 dp(10) gives
     * 27.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Maps the compareVersions result to a suffix for the server version row; the unknown case
     * must be tested first because Integer.MIN_VALUE is also below zero.
     */
    private String versionStatus(int compare) {
        if (compare == Integer.MIN_VALUE) return "（未知）";
        if (compare < 0) return "（可更新）";
        if (compare > 0) return "（本地较新）";
        return "（已同步）";
    }
}
