/*
 * Serves cover images to a WebView from a disk cache keyed by a slot name and a content hash taken
 * from the request's query. On a miss it downloads the image, checks its SHA-256 against that hash
 * and renames it into place. A hit refreshes the file's modification time, which trim later uses
 * to evict the least recently used files once the folder passes 1 GiB. Requests for the same slot
 * are serialized by one of eight lock objects, and on failure the slot's most recently used file
 * is served instead.
 */
package ru.briritra.app;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

final class MobileCoverCache {
    private static final long MAX_CACHE = 1024L * 1024L * 1024L;
    /**
     * Per-image cap of 12 MiB, enforced while streaming.
     */
    private static final long MAX_FILE = 12L * 1024L * 1024L;

    private final File directory;
    /**
     * Striped locks let two requests for one slot share a lock, so they never download the same
     * file at once, while most other slots proceed in parallel.
     */
    private final Object[] locks = new Object[8];

    MobileCoverCache(File cacheDirectory) {
        directory = new File(cacheDirectory, "mobile-covers");
        for (int index = 0; index < locks.length; index++) locks[index] = new Object();
    }

    /**
     * Returns null when the query or extension fails validation, or when neither a fresh nor an
     * earlier file can be opened.
     */
    WebResourceResponse load(Uri requestUri) {
        String key = requestUri.getQueryParameter("slot");
        String generation = requestUri.getQueryParameter("mg_cover");
        // The slot is limited to letters, digits, underscore and hyphen, up to 120 characters, so
        // it cannot add path separators to the file name.
        if (key == null || !key.matches("[a-zA-Z0-9_\\-]{1,120}")) return null;
        if (generation == null || !generation.matches("[0-9a-f]{64}")) return null;
        String lowerPath = requestUri.getPath().toLowerCase(Locale.ROOT);
        // The extension is the text after the last dot of the lowercased path; with no dot, the
        // whole path becomes the extension and fails the next check.
        String extension = lowerPath.substring(lowerPath.lastIndexOf('.') + 1);
        if (!extension.matches("webp|png|jpe?g")) return null;
        // The mask clears the sign bit: a hashCode of -5 becomes 2147483643, and 2147483643 % 8
        // picks lock 3.
        synchronized (locks[(key.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            // For slot hero the file is hero.<hash>.webp; a new generation gets a new file, and
            // older ones stay as fallbacks until trimmed.
            File file = new File(directory, key + "." + generation + "." + extension);
            try {
                if (!file.isFile()) download(requestUri, generation, file);
                // Touching the file on every hit is what makes trim evict the least recently used
                // files first.
                file.setLastModified(System.currentTimeMillis());
                return open(file);
            } catch (IOException ignored) {
                // Fall back to the most recently used cover of the same slot.
                File[] earlier = directory.listFiles(
                    (parent, name) -> name.startsWith(key + ".") && !name.endsWith(".part")
                );
                if (earlier != null && earlier.length > 0) {
                    // Newest modification time first, so the most recently used earlier cover is
                    // tried.
                    Arrays.sort(earlier, Comparator.comparingLong(File::lastModified).reversed());
                    try {
                        return open(earlier[0]);
                    } catch (IOException ignoredRead) {}
                }
                return null;
            }
        }
    }

    private WebResourceResponse open(File file) throws IOException {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        // The jpg extension maps to image/jpeg; the other extensions are used as they are.
        return new WebResourceResponse(
            "image/" + (extension.equals("jpg") ? "jpeg" : extension),
            null,
            HttpURLConnection.HTTP_OK,
            "OK",
            Collections.singletonMap("Cache-Control", "no-store"),
            new FileInputStream(file)
        );
    }

    private void download(
        Uri requestUri,
        String expectedHash,
        File destination
    ) throws IOException {
        // If mkdirs fails because another thread just created the folder, the second isDirectory
        // check still accepts it.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Storage unavailable");
        }
        // Each download gets its own unique .part name, so concurrent downloads for different
        // slots never share a temporary file.
        File temporary = File.createTempFile("download-", ".part", directory);
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUri.toString()).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Cover unavailable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long written = 0L;
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    written += count;
                    if (written > MAX_FILE) throw new IOException("Image too large");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            StringBuilder hash = new StringBuilder(64);
            for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // The file is renamed into place only after the hash matches, and a failed comparison
            // or rename both count as an incomplete cover.
            if (!expectedHash.contentEquals(hash) || !temporary.renameTo(destination)) {
                throw new IOException("Incomplete cover");
            }
            // Trimming runs only after a new file has been added.
            trim();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so its absence is raised as an unchecked
            // error, which load's IOException handler does not catch.
            throw new IllegalStateException(error);
        } finally {
            // After a successful rename the temporary path no longer exists and the delete does
            // nothing; on failure it removes the partial file.
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }

    /**
     * Synchronized on the cache because downloads under different stripe locks can trim at the
     * same time. Files are deleted oldest first until the total is at most 1 GiB, so 1.1 GiB with
     * two oldest files of 60 and 50 MiB loses both. A file that fails to delete keeps counting
     * toward the total.
     */
    private synchronized void trim() {
        File[] files = directory.listFiles((ignored, name) -> !name.endsWith(".part"));
        if (files == null) return;
        long total = 0L;
        for (File file : files) total += file.length();
        if (total <= MAX_CACHE) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= MAX_CACHE) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }
}
