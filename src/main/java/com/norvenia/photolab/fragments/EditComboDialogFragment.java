/*
 * Builds a ConstructorModel on a background executor from the result event, template and collage
 * state kept in the arguments, while an indeterminate progress dialog shows. onCreate starts the
 * work, and the retained fragment keeps the task, whose onPostExecute reaches the fragment through
 * EditComboDialogFragment.this. On success the model is put in the intent that starts
 * ConstructorActivity; on failure the Throwable goes to ErrorHandler. The dialog then dismisses
 * itself in both cases. Cancelling the dialog marks the task cancelled, and its outcome is then
 * skipped.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Opens a finished combo result in the constructor: while this progress dialog shows, the
 * result is turned into a constructor session (one step and one result per composition step,
 * the intermediate results downloaded), then ConstructorActivity starts with it. Cancelling
 * drops the session.
 */
public class EditComboDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(EditComboDialogFragment.class);
    public static final String EXTRA_RESULT = "result_event";
    public static final String EXTRA_COLLAGE = "collage_state";

    /**
     * Set by startTask; while it is non-null, onCreate will not start a second conversion on this
     * instance.
     */
    public AsyncTask<Void, Void, Object> task;

    public static void show(FragmentActivity activity, ProcessingResultEvent resultEvent, TemplateModel template, Bundle collageState) {
        // Does nothing for a dead activity or a missing result, and a dialog already under TAG
        // blocks another, so a double tap starts only one conversion.
        if (UtilsCommon.isActivityDead(activity) || resultEvent == null) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG) != null) return;
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_RESULT, resultEvent);
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putBundle(EXTRA_COLLAGE, collageState);
        EditComboDialogFragment fragment = new EditComboDialogFragment();
        fragment.setArguments(args);
        Utils.showDialogFragment(fm, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the session is being built across a recreation of the screen
        setRetainInstance(true);
        // Guards against a second task if onCreate runs again on this same instance.
        if (task == null) {
            startTask();
        }
    }

    public void startTask() {
        Bundle args = requireArguments();
        // The application context is captured so the background work holds no reference to an
        // activity that may be replaced while it runs.
        final Context context = requireContext().getApplicationContext();
        final ProcessingResultEvent resultEvent = args.getParcelable(EXTRA_RESULT);
        final TemplateModel template = args.getParcelable(TemplateModel.EXTRA);
        final Bundle collageState = args.getBundle(EXTRA_COLLAGE);
        task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // Any Throwable, errors included, is returned rather than thrown, so onPostExecute
                // tells success from failure by the result's type alone.
                try {
                    return new ConstructorModel(context, template, resultEvent, collageState);
                } catch (Throwable t) {
                    Log.e(TAG, "edit combo", t);
                    return t;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The result is dropped if the task was cancelled or the fragment is reported
                // dead, so getActivity is used only while the fragment is still there.
                if (isCancelled() || UtilsCommon.isDead(EditComboDialogFragment.this)) return;
                FragmentActivity activity = getActivity();
                if (result instanceof ConstructorModel) {
                    Intent intent = ConstructorActivity.createPortraitIntent(activity);
                    intent.putExtra(TemplateModel.EXTRA, (ConstructorModel) result);
                    activity.startActivity(intent);
                } else {
                    ErrorHandler.showError(activity, (Throwable) result);
                }
                // Dismissed after either outcome; the state-loss variant lets this work even after
                // the activity has saved its state.
                dismissAllowingStateLoss();
            }
        }.executeOnExecutor(Utils.BACKGROUND_EXECUTOR);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Indeterminate because the conversion reports no progress. A touch outside does not
        // cancel, but back still reaches onCancel.
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.share_wait));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (task != null) {
            // cancel(false) does not interrupt the conversion already under way; it only marks the
            // task, so its result is ignored when it finishes.
            task.cancel(false);
        }
    }
}
