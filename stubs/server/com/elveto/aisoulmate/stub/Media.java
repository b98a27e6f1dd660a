// Stand-in for the backend's media storage and generated files, which cannot be had: placeholder
// PNG images, short WAV tones (reply voices, music), silent MP3 tracks and the APK bytes the update screen downloads.
package com.elveto.aisoulmate.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds file bodies in memory, and the same input always gives the same bytes. png writes a
 * 96-pixel RGB image whose colour comes from the seed's hashCode, with zlib-compressed rows and
 * CRC-checked chunks. wav writes a 44-byte header followed by 8-bit samples. mp3 repeats a 4-byte
 * frame header in zero-filled 417-byte frames. apk fills fixed-seed random bytes behind a zip
 * signature. The other helpers map between mime types and extensions, with jpg and image/jpeg as
 * the fallbacks. They also hex-encode SHA-256 and split a base64 data URL, returning null when it
 * is malformed.
 */
final class Media {
    private Media() {
    }

    /** A square PNG filled with a colour picked from the seed text, with a lighter band. */
    static byte[] png(String seed) {
        int size = 96;
        int rgb = 0x808080 | (seed.hashCode() & 0x7F7F7F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            boolean band = y > size / 3 && y < size * 2 / 3;
            for (int x = 0; x < size; x++) {
                int c = band ? (rgb | 0x404040) : rgb;
                raw.write((c >> 16) & 0xFF);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
                out.write(raw.toByteArray());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = new byte[13];
            putInt(ihdr, 0, size);
            putInt(ihdr, 4, size);
            ihdr[8] = 8;
            ihdr[9] = 2;
            chunk(png, "IHDR", ihdr);
            chunk(png, "IDAT", zipped.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 8 kHz 8-bit mono tone of the given length, fading in and out. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int n = rate * Math.max(1, seconds);
        byte[] out = new byte[44 + n];
        byte[] head = "RIFF____WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, out, 0, head.length);
        putIntLe(out, 4, 36 + n);
        putIntLe(out, 16, 16);
        out[20] = 1;
        out[22] = 1;
        putIntLe(out, 24, rate);
        putIntLe(out, 28, rate);
        out[32] = 1;
        out[34] = 8;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, out, 36, 4);
        putIntLe(out, 40, n);
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - i) / 800.0);
            out[44 + i] = (byte) (128 + (int) (40 * fade * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out;
    }

    /** Silent MPEG-1 Layer III of the given length: 128 kbit/s 44.1 kHz mono frames with empty audio data. */
    static byte[] mp3(int seconds) {
        int frame = 417;
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * frame];
        for (int i = 0; i < frames; i++) {
            out[i * frame] = (byte) 0xFF;
            out[i * frame + 1] = (byte) 0xFB;
            out[i * frame + 2] = (byte) 0x90;
            out[i * frame + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** Deterministic bytes a little over 1 MiB, beginning like a zip file. */
    static byte[] apk() {
        byte[] data = new byte[1024 * 1024 + 200 * 1024];
        new Random(135).nextBytes(data);
        data[0] = 'P';
        data[1] = 'K';
        data[2] = 3;
        data[3] = 4;
        return data;
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns {mime type, bytes} of a "data:mime;base64,..." text, or null when it is not one. */
    static Object[] decodeDataUrl(String value) {
        if (value == null || !value.startsWith("data:")) return null;
        int comma = value.indexOf(',');
        int semi = value.indexOf(';');
        if (comma < 0) return null;
        String mime = value.substring(5, semi > 0 && semi < comma ? semi : comma);
        try {
            return new Object[]{mime, Base64.getMimeDecoder().decode(value.substring(comma + 1))};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String extension(String mime) {
        switch (mime) {
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "video/mp4": return "mp4";
            default: return "jpg";
        }
    }

    static String mimeOf(String path) {
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".gif")) return "image/gif";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".wav")) return "audio/wav";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "image/jpeg";
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void putIntLe(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
        b[at + 2] = (byte) (v >>> 16);
        b[at + 3] = (byte) (v >>> 24);
    }
}
