/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads the APK into
 * the cache directory with a progress dialog, and hands it to the system installer. Before
 * installing, it checks the file's size and SHA-256 and compares its package name, version and
 * signing certificates with the installed app. Network and file work run on one background
 * executor, and every UI change goes back through show, which drops it once the activity is
 * finishing or destroyed. The hosting activity is expected to call check, forward its resume to
 * resumed, and call close when done.
 */
package ru.briritra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdater {
    private static final String ROOT = "https://updates.example/downloads/briritra/";
    /**
     * Upper bound on the size a manifest may declare: 104,857,600 bytes (100 MiB).
     */
    private static final long MAX_APK_SIZE = 100L * 1024L * 1024L;
    private final Activity activity;
    /**
     * A single thread, so a check and any downloads run one after another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set when the user is sent to the unknown-sources settings screen, then read and cleared by
     * resumed; it is only touched from UI-thread callbacks.
     */
    private boolean waitingForPermission;

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any failure is swallowed and the user sees nothing: a network error, a non-200 status, bad
     * JSON or a missing key.
     */
    void check() {
        worker.execute(() -> {
            try {
                JSONObject manifest = readManifest();
                // Only a strictly higher version_code goes on; an equal code means the app is
                // already current.
                if (manifest.getInt("version_code") <= installed().versionCode) return;
                // The version string is later built into the APK file name, so only three
                // dot-separated digit groups such as 2.10.3 pass.
                if (!manifest.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return;
                show(() -> offer(manifest));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Runs on the UI thread because it is reached only through show. The negative button only
     * dismisses and nothing is stored, so the next check offers the update again.
     */
    private void offer(JSONObject manifest) {
        new AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage("Новая версия Моделюги: " + manifest.optString("version") + ".")
            .setNegativeButton("Позже", null)
            .setPositiveButton("Скачать", (dialog, which) -> download(manifest))
            .show();
    }

    private void download(JSONObject manifest) {
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setContentDescription("Ход скачивания обновления");
        TextView label = new TextView(activity);
        label.setText("0%");
        // Converts 24dp to pixels: on a density 2.0 screen this is 48px, with 24px top padding,
        // and the same value rounds the dialog corners.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 24);
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(padding, padding / 2, padding, padding);
        view.addView(progress, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        view.addView(label);
        // The dialog is not cancelable, so it stays open while the worker writes; only the success
        // or failure path below dismisses it.
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
            .setTitle("Скачиваем обновление")
            .setView(view)
            .setCancelable(false)
            .show();
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfff5f8fb);
        background.setCornerRadius(padding);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(background);
        }

        worker.execute(() -> {
            // Data goes to the pending name and is renamed to the installable name only after
            // every check, so the file the installer reads is never partly written.
            File temporary = new File(activity.getCacheDir(), "briritra-pending.apk");
            File installable = new File(activity.getCacheDir(), "briritra-update.apk");
            try {
                String archiveName = "briritra-android-" + manifest.getString("version") + ".apk";
                long expectedSize = manifest.getLong("size");
                String expectedHash = manifest.getString("sha256");
                // The manifest's file must equal the name built from its version, so version 1.4.0
                // requires briritra-android-1.4.0.apk. The size must be in 1..MAX_APK_SIZE and the
                // hash must be 64 lowercase hex characters; a positive size also keeps the
                // division below from dividing by zero.
                if (!(archiveName.equals(manifest.getString("file")) && expectedSize > 0
                    && expectedSize <= MAX_APK_SIZE && expectedHash.matches("[a-f0-9]{64}"))) {
                    throw new IOException("Invalid release");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = connect(archiveName);
                long received = 0;
                try (InputStream stream = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    int step = -1;
                    int count;
                    while ((count = stream.read(buffer)) != -1) {
                        received += count;
                        // Stops as soon as the server sends more than the declared size, so the
                        // pending file never grows past expectedSize.
                        if (received > expectedSize) throw new IOException("Unexpected APK size");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        // For expectedSize 2,000,000 and received 500,000 this gives 25. Because
                        // received never exceeds expectedSize, the value tops out at 100, and the
                        // long multiplication cannot overflow. The UI is posted only when the
                        // value changes, so there are at most 101 posts.
                        int current = (int) (received * 100 / expectedSize);
                        if (current != step) {
                            step = current;
                            show(() -> {
                                progress.setProgress(current);
                                // At 100% the label switches to a verification message, because
                                // the hash and signature checks come next.
                                label.setText(current == 100 ? "Проверяем подпись…" : current + "%");
                            });
                        }
                    }
                    // A short stream ends the loop without an error, so the exact size is checked
                    // here along with the lowercase hex digest.
                    if (received != expectedSize || !expectedHash.equals(hex(digest.digest()))) {
                        throw new IOException("Invalid APK hash");
                    }
                } finally {
                    // Runs even when reading fails; try-with-resources has already closed both
                    // streams.
                    connection.disconnect();
                }
                // The downloaded package must be a newer build of this app signed with the same key.
                PackageInfo current = installed();
                PackageInfo candidate = activity.getPackageManager().getPackageArchiveInfo(
                    temporary.getPath(),
                    PackageManager.GET_SIGNATURES
                );
                // The archive must have the same package name, a versionCode equal to the
                // manifest's and above the installed one, and an equal signature array compared
                // element by element in order.
                if (candidate == null
                    || !current.packageName.equals(candidate.packageName)
                    || candidate.versionCode != manifest.getInt("version_code")
                    || candidate.versionCode <= current.versionCode
                    || candidate.signatures == null
                    || current.signatures == null
                    || !Arrays.equals(candidate.signatures, current.signatures)) {
                    throw new IOException("Invalid APK signature");
                }
                // A failed rename is handled like any other failure, so the catch block below
                // deletes the pending file.
                if (!temporary.renameTo(installable)) throw new IOException("Cannot retain APK");
                show(() -> {
                    progressDialog.dismiss();
                    install();
                });
            } catch (Exception error) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
                // Every failure ends here, including invalid manifest fields. Retry calls download
                // again with the same manifest, which builds a fresh progress dialog.
                show(() -> {
                    progressDialog.dismiss();
                    new AlertDialog.Builder(activity)
                        .setTitle("Не удалось скачать обновление")
                        .setMessage("Проверьте соединение с интернетом и попробуйте снова.")
                        .setPositiveButton("Повторить", (dialog, which) -> download(manifest))
                        .setNegativeButton("Закрыть", null)
                        .show();
                });
            }
        });
    }

    /**
     * Installs only if the user came back from settings with permission granted; otherwise the
     * flag is cleared and nothing happens until the next download.
     */
    void resumed() {
        if (waitingForPermission) {
            waitingForPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
                install();
            }
        }
    }

    /**
     * Below Android O the permission check is skipped and the installer starts directly.
     */
    private void install() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("Разрешение на установку")
                .setMessage("Разрешите Моделюге установку обновления в настройках Android.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Открыть настройки", (dialog, which) -> {
                    waitingForPermission = true;
                    activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                    ));
                })
                .show();
            return;
        }
        // The authority is the package name plus .updates, and the path matches the installable
        // file name; the read-grant flag lets the installer open it through that authority.
        Uri contentUri = Uri.parse("content://" + activity.getPackageName() + ".updates/briritra-update.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Tasks already queued still run; once this is called, check or download would throw
     * RejectedExecutionException on execute.
     */
    void close() {
        worker.shutdown();
    }

    /**
     * GET_SIGNATURES fills the signatures used in the comparison; if the package is not found the
     * call throws, and both callers treat that as failure.
     */
    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(
            activity.getPackageName(),
            PackageManager.GET_SIGNATURES
        );
    }

    private JSONObject readManifest() throws Exception {
        HttpURLConnection connection = connect("latest.json");
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[2048];
            int count;
            while ((count = stream.read(data)) != -1) {
                // The check runs before the write, so the buffer never exceeds 16 KiB: a
                // 16,384-byte manifest passes and one byte more fails.
                if (buffer.size() + count > 16 * 1024) throw new IOException("Manifest too large");
                buffer.write(data, 0, count);
            }
            return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection connect(String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + name).openConnection();
        // Redirects are not followed, so a 3xx reply counts as a failure at the status check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(15000);
        // Any status other than 200 disconnects here, so callers only ever receive connections
        // that answered OK.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update unavailable");
        }
        return connection;
    }

    private void show(Runnable action) {
        activity.runOnUiThread(() -> {
            // Results that arrive after the activity is finishing or destroyed are silently
            // skipped instead of touching a dead window.
            if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff makes the byte unsigned, so -1 prints as ff; the lowercase output
        // matches the manifest's hash pattern.
        for (byte item : bytes) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }
}
