/*
 * Screen for writing or editing a composition description with '#' hashtag autocomplete. Arguments
 * supply the starting text (Intent.EXTRA_TEXT) and an is_edit flag. In edit mode, the save button
 * is enabled only while the trimmed text differs from the starting text, and the keyboard opens on
 * first show. The save button, IME actions and back handling all work on the trimmed text. The
 * host must be a ToolbarActivity and receives the description if it implements DescriptionEditor.
 * Keyboard, selection and lifecycle callbacks keep the autocomplete popup in step with the cursor.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.HashTagPresenter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.TrimFilter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.autocomplete.Autocomplete;
import com.norvenia.photolab.utils.autocomplete.AutocompleteCallback;
import com.norvenia.photolab.utils.autocomplete.CharPolicy;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class CompositionPostEditorFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(CompositionPostEditorFragment.class);

    public EditText descriptionField;
    public HashTagHelper hashTagHelper;
    public Autocomplete autocomplete;
    public Unregistrar keyboardUnregistrar;

    /**
     * The 1000-character cap must match the 1000 used for the remaining-characters counter in the
     * text watcher.
     */
    public final InputFilter[] inputFilters = {new InputFilter.LengthFilter(1000), new TrimFilter()};

    /**
     * Replays a zero-length text change at the cursor through the autocomplete, so it re-checks
     * the text there without any edit. descriptionField must already be set, so this works only
     * after onViewCreated.
     */
    public static void triggerAutocomplete(CompositionPostEditorFragment fragment) {
        if (fragment.autocomplete != null) {
            int sselStart = fragment.descriptionField.getSelectionStart();
            // Acts only for a collapsed cursor with a real position (-1 means none) and no popup
            // already showing. A selected range or an open popup is left alone.
            if (sselStart == fragment.descriptionField.getSelectionEnd()
                    && sselStart != -1
                    && !fragment.autocomplete.isPopupShowing()) {
                fragment.autocomplete.onTextChanged(fragment.descriptionField.getText(),
                        sselStart, sselStart, 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_post_editor, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops keyboard callbacks and closes the popup so neither outlives the view.
        if (keyboardUnregistrar != null) {
            ((SimpleUnregistrar) keyboardUnregistrar).unregister();
        }
        if (autocomplete != null && autocomplete.isPopupShowing()) {
            autocomplete.dismissPopup();
        }
    }

    public interface DescriptionEditor {
        void onDescriptionSaved(View button, String description);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any host other than a ToolbarActivity fails this cast.
        ToolbarActivity activity = ((ToolbarActivity) getActivity());

        descriptionField = view.findViewById(android.R.id.edit);

        final String initialText = getArguments() != null ? getArguments().getString(Intent.EXTRA_TEXT, null) : null;
        final boolean isEdit = getArguments() != null && getArguments().getBoolean("is_edit", false);

        // The text is set only on first creation; after a restore, the field keeps its restored
        // text instead of being reset to the argument.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(initialText)) {
                descriptionField.setText(initialText);
            }
        }

        HashTagPresenter presenter = new HashTagPresenter(getContext());
        // An anonymous callback that overrides nothing, so the callback's defaults apply.
        AutocompleteCallback<CompositionAPI.Tag> callback = new AutocompleteCallback<CompositionAPI.Tag>() {};

        Drawable background = getResources().getDrawable(R.drawable.hashtag_popup_bg, null);

        Autocomplete.Builder<CompositionAPI.Tag> builder = Autocomplete.newBuilder(descriptionField);
        builder.background = background;
        // The popup uses a '#' CharPolicy, is anchored to the fragment's root view and is filled
        // by the HashTagPresenter.
        builder.policy = new CharPolicy('#', false);
        builder.anchor = view;
        builder.presenter = presenter;
        builder.callback = callback;
        autocomplete = builder.build();

        final Button button = view.findViewById(android.R.id.button1);
        if (isEdit) {
            button.setText(R.string.mixes_comments_save);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is gone, so isDead is checked first.
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }

                // The trimmed description reaches the host only if it implements
                // DescriptionEditor; otherwise the click does nothing.
                if (activity instanceof DescriptionEditor) {
                    String description = descriptionField.getText().toString().trim();
                    ((DescriptionEditor) activity).onDescriptionSaved(v, description);
                }
            }
        });

        final TextView counter = view.findViewById(R.id.left_chars_counter);

        descriptionField.setFilters(inputFilters);
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();

                // In edit mode, saving is allowed only when the trimmed text differs from the
                // starting text. isSameText treats null and empty as equal.
                if (isEdit) {
                    button.setEnabled(!isSameText(text, initialText));
                }

                // The counter uses the trimmed length and appears only below 500 remaining. For
                // example, 620 trimmed characters show 380, while 300 characters (700 left) hide
                // it; INVISIBLE keeps its layout space.
                int left = 1000 - text.length();
                if (left < 500) {
                    counter.setVisibility(View.VISIBLE);
                    counter.setText(Integer.toString(left));
                } else {
                    counter.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // These five IME actions all act as a press of the save button and consume the
                // action; any other action falls through to default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_NEXT:
                        button.performClick();
                        return true;
                }
                return false;
            }
        });

        descriptionField.setOnClickListener(new View.OnClickListener() {
            // This flag belongs to the listener, so the click analytics fires at most once per
            // created view.
            public boolean analyticsSent;

            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }

                if (!analyticsSent) {
                    analyticsSent = true;
                    AnalyticsEvent.compositionDescriptionClicked(getContext());
                }
            }
        });

        hashTagHelper = ShareHelper.createHashTagHelper(null);
        hashTagHelper.handle(descriptionField);

        activity.setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean fromBack) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return false;
                }

                // An open popup is closed first. For a non-back trigger that alone consumes the
                // call, while a real back press goes on to the unsaved-change check.
                if (autocomplete != null && autocomplete.isPopupShowing()) {
                    autocomplete.dismissPopup();
                    if (!fromBack) {
                        return true;
                    }
                }

                String text = descriptionField.getText().toString().trim();

                // Edit mode compares with the starting text. A new post counts as changed once any
                // non-blank text is present, so whitespace alone leaves without asking.
                final boolean contentHasChanged = isEdit ? !isSameText(text, initialText) : text.length() > 0;

                if (contentHasChanged) {
                    // A change shows the leave dialog and consumes the press; returning false lets
                    // the default back action proceed.
                    LeaveDialogFragment.show(activity, true, fromBack);
                    return true;
                }

                return false;
            }
        });

        // Keyboard closing hides the popup, and keyboard opening re-triggers autocomplete at the
        // cursor. The returned Unregistrar is released in onDestroyView.
        keyboardUnregistrar = Utils.setKeyboardVisibilityListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!UtilsCommon.isDead(CompositionPostEditorFragment.this) && autocomplete != null) {
                    if (!isOpen && autocomplete.isPopupShowing()) {
                        autocomplete.dismissPopup();
                    } else if (isOpen && !autocomplete.isPopupShowing()) {
                        triggerAutocomplete(CompositionPostEditorFragment.this);
                    }
                }
            }
        });

        descriptionField.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }

                // Selection-change accessibility events serve as the signal that the cursor moved.
                // The check is posted so it runs after the current event is dispatched, and it
                // rechecks isDead since the fragment may be gone by then.
                if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    descriptionField.post(new Runnable() {
                        @Override
                        public void run() {
                            if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                                return;
                            }

                            triggerAutocomplete(CompositionPostEditorFragment.this);
                        }
                    });
                }
            }
        });

        // On first creation in edit mode only, the keyboard is shown after a 500 ms delay. The
        // runnable rechecks isDead because the view may be destroyed in between.
        if (savedInstanceState == null && isEdit) {
            descriptionField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                        return;
                    }

                    Utils.showSoftKeyboard(getActivity(), descriptionField);
                }
            }, 500);
        }
    }

    /**
     * True when the strings are equal or both are null or empty; for example, null and "" count as
     * the same.
     */
    public static boolean isSameText(String left, String right) {
        return UtilsCommon.areEqual(left, right)
                || (TextUtils.isEmpty(left) && TextUtils.isEmpty(right));
    }
}
