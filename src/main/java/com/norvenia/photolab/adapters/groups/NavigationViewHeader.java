/*
 * Inflates the drawer header into a NavigationView and fills it from the stored login state: the
 * user's name when a token exists, otherwise a log-in prompt. It also loads a circular userpic
 * through Glide. Clicks anywhere on the header go to profileClickListener, which can be set or
 * replaced after construction. update must run again after topInset or the login state changes.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.google.android.material.navigation.NavigationView;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.utils.CircleTransform;

/**
 * The drawer's header: the signed-in user's name (or an invitation to log in) and userpic, laid
 * out below the status bar inset.
 */
public class NavigationViewHeader {
    public final RequestManager requestManager;
    public final View view;
    public final ImageView userpicView;
    public final TextView nameView;
    public View.OnClickListener profileClickListener;
    /**
     * Height of the status bar area to keep clear. It takes effect only when update runs.
     */
    public int topInset;

    public NavigationViewHeader(RequestManager requestManager, NavigationView navigationView) {
        this.requestManager = requestManager;
        view = navigationView.inflateHeaderView(R.layout.navigation_header);
        userpicView = view.findViewById(R.id.navigation_header_userpic);
        nameView = view.findViewById(R.id.navigation_header_name);
        view.setOnClickListener(v -> {
            if (profileClickListener != null) {
                profileClickListener.onClick(v);
            }
        });
        update();
    }

    public void update() {
        Context context = view.getContext();
        // Top padding is rebuilt from the bottom padding plus the inset, not added to the current
        // top, so repeated update calls don't make it grow.
        view.setPadding(view.getPaddingLeft(), topInset + view.getPaddingBottom(),
                view.getPaddingRight(), view.getPaddingBottom());
        nameView.setText(UserToken.hasToken(context) ? Profile.getUserName(context)
                : context.getString(R.string.mixes_log_in));
        // The default small userpic is cropped to a circle by CircleTransform while loading.
        requestManager.load(R.drawable.userpic_default_small).transform(new CircleTransform()).into(userpicView);
    }
}
