package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Cover over the photo chooser of a pro combo while it is locked: the combo needs the pro version,
 * which the button offers.
 */
public class ProCompositionFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(ProCompositionFragment.class);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pro_composition_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swallows touches so the chooser under the cover can't be used.
        view.setOnTouchListener((v, event) -> true);
        view.findViewById(R.id.pro_composition_button).setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (UtilsCommon.isDead(this) || !(activity instanceof BaseActivity)) return;
            ((BaseActivity) activity).startBuyPro("pro_combo");
        });
    }
}
