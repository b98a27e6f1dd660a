/*
 * Catalog of background tracks shipped as raw resources, so a reference to a server track can be
 * mapped to its local copy. A track can be named by its id, its relative url, that url with the
 * base host in front, its resource name, or a "builtin:" source string. find accepts any of these
 * forms, ignoring case. sourceFor builds the source string and resourceIdFromSource turns it back
 * into a raw resource id. toJsonList gives the same tracks as JSON entries marked builtin and
 * enabled.
 */
package com.elveto.aisoulmate.util;

import com.elveto.aisoulmate.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BuiltinBackgroundMusic {
    public static final String SOURCE_PREFIX = "builtin:";
    private static final String BASE_URL = "https://app.vendor.example";

    /**
     * Array order is the order find scans and toJsonList emits; in each entry resName matches the
     * R.raw field passed as resId.
     */
    public static final Track[] TRACKS = new Track[]{
            new Track("music_725855622cdafe9532818134", "甜蜜浪漫", "/uploads/music/ai-music-1780584130580-bb68e9e2.mp3", "bgm_builtin_01", R.raw.bgm_builtin_01),
            new Track("music_0922a666572a09e299f6b63c", "梦中的婚礼", "/uploads/music/ai-music-1780584400187-d977a987.mp3", "bgm_builtin_02", R.raw.bgm_builtin_02),
            new Track("music_3e6dd62387bf7fe0f26bb1a2", "风又寄语", "/uploads/music/ai-music-1780585174169-2496b3bd.mp3", "bgm_builtin_03", R.raw.bgm_builtin_03),
            new Track("music_b180632f01ecf5c180884545", "染了相思", "/uploads/music/ai-music-1780585183773-a55f37ca.mp3", "bgm_builtin_04", R.raw.bgm_builtin_04),
            new Track("music_c2597fe40d9e030f8833dde8", "抒情笛声", "/uploads/music/ai-music-1780585191510-866a3277.mp3", "bgm_builtin_05", R.raw.bgm_builtin_05),
            new Track("music_243ce81f9f15736a18953c5b", "回忆券", "/uploads/music/ai-music-1780585537348-1bf89988.mp3", "bgm_builtin_06", R.raw.bgm_builtin_06),
            new Track("music_e4a9949cb1634482dc47247d", "温暖回忆", "/uploads/music/ai-music-1780585550286-3041b663.mp3", "bgm_builtin_07", R.raw.bgm_builtin_07)
    };

    private BuiltinBackgroundMusic() {
    }

    public static boolean isSource(String source) {
        return source != null && source.startsWith(SOURCE_PREFIX);
    }

    public static String sourceFor(Track track) {
        // A null track gives "", which isSource rejects.
        return track == null ? "" : SOURCE_PREFIX + track.resName;
    }

    public static int resourceIdFromSource(String source) {
        if (!isSource(source)) return 0;
        // This lookup is exact and case-sensitive, unlike find; unknown names fall through to 0 as
        // the not-found value.
        String resName = source.substring(SOURCE_PREFIX.length());
        for (Track track : TRACKS) {
            if (track.resName.equals(resName)) return track.resId;
        }
        return 0;
    }

    public static Track find(String value) {
        // The needle and every candidate pass through normalize, so "BUILTIN:bgm_builtin_03"
        // equals sourceFor of the third track; null or blank input returns null without scanning.
        String needle = normalize(value);
        if (needle.isEmpty()) return null;
        for (Track track : TRACKS) {
            if (needle.equals(normalize(track.id))
                    || needle.equals(normalize(track.url))
                    || needle.equals(normalize(BASE_URL + track.url))
                    || needle.equals(normalize(track.resName))
                    || needle.equals(normalize(sourceFor(track)))) {
                return track;
            }
        }
        return null;
    }

    public static JSONArray toJsonList() {
        JSONArray array = new JSONArray();
        for (Track track : TRACKS) {
            JSONObject item = new JSONObject();
            // If a put throws, the item is still appended with whatever fields were set before the
            // failure.
            try {
                item.put("id", track.id);
                item.put("name", track.name);
                item.put("url", track.url);
                item.put("type", "mp3");
                item.put("enabled", true);
                item.put("builtin", true);
                item.put("resName", track.resName);
            } catch (Exception ignored) {
            }
            array.put(item);
        }
        return array;
    }

    private static String normalize(String value) {
        String normalized = value == null ? "" : value.trim();
        // Stripping the base host makes absolute and relative URLs compare equal; Locale.US keeps
        // lowercasing independent of the device locale.
        if (normalized.startsWith(BASE_URL)) normalized = normalized.substring(BASE_URL.length());
        return normalized.toLowerCase(Locale.US);
    }

    /**
     * Immutable description of one bundled track; its constructor is package-private, so only this
     * package creates them.
     */
    public static final class Track {
        public final String id;
        public final String name;
        public final String url;
        public final String resName;
        public final int resId;

        Track(String id, String name, String url, String resName, int resId) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.resName = resName;
            this.resId = resId;
        }
    }
}
