/*
 * Robolectric tests host CompositionPostEditorFragment in an AboutActivity that talks to the stub
 * server. One test posts a doc with two zebra hashtags through CompositionFragmentTest's helpers,
 * types a partial tag, and checks that the popup offers both tags and that a pick completes the
 * word. The other sets texts of growing length to check the counter and the 1000-character cap.
 */
package com.norvenia.photolab.fragments;

import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.postDoc;
import static com.norvenia.photolab.fragments.CompositionFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.client.CompositionAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The post editor: hashtag autocomplete from the server's tags, and the 1000-character limit with
 * its counter.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionPostEditorFragmentTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }


    /**
     * commitNow adds the editor at once, and idle then runs the work it posted, so its views and
     * fields are ready when it is returned.
     */
    private static CompositionPostEditorFragment open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // a toolbar screen hosts the editor, as the post screen does
        AboutActivity host = Start.track(Robolectric.buildActivity(AboutActivity.class).setup()).get();
        CompositionPostEditorFragment editor = new CompositionPostEditorFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void aHashtagBeingTypedOffersTheServersTagsAndAPickCompletesIt() throws Exception {
        // The server is chosen before postDoc, because open only points at it after the post has
        // been made.
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        postDoc(signIn("tag-source"), "#zebrafish and #zebra");
        CompositionPostEditorFragment editor = open();

        editor.descriptionField.setText("look #zeb");
        // The cursor goes to the end, so the text being completed is "#zeb".
        editor.descriptionField.setSelection(editor.descriptionField.length());
        CompositionPostEditorFragment.triggerAutocomplete(editor);
        waitFor("the tag popup", () -> editor.autocomplete.isPopupShowing());
        java.util.List<String> offered = new java.util.ArrayList<>();
        for (CompositionAPI.Tag tag : editor.autocomplete.presenter.adapter.items) offered.add(tag.term);
        assertTrue(offered.toString(), offered.contains("zebrafish") && offered.contains("zebra"));

        CompositionAPI.Tag pick = new CompositionAPI.Tag();
        pick.term = "zebrafish";
        // Picking "zebrafish" replaces "#zeb" with "#zebrafish" followed by a space, and closes
        // the popup.
        editor.autocomplete.onItemClicked(pick);
        assertEquals("look #zebrafish ", editor.descriptionField.getText().toString());
        assertFalse(editor.autocomplete.isPopupShowing());
    }

    @Test
    public void theTextStopsAtAThousandCharactersAndTheCounterShowsWhatIsLeft() throws Exception {
        CompositionPostEditorFragment editor = open();
        TextView counter = editor.requireView().findViewById(R.id.left_chars_counter);

        // At 400 characters the counter stays hidden.
        editor.descriptionField.setText(repeat('a', 400));
        assertEquals(View.INVISIBLE, counter.getVisibility());

        // At 620 characters the counter shows 1000 − 620 = 380.
        editor.descriptionField.setText(repeat('a', 620));
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("380", counter.getText().toString());

        // 1200 characters are cut to 1000, and the counter shows 0.
        editor.descriptionField.setText(repeat('b', 1200));
        assertEquals(1000, editor.descriptionField.length());
        assertEquals("0", counter.getText().toString());
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(c);
        return builder.toString();
    }
}
