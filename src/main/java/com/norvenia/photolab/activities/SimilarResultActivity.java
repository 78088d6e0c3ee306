/*
 * Lists the contents found by a similar-images search as text, one line each. They arrive in a
 * sticky ProcessingSimilarResultEvent delivered on the main thread.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Where the similar-images search (OpeProcessor action 2) ends: the contents it found.
 */
public class SimilarResultActivity extends ToolbarActivity {

    public TextView textView;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, SimilarResultActivity.class);
    }

    @Override
    public int getBaseContentLayout() {
        return R.layout.similar_result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.similar_result_title);
        showNavigationButton(R.drawable.ic_back);
        textView = findViewById(R.id.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingSimilarResultEvent event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }
        // Removing the sticky event stops it from being shown again when the subscriber registers
        // later.
        EventBus.getDefault().removeStickyEvent(event);
        StringBuilder sb = new StringBuilder();
        if (event.contents != null) {
            for (TypedContent content : event.contents) {
                // Null or invalid entries are skipped. Each kept entry becomes "type id", for
                // example "2 15".
                if (content != null && content.isValid()) {
                    sb.append(content.type).append(' ').append(content.id).append('\n');
                }
            }
        }
        // When nothing valid was found, including a null list, the empty-result text is shown
        // instead.
        textView.setText(sb.length() == 0 ? getString(R.string.similar_result_empty) : sb.toString());
    }
}
