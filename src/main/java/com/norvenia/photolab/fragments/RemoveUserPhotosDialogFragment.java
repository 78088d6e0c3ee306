/*
 * Offers the user a dialog to remove their photos and keeps a removal status in its own
 * preferences file. shouldShow checks a settings flag, valid texts and status 1, and show adds the
 * dialog unless one is already present. The positive button moves the status from 1 to 2 and
 * enqueues DumpUserPhotosWorker. Dialog texts come from Settings and fall back to resources when
 * they are absent or invalid.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.DumpUserPhotosChangedEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.workers.DumpUserPhotosWorker;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

public class RemoveUserPhotosDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(RemoveUserPhotosDialogFragment.class);
    public static final String PREFS_NAME = "dump_user_photos";
    public static final String KEY_STATUS = "status";

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button reaches here, because the negative button has no listener and
        // just dismisses.
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }

        Context context = getContext();
        // The status check keeps a second click, or a status already moved on, from enqueuing the
        // worker twice.
        if (getStatus(context) != 1) {
            return;
        }
        setStatus(context, 2);
        DumpUserPhotosWorker.enqueue(context);
    }

    /**
     * 1: the user may ask to remove the photos; 2: the removal is asked for (DumpUserPhotosWorker
     * runs it); 3: the photos were removed. Each change is told with DumpUserPhotosChangedEvent.
     */
    public static int getStatus(Context context) {
        // Defaults to 1 when no status has been written yet.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_STATUS, 1);
    }

    public static void setStatus(Context context, int status) {
        // apply updates the in-memory value at once, so subscribers to the event posted next read
        // the new status through getStatus.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_STATUS, status).apply();
        EventBus.getDefault().post(new DumpUserPhotosChangedEvent());
    }

    @NonNull
    public static Settings.DumpUserPhotos.RemoveCustomTexts getRemoveUserPhotosTexts(Context context) {
        final Settings.DumpUserPhotos.RemoveCustomTexts texts = Settings.getRemoveUserPhotosCustomTexts(context);
        // The resource fallback is not checked here, so callers still test isValid.
        return (texts == null || !texts.isValid())
                ? Settings.DumpUserPhotos.RemoveCustomTexts.fromRes(context)
                : texts;
    }

    public static boolean shouldShow(final Context context) {
        // All three conditions must hold. show, by contrast, checks only the status and a
        // duplicate dialog.
        return Settings.isShowRemoveUserPhotos(context)
                && getRemoveUserPhotosTexts(context).isValid()
                && getStatus(context) == 1;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Context context = getContext();
        final Settings.DumpUserPhotos.RemoveCustomTexts texts = getRemoveUserPhotosTexts(context);

        if (texts.isValid()) {
            String title = texts.title;
            String message = texts.body1;
            String positiveButton = texts.buttonOk;
            String negativeButton = texts.buttonCancel;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveButton, this)
                    .setNegativeButton(negativeButton, null);

            return builder.create();
        } else {
            // onCreateDialog must return a dialog, so a plain empty one is returned while the
            // fragment dismisses itself.
            dismissAllowingStateLoss();
            return new Dialog(context);
        }
    }

    public static boolean show(@NonNull final FragmentActivity activity) {

        if (getStatus(activity) != 1) {
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        // A dialog already added under TAG blocks adding a second one.
        if (fm.findFragmentByTag(TAG) != null) {
            return false;
        }

        RemoveUserPhotosDialogFragment df = new RemoveUserPhotosDialogFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(df, TAG);
        // Allowing state loss lets this run after the activity saved its state, but then the added
        // dialog may not survive a restore.
        ft.commitAllowingStateLoss();
        return true;
    }

}
