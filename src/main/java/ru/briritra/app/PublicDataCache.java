/*
 * Keeps catalog and content JSON with its ETag, one file per key under the app's files folder. The
 * file name is the SHA-256 of the key; the first line holds the ETag (empty for none) and the rest
 * the body. A write goes to a temporary file that is renamed into place, so WebView threads reading
 * at the same time see either the old entry or the new one.
 */
package ru.briritra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class PublicDataCache {
    static final class Entry {
        final String body;
        final String etag;

        Entry(String body, String etag) {
            this.body = body;
            this.etag = etag;
        }
    }

    private final File directory;

    PublicDataCache(Context context) {
        directory = new File(context.getFilesDir(), "public-data");
    }

    /**
     * Null when nothing is kept for the key or the file can't be read.
     */
    Entry read(String key) {
        try (InputStream input = new FileInputStream(file(key))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            int split = text.indexOf('\n');
            if (split < 0) return null;
            return new Entry(text.substring(split + 1), split == 0 ? null : text.substring(0, split));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * A failed write leaves the earlier entry in place.
     */
    void write(String key, String body, String etag) {
        File temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return;
            temporary = File.createTempFile("entry-", ".part", directory);
            String text = (etag == null ? "" : etag) + "\n" + body;
            try (OutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(file(key))) temporary.delete();
        } catch (IOException ignored) {
            if (temporary != null) temporary.delete();
        }
    }

    private File file(String key) {
        try {
            StringBuilder name = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return new File(directory, name.toString());
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
