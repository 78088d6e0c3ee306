/*
 * Dialog that prompts the user to share to Instagram, showing a hashtag they can copy to the
 * clipboard. show() replaces any earlier instance with the same tag and passes the share intent
 * and texts as arguments. onCreateView reads them back, falling back to the hashtag from Settings.
 * When showChooser is set, it looks up Instagram activities that accept the intent: a single match
 * becomes the intent's target, and several are listed for the user to pick from. Both the share
 * button and a list pick go through launchShare, which logs analytics, starts the activity,
 * notifies the callback only on success and dismisses the dialog either way. Two static helpers
 * build and recognise a ResolveInfo for Instagram's launcher activity, marked by a fixed
 * resolvePackageName.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareToInstagramDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(ShareToInstagramDialogFragment.class);

    /**
     * Notified after the share activity has started without error.
     */
    public interface Callback {
        void onShared();
    }

    /**
     * Restored from the arguments in onCreateView; onCreateView or a list pick may retarget it
     * with setClassName before launchShare sends it.
     */
    public Intent shareIntent;
    public String templateLegacyId;
    /**
     * Shown in the dialog and copied to the clipboard by the copy button.
     */
    public String hashtag;
    public boolean showChooser;
    public ShareAppsAdapter appsAdapter;
    /**
     * Not part of the arguments, so the caller sets it after show and it is not restored on
     * recreation.
     */
    public Callback callback;

    /**
     * Returns null when the activity is dead; otherwise the activity is cast to AppCompatActivity,
     * so callers must pass one.
     */
    public static ShareToInstagramDialogFragment show(Activity sf, Intent shareIntent, String templateLegacyId,
                                                      String hashtag, boolean showChooser,
                                                      String customTitle, String customText) {
        if (UtilsCommon.isDead(sf)) {
            return null;
        }

        final FragmentManager fm = ((AppCompatActivity) sf).getSupportFragmentManager();

        // Removing a dialog already shown under TAG keeps at most one instance on screen.
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(prev);
            ft.commit();
        }

        ShareToInstagramDialogFragment dialogFragment = new ShareToInstagramDialogFragment();
        Bundle arg = new Bundle();
        // Everything goes through arguments so onCreateView can rebuild the state after
        // recreation.
        arg.putParcelable(Intent.EXTRA_INTENT, shareIntent);
        arg.putString("template_legacy_id", templateLegacyId);
        arg.putString("hashtag", hashtag);
        arg.putBoolean("show_chooser", showChooser);
        arg.putString("custom_title", customTitle);
        arg.putString("custom_text", customText);
        dialogFragment.setArguments(arg);

        Utils.showDialogFragment(fm, dialogFragment, TAG);

        return dialogFragment;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the fragment is dead, or with no view, are ignored.
        if (UtilsCommon.isDead(this) || view == null) {
            return;
        }

        if (view.getId() == android.R.id.closeButton) {
            dismissAllowingStateLoss();
        } else if (view.getId() == android.R.id.copy) {
            Activity activity = getActivity();
            try {
                //noinspection ConstantConditions
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("hashtag", hashtag));

                // The copy button is hidden only after the clip has been set.
                view.setVisibility(View.GONE);
            } catch (Throwable throwable) {
                // A failure is shown as an error toast when a message can be derived; otherwise it
                // is only printed.
                throwable.printStackTrace();
                String error = Utils.getErrorMessage(throwable);
                if (error != null) {
                    Utils.showToast(activity, error, ToastType.ERROR);
                }
            }
        } else if (view.getId() == android.R.id.button1) {
            launchShare(shareIntent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, using the dialog style declared for this screen.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Photo_Styled_DialogInstShare);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window;

        dialog.setOnKeyListener(new OnAnalyticsBackKeyListener(this));
        // The status bar is made transparent only when the dialog has a window.
        if ((window = dialog.getWindow()) != null) {
            // The status bar is fully transparent while the dialog is up.
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_share_to_instagramm, container, false);

        Context context = getContext();
        Bundle arguments = getArguments();
        // Without a share intent argument the bare layout is returned and no click listeners are
        // wired.
        if (arguments == null || !arguments.containsKey(Intent.EXTRA_INTENT)) {
            return view;
        }

        final RequestManager glide = Glide.with(this);

        shareIntent = arguments.getParcelable(Intent.EXTRA_INTENT);
        templateLegacyId = arguments.getString("template_legacy_id");
        hashtag = arguments.getString("hashtag");
        // A null or empty hashtag falls back to the one stored in Settings.
        if (TextUtils.isEmpty(hashtag)) {
            hashtag = Settings.getShareIgTag(context);
        }
        showChooser = arguments.getBoolean("show_chooser");

        String customTitle = arguments.getString("custom_title");
        String customText = arguments.getString("custom_text");
        // The title and text are replaced only when non-empty; the text view is made visible only
        // in that case.
        if (!TextUtils.isEmpty(customTitle)){
            ((TextView) view.findViewById(android.R.id.title)).setText(customTitle);
        }
        if (!TextUtils.isEmpty(customText)){
            TextView t = view.findViewById(android.R.id.text1);
            t.setText(customText);
            t.setVisibility(View.VISIBLE);
        }
        view.findViewById(android.R.id.closeButton).setOnClickListener(this);
        ((TextView) view.findViewById(android.R.id.edit)).setText(hashtag);
        view.findViewById(android.R.id.copy).setOnClickListener(this);

        Button shareBtn = view.findViewById(android.R.id.button1);
        shareBtn.setOnClickListener(this);

        if (showChooser) {
            // Works on a copy limited to the Instagram package with the component cleared, so the
            // query matches every Instagram activity that handles the intent instead of one
            // explicitly named class.
            Intent baseIntent = new Intent(shareIntent);
            baseIntent.setPackage("com.instagram.android");
            baseIntent.setComponent(null);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(baseIntent, 0);
            // With no match, the intent is left unchanged and the plain share button stays.
            if (UtilsCommon.isEmpty(infoList)) {
                return view;
            }

            // Exactly one match: the intent is pointed straight at it and the share button remains
            // the only action.
            if (infoList.size() == 1) {
                ResolveInfo info = infoList.get(0);
                shareIntent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            } else {
                // Several matches: the button is replaced by a horizontal list of them.
                shareBtn.setVisibility(View.GONE);
                RecyclerView rv = view.findViewById(R.id.recyclerView);
                rv.setVisibility(View.VISIBLE);
                rv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                appsAdapter = new ShareAppsAdapter(context, glide, (vh, v) -> {
                    if (UtilsCommon.isDead(this) || appsAdapter == null) {
                        return;
                    }

                    final int adapterPosition = vh.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The list holds a single group, so the adapter position is also the item's
                    // position within appsAdapter.
                    final AppShareItem item = appsAdapter.getItem(adapterPosition);
                    if (item == null) {
                        return;
                    }

                    shareIntent.setClassName(item.getPackageName(), item.getClassName());
                    launchShare(shareIntent);
                });
                List<AppShareItem> items = new ArrayList<>(infoList.size());
                for (ResolveInfo info : infoList) {
                    // Every entry is built as an image share item from its ResolveInfo.
                    items.add(new AppShareItem(null, ProcessingResultEvent.Kind.IMAGE, info));
                }
                appsAdapter.setItems(items);
                rv.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.singletonList(appsAdapter)));
            }
        }

        return view;
    }

    /**
     * Recognises objects marked by createInstagramResolveInfo; null gives false.
     */
    public static boolean isStubResolveInfo(ResolveInfo resolveInfo) {
        return resolveInfo != null && "stub_resolve_pkg_share_to_ig".equals(resolveInfo.resolvePackageName);
    }

    /**
     * Resolves Instagram's launcher activity; returns null when nothing resolves, otherwise tags
     * the result so isStubResolveInfo can pick it out.
     */
    public static ResolveInfo createInstagramResolveInfo(PackageManager pm) {
        Intent igIntent = new Intent(Intent.ACTION_MAIN);
        igIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        igIntent.setPackage("com.instagram.android");
        ResolveInfo info = pm.resolveActivity(igIntent, 0);
        if (info == null) {
            return null;
        }
        info.resolvePackageName = "stub_resolve_pkg_share_to_ig";
        return info;
    }

    /**
     * The analytics event is logged before the attempt, so failed launches are counted too; the
     * callback runs only if startActivity did not throw, and the dialog is dismissed in both
     * cases.
     */
    public final void launchShare(Intent i) {
        AnalyticsEvent.shareToInstagram(getContext(), templateLegacyId);
        try {
            startActivity(i);
            if (callback != null) {
                callback.onShared();
            }
        } catch (Throwable e) {
            // A failed launch is recorded and shown to the user rather than propagated.
            AnalyticsUtils.recordException(e, getContext());
            e.printStackTrace();
            ErrorHandler.showError(getContext(), e);
        }
        dismissAllowingStateLoss();
    }
}
