/*
 * Photo-picking screen for a constructor template. It adds a PhotoChooserPagerFragment as a child,
 * registers itself as that pager's client, and passes the pager the template and session id.
 * Chosen photos are forwarded to the host activity, but only if it implements
 * PhotoChooserListener. A no-permissions view is checked again on every resume and hidden when the
 * pager reports that permissions were granted; its button asks the pager to check permissions
 * again.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.List;

public class ConstructorPhotoChooserFragment extends ToolbarFragment
        implements MainTabsFragment.OnPageSelectedListener,
        PhotoChooserPagerFragment.PhotoChooserClient {

    public static final String TAG = UtilsCommon.getTag(ConstructorPhotoChooserFragment.class);

    @State
    public TemplateModel mTemplate;

    /**
     * Holds the default session id until the arguments or the saved state replace it.
     */
    @State
    public double mSessionId = BaseEvent.DEFAULT_SESSION_ID;

    public View noPermissionsView;

    public static ConstructorPhotoChooserFragment newInstance(double sessionId, ConstructorModel template) {
        ConstructorPhotoChooserFragment fragment = new ConstructorPhotoChooserFragment();
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, template);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read only on first creation; on recreation, the fields keep whatever the
        // saved state restored.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                // A missing "session_id" falls back to BaseEvent.getDefaultSessionId().
                mSessionId = args.getDouble("session_id", BaseEvent.getDefaultSessionId());
                mTemplate = args.getParcelable(TemplateModel.EXTRA);
            }
        }
        return inflater.inflate(R.layout.fragment_construct_photo_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be a ToolbarActivity, or this cast throws.
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.setTitle(R.string.constructor_select_photo);

        noPermissionsView = view.findViewById(R.id.no_permissions_view);
        view.findViewById(R.id.empty_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(ConstructorPhotoChooserFragment.this)) {
                    return;
                }
                Fragment pagerFragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
                // Permission handling is left to the pager; this view only forwards the button
                // press.
                if (pagerFragment instanceof PhotoChooserPagerFragment && !UtilsCommon.isDead(pagerFragment)) {
                    ((PhotoChooserPagerFragment) pagerFragment).checkPermissions(true);
                }
            }
        });

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        // After recreation, an existing pager is reused and this new parent instance is set again
        // as its client. A fragment of another type under the same tag is removed and replaced.
        if(!(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if(fragment != null) {
                ft.remove(fragment);
            }
            fragment = PhotoChooserPagerFragment.newInstance(mTemplate, null, this, true);
            ft.add(R.id.photo_chooser_pager_container, fragment, PhotoChooserPagerFragment.TAG);
            ft.commit();
        } else {
            ((PhotoChooserPagerFragment) fragment).photoChooserClient = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so permissions granted elsewhere hide the view when the user
        // comes back.
        boolean noPermissions = !PermissionHelper.hasPermissions(getContext());
        noPermissionsView.setVisibility(noPermissions ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if(activity != null) {
            Window window = activity.getWindow();
            if(window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it when the keyboard shows. The
     * mode is set here and again in onActivityCreated.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        if(activity != null) {
            Window window = activity.getWindow();
            if(window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    /**
     * Left empty on purpose; nothing here reacts to tab selection.
     */
    @Override
    public void onPageUnselected() {

    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public Toolbar getToolbar() {
        FragmentActivity activity = getActivity();
        // Returns null when the host activity is not a ToolbarActivity.
        return (activity instanceof ToolbarActivity) ? ((ToolbarActivity) activity).getCustomToolbar() : null;
    }

    /**
     * Returns null until the child transaction has run, because commit() is asynchronous.
     */
    public PhotoChooserPagerFragment getPhotoChooserPagerFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return (fragment instanceof PhotoChooserPagerFragment) ? (PhotoChooserPagerFragment) fragment : null;
    }

    @Override
    public void onPermissionsGranted() {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        noPermissionsView.setVisibility(View.GONE);
    }

    @Override
    public boolean isPhotoChooserEnabled() {
        return true;
    }

    @Override
    public void onPhotoChosen(List<CropNRotateModel> models, String cameraImagePath, ImageView speedFaceView, int position, String pipCid, String packId, String templateJs) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        FragmentActivity activity = getActivity();
        // If the activity does not implement the listener, the selection is dropped without any
        // notice.
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity).onPhotoChosen(models, cameraImagePath, speedFaceView, position, pipCid, packId, templateJs);

        }
    }

    @Override
    @SafeVarargs
    public final void onPhotoChosenWithTransition(List<CropNRotateModel> models, Pair<View, String>... views) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof PhotoChooserPagerFragment.PhotoChooserListener) {
            ((PhotoChooserPagerFragment.PhotoChooserListener) activity).onPhotoChosenWithTransition(models, views);

        }
    }

    /**
     * Lets the pager use the session id that this fragment holds.
     */
    @Override
    public double getSessionId() {
        return mSessionId;
    }
}
