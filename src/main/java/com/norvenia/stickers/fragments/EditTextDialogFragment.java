/*
 * Opens a full-screen dialog for typing a sticker's text and sends the result back to the editor
 * fragment. show passes the current text and the sticker index as arguments, with the editor as
 * target fragment, under one tag. onCreateView fills in the text on first creation and builds
 * either the activity's toolbar with a close icon and a "done" item, or the layout's own done
 * button. done trims the text, turns an empty text into null, passes index and text to the
 * target's onTextEdited, and then dismisses the dialog.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Full screen text input for a text sticker. The toolbar comes from the host activity
 * (ToolbarCreator), so it looks like the screen under it; "done" hands the text to the editor
 * fragment that opened the dialog.
 */
public class EditTextDialogFragment extends DialogFragment {

    /**
     * show also looks up this tag to detect a dialog that is already open.
     */
    public static final String TAG = UtilsCommon.getTag(EditTextDialogFragment.class);

    public interface ToolbarCreator {
        /**
         * The pair's first view is added to the toolbar container; the menu of its second, the
         * toolbar, receives the "done" item.
         */
        Pair<View, Toolbar> createToolbar(@NonNull ViewGroup root, @DrawableRes int navigationIcon,
                                          @Nullable View.OnClickListener onNavigationClickListener, @StringRes int title);
    }

    public EditText editText;

    public static EditTextDialogFragment show(AbsEditorFragment target, String text, int stickerIndex) {
        FragmentManager fm = target.getParentFragmentManager();
        // When the state is already saved, or a dialog with this tag exists, nothing is shown and
        // null is returned, so a double tap opens only one dialog.
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
            return null;
        }
        Bundle args = new Bundle();
        // For a new text, the text is null and the index is -1, which onTextEdited reads as "add a
        // sticker".
        args.putString("text", text);
        args.putInt("sticker_index", stickerIndex);
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(args);
        // done finds the editor through this target fragment.
        dialog.setTargetFragment(target, 0);
        dialog.show(fm, TAG);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // The keyboard is shown as soon as the window opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.stckr_dialog_edit_text, container, false);
        editText = root.findViewById(R.id.stckr_edit_text);
        // The arguments are applied only on first creation, so after recreation the original text
        // does not overwrite what the user has typed.
        if (savedInstanceState == null && getArguments() != null) {
            String text = getArguments().getString("text");
            editText.setText(text);
            // The cursor goes to the end of the text; for "Hello" the selection is 5.
            editText.setSelection(editText.getText().length());
        }

        ViewGroup toolbarContainer = root.findViewById(R.id.stckr_toolbar_container);
        if (getActivity() instanceof ToolbarCreator) {
            Pair<View, Toolbar> pair = ((ToolbarCreator) getActivity()).createToolbar(toolbarContainer,
                    R.drawable.stckr_ic_close, v -> dismissAllowingStateLoss(), R.string.stckr_add_text_title);
            toolbarContainer.addView(pair.first);
            Toolbar toolbar = pair.second;
            MenuItem done = toolbar.getMenu().add(0, R.id.menu_done, 0, R.string.stckr_done);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.menu_done) {
                    done();
                    return true;
                }
                return false;
            });
        } else {
            // Without a ToolbarCreator activity, the layout's own done button is revealed instead
            // of a toolbar item.
            View doneButton = root.findViewById(R.id.stckr_edit_text_done);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(v -> done());
        }
        return root;
    }

    public void done() {
        // A tap that arrives after the dialog is gone is ignored.
        if (UtilsCommon.isDead(this)) {
            return;
        }
        Fragment target = getTargetFragment();
        if (target instanceof AbsEditorFragment && !UtilsCommon.isDead(target)) {
            // The text is trimmed, so "  hi " becomes "hi", and text of only spaces becomes null
            // below, which removes an existing text sticker and adds nothing for a new one.
            String text = editText.getText() == null ? null : editText.getText().toString().trim();
            ((AbsEditorFragment) target).onTextEdited(getArguments() == null ? -1 : getArguments().getInt("sticker_index", -1),
                    TextUtils.isEmpty(text) ? null : text);
        }
        // The dialog closes even when no live editor took the text.
        dismissAllowingStateLoss();
    }
}
