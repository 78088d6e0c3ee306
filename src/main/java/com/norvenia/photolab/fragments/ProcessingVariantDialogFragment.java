/*
 * Shows a dialog that lists the result variants carried in a ProcessorStateData and reports the
 * user's pick through a Callback. The static show method removes any fragment already under TAG,
 * stores the data in the arguments and attaches the callback. onCreateView reads the data back,
 * builds the variant list and, on a tap, passes the data and the chosen variant to the callback,
 * then dismisses. The callback is a plain field, not part of the arguments, so it is null after
 * the fragment is recreated until setCallback reattaches it. applyVariantSelection records a
 * choice in the template models, and preloadVariantImages warms the image cache for up to nine
 * variants.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.norvenia.creepyartist.R;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.ProcessingVariantAdapter;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

public class ProcessingVariantDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(ProcessingVariantDialogFragment.class);

    public ProcessingVariantAdapter adapter;

    /**
     * Null leaves taps logged but unanswered: the dialog stays open because dismissal happens only
     * after a callback call.
     */
    public Callback callback;

    public interface Callback {
        void onVariantSelected(ProcessorStateData data, ResultVariant resultVariant);
        void cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported to the host before the base class handles it, so the host learns
        // the dialog closed without a selection.
        if(callback != null) {
            callback.cancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Photo_Styled_Dialog_ProcessingVariant);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this));
        // Touches outside the window do not cancel the dialog, so a stray tap beside it neither
        // closes it nor triggers callback.cancel().
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_processing_variant, container, false);
        final Context context = requireContext();

        Bundle args = getArguments();
        // Missing arguments, data or variant list leave an empty dialog instead of throwing.
        if (args == null || !args.containsKey(ProcessorStateData.TAG)) {
            return root;
        }

        final ProcessorStateData data = args.getParcelable(ProcessorStateData.TAG);
        if (data == null) {
            return root;
        }

        final ArrayList<ResultVariant> resultVariants = data.getResultVariants();
        if (resultVariants == null) {
            return root;
        }

        // The shown event fires only on first creation, not again when the view is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            AnalyticsEvent.processingVariantsShown(context, resultVariants);
        }

        final RequestManager glide = Glide.with(this);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new ListSpacingItemDecoration(UtilsCommon.dpToPx(2)));
        recyclerView.setHasFixedSize(true);

        adapter = new ProcessingVariantAdapter(context, resultVariants, glide, (holder, v) -> {
            // A click can arrive after the fragment has died or before the adapter field is
            // assigned, and such clicks are ignored.
            if (UtilsCommon.isDead(this) || adapter == null) {
                return;
            }
            int position = holder.getAdapterPosition();
            // The position is NO_POSITION while the adapter is between layout passes, so the tap
            // cannot be matched to an item.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ResultVariant resultVariant = adapter.getItem(position);
            if (resultVariant == null) {
                return;
            }
            AnalyticsEvent.processingVariantSelected(context, resultVariant.templateName);
            if (callback != null) {
                callback.onVariantSelected(data, resultVariant);
                dismissAllowingStateLoss();
            }
        });
        // The variant adapter is wrapped as the only group of a GroupRecyclerViewAdapter.
        GroupRecyclerViewAdapter finalAdapter = new GroupRecyclerViewAdapter(TAG, Collections.singletonList(adapter));
        recyclerView.setAdapter(finalAdapter);
        return root;
    }

    @Override
    public void onResume() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int width = getResources().getDisplayMetrics().widthPixels;
                // Width is 86% of the screen, capped at 516 dp; a 1080 px wide screen gives 928 px
                // unless 516 dp is narrower on that device.
                width = Math.min((int) (width * 0.86F), UtilsCommon.dpToPx(516));
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        super.onResume();
    }

    /**
     * Records the chosen template name at the last step's index in both models, then drops that
     * last step; for example three steps record index 2 and leave two. Empty or null steps change
     * nothing, and oldModel may be null.
     */
    public static void applyVariantSelection(TemplateModel oldModel, ProcessorStateData data, ResultVariant resultVariant) {
        if (UtilsCommon.isEmpty(data.steps)) {
            return;
        }
        String selected = resultVariant.templateName;
        int srcStepIndex = data.steps.size() - 1;
        if (oldModel != null) {
            oldModel.setSelectedVariant(srcStepIndex, selected);
        }
        data.templateModel.setSelectedVariant(srcStepIndex, selected);

        data.steps.remove(srcStepIndex);
    }

    public static void preloadVariantImages(final Context context, ArrayList<ResultVariant> resultVariants) {
        // Each image is loaded in turn and get() blocks the calling thread until it finishes; a
        // failure is printed and the loop moves on to the next variant.
        for (int i = 0; i < resultVariants.size(); i++) {
            // Only the first nine variants (indices 0 to 8) are preloaded.
            if (i >= 9) {
                break;
            }
            ResultVariant resultVariant = resultVariants.get(i);
            try {
                Glide.with(context)
                        .load(resultVariant.url)
                        .skipMemoryCache(false)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .dontAnimate()
                        .submit(512, 512).get();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the activity is dead; the activity must be an AppCompatActivity or the
     * cast throws.
     */
    public static ProcessingVariantDialogFragment show(Activity activity, ProcessorStateData data, Callback callback) {
        if (UtilsCommon.isDead(activity)) {
            return null;
        }
        FragmentManager fm = ((AppCompatActivity)activity).getSupportFragmentManager();
        Fragment oldDialog = fm.findFragmentByTag(TAG);
        // Any earlier dialog under TAG is removed first, so at most one variant dialog is shown at
        // a time.
        if (oldDialog != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(oldDialog);
            ft.commit();
        }

        Bundle args = new Bundle();
        args.putParcelable(ProcessorStateData.TAG, data);

        ProcessingVariantDialogFragment dialog = new ProcessingVariantDialogFragment();
        dialog.setArguments(args);
        dialog.callback = callback;
        Utils.showDialogFragment(fm, dialog, TAG);
        return dialog;
    }

    /**
     * Reattaches a callback to a dialog already in the fragment manager, such as one restored
     * after recreation; nothing happens if no such dialog exists.
     */
    public static void setCallback(AppCompatActivity compatActivity, Callback callback) {
        if (UtilsCommon.isDead(compatActivity)) {
            return;
        }
        FragmentManager fm = compatActivity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof ProcessingVariantDialogFragment) {
            ((ProcessingVariantDialogFragment)fragment).callback = callback;
        }
    }
}
