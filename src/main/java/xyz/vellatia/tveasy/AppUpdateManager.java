/*
 * Shows an app-update dialog, downloads the offered APK on a background thread, checks it and
 * hands it to the system package installer. `show` builds the dialog, and its update button starts
 * `download`. The worker streams the file into the cache while hashing it, then posts either
 * `installDownloadedApk` or `showError` back to the main thread through `mainHandler`. Installing
 * may first detour through the unknown-sources settings screen, so the owner must call `onResume`
 * from its own `onResume` and `shutdown` when it is destroyed. The fields `currentUpdate`,
 * `dialog`, `downloadedApk` and the two flags carry state between these steps, and required
 * updates keep the owner blocked through `BlockingListener`.
 */
package xyz.vellatia.tveasy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdateManager {
    /**
     * `show` passes each displayed update's `required` flag here, and closing a non-required
     * dialog passes false.
     */
    interface BlockingListener {
        void onBlockingChanged(boolean blocking);
    }

    /**
     * 100 MiB (104,857,600 bytes), checked against both the declared Content-Length and the
     * running byte total, so a response that omits or understates its length is still stopped.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private final AppCompatActivity activity;
    private final BlockingListener listener;
    /**
     * A single thread, so repeated download tasks run one after another and never in parallel;
     * `shutdownNow` interrupts the running one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Models.AppUpdate currentUpdate;
    private AlertDialog dialog;
    /**
     * Assigned on the worker thread during `download` and read on the main thread by
     * `installDownloadedApk`, which rechecks that the file really exists.
     */
    private File downloadedApk;
    /**
     * Set when the unknown-sources settings screen is opened, so that the next `onResume` retries
     * or reports the install permission instead of doing anything else.
     */
    private boolean waitingForInstallPermission;
    /**
     * Set just before the installer starts; on return, `onResume` uses it to reopen the dialog of
     * a still-required update.
     */
    private boolean installerOpened;

    AppUpdateManager(AppCompatActivity activity, BlockingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Ignores null or unavailable updates and a finishing activity; otherwise it replaces any
     * dialog still showing with a new one for this update.
     */
    void show(Models.AppUpdate update) {
        if (update == null || !update.available || activity.isFinishing()) return;
        currentUpdate = update;
        listener.onBlockingChanged(update.required);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        String title = update.required ? "需要更新 TVeasy" : "发现新版本";
        StringBuilder message = new StringBuilder();
        if (!update.latestVersionName.isEmpty()) {
            message.append("最新版本：").append(update.latestVersionName).append("\n\n");
        }
        if (!update.releaseNotes.trim().isEmpty()) {
            message.append(update.releaseNotes.trim());
        } else {
            message.append("建议更新到最新版本，以获得更稳定的播放体验。");
        }
        // The positive button gets a null listener here and a real one in the show listener below,
        // because replacing the button's click listener after `show` stops AlertDialog from
        // dismissing on click. That keeps the dialog open for progress text and errors. Required
        // updates get no negative button and cannot be cancelled by back or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message.toString())
                .setCancelable(!update.required)
                .setPositiveButton("立即更新", null);
        if (!update.required) builder.setNegativeButton("稍后", null);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!update.required);
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> download()));
        // A required update stays blocking even when its dialog is dismissed to launch the
        // installer; `onResume` then shows it again.
        dialog.setOnDismissListener(ignored -> {
            if (!update.required) listener.onBlockingChanged(false);
        });
        dialog.show();
        // Gives the update button initial focus so key navigation starts on it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Call from the activity's onResume. Coming back from the unknown-sources settings retries the
     * install once permission is granted, and otherwise offers a retry. Coming back from the
     * installer with a required update pending reopens the dialog.
     */
    void onResume() {
        if (waitingForInstallPermission) {
            waitingForInstallPermission = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
                installDownloadedApk();
            } else {
                showError("未获得安装权限，请允许安装未知应用后重试");
            }
            return;
        }
        // Only required updates reopen after the installer returns; a non-required dialog that was
        // dismissed for installing stays closed.
        if (installerOpened && currentUpdate != null && currentUpdate.required) {
            installerOpened = false;
            mainHandler.postDelayed(() -> show(currentUpdate), 250);
        }
    }

    /**
     * Removes pending progress, error and install posts, so none of them run against a destroyed
     * activity.
     */
    void shutdown() {
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the main thread from the update button; repeated taps can retry after an error.
     */
    private void download() {
        Models.AppUpdate update = currentUpdate;
        // Only HTTPS downloads with a full SHA-256 checksum are accepted
        if (update == null || !update.apkUrl.startsWith("https://") || !update.sha256.matches("(?i)^[a-f0-9]{64}$")) {
            showError("更新配置不完整，请稍后重试");
            return;
        }
        // Disables the buttons during the download, so a second tap cannot queue another task on
        // the executor.
        if (dialog != null) {
            dialog.setMessage("正在下载更新…");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            if (!update.required && dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            }
        }
        executor.execute(() -> {
            File part = null;
            HttpURLConnection connection = null;
            try {
                // The app's own cache, which no other app can write, so the verified file stays
                // the one that is installed.
                File updates = new File(activity.getCacheDir(), "updates");
                if (!updates.exists() && !updates.mkdirs()) throw new IllegalStateException("无法创建更新目录");
                // The data is written to a `.part` file and renamed only after the hash matches,
                // so `downloadedApk` never names an unchecked file; the version code in the name
                // keeps versions apart.
                part = new File(updates, "TVeasy-" + update.latestVersionCode + ".apk.part");
                downloadedApk = new File(updates, "TVeasy-" + update.latestVersionCode + ".apk");
                if (part.exists() && !part.delete()) throw new IllegalStateException("无法清理旧的下载文件");
                connection = (HttpURLConnection) new URL(update.apkUrl).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                // Redirects are followed, so the protocol of the final URL is checked only after
                // `getResponseCode` has resolved them.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
                connection.setRequestProperty("User-Agent", "TVeasy-Android/" + BuildConfig.VERSION_NAME);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) throw new IllegalStateException("下载服务返回 " + status);
                if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                    throw new IllegalStateException("下载地址重定向到了非 HTTPS 地址");
                }
                // This is -1 when the server sends no length; then only the running total enforces
                // the cap, and no progress is reported.
                long declared = connection.getContentLengthLong();
                if (declared > MAX_APK_BYTES) throw new IllegalStateException("安装包超过 100MB");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[32_768];
                long total = 0;
                int lastStep = -1;
                try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (total > MAX_APK_BYTES) throw new IllegalStateException("安装包超过 100MB");
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        if (declared > 0) {
                            // Report progress in steps of at least 5 percent
                            int step = (int) Math.min(100, total * 100 / declared);
                            if (step >= lastStep + 5) {
                                lastStep = step;
                                int progress = step;
                                mainHandler.post(() -> updateProgress(progress));
                            }
                        }
                    }
                    // Flushes the bytes to disk before the stream closes and the file is renamed.
                    out.getFD().sync();
                }
                if (total <= 0) throw new IllegalStateException("下载内容为空");
                // Compared case-insensitively because `hex` produces lower case while the
                // configured checksum may be upper case.
                if (!hex(digest.digest()).equalsIgnoreCase(update.sha256)) {
                    throw new IllegalStateException("安装包校验失败，请联系管理员");
                }
                // The old APK is removed first because `File.renameTo` onto an existing file is
                // not guaranteed to succeed.
                if (downloadedApk.exists() && !downloadedApk.delete()) {
                    throw new IllegalStateException("无法替换旧安装包");
                }
                if (!part.renameTo(downloadedApk)) throw new IllegalStateException("无法保存安装包");
                mainHandler.post(this::installDownloadedApk);
            } catch (Exception error) {
                // Any failure, including a checksum mismatch, deletes the partial file; the error
                // text is chosen on the worker and shown on the main thread.
                if (part != null && part.exists()) part.delete();
                String message = friendlyDownloadError(error);
                mainHandler.post(() -> showError(message));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Progress posts that arrive after the dialog has closed are dropped.
     */
    private void updateProgress(int progress) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(String.format(Locale.CHINA, "正在下载更新… %d%%", progress));
        }
    }

    /**
     * It updates a showing dialog in place and turns the update button into a retry. Otherwise it
     * shows a toast and rebuilds the dialog from `currentUpdate`, as after a failed installer
     * launch that had already dismissed it.
     */
    private void showError(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(message);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("重试");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            if (currentUpdate != null) show(currentUpdate);
        }
    }

    private void installDownloadedApk() {
        File apk = downloadedApk;
        // This can happen when `onResume` retries after a permission detour and the cache file has
        // meanwhile been removed.
        if (apk == null || !apk.isFile()) {
            showError("安装包不存在，请重新下载");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // The flag is set before leaving for settings, so the return through `onResume` lands
            // in the permission branch.
            waitingForInstallPermission = true;
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                Toast.makeText(activity, "请允许 TVeasy 安装未知应用，然后返回", Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException error) {
                showError("无法打开安装权限设置");
            }
            return;
        }
        try {
            // The authority must match a FileProvider declared for `<package>.fileprovider`; the
            // read grant lets the installer open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The flag is set before the dialog is dismissed and the installer started, so
            // `onResume` can restore a required update if the user backs out of the installer.
            installerOpened = true;
            if (dialog != null) dialog.dismiss();
            activity.startActivity(install);
        } catch (Exception error) {
            installerOpened = false;
            showError("无法打开系统安装器，请稍后重试");
        }
    }

    private String friendlyDownloadError(Exception error) {
        if (error instanceof SocketTimeoutException) return "更新下载超时，请检查网络后重试";
        if (error instanceof UnknownHostException || error instanceof ConnectException
                || error instanceof NoRouteToHostException) return "网络连接异常，请检查网络后重试";
        // The IllegalStateException messages thrown in `download` are already user-facing text;
        // any other exception falls through to the generic message.
        if (error instanceof IllegalStateException && error.getMessage() != null && !error.getMessage().isEmpty()) {
            return error.getMessage();
        }
        return "更新下载失败，请稍后重试";
    }

    private String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff avoids sign extension, so byte -1 formats as "ff" rather than a long
        // negative value.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }
}
