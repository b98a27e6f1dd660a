/*
 * Detects text that looks garbled by a wrong character decoding and puts a fallback in its place.
 * cleanUpdateNotice applies this with a fixed default notice. isBroken gives the text a score, and
 * clean returns the fallback for blank or broken input, otherwise the trimmed text.
 */
package com.elveto.aisoulmate.util;

public class TextSanitizer {
    private static final String DEFAULT_UPDATE_NOTICE = "暂无更新说明";

    /**
     * Each marker counts once however often it appears; every entry here is a single character and
     * adds 1.
     */
    private static final String[] BROKEN_MARKERS = new String[]{
            "\uFFFD", "Ã", "Â", "¤", "§", "¥", "¨", "€", "™", "œ",
            "\u9422", "\u7eef", "\u6d60", "\u7487", "\u93c2", "\u935a", "\u30e7", "\u6d93", "\u9366",
            "\u93b4", "\u6fc2", "\u95ad", "\u7ec9", "\u9352", "\u6fb6", "\u93c6", "\u675e", "\u59dd", "\u68e3"
    };

    public static String cleanUpdateNotice(String text) {
        return clean(text, DEFAULT_UPDATE_NOTICE);
    }

    public static String clean(String text, String fallback) {
        String value = text == null ? "" : text.trim();
        return value.isEmpty() || isBroken(value) ? fallback : value;
    }

    public static boolean isBroken(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return false;
        int score = 0;
        for (String marker : BROKEN_MARKERS) {
            if (value.contains(marker)) score += marker.length() <= 1 ? 1 : 2;
        }
        int questionMarks = 0;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == '?' || current == '？') questionMarks++;
        }
        // ASCII or full-width question marks add 2 when there are at least two and they make up at
        // least half the text, e.g. "??ab" gives 2 × 2 = 4 ≥ 4.
        if (questionMarks >= 2 && questionMarks * 2 >= value.length()) score += 2;
        // One marker alone scores 1 and passes; two distinct markers or the question-mark rule
        // mark the text as broken.
        return score >= 2;
    }
}
