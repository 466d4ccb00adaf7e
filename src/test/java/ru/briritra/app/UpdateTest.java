package ru.briritra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** A newer release from updates.example is offered, downloaded, checked and installed. */
public class UpdateTest extends AppTest {
    private static final Signature KEY = new Signature("0a0b0c0d");
    private final byte[] apk = "a release of the app".getBytes();
    private ShadowPackageManager packages;

    @Before
    public void release() throws Exception {
        standIn();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        release(hash.toString());
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.getInternalMutablePackageInfo("ru.briritra.app").signatures = new Signature[] {KEY};
        archive(KEY);
    }

    private void release(String hash) throws Exception {
        Files.write(new File(UPDATES, "briritra-android-1.0.1.apk").toPath(), apk);
        Files.writeString(new File(UPDATES, "latest.json").toPath(), "{\"version_code\":2,\"version\":\"1.0.1\","
            + "\"file\":\"briritra-android-1.0.1.apk\",\"size\":" + apk.length + ",\"sha256\":\"" + hash + "\"}");
    }

    /** What the host's package manager reads from the downloaded file. */
    private void archive(Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "ru.briritra.app";
        info.versionCode = 2;
        info.signatures = new Signature[] {signature};
        packages.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "briritra-pending.apk").getPath(), info);
    }

    @After
    public void withdraw() {
        new File(UPDATES, "latest.json").delete();
    }

    private AlertDialog dialog(String title) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent started() throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void installs() throws Exception {
        Intent install = started();
        assertEquals("content://ru.briritra.app.updates/briritra-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, input.readAllBytes());
        }
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndInstalled() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        launch();
        dialog("Доступно обновление").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog progress = dialog("Скачиваем обновление");
        installs();
        assertEquals(100, ((ProgressBar) ((LinearLayout) shadowOf(progress).getView()).getChildAt(0)).getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void failedChecksOfferARetryAndInstallWaitsForPermission() throws Exception {
        archive(new Signature("0f0f"));
        launch();
        dialog("Доступно обновление").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Не удалось скачать обновление");
        assertFalse(new File(activity.getCacheDir(), "briritra-pending.apk").exists());
        archive(KEY);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Разрешение на установку").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.briritra.app", settings.getDataString());
        packages.setCanRequestPackageInstalls(true);
        controller.pause().resume();
        installs();
    }

    @Test
    public void aWrongHashFails() throws Exception {
        release("0".repeat(64));
        launch();
        dialog("Доступно обновление").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Не удалось скачать обновление");
        assertFalse(new File(activity.getCacheDir(), "briritra-update.apk").exists());
    }
}
