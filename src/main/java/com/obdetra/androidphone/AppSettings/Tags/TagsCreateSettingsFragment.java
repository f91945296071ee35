/*
 * A settings screen for creating a tag, or for renaming or deleting an existing one, with a name
 * field and done, delete and back buttons. onViewCreated wires the buttons and reads the
 * arguments; a Tag passed under EXTRA_TAG_TO_EDIT switches the screen to edit mode. tapDone trims
 * the name and rejects empty names, names containing the user's tag separator, and names already
 * used. It then creates or updates the tag through the shared manager and leaves the screen. Every
 * alert answer goes to one shared DialogListener.
 */
package com.obdetra.androidphone.AppSettings.Tags;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.Locale;

public class TagsCreateSettingsFragment extends MainScreenFragment implements View.OnClickListener {
    /**
     * Argument key for a serializable Tag; when it is present the screen edits that tag instead of
     * creating one.
     */
    public static final String EXTRA_TAG_TO_EDIT = "EXTRA_TAG_TO_EDIT";

    /**
     * Shared by the validation alerts, which use the negative button, and by the delete
     * confirmation, which uses the positive button.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogListener();

    private EditText tagNameTextField;
    private Button deleteButton;
    /**
     * Null while creating; only setEditModeForTag assigns it.
     */
    private Tag tagToEdit;

    private View btnBack;
    private ImageButton doneButton;

    /**
     * Needs the fragment's view to exist because it sets the title through getView(), so it is
     * called at the end of onViewCreated after all fields are set; the cursor is placed at the end
     * of the name.
     */
    private void setEditModeForTag(Tag tag) {
        deleteButton.setVisibility(View.VISIBLE);
        this.tagToEdit = tag;
        tagNameTextField.setText(tagToEdit.getName());
        tagNameTextField.setSelection(tagToEdit.getName().length());
        ((TextView)getView().findViewById(com.brivivik.androidphone_free.R.id.lblTitle)).setText(R.string.LBL_EDIT_TAG);
    }


    private void tapDelete() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.ALERT_DELETE_TAG)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .setPositiveButton(R.string.BTN_DELETE, dialogListener)
                .show();
    }

    private void tapDone() {
        // Writes the trimmed name back into the field so every later check, and the stored name,
        // use the text without surrounding spaces.
        tagNameTextField.setText(tagNameTextField.getText().toString().trim());

        ObdeTraManager mngr = ObdeTraManager.sharedManager();
        User user = mngr.getUser();

        // The lookup runs when creating, or when the edited name differs exactly from the old one;
        // saving an unchanged name leaves nameTaken false.
        boolean nameTaken = false;
        if (tagToEdit != null && !tagNameTextField.getText().toString().equals(tagToEdit.getName()) || tagToEdit == null)
            nameTaken = mngr.tagWithName(tagNameTextField.getText().toString()) != null;

        if (tagNameTextField.getText().toString().length() <= 0) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_SPECIFY_TAG_NAME)
                    .setNegativeButton(R.string.BTN_OK, dialogListener)
                    .show();
            return;
        } else if (tagNameTextField.getText().toString().contains(user.getAppSettings().tagsSeparator())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getResources().getString(R.string.ALERT_CHAR_X_NOT_ALLOWED, user.getAppSettings().tagsSeparator()))
                    .setNegativeButton(R.string.BTN_OK, dialogListener)
                    .show();
            return;
        } else if (tagToEdit != null && (tagToEdit.getName().toLowerCase(Locale.getDefault()).trim().equals(tagNameTextField.getText().toString().toLowerCase(Locale.getDefault()).trim()) && mngr.tagWithNameCaseSensitive(tagNameTextField.getText().toString()) == null || !nameTaken)) {
            mngr.updateTag(tagToEdit, tagNameTextField.getText().toString());

        } else if (nameTaken) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.ALERT_TAG_WITH_SAME_NAME_EXIST)
                    .setNegativeButton(R.string.BTN_OK, dialogListener)
                    .show();
            return;
        } else if (tagToEdit == null) {
            mngr.createTagForUser(user, tagNameTextField.getText().toString());
        }

        // Every failing check returns before this, so the screen closes only after a create or an
        // update.
        getActivity().onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views stored in onViewCreated.
        if (v == doneButton)
            tapDone();
        else if (v == deleteButton)
            tapDelete();
        else if (v == btnBack)
            getActivity().onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_create_tags_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / Tags / Create Tag";


        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        UiHelper.preventRepeatedClick(btnBack, this);

        deleteButton = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.deleteButton);
        UiHelper.preventRepeatedClick(deleteButton, this);
        deleteButton.setTypeface(Typeface.SANS_SERIF);

        // INVISIBLE keeps the button's layout space; only edit mode shows it.
        deleteButton.setVisibility(View.INVISIBLE);

        doneButton = (ImageButton) view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        UiHelper.preventRepeatedClick(doneButton, this);

        tagNameTextField = (EditText) view.findViewById(com.brivivik.androidphone_free.R.id.tagNameTextField);
        tagNameTextField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    tapDone();

                    return true;
                }
                return false;
            }
        });

        // Arguments may be null when the screen is opened for a new tag.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(EXTRA_TAG_TO_EDIT)) {
                setEditModeForTag((Tag) extras.getSerializable(EXTRA_TAG_TO_EDIT));
            }
        }
    }

    /**
     * Negative answers come only from the validation alerts and mark the name field invalid. The
     * positive answer comes only from the delete confirmation, whose cancel button has no
     * listener. That answer deletes the edited tag and leaves the screen.
     */
    private class DialogListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick (DialogInterface dialog,int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE)
                DataValidatorHelper.highlightInvalidDataView(tagNameTextField);
            else if (which == DialogInterface.BUTTON_POSITIVE && tagToEdit != null) {
                ObdeTraManager.sharedManager().deleteTag(tagToEdit);
                getActivity().onBackPressed();
            }
        }
    }

}
