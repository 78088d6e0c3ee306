/*
 * Posts a processed result as a composition. shareComposition runs the first step that applies: it
 * re-checks an already created composition, sends the user to login (request 51735), sends them to
 * multi-photo setup (request 419), or starts CompositionCreatorService under a new session id. The
 * service answers with sticky EventBus events, and both handle methods accept an event only when
 * its sessionId matches mSessionId. On success the composition is stored and the screen finishes.
 * Each onResume starts a check that the result file still exists, and onPause cancels a check that
 * is still pending.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CompositionCreatorService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen that posts a processed result as a composition. Its finish always reports RESULT_OK, and
 * adds the created composition when one exists; a result file that is gone cancels instead.
 */
public class CompositionPostActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor, Utils.OnResultCheckFileExists {

    public static final String TAG = UtilsCommon.getTag(CompositionPostActivity.class);

    /**
     * Session of the processing step that produced the result; onResult posts a
     * ProcessingErrorEvent to it unless it equals BaseEvent.DEFAULT_SESSION_ID.
     */
    @State
    public double mInputSessionId;
    @State
    public ProcessingResultEvent mProcessingResult;
    @State
    public Bundle mCollageExtras;
    @State
    public TemplateModel mTemplate;
    /**
     * Identifies the current creation job. Both handle methods drop events whose sessionId
     * differs, and every start or cancel replaces this value with BaseEvent.newSessionId().
     */
    @State
    public double mSessionId;
    /**
     * Once set, shareComposition re-fetches this composition instead of creating another one, and
     * finish attaches it under created_mix.
     */
    @State
    public CompositionModel mCreatedComposition;
    /**
     * When true, shareComposition skips the login step even if no user token is stored.
     */
    @State
    public boolean mShareWithoutLogin;
    @State
    public String mFrom;
    /**
     * Text saved by the description editor; it is passed to CompositionCreatorService when
     * creation starts.
     */
    @State
    public String mDescription;
    public Utils.CheckFileExists checkFileExistsTask;
    /**
     * Replacing mSessionId before cancelling makes both handle methods reject any later event from
     * the job that was running. Removing the sticky composition events also drops results that
     * were already posted.
     */
    public ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public void onCancel() {
            mSessionId = BaseEvent.newSessionId();
            CompositionCreatorService.cancel(CompositionPostActivity.this, mSessionId);
            EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
            EventBus.getDefault().removeStickyEvent(CompositionErrorEvent.class);
        }
    };

    /**
     * Both factories target the portrait subclass while Utils.isPortraitOnly holds.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Utils.isPortraitOnly() ? CompositionPostActivityPortrait.class : CompositionPostActivity.class);
    }

    public static Intent createIntent(Context context, double sessionId, TemplateModel template,
                                      ProcessingResultEvent loaderResult, Bundle collageExtras, String from) {
        return new Intent(context, Utils.isPortraitOnly() ? CompositionPostActivityPortrait.class : CompositionPostActivity.class)
                .putExtra("session_id", sessionId)
                .putExtra(TemplateModel.EXTRA, template)
                .putExtra(ProcessingResultEvent.EXTRA, loaderResult)
                .putExtra("EXTRA_COLLAGE", collageExtras)
                .putExtra("from", from);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes right after base setup, so the screen closes as soon as it is created and
        // reports through the finish override below.
        finish();
    }

    /**
     * Returns whatever ProgressDialogFragment.dismiss reports; the error handler shows its toast
     * only when this returns true.
     */
    public final boolean dismissProgressDialog() {
        return ProgressDialogFragment.dismiss(getSupportFragmentManager());
    }

    /**
     * Static form that the Retrofit callbacks inside shareComposition call.
     */
    public static boolean dismissProgressDialog(CompositionPostActivity activity) {
        return activity.dismissProgressDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents flagged from_foreground_notification are not adopted, so getIntent keeps
        // returning the earlier intent.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public void onResult(Throwable status) {
        // This is the callback of the file check started in onResume. A null status leaves the
        // screen as it is. A non-null status notifies the producing session, if there is one, and
        // closes the screen with RESULT_CANCELED.
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        if (status != null) {
            if (mInputSessionId != BaseEvent.DEFAULT_SESSION_ID) {
                EventBus.getDefault().post(new ProcessingErrorEvent(mInputSessionId, status));
            }
            setResult(RESULT_CANCELED);
            // Past this class's finish, which would report RESULT_OK.
            super.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks on every resume that the file at mProcessingResult.resultUri still exists; the
        // answer arrives in onResult.
        checkFileExistsTask = new Utils.CheckFileExists(mProcessingResult.resultUri, this);
        checkFileExistsTask.execute();
    }

    @Override
    public void onPause() {
        // Cancels only a check that is neither cancelled nor finished, and interrupts its thread
        // if it is running.
        if (checkFileExistsTask != null && !checkFileExistsTask.isCancelled() && checkFileExistsTask.getStatus() != AsyncTask.Status.FINISHED) {
            checkFileExistsTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void showInitialTitle() {
        setTitleResource(R.string.mixes_share_to_photolab);
        showNavigationButton(R.drawable.ic_back);
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        if (mCreatedComposition != null) {
            result.putExtra("created_mix", mCreatedComposition);
        }
        setResult(RESULT_OK, result);
        super.finish();
    }

    /**
     * Sticky delivery hands over an error posted while this screen was not registered. Removing it
     * afterwards stops it from being delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionErrorEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        if (event.sessionId != mSessionId) return;

        EventBus.getDefault().removeStickyEvent(CompositionErrorEvent.class);
        // The toast appears only when dismissProgressDialog returns true.
        if (dismissProgressDialog()) {
            Utils.showToast(this, "Composition create error: " + event.error.getMessage(), ToastType.ERROR);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionEvent event) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        if (event.sessionId != mSessionId) return;

        // Stored before finish so that the override can return it under created_mix.
        mCreatedComposition = event.composition;

        EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        dismissProgressDialog();

        finish();
    }

    @Override
    public void onDescriptionSaved(View view, String description) {
        // Saving the description retries the whole share flow with no Fixed, so multi-photo
        // results still pass through setup.
        mDescription = description;
        shareComposition(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 51735 is the login request made by shareComposition. On RESULT_OK the share is retried;
        // any other result ends the flow here.
        if (requestCode == 51735) {
            if (resultCode == RESULT_OK) {
                shareComposition(null);
            }
            return;
        }

        // 419 is the multi-photo setup request. Sharing resumes with the returned Fixed only on
        // RESULT_OK with a Fixed extra present.
        if (requestCode == 419) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(Fixed.EXTRA)) {
                Fixed fixed = data.getParcelableExtra(Fixed.EXTRA);
                shareComposition(fixed);
            }
            return;
        }

        // Other request codes go first to the fragment in R.id.content, then to the base class.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each branch that opens another screen returns at once, and the matching onActivityResult
     * case calls this method again to continue.
     */
    public void shareComposition(final Fixed fixed) {
        if (mCreatedComposition != null) {
            ProgressDialogFragment dialog = ProgressDialogFragment.show(this, getSupportFragmentManager(), R.string.share_wait);
            if (dialog != null) {
                dialog.onCancelListener = cancelListener;
            }
            // A 404 means the stored composition is gone, so the field is cleared and the flow
            // runs again, this time reaching login, setup or creation. Any other response goes to
            // ErrorHandler, and the created dialog shows only when that call returns true.
            RestClient.getClient(this).fetchDoc(mCreatedComposition.id).enqueue(new Callback<CompositionAPI.Doc>() {
                @Override
                public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                    if (UtilsCommon.isFinishingOrDestroyed(CompositionPostActivity.this)) return;
                    dismissProgressDialog(CompositionPostActivity.this);
                    if (response.code() == 404) {
                        mCreatedComposition = null;
                        shareComposition(fixed);
                    } else {
                        if (ErrorHandler.handleResponseError(CompositionPostActivity.this, response)) {
                            CreatedDialogFragment.show(CompositionPostActivity.this, mCreatedComposition);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                    if (UtilsCommon.isFinishingOrDestroyed(CompositionPostActivity.this)) return;
                    dismissProgressDialog(CompositionPostActivity.this);
                    ErrorHandler.showError(CompositionPostActivity.this, t, getCoordinatorLayout());
                }
            });

            return;
        }

        // Login is required unless mShareWithoutLogin is set or a user token is stored.
        if (!mShareWithoutLogin && !UserToken.hasToken(getApplicationContext())) {
            Intent login = CompositionLoginActivity.createIntent(this,
                    CompositionLoginActivity.From.Create, -1L, false);
            attachThemeExtra(login);
            startActivityForResult(login, 51735);
            return;
        }

        // Results with more than one source need a Fixed from the setup screen. For example, two
        // sources with fixed == null open setup, while the Fixed returned through request 419
        // passes this check.
        if (mProcessingResult.getSources().size() > 1 && fixed == null) {
            Intent setup = CompositionMultiphotoSetupActivity.createIntent(this, mProcessingResult);
            attachThemeExtra(setup);
            startActivityForResult(setup, 419);
            return;
        }

        ProgressDialogFragment dialog = ProgressDialogFragment.show(this, getSupportFragmentManager(), R.string.share_wait);
        if (dialog != null) {
            dialog.onCancelListener = cancelListener;
        }
        // A fresh id for each start ties later CompositionEvent and CompositionErrorEvent
        // deliveries to this job only.
        mSessionId = BaseEvent.newSessionId();
        // Without a Fixed from setup, the default from Fixed.create() is sent.
        Fixed fixedDescription = fixed == null ? Fixed.create() : fixed;
        CompositionCreatorService.start(this, mSessionId, mProcessingResult,
                mCollageExtras, fixedDescription, mTemplate, mDescription);
    }
}
