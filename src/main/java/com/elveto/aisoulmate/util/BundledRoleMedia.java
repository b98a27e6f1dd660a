package com.elveto.aisoulmate.util;

import android.net.Uri;

import com.elveto.aisoulmate.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class BundledRoleMedia {
    private static final String INDEX_PATH = "bundled_role_media/index.json";
    private static final String ASSET_FILE_PREFIX = "file:///android_asset/";
    private static final String ASSET_PLAYER_PREFIX = "asset:///";
    /**
     * Keys are normalized URLs and values are the trimmed asset URLs from the index.
     */
    private static final Map<String, String> mediaMap = new HashMap<>();
    /**
     * Set before reading, so a failed or empty index is not read again; it stays false while there
     * is no App instance, so a later call can retry.
     */
    private static boolean loaded = false;

    private BundledRoleMedia() {
    }

    public static String resolve(String url) {
        String value = cleanUrl(url);
        if (value.isEmpty()) return "";
        // URLs that already point at assets pass through unchanged and skip the index.
        if (value.startsWith(ASSET_FILE_PREFIX) || value.startsWith(ASSET_PLAYER_PREFIX)) return value;
        ensureLoaded();
        // An empty map, whether from a missing index, a parse error or no App yet, means nothing
        // resolves.
        if (mediaMap.isEmpty()) return "";

        String direct = mediaMap.get(normalizeKey(value));
        if (direct != null && !direct.isEmpty()) return direct;

        // Catches inputs whose plain form misses, e.g. "x/y.mp4" becomes "/x/y.mp4" once
        // absoluteUrl adds the host and normalizeKey strips it again.
        String absolute = mediaMap.get(normalizeKey(absoluteUrl(value)));
        if (absolute != null && !absolute.isEmpty()) return absolute;

        // Last resort for full URLs on other hosts: only the path is compared, so the host and
        // query string are ignored.
        String relative = pathOnly(value);
        if (!relative.isEmpty()) {
            String byPath = mediaMap.get(normalizeKey(relative));
            if (byPath != null && !byPath.isEmpty()) return byPath;
        }
        return "";
    }

    public static String absoluteOrBundled(String url) {
        String raw = cleanUrl(url);
        if (raw.startsWith(ASSET_FILE_PREFIX) || raw.startsWith(ASSET_PLAYER_PREFIX)) return raw;
        String bundled = resolve(url);
        // The untrimmed url is passed on; resolve and absoluteUrl both trim it themselves.
        return bundled.isEmpty() ? absoluteUrl(url) : bundled;
    }

    public static Uri videoUri(String url) {
        String value = absoluteOrBundled(url);
        if (value.startsWith(ASSET_FILE_PREFIX)) {
            return Uri.parse(ASSET_PLAYER_PREFIX + value.substring(ASSET_FILE_PREFIX.length()));
        }
        return Uri.parse(value);
    }

    public static boolean isBundled(String url) {
        String value = cleanUrl(url);
        if (value.startsWith(ASSET_FILE_PREFIX) || value.startsWith(ASSET_PLAYER_PREFIX)) return true;
        return !resolve(value).isEmpty();
    }

    public static String absoluteUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        String value = url.trim();
        if (value.startsWith(ASSET_FILE_PREFIX) || value.startsWith(ASSET_PLAYER_PREFIX)
                || value.startsWith("http://") || value.startsWith("https://")) return value;
        // Protocol-relative URLs get a scheme, http for this one host prefix and https for all
        // others; bare paths gain a leading slash and the app host.
        if (value.startsWith("//cdn.vendor.example/")) return "http:" + value;
        if (value.startsWith("//")) return "https:" + value;
        if (!value.startsWith("/")) value = "/" + value;
        return "https://app.vendor.example" + value;
    }

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        App app = App.getInstance();
        // Without an App instance the assets cannot be opened, so loaded stays false.
        if (app == null) {
            mediaMap.clear();
            return;
        }
        loaded = true;
        try (InputStream input = app.getAssets().open(INDEX_PATH)) {
            JSONObject json = new JSONObject(readUtf8(input));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.optString(key, "");
                // Blank values are skipped; keys that normalize to the same string, for example
                // differing only in case, keep the later value.
                if (key == null || value == null || value.trim().isEmpty()) continue;
                mediaMap.put(normalizeKey(key), value.trim());
            }
        } catch (Exception ignored) {
            // Any read or parse failure empties the map, so a partly loaded index is never used.
            mediaMap.clear();
        }
    }

    private static String readUtf8(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toString("UTF-8");
    }

    private static String cleanUrl(String url) {
        return url == null ? "" : url.trim();
    }

    private static String normalizeKey(String url) {
        String value = cleanUrl(url);
        if (value.startsWith("https://app.vendor.example")) value = value.substring("https://app.vendor.example".length());
        // Uses the same scheme choice as absoluteUrl, so index keys and looked-up URLs normalize
        // to the same string.
        if (value.startsWith("//cdn.vendor.example/")) value = "http:" + value;
        else if (value.startsWith("//")) value = "https:" + value;
        return value.toLowerCase(Locale.US);
    }

    private static String pathOnly(String url) {
        String value = cleanUrl(url);
        if (value.isEmpty()) return "";
        try {
            if (value.startsWith("http://") || value.startsWith("https://")) {
                // Uri.getPath drops the host, query and fragment; relative input is kept only if
                // it starts with "/".
                String path = Uri.parse(value).getPath();
                return path == null ? "" : path;
            }
        } catch (Exception ignored) {
        }
        return value.startsWith("/") ? value : "";
    }
}
