package com.elveto.aisoulmate.util;

public final class BundledStickers {
    private static final String STICKER_PATH_PREFIX = "stickers/";
    private static final String ASSET_STICKER_PREFIX = "asset://stickers/";
    private static final String ASSET_PLAYER_STICKER_PREFIX = "asset:///stickers/";
    private static final String ASSET_FILE_PREFIX = "file:///android_asset/";

    private BundledStickers() {}

    public static boolean isStickerUri(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return false;
        return value.startsWith(ASSET_STICKER_PREFIX)
                || value.startsWith(ASSET_PLAYER_STICKER_PREFIX)
                || value.startsWith(ASSET_FILE_PREFIX + STICKER_PATH_PREFIX)
                || value.startsWith(STICKER_PATH_PREFIX)
                || value.startsWith("/" + STICKER_PATH_PREFIX);
    }

    public static String resolve(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) return "";
        if (value.startsWith(ASSET_FILE_PREFIX + STICKER_PATH_PREFIX)) return value;
        if (value.startsWith(ASSET_STICKER_PREFIX)) {
            return ASSET_FILE_PREFIX + STICKER_PATH_PREFIX + value.substring(ASSET_STICKER_PREFIX.length());
        }
        if (value.startsWith(ASSET_PLAYER_STICKER_PREFIX)) {
            return ASSET_FILE_PREFIX + STICKER_PATH_PREFIX + value.substring(ASSET_PLAYER_STICKER_PREFIX.length());
        }
        // The leading slash is dropped because the asset prefix already ends with one.
        if (value.startsWith("/" + STICKER_PATH_PREFIX)) return ASSET_FILE_PREFIX + value.substring(1);
        if (value.startsWith(STICKER_PATH_PREFIX)) return ASSET_FILE_PREFIX + value;
        // Anything else, including http URLs, returns "" so callers can tell it is not a sticker.
        return "";
    }
}
