/*
 * Shows the about screen: app and config version, social and policy links, a feedback button, a
 * buy menu item and a hidden multi-touch gesture. Feedback either opens an email right away or,
 * when Settings asks for it, first offers to attach logs. SendLogInEmailAsyncTask then dumps
 * logcat and device info into a zip on a background thread and hands its share URI to
 * sendFeedbackEmail. Handlers check UtilsCommon.isDead first, and the feedback button and gesture
 * pair isRecentAction with updateActionTime.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AboutActivity extends ToolbarActivity
        implements View.OnClickListener, Toolbar.OnMenuItemClickListener {

    public static final String TAG = UtilsCommon.getTag(AboutActivity.class);

    /**
     * Hooks for ToolbarActivity: the checked navigation item, the toolbar title with a back
     * button, and the layout for the content area.
     */
    @Override
    public int getCheckedMenuId() {
        return R.id.about;
    }

    @Override
    public void showInitialTitle() {
        setTitleResource(R.string.about);
        showNavigationButton(R.drawable.ic_back);
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.about;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The log labels this code as the promo request; whatever resultCode comes back, a restore
        // event is logged and the inventory is queried again.
        if (requestCode == 8541) {
            Log.i(TAG, "onActivityResult PROMO_REQUEST_CODE resultCode=" + resultCode + "; " + data);
            AnalyticsEvent.logEvent(getApplicationContext(), "restore", "about_promo_code");
            queryInventory();
        }
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isDead(this)) return;

        String uri = null;
        switch (view.getId()) {
            case R.id.follow_facebook:
                uri = "https://www.facebook.com/example.page/";
                break;
            case R.id.follow_twitter:
                uri = "https://twitter.com/example_account/";
                break;
            case R.id.follow_instagram:
                uri = "https://www.instagram.com/example.account/";
                break;
        }

        // Only the three follow buttons map to a URL; any other view leaves uri null and returns
        // here.
        if (TextUtils.isEmpty(uri)) return;

        // startActivity throws when no app can open the link; the error is printed and the tap
        // does nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView version = findViewById(R.id.version);
        version.setText(getResources().getString(R.string.about_version, "0.5.0", 11));

        String configVersion = SyncConfigService.getConfigVersion(getApplicationContext());
        // The config version goes only into the content description, so accessibility services
        // read it but it is not shown.
        version.setContentDescription("Config version: " + configVersion);

        findViewById(R.id.leave_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while isRecentAction is true; otherwise updateActionTime runs before any
                // dialog or email opens.
                if (UtilsCommon.isDead(AboutActivity.this) || isRecentAction()) return;
                updateActionTime();

                // Without this setting the email opens at once with no attachment. With it, the
                // user chooses between attaching logs or the same plain email.
                if (!Settings.isShowSendLogsToSupportDialog(AboutActivity.this)) {
                    sendFeedbackAndClose(AboutActivity.this, null);
                    return;
                }

                new AlertDialog.Builder(AboutActivity.this)
                        .setMessage(R.string.send_logs_dialog_message)
                        .setPositiveButton(R.string.send_logs_dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (UtilsCommon.isDead(AboutActivity.this)) return;
                                // Log collection runs off the main thread; the email opens from
                                // onPostExecute once the zip is written or has failed.
                                new SendLogInEmailAsyncTask(AboutActivity.this).execute();
                            }
                        })
                        .setNegativeButton(R.string.send_logs_dialog_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (UtilsCommon.isDead(AboutActivity.this)) return;
                                        sendFeedbackAndClose(AboutActivity.this, null);
                                    }
                                })
                        .create()
                        .show();
            }
        });

        View privacyPolicyView = findViewById(R.id.photolab_privacy_policy);
        // Null-checked, unlike the easter egg view below, so a layout without this view still
        // works.
        if (privacyPolicyView != null) {
            privacyPolicyView.setOnClickListener(view -> {
                if (UtilsCommon.isDead(AboutActivity.this)) return;
                try {
                    Uri uri = Uri.parse("https://app.example/privacy");
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }

        View moreAppsView = findViewById(R.id.more_apps);
        if (moreAppsView != null) {
            moreAppsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UtilsCommon.isDead(AboutActivity.this)) return;
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                        AboutActivity.this.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        final Context context = getApplicationContext();
        View easterEgg = findViewById(R.id.easterEgg);
        // Counts touches that land while more than one finger is down, and a gap of more than five
        // seconds restarts the count. The first nine such touches are only counted; the tenth
        // opens EasterEggDialogFragment.
        easterEgg.setOnTouchListener(new View.OnTouchListener() {

            final long maxDelayMs = 5000L;
            final int maxTapCount = 9;

            public long lastTapTime = 0L;
            public int tapCount = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false here leaves the touch to other handlers; past this check, every
                // touch is consumed by returning true.
                if (UtilsCommon.isDead(AboutActivity.this) || isRecentAction()) {
                    return false;
                }

                if (event != null) {
                    int type = event.getAction() & MotionEvent.ACTION_MASK;
                    // A first finger's ACTION_DOWN always has one pointer, so in practice only
                    // extra fingers going down pass this test.
                    if ((type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN)
                            && event.getPointerCount() > 1) {
                        if ((SystemClock.uptimeMillis() - lastTapTime) > maxDelayMs) {
                            tapCount = 0;
                        }
                        if (tapCount >= maxTapCount) {
                            // Zeroing lastTapTime makes the next gap measure from boot, so once
                            // the device has been up more than five seconds the next touch
                            // restarts the count from zero.
                            this.lastTapTime = 0L;
                            updateActionTime();
                            AnalyticsEvent.logEasterEgg(AboutActivity.this);
                            Utils.showDialogFragment(getSupportFragmentManager(), new EasterEggDialogFragment(), EasterEggDialogFragment.TAG);
                        } else {
                            tapCount++;
                            lastTapTime = SystemClock.uptimeMillis();
                        }
                    }
                }

                return true;
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (UtilsCommon.isDead(this)) return false;

        // Only the buy item is handled; it passes "navbarbut" to startBuyPro.
        if (item != null && item.getItemId() == R.id.buy) {
            if (!UtilsCommon.isDead(this)) {
                startBuyPro("navbarbut");
                return true;
            }
        }

        return false;
    }

    /**
     * Holds the activity weakly so a pending task does not keep a finished activity in memory;
     * both steps recheck it with isDead.
     */
    public static class SendLogInEmailAsyncTask extends AsyncTask<Void, Void, Uri> {

        public final WeakReference<BaseActivity> activityRef;

        public SendLogInEmailAsyncTask(@NonNull BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Nullable
        @Override
        public Uri doInBackground(Void... params) {
            BaseActivity activity = activityRef.get();
            // Returns null if the activity is gone; onPostExecute then finds it gone too and does
            // nothing.
            if (UtilsCommon.isDead(activity)) return null;

            Uri uri = null;

            InputStream logInputStream = null;
            FileOutputStream out = null;
            ZipOutputStream zipOut = null;

            try {
                // -d dumps the current log buffer and exits, so the read loop below ends;
                // threadtime adds date, time, process and thread ids to each line.
                String[] command = new String[]{"logcat", "-d", "-v", "threadtime"};
                Process process = Runtime.getRuntime().exec(command);
                logInputStream = process.getInputStream();

                // The same log.zip in the log directory is overwritten on each run.
                File file = new File(Utils.getLogDir(activity).getAbsolutePath(), "log.zip");
                out = new FileOutputStream(file);
                zipOut = new ZipOutputStream(out);
                ZipEntry zipEntry = new ZipEntry("log.txt");
                zipOut.putNextEntry(zipEntry);

                // The zip's single entry, log.txt, starts with one "key value" line per device
                // info parameter, in map order, followed by the raw log.
                LinkedHashMap<String, String> infoParams = AnalyticsDeviceInfo.getInstance(activity).getParamsWithGeoip(activity);
                StringBuilder infoBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry : infoParams.entrySet()) {
                    infoBuilder.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
                }
                zipOut.write(infoBuilder.toString().getBytes(Charset.forName("utf-8")));

                byte[] buf = new byte[1024 * 10];
                int count;
                // Copies in 10 KiB chunks until read returns -1 at the end of the stream.
                while ((count = logInputStream.read(buf)) > 0) {
                    zipOut.write(buf, 0, count);
                }
                zipOut.closeEntry();
                uri = Utils.getShareUri(activity, file);
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.recordException(e, activity);
            } finally {
                // Closing the zip stream also closes the file stream under it, so the second close
                // finds it already closed.
                UtilsCommon.closeSilently(zipOut);
                UtilsCommon.closeSilently(out);
                UtilsCommon.closeSilently(logInputStream);
            }

            return uri;
        }

        @Override
        public void onPostExecute(@Nullable Uri uri) {
            BaseActivity activity = activityRef.get();
            if (UtilsCommon.isDead(activity)) return;

            // The action time is updated only when the mail app was actually launched.
            if (sendFeedbackEmail(activity, uri)) {
                activity.updateActionTime();
            }
        }
    }

    /**
     * Opens the feedback email and marks the action time on success; a null data means no
     * attachment.
     */
    public static void sendFeedbackAndClose(AboutActivity activity, Uri data) {
        if (sendFeedbackEmail(activity, data)) {
            activity.updateActionTime();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to email apps, and the subject is filled
     * from the app name and version. An attachment URI first gets a permission grant on the intent
     * through Utils.grantUriPermission. Any exception, such as no app handling the intent, is
     * recorded and the method returns false.
     */
    public static boolean sendFeedbackEmail(Activity activity, Uri data) {
        try {
            AnalyticsEvent.logFeedbackStarted(activity);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            String appVersion = Utils.getAppVersion(activity);
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject,
                    activity.getString(R.string.app_name), appVersion));
            if (data != null) {
                Utils.grantUriPermission(activity, intent, data);
                intent.putExtra(Intent.EXTRA_STREAM, data);
            }
            activity.startActivity(intent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordException(e, activity);
        }
        return false;
    }

    public static Intent getStartIntent(Context context) {
        // Picks the portrait-locked subclass when the app runs in portrait only.
        return new Intent(context, Utils.isPortraitOnly() ? AboutActivityPortrait.class : AboutActivity.class);
    }
}
