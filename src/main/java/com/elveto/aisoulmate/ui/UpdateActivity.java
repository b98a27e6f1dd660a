/*
 * Shows the installed app version beside the version the backend advertises, and downloads and
 * installs the APK inside the app. Startup fills the fields from Intent extras and renders them.
 * It then calls /api/config and renders again, keeping the earlier value for any key the reply
 * lacks. A download runs on a worker thread that writes one fixed file in the app's external
 * downloads folder and posts progress and results through the main-thread handler. That thread
 * shares the volatile downloading flag and timestamps with the UI thread. The button switches to
 * install only after the file passes the size check and the optional SHA-256 check.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.elveto.aisoulmate.BuildConfig;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;
import com.elveto.aisoulmate.util.TextSanitizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class UpdateActivity extends AppCompatActivity {
    /**
     * The worker aborts when the gap since the previous chunk exceeds 45 s, or when the whole
     * transfer exceeds 300 s (5 minutes) from its start. Both limits are checked inside the read
     * loop, apart from the socket timeouts.
     */
    private static final long DOWNLOAD_STALL_TIMEOUT_MS = 45000;
    private static final long DOWNLOAD_TOTAL_TIMEOUT_MS = 300000;
    /**
     * Bound to the main looper so the worker thread can post view updates; onDestroy empties its
     * queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvCurrentVersion;
    private TextView tvLatestVersion;
    private TextView tvServerTime;
    private TextView tvDownloadUrl;
    private TextView tvNotice;
    private TextView tvDownloadState;
    private TextView tvDownloadProgress;
    private ProgressBar progressDownload;
    private TextView btnDownload;
    private TextView btnOpenBrowser;

    /**
     * Release metadata, first taken from Intent extras and then overwritten by /api/config. A
     * field may hold null when an extra is absent, so readers pass it through trimmedOrFallback,
     * normalizeVersion or normalizedHash.
     */
    private String latestVersion = "";
    private String downloadUrl = "";
    private String downloadNotice = "";
    private String apkSizeMb = "";
    private String apkUpdatedAt = "";
    private String apkSha256 = "";
    private boolean downloadEnabled = true;
    /**
     * Target of the latest download; it stays null until startDownload runs, and installApk
     * refuses to act while it is null or the file is gone.
     */
    private File apkFile;

    /**
     * Shared between the UI thread and the download thread, hence volatile. Clearing downloading
     * ends the read loop at its next check; the two timestamps feed the total and stall timeouts.
     */
    private volatile boolean downloading = false;
    private volatile long downloadStartedAt = 0;
    private volatile long lastProgressAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        bindViews();
        readIntentData();
        // Rendering before loadConfig fills the screen from the Intent values while the network
        // request is still pending.
        renderConfig();
        loadConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes a running download stop after its current read and take the
        // cancellation path; removing callbacks drops progress or result posts that are still
        // queued.
        downloading = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void bindViews() {
        tvTitle = findViewById(R.id.tv_update_title);
        tvStatus = findViewById(R.id.tv_update_status);
        tvCurrentVersion = findViewById(R.id.tv_current_version);
        tvLatestVersion = findViewById(R.id.tv_latest_version);
        tvServerTime = findViewById(R.id.tv_server_time);
        tvDownloadUrl = findViewById(R.id.tv_download_url);
        tvNotice = findViewById(R.id.tv_update_notice);
        tvDownloadState = findViewById(R.id.tv_download_state);
        tvDownloadProgress = findViewById(R.id.tv_download_progress);
        progressDownload = findViewById(R.id.progress_download);
        btnDownload = findViewById(R.id.btn_download);
        btnOpenBrowser = findViewById(R.id.btn_open_browser);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Refresh fetches the config again and renders it again, without touching a download in
        // progress.
        findViewById(R.id.btn_refresh).setOnClickListener(v -> loadConfig());
        btnDownload.setOnClickListener(v -> startDownload());
        btnOpenBrowser.setOnClickListener(v -> openBrowser());
    }

    private void readIntentData() {
        Intent intent = getIntent();
        // getStringExtra gives null for a missing extra, so these fields may be null until
        // loadConfig replaces them.
        latestVersion = intent.getStringExtra("downloadVersion");
        downloadUrl = intent.getStringExtra("downloadUrl");
        downloadNotice = TextSanitizer.cleanUpdateNotice(intent.getStringExtra("downloadNotice"));
        apkSizeMb = intent.getStringExtra("apkSizeMb");
        apkUpdatedAt = intent.getStringExtra("apkUpdatedAt");
        apkSha256 = intent.getStringExtra("apkSha256");
        downloadEnabled = intent.getBooleanExtra("downloadEnabled", true);
        String intentServerTime = intent.getStringExtra("serverTime");
        if (intentServerTime != null && !intentServerTime.trim().isEmpty()) {
            tvServerTime.setText("服务器时间：" + intentServerTime);
        }
    }

    private void loadConfig() {
        tvStatus.setText("正在同步后台更新配置...");
        ApiClient.get("/api/config", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Each optString or optBoolean falls back to the current value, so a key
                    // missing from the reply keeps the Intent value.
                    latestVersion = json.optString("downloadVersion", latestVersion);
                    downloadUrl = json.optString("downloadUrl", downloadUrl);
                    downloadNotice = TextSanitizer.cleanUpdateNotice(json.optString("downloadNotice", downloadNotice));
                    downloadEnabled = json.optBoolean("downloadEnabled", downloadEnabled);
                    JSONObject apk = json.optJSONObject("apk");
                    if (apk != null) {
                        apkSha256 = apk.optString("sha256", apkSha256);
                        // The hash is taken whenever the apk object is present, but size and date
                        // only when exists is true; otherwise the earlier size and date stay.
                        if (apk.optBoolean("exists", false)) {
                            apkSizeMb = apk.optString("sizeMb", apkSizeMb);
                            apkUpdatedAt = apk.optString("updatedAt", apkUpdatedAt);
                        }
                    }
                    tvServerTime.setText("服务器时间：" + trimmedOrFallback(json.optString("serverTime", ""), "-"));
                    renderConfig();
                } catch (Exception e) {
                    tvStatus.setText("更新配置解析失败，请稍后重试");
                    Toast.makeText(UpdateActivity.this, "更新配置解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                tvStatus.setText("更新配置同步失败，请检查网络后重试");
                Toast.makeText(UpdateActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void renderConfig() {
        String currentVersion = BuildConfig.VERSION_NAME;
        // compareVersions yields -1, 0, 1 or Integer.MIN_VALUE. The text helpers test MIN_VALUE
        // before the sign, because MIN_VALUE is also negative and would otherwise read as an
        // available update.
        int versionCompare = compareVersions(currentVersion, latestVersion);
        tvCurrentVersion.setText("当前版本：" + displayVersion(currentVersion));
        tvLatestVersion.setText("后台版本：" + displayVersion(latestVersion) + versionStatus(versionCompare));
        tvDownloadUrl.setText(downloadSourceText() + hashLine());
        tvNotice.setText("更新说明：" + trimmedOrFallback(downloadNotice, "暂无更新说明"));
        tvTitle.setText(updateTitle(versionCompare));
        tvStatus.setText(updateStatus(versionCompare));
        tvDownloadState.setText(downloadStateText(versionCompare));
        tvDownloadProgress.setText(downloadHintText(versionCompare));
        // During a download the button stays disabled and its listener is not rebound, so a
        // refresh cannot start a second transfer.
        if (downloading) {
            btnDownload.setEnabled(false);
            btnDownload.setAlpha(0.55f);
            btnDownload.setText("下载中...");
            return;
        }
        btnDownload.setEnabled(downloadEnabled);
        btnDownload.setAlpha(downloadEnabled ? 1f : 0.55f);
        btnDownload.setText(downloadEnabled ? downloadButtonText(versionCompare) : "下载暂未开放");
        // Rebinding restores startDownload after showDownloadComplete or showDownloadFailed
        // pointed the button elsewhere.
        btnDownload.setOnClickListener(v -> startDownload());
    }

    private String updateTitle(int versionCompare) {
        if (versionCompare == Integer.MIN_VALUE) return "版本状态待确认";
        if (versionCompare < 0) return "发现新版本 " + displayVersion(latestVersion);
        if (versionCompare > 0) return "当前安装包比后台更新";
        return "当前已是最新版本";
    }

    private String updateStatus(int versionCompare) {
        if (!downloadEnabled) return "后台已暂时关闭 APK 下载";
        if (versionCompare == Integer.MIN_VALUE) return "后台版本号为空或格式异常，请刷新或联系管理员";
        if (versionCompare < 0) return "建议下载最新安装包并完成安装";
        if (versionCompare > 0) return "后台版本低于当前安装包，请管理员检查下载配置";
        return "APP、后台和下载配置已同步";
    }

    private String downloadStateText(int versionCompare) {
        if (!downloadEnabled) return "下载暂未开放";
        String sizeText = trimmedOrFallback(apkSizeMb, "");
        String updatedAt = trimmedOrFallback(apkUpdatedAt, "");
        String hashText = shortHash(apkSha256);
        // A known size takes priority. For example, size 25.3 with a date and a long hash yields
        // "安装包：25.3 MB · <date> · SHA256 <first 12 hex>...". Without a size, the wording depends
        // on the version comparison.
        if (!sizeText.isEmpty()) {
            return "安装包：" + sizeText + " MB" + (updatedAt.isEmpty() ? "" : " · " + updatedAt) + (hashText.isEmpty() ? "" : " · SHA256 " + hashText);
        }
        // MIN_VALUE is negative, so it has to be excluded here explicitly.
        if (versionCompare < 0 && versionCompare != Integer.MIN_VALUE) return "发现新安装包";
        return "准备下载";
    }

    private void startDownload() {
        if (!downloadEnabled) {
            Toast.makeText(this, "下载暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = trimmedOrFallback(downloadUrl, "");
        if (url.isEmpty()) {
            Toast.makeText(this, "下载地址未配置", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after the configuration guards, so taps during a running download are ignored
        // without a toast.
        if (downloading) return;
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, and the browser
            // is used instead.
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                Toast.makeText(this, "下载目录不可用，请用浏览器下载", Toast.LENGTH_SHORT).show();
                openBrowser();
                return;
            }
            apkFile = new File(dir, "xingli-ai-partner-latest.apk");
            // One fixed name means every download replaces the previous file. Deleting it first
            // ensures no older APK remains if this attempt fails early.
            if (apkFile.exists()) apkFile.delete();
            downloading = true;
            downloadStartedAt = System.currentTimeMillis();
            // Both timestamps start at now, so the stall timer also covers the wait for the first
            // chunk.
            lastProgressAt = downloadStartedAt;
            progressDownload.setProgress(0);
            tvDownloadState.setText("下载中");
            tvDownloadProgress.setText("正在连接" + downloadProviderName() + "...");
            btnDownload.setEnabled(false);
            btnDownload.setAlpha(0.55f);
            btnDownload.setText("下载中...");
            downloadInApp(ApiClient.absoluteUrl(url), apkFile);
        } catch (Exception e) {
            Toast.makeText(this, "启动下载失败，已尝试打开浏览器", Toast.LENGTH_SHORT).show();
            openBrowser();
        }
    }

    private void downloadInApp(String targetUrl, File targetFile) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            long totalBytes = 0;
            try {
                URL url = new URL(targetUrl);
                connection = (HttpURLConnection) url.openConnection();
                // The socket limits are 15 s to connect and 30 s per read. The stall and total
                // limits are enforced separately in the loop below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "XingLiPartner/" + BuildConfig.VERSION_NAME);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new Exception("服务器返回 " + code);
                }
                // This is -1 when the server sends no Content-Length; updateDownloadProgress then
                // shows only the byte count.
                totalBytes = connection.getContentLengthLong();
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[16384];
                    long downloaded = 0;
                    long lastUpdateAt = 0;
                    int size;
                    // The flag is checked before each read, so clearing it in onDestroy stops the
                    // loop. After the loop, the flag tells cancellation apart from end of stream.
                    while (downloading && (size = input.read(buffer)) != -1) {
                        long now = System.currentTimeMillis();
                        // The timeout exceptions reach the catch below, which deletes the partial
                        // file and reports the message.
                        if (now - downloadStartedAt > DOWNLOAD_TOTAL_TIMEOUT_MS) {
                            throw new Exception("下载超过 5 分钟未完成，请切换网络或使用浏览器下载");
                        }
                        if (now - lastProgressAt > DOWNLOAD_STALL_TIMEOUT_MS) {
                            throw new Exception("网络长时间无响应，请切换网络或使用浏览器下载");
                        }
                        output.write(buffer, 0, size);
                        downloaded += size;
                        lastProgressAt = now;
                        // Throttle UI updates to at most one every 250 ms
                        if (now - lastUpdateAt > 250 || downloaded == totalBytes) {
                            // Copies are needed because the lambda may capture only effectively
                            // final locals. The downloaded == totalBytes case posts the last chunk
                            // even inside the 250 ms window, so the bar ends at 100%.
                            long finalDownloaded = downloaded;
                            long finalTotal = totalBytes;
                            handler.post(() -> updateDownloadProgress(finalDownloaded, finalTotal));
                            lastUpdateAt = now;
                        }
                    }
                    output.flush();
                    if (!downloading) {
                        throw new Exception("下载已取消");
                    }
                    // A file of 1 MiB (1,048,576 bytes) or less is rejected before hashing.
                    if (targetFile.length() <= 1024 * 1024) {
                        throw new Exception("安装包文件异常");
                    }
                    // Hashing runs on this worker thread and throws on a mismatch, so the shared
                    // catch path reports it.
                    verifyDownloadedApk(targetFile);
                    handler.post(this::showDownloadComplete);
                }
            } catch (Exception e) {
                // Any failure, including timeout, cancellation or a hash mismatch, removes the
                // file, so installApk then asks for a new download.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                handler.post(() -> showDownloadFailed(e.getMessage()));
            } finally {
                // Reset in finally so a new attempt is allowed whatever the outcome.
                downloading = false;
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void updateDownloadProgress(long downloaded, long total) {
        if (total > 0) {
            // For example, 5,242,880 of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25%.
            // Math.min caps the value at 100 if more bytes arrive than the header announced.
            int percent = (int) Math.min(100, downloaded * 100 / total);
            progressDownload.setProgress(percent);
            tvDownloadProgress.setText(percent + "% · " + formatSize(downloaded) + " / " + formatSize(total));
        } else {
            tvDownloadProgress.setText(formatSize(downloaded) + " 已下载");
        }
    }

    private void showDownloadComplete() {
        // The result is posted from the worker thread and may arrive while the activity is
        // closing; in that case views and dialogs are left untouched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progressDownload.setProgress(100);
        tvDownloadState.setText("下载完成");
        String hashText = shortHash(apkSha256);
        tvDownloadProgress.setText(hashText.isEmpty() ? "100% · 可以开始安装" : "100% · SHA256 校验通过 " + hashText);
        btnDownload.setEnabled(true);
        btnDownload.setAlpha(1f);
        btnDownload.setText("立即安装");
        // The button installs from now on, until renderConfig or a failure rebinds it.
        btnDownload.setOnClickListener(v -> installApk());
        BeautifulDialog.show(this, "下载完成", "安装包已下载完成，是否立即安装？", "立即安装", "稍后", this::installApk);
    }

    private void showDownloadFailed(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        tvDownloadState.setText("下载失败");
        // A null or blank message becomes empty, and the text and dialog then fall back to generic
        // wording.
        String reason = normalizeDownloadError(message);
        tvDownloadProgress.setText("请重新下载，或用浏览器打开 CDN 下载地址" + (reason.isEmpty() ? "" : "：" + reason));
        btnDownload.setEnabled(true);
        btnDownload.setAlpha(1f);
        btnDownload.setText("重新下载");
        btnDownload.setOnClickListener(v -> startDownload());
        BeautifulDialog.show(
                this,
                "下载失败",
                (reason.isEmpty() ? "当前网络下载没有完成。" : reason)
                        + "\n\n可以点页面上的“重新下载”再试一次，也可以直接用浏览器打开 CDN 下载地址。",
                "用浏览器下载",
                "稍后重试",
                this::openBrowser
        );
    }

    private String normalizeDownloadError(String message) {
        String text = message == null ? "" : message.trim();
        if (text.isEmpty()) {
            return "";
        }
        String lower = text.toLowerCase();
        // A message containing "timed out" in any case, or "timeout" as written, is mapped to
        // timeout advice. A host lookup failure is matched by its exact phrase. Every other
        // message, including those this class throws, passes through unchanged.
        if (lower.contains("timed out") || text.contains("timeout")) {
            return "网络连接超时，请切换网络后重试";
        }
        if (text.contains("Unable to resolve host")) {
            return "无法连接服务器，请检查网络";
        }
        return text;
    }

    private void installApk() {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(this, "安装包不存在，请重新下载", Toast.LENGTH_SHORT).show();
            return;
        }
        // From API 26 (Android 8.0) the user must allow this app to install packages. Without that
        // permission the dialog opens the app's settings page, and the user has to tap install
        // again after returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            BeautifulDialog.show(
                    this,
                    "需要安装权限",
                    "请允许本应用安装未知来源应用，返回后再次点击立即安装。",
                    "去设置",
                    "取消",
                    () -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())))
            );
            return;
        }
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under its configured paths; otherwise getUriForFile throws IllegalArgumentException,
        // which is not caught here.
        Uri apkUri = FileProvider.getUriForFile(this, "com.elveto.aisoulmate.fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openBrowser() {
        // When no URL is configured, a built-in default download address opens instead.
        String url = trimmedOrFallback(downloadUrl, "https://app.partner-app.example/downloads/xingli-ai-partner-latest.apk");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.absoluteUrl(url)));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    // Returns Integer.MIN_VALUE when either version is missing
    private int compareVersions(String current, String latest) {
        String currentVersion = normalizeVersion(current);
        String latestVersionName = normalizeVersion(latest);
        if (currentVersion.isEmpty() || latestVersionName.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        // Segments are compared as numbers, and a missing segment counts as 0. So 1.2 vs 1.2.0
        // gives 0, 1.9 vs 1.10 gives -1 because 9 < 10, and 2.0 vs 1.9.9 gives 1.
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersionName.split("\\.");
        int max = Math.max(currentParts.length, latestParts.length);
        for (int i = 0; i < max; i++) {
            int currentNumber = i < currentParts.length ? parseVersionPart(currentParts[i]) : 0;
            int latestNumber = i < latestParts.length ? parseVersionPart(latestParts[i]) : 0;
            if (currentNumber != latestNumber) {
                return currentNumber < latestNumber ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Strips one leading v or V so "v1.2" and "1.2" compare equal; null becomes empty.
     */
    private String normalizeVersion(String version) {
        String text = version == null ? "" : version.trim();
        if (text.startsWith("v") || text.startsWith("V")) {
            text = text.substring(1);
        }
        return text;
    }

    private String displayVersion(String version) {
        // Null or blank shows "-"; otherwise a v prefix is added unless one is already there.
        String text = trimmedOrFallback(version, "-");
        if ("-".equals(text)) {
            return text;
        }
        if (text.startsWith("v") || text.startsWith("V")) {
            return text;
        }
        return "v" + text;
    }

    private int parseVersionPart(String part) {
        // Non-digits are dropped, so "3-beta" counts as 3 and "rc" as 0. Only the first 8 digits
        // are kept, so parseInt stays within int range (99,999,999 < 2,147,483,647).
        String numberText = part == null ? "" : part.replaceAll("[^0-9]", "");
        if (numberText.isEmpty()) {
            return 0;
        }
        try {
            if (numberText.length() > 8) {
                numberText = numberText.substring(0, 8);
            }
            return Integer.parseInt(numberText);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String trimmedOrFallback(String text, String fallback) {
        // Treats null and whitespace-only text alike, giving the trimmed text or the fallback.
        String cleanText = text == null ? "" : text.trim();
        return cleanText.isEmpty() ? fallback : cleanText;
    }

    private String hashLine() {
        String hashText = shortHash(apkSha256);
        // The leading newline puts the hash on its own line under the download source.
        return hashText.isEmpty() ? "" : "\nSHA256：" + hashText;
    }

    private String downloadSourceText() {
        String url = trimmedOrFallback(downloadUrl, "");
        if (url.isEmpty()) {
            return "下载源：未配置";
        }
        // Known hosts get a descriptive label, any other host is shown as is, and an unparsable
        // URL shows as configured.
        String host = downloadHost(url);
        if (host.contains("cdn.partner-app.example")) {
            return "下载源：七牛 CDN 加速" + (host.isEmpty() ? "" : "（" + host + "）");
        }
        if (host.contains("app.partner-app.example")) {
            return "下载源：应用服务器" + (host.isEmpty() ? "" : "（" + host + "）");
        }
        return "下载源：" + (host.isEmpty() ? "已配置" : host);
    }

    private String downloadProviderName() {
        String host = downloadHost(downloadUrl);
        if (host.contains("cdn.partner-app.example")) return "七牛 CDN";
        if (host.contains("app.partner-app.example")) return "应用服务器";
        return "下载源";
    }

    private String downloadHost(String url) {
        try {
            // Returns empty when parsing fails or the URI has no host, so the contains checks
            // never see null.
            String host = Uri.parse(ApiClient.absoluteUrl(trimmedOrFallback(url, ""))).getHost();
            return host == null ? "" : host;
        } catch (Exception ignored) {
            return "";
        }
    }

    private void verifyDownloadedApk(File file) throws Exception {
        // With no hash configured the check is skipped, and only the size rule guards the file.
        String expected = normalizedHash(apkSha256);
        if (expected.isEmpty()) {
            return;
        }
        // Posted because this method runs on the download thread.
        handler.post(() -> {
            tvDownloadState.setText("正在校验安装包");
            tvDownloadProgress.setText("下载完成，正在校验 SHA256...");
        });
        String actual = fileSha256(file);
        // equalsIgnoreCase is needed because fileSha256 yields lowercase hex while the configured
        // hash may be uppercase.
        if (!expected.equalsIgnoreCase(actual)) {
            if (file.exists()) {
                file.delete();
            }
            throw new Exception("安装包校验失败，请重新下载");
        }
    }

    private String normalizedHash(String hash) {
        // Everything that is not a hex digit is removed; for example "AB CD:12" becomes "ABCD12".
        return trimmedOrFallback(hash, "").replaceAll("[^A-Fa-f0-9]", "");
    }

    private String shortHash(String hash) {
        String normalized = normalizedHash(hash);
        // Values shorter than 12 hex digits yield empty, which hides every hash line and the
        // "verified" wording.
        if (normalized.length() < 12) {
            return "";
        }
        return normalized.substring(0, 12) + "...";
    }

    private String fileSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Reads in 32 KB chunks. Each digest byte is masked to 0–255 and padded with a leading
            // 0, so the result is 64 lowercase hex characters; for example, byte 0x0a becomes
            // "0a".
            byte[] buffer = new byte[32768];
            int size;
            while ((size = input.read(buffer)) != -1) {
                digest.update(buffer, 0, size);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            int value = b & 0xff;
            if (value < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(value));
        }
        return hex.toString();
    }

    private String formatSize(long bytes) {
        // Uses binary units: 1,536 bytes shows 1.5KB and 5,242,880 shows 5.00MB; zero or negative
        // shows 0B.
        if (bytes <= 0) return "0B";
        if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024f);
        return String.format("%.2fMB", bytes / 1024f / 1024f);
    }

    private String downloadButtonText(int versionCompare) {
        // Each version case gets its own button label, shown only while downloads are enabled.
        if (versionCompare == Integer.MIN_VALUE) return "检查安装包";
        if (versionCompare < 0) return "下载并安装最新版本";
        if (versionCompare > 0) return "查看后台安装包";
        return "重新下载安装包";
    }

    private String downloadHintText(int versionCompare) {
        // Disabled downloads outrank every version case here, as in updateStatus.
        if (!downloadEnabled) return "后台已关闭下载，请稍后再试";
        if (versionCompare == Integer.MIN_VALUE) return "请刷新确认后台版本和安装包状态";
        if (versionCompare < 0) return "建议在 Wi-Fi 环境下载，已接入七牛 CDN 加速，下载完成后会自动校验安装包";
        if (versionCompare > 0) return "本地版本高于后台配置，请管理员检查发布状态";
        return "当前版本已同步，也可以从 CDN 重新下载安装包，下载后会自动校验完整性";
    }

    private String versionStatus(int versionCompare) {
        // Suffix appended to the backend version line: unknown, update available, local newer, or
        // in sync.
        if (versionCompare == Integer.MIN_VALUE) return "（未知）";
        if (versionCompare < 0) return "（可更新）";
        if (versionCompare > 0) return "（本地较新）";
        return "（已同步）";
    }
}
