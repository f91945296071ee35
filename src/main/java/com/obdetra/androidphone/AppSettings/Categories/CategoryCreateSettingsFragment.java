/*
 * A screen that creates a new category or edits an existing one, letting the user set its name, an
 * optional parent, an icon and a palette color. onViewCreated wires the views, reads the fragment
 * arguments and seeds the shared selection fields. Clicks arrive in onClick, and a parent pick
 * goes out to a result-returning picker whose answer comes back in onActivityResult. tapDone
 * validates the input, saves through ObdeTraManager, may attach the result to budgets, and then
 * closes the screen with onBackPressed. The relocation confirm dialog feeds back into tapDone
 * through DialogListener and userAllowTransactionsRelocation.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsSelector.CategoriesIconsController;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatFragment;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CategoryCreateSettingsFragment extends MainScreenFragment implements
        CategoriesIconsController.CategoriesIconsControllerListener, View.OnClickListener {
    /**
     * Argument keys read in onViewCreated; the category type and the edit flag fall back to 0 and
     * false when they are absent.
     */
    public static final String EXTRA_CATEGORY_TYPE = "categoryType";
    public static final String EXTRA_IS_EDIT_MODE = "isEditMode";

    /**
     * Request code for the parent picker; onActivityResult handles only this code itself and
     * passes any other code to super.
     */
    private static final int ACTIVITY_RESULT_PICK_CATEGORIES = 624;
    public static final String EXTRA_CATEGORY_TO_EDIT = "categoryToEdit";
    public static final String EXTRA_LBL_TITLE = "lblTitle";

    private ImageButton doneButton;
    private View btnBack;
    private Button btnCategoryParent;
    private EditText categoryNameTextField;
    /**
     * Holds the most recent name-validation alert so DialogListener can tell it apart, by
     * identity, from the relocation dialog.
     */
    private AlertDialog dataValidationAlertView;

    private CategoriesIconsController categoriesIconsController;

    /**
     * Icon file name handed to create or update; it is replaced whenever the icons controller
     * reports a selection.
     */
    private String selectedIconFileName = "";

    private boolean isEditMode = false;

    /**
     * In edit mode this is the category being changed; in create mode a non-null value is
     * preselected as the new category's parent.
     */
    private Category categoryToEdit = null;
    private Category selectedParentCategory = null;

    /**
     * Set only by the positive button of the relocation dialog and cleared at the end of every
     * tapDone, so one confirmation covers one save attempt.
     */
    private boolean userAllowTransactionsRelocation = false;

    // Budget
    private DialogListener dialogListener;
    /**
     * Budgets that addCreatedCategoryToBudgetAlertView iterates; it is cleared before each refill.
     */
    private ArrayList<Budget> budgetsToAddCategoryArray;
    /**
     * The category attached to those budgets; tapDone declares a local of the same name, so only
     * the explicit this.createdCategory assignments reach this field.
     */
    private Category createdCategory;

    private int categoryType;

    /**
     * An index into category_palette_colors rather than a color value; it is saved as the
     * category's color.
     */
    private int lastSelectedCategoryColorIndex = 0;

    // Constructors

    public CategoryCreateSettingsFragment() {
        super();

        selectedIconFileName = "";
        isEditMode = false;
        selectedParentCategory = null;

        budgetsToAddCategoryArray = new ArrayList<>();
        lastSelectedCategoryColorIndex = 0;
    }

    // Private Methods

    private void addCreatedCategoryToBudgetAlertView() {
        // Despite the name no alert is shown: each listed budget gets createdCategory added to its
        // monitored categories, and then the screen closes. With an empty list the method only
        // closes the screen.
        for (Budget budgetToAddCategory : budgetsToAddCategoryArray) {
            List<Category> categoriesToAddNewCategoryToBudget = new ArrayList<Category>();
            categoriesToAddNewCategoryToBudget.add(createdCategory);

            ObdeTraManager.sharedManager().updateBudgetAddNewCategoriesToMonitor(budgetToAddCategory, categoriesToAddNewCategoryToBudget);
        }

        // Return to app or open another activity
        getActivity().onBackPressed();
    }

    /**
     * Expects an ImageView whose background is a GradientDrawable; the tag stores the palette
     * index that onClick reads back when the swatch is tapped.
     */
    private void initColorButton(View paletteColorButton, int color, int tag) {
        ImageView colorItemImageView = (ImageView) paletteColorButton;
        GradientDrawable circleGradient = (GradientDrawable) colorItemImageView.getBackground();
        circleGradient.setColor(color);

        colorItemImageView.setOnClickListener(this);
        colorItemImageView.setTag(tag);
    }

    /**
     * When a source category exists, adopts its type and shows its parent; if reading the parent
     * throws, the button falls back to None.
     */
    private void setCreateModeForParentCategory() {
        if (categoryToEdit != null) {
            categoryType = categoryToEdit.getType();

            try {
                if (categoryToEdit.getParentCategory() != null) {
                    setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
                }
            } catch (Exception e) {
                setupParentCategoryButtonWithCategory(null);
            }
        }
    }

    /**
     * Fills the form from categoryToEdit, placing the cursor after the name, and shows the saved
     * icon with its saved color index.
     */
    private void setEditModeForCategory() {
        categoryType = categoryToEdit.getType();

        categoryNameTextField.setText(categoryToEdit.getName());
        categoryNameTextField.setSelection(categoryToEdit.getName().length());

        try {
            if (categoryToEdit.getParentCategory() != null) {
                setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
            }
        } catch (Exception e) {
            // A failure reading the parent leaves the button showing None in the gray no-parent
            // color.
            btnCategoryParent.setTextColor(getResources().getColorStateList(R.color.bgd_color_gray130_white));

            setupParentCategoryButtonWithCategory(null);
        }

        categoriesIconsController.setSelectedIconFileName(categoryToEdit.getImageFileName(), categoryToEdit.getColor());
        lastSelectedCategoryColorIndex = categoryToEdit.getColor();
    }

    /**
     * Keeps the button text, its color and selectedParentCategory in step; null means no parent,
     * shown as BTN_NONE in grey130.
     */
    private void setupParentCategoryButtonWithCategory(Category category) {
        if (category != null) {
            btnCategoryParent.setText(category.getName());
        } else {
            btnCategoryParent.setText(R.string.BTN_NONE);
        }

        if (category == null) {
            btnCategoryParent.setTextColor(ContextCompat.getColor(AppDelegate.getContext(), R.color.grey130));
        } else {
            btnCategoryParent.setTextColor(ContextCompat.getColor(AppDelegate.getContext(), R.color.grey85));
        }

        selectedParentCategory = category;
    }

    private void tapDone() {
        tapDoneKeyboard();
        // The name is trimmed before validation and saving, so "  Food " is checked and stored as
        // "Food".
        categoryNameTextField.setText(categoryNameTextField.getText().toString().trim());

        boolean nameAlreadyExist = false;

        // In create mode the name counts as taken when the validator rejects it for the selected
        // parent and the category type.
        if (isEditMode == false && DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType) == false) {
            nameAlreadyExist = true;
        }

        if (isEditMode == true) {
            // In edit mode the name is validated only when it differs from the current name.
            if (categoryNameTextField.getText().toString().equals(categoryToEdit.getName()) == false && DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType) == false) {
                nameAlreadyExist = true;
            }

            Category currentParentCategory = categoryToEdit.getParentCategory();

            // With the parent unchanged, the validator runs again; a conflict it reports for an
            // unchanged name is cleared further down when the names match ignoring case.
            if (currentParentCategory != null && currentParentCategory.equals(selectedParentCategory) == true && nameAlreadyExist == false) {
                nameAlreadyExist = DataValidatorHelper.validateCategoryName(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType) == false;
            }

            // A name that differs only in letter case is accepted if the parent is unchanged or no sibling has exactly that name
            boolean sameParent = false;

            // The parent counts as the same when both are null or both are equal.
            if (selectedParentCategory == null && categoryToEdit.getParentCategory() == null) {
                sameParent = true;
            }
            else if (selectedParentCategory != null && categoryToEdit.getParentCategory() != null && selectedParentCategory.equals(categoryToEdit.getParentCategory()) == true) {
                sameParent = true;
            }

            // A comparison that ignores case in the default locale: renaming "food" to "Food"
            // gives sameName true, and that is accepted when the parent is unchanged or the
            // case-sensitive validator passes.
            boolean sameName = categoryNameTextField.getText().toString().toLowerCase(Locale.getDefault()).equals(categoryToEdit.getName().toLowerCase(Locale.getDefault()));
            if (sameName && (sameParent || DataValidatorHelper.validateCategoryNameCaseSensitive(categoryNameTextField.getText().toString(), selectedParentCategory, categoryType)))
                nameAlreadyExist = false;
        }

        // If the parent category has transactions connected, warn that these transactions will be relocated to the 'Other' subcategory
        boolean hasTransactions = false;

        // Only a chosen parent that already has transactions triggers the relocation prompt below.
        if (selectedParentCategory != null) {
            if (selectedParentCategory.transactionsArray().size() > 0) {
                hasTransactions = true;
            }
        }

        // Show error message if edit mode and parent been set to itself or one of it's successors
        if (isEditMode == true && selectedParentCategory != null && (selectedParentCategory.equals(categoryToEdit) == true || selectedParentCategory.subcategoryOf(categoryToEdit) == true)) {
            // Reached when the chosen parent is the edited category itself or one of its
            // descendants; nothing is saved and only an OK alert is shown.
            String errorMessageFormat = getResources().getString(com.obdetra.libmoneywiz.R.string.ALERT_SELECT_ANOTHER_PARENT_CATEGORY);

            String errorMessage = String.format(errorMessageFormat, categoryToEdit.getName());

                        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                     .setMessage(errorMessage).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
        }

        // Category has transactions and user did not allow transactions relocation
        else if (hasTransactions == true && userAllowTransactionsRelocation == false) {
            // The message is formatted with the parent's name and the localized "Other" name. Both
            // buttons use dialogListener, but only the positive one sets the consent flag and runs
            // tapDone again. Name validation is not reached until that retry.
            String message = String.format(getResources().getString(com.obdetra.libmoneywiz.R.string.ALERT_RELOCATE_CATEGORY_TRANSACTIONS), selectedParentCategory.getName(), getResources().getString(R.string.CATEGORY_NAME_Other));

                        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, dialogListener)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE, dialogListener).show();
        }

        // Create or update the category if the name is valid
        else if (nameAlreadyExist == false && categoryNameTextField.getText().toString().length() > 0) {
            // A local variable that hides the field of the same name.
            Category createdCategory = null;

            if (isEditMode == false) {
                User currentUser = ObdeTraManager.sharedManager().getUser();
                // New categories are created for the current user with the chosen icon, parent,
                // type and palette index.
                createdCategory = ObdeTraManager.sharedManager().createCategoryForUserWithColor(currentUser, categoryNameTextField.getText().toString(), selectedIconFileName, selectedParentCategory, categoryType, lastSelectedCategoryColorIndex);
            } else {
                createdCategory = ObdeTraManager.sharedManager().updateDontChangeOrderCategory(categoryToEdit, categoryNameTextField.getText().toString(), selectedIconFileName, lastSelectedCategoryColorIndex, selectedParentCategory);
            }

            // The parent is read back from the saved category so the budget logic below uses what
            // was actually stored.
            selectedParentCategory = createdCategory.getParentCategory();

            // Stays true when a branch below has already closed the screen through
            // addCreatedCategoryToBudgetAlertView; false means the screen is closed at the end of
            // this block.
            boolean showAlertForBudgetsAsync = true;

            // Add the new category to the budgets that monitor its sibling categories
            if (selectedParentCategory != null) {
                // The siblings of the new category: the parent's subcategories with the new
                // category removed.
                List<Category> parentCategories = selectedParentCategory.subcategriesSortedByDisplayOrder();

                List<Category> categoriesToMonitor = new ArrayList<>();
                categoriesToMonitor.addAll(parentCategories);
                categoriesToMonitor.remove(createdCategory);

                List<Budget> monitoredBudgets = ObdeTraManager.sharedManager().budgetsMonitoredCategories(categoriesToMonitor);

                // When budgets come back for the siblings, each of them also gets the new
                // category, and the screen closes.
                if (monitoredBudgets.size() > 0) {
                    this.createdCategory = createdCategory;
                    budgetsToAddCategoryArray.clear();
                    budgetsToAddCategoryArray.addAll(monitoredBudgets);

                    addCreatedCategoryToBudgetAlertView();
                } else {
                    // Otherwise the parent's own budgets matter only when the new category is now
                    // its only child.
                    List<Category> selectedParentChildCategories = this.selectedParentCategory.getChildCategories();

                    // Example: parent "Car" had no subcategories and "Fuel" is created, so the
                    // child list is [Fuel] with size 1 and its last element is the new category.
                    if (selectedParentChildCategories != null
                            && selectedParentChildCategories.size() == 1
                            && selectedParentChildCategories.get(selectedParentChildCategories.size() - 1).equals(createdCategory))
                    {
                        List<Category> selectedParentCategoryList = new ArrayList<Category>();
                        selectedParentCategoryList.add(selectedParentCategory);

                        List<Budget> monitoredParentCategoryBudgets = ObdeTraManager.sharedManager().budgetsMonitoredCategories(selectedParentCategoryList);

                        if (monitoredParentCategoryBudgets.size() > 0) {
                            this.createdCategory = createdCategory;
                            budgetsToAddCategoryArray.clear();
                            budgetsToAddCategoryArray.addAll(monitoredParentCategoryBudgets);

                            // For each budget that watched the parent, an "Others" child is
                            // created under the parent and added to the budget, and the parent is
                            // removed from that budget. createOthersCategoryInCategory is called
                            // once per budget.
                            for (Budget budgetToUpdate : budgetsToAddCategoryArray) {
                                Category othersChildCategory = ObdeTraManager.sharedManager().createOthersCategoryInCategory(selectedParentCategory);

                                List<Category> categoriesToAddNewCategoryToBudget = new ArrayList<Category>();
                                categoriesToAddNewCategoryToBudget.add(othersChildCategory);

                                ObdeTraManager.sharedManager().updateBudgetAddNewCategoriesToMonitor(budgetToUpdate, categoriesToAddNewCategoryToBudget);
                                ObdeTraManager.sharedManager().updateBudgetRemoveCategoriesToMonitor(budgetToUpdate, Arrays.asList(selectedParentCategory));
                            }

                            // Clearing here means the call below adds nothing and only closes the
                            // screen.
                            this.createdCategory = null;
                            budgetsToAddCategoryArray.clear();

                            addCreatedCategoryToBudgetAlertView();
                        } else {
                            showAlertForBudgetsAsync = false;
                        }
                    } else {
                        showAlertForBudgetsAsync = false;
                    }
                }
            } else {
                showAlertForBudgetsAsync = false;
            }

            // No budget branch closed the screen, so the keyboard is hidden and the screen closes
            // here.
            if (!showAlertForBudgetsAsync) {
                tapDoneKeyboard();

                // Return to app or open another activity
                getActivity().onBackPressed();
            }

            // Show alert that category name can't be empty
        } else if (categoryNameTextField.getText().toString().length() <= 0) {
                    // Reached only when the trimmed name is empty; keeping the dialog in the field
                    // lets its OK button highlight the name field.
                    dataValidationAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SELECT_CATEGORY_NAME)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, dialogListener).show();

            // Show alert that category with same name exist
        } else if (nameAlreadyExist == true) {
                    // The name conflicts under the chosen parent; OK also highlights the name
                    // field.
                    dataValidationAlertView = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CATEGORY_WITH_SAME_NAME_EXIST)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, dialogListener).show();
        }

        // Consent to relocation is single-use and reset whatever branch ran.
        userAllowTransactionsRelocation = false;
    }

    /**
     * Hides the soft keyboard using the name field's window token; it is called before opening the
     * picker and when saving.
     */
    private void tapDoneKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(categoryNameTextField.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker reports an "action": "optionalValueDidSelected" is the "No parent" option and
        // clears the parent, while "categoryDidSelected" carries the chosen category.
        // isPerformingTask is reset on both OK and cancel so the parent button works again.
        if (requestCode == ACTIVITY_RESULT_PICK_CATEGORIES) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("action") == true) {
                    if (data.getStringExtra("action").equals("optionalValueDidSelected") == true) {

                        selectedParentCategory = null;
                        setupParentCategoryButtonWithCategory(null);

                    } else if (data.getStringExtra("action").equals("categoryDidSelected") == true) {

                        // The chosen category arrives as a serialized extra.
                        Category category = (Category) data.getSerializableExtra("category");
                        selectedParentCategory = category;
                        setupParentCategoryButtonWithCategory(category);
                    }
                }

                isPerformingTask = false;

            } else {
                // Do nothing.
                isPerformingTask = false;
            }

            // id didn't match any existing constant, letting parent handle the result
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // CategoriesIconsControllerListener

    @Override
    public void onCategoryIconDidSelected(String iconName) {
        // The icons controller reports the picked icon; the color index is tracked separately
        // through the palette swatches.
        selectedIconFileName = iconName;
    }

    // onClickListener

    @Override
    public void onClick(View view) {
        if (view == btnCategoryParent) {
            // isPerformingTask blocks a second picker from opening until onActivityResult clears
            // it.
            if (isPerformingTask == true) {
                return;
            }

            isPerformingTask = true;

            tapDoneKeyboard();

            Bundle data = new Bundle();
            // Limits the picker to this category type, allows parent categories to be selected and
            // titles it with the parent label plus "...".
            data.putInt("categoryTypeMask", categoryType);
            data.putBoolean("isParentCategoriesSelectable", true);
            data.putString("lblTitle", String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_PARENT_SUBCATEGORY)));

            // Parallel lists: the single "No parent" label maps to a null value, and choosing it
            // comes back as optionalValueDidSelected.
            ArrayList<Object> optionalLabelsArray = new ArrayList<Object>();
            optionalLabelsArray.add(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NO_PARENT));
            data.putSerializable("optionalLabels", optionalLabelsArray);

            ArrayList<Object> optionalValuesArray = new ArrayList<Object>();
            optionalValuesArray.add(null);
            data.putSerializable("optionalValues", optionalValuesArray);

            Intent intent = new Intent(getContext(), SelectCategoriesFlatFragment.class);
            intent.putExtras(data);
            // The result returns to onActivityResult under ACTIVITY_RESULT_PICK_CATEGORIES.
            startFragmentForResult(intent, ACTIVITY_RESULT_PICK_CATEGORIES);

        } else if (view == doneButton) {
            tapDone();
        } else if (view == btnBack) {
            getActivity().onBackPressed();
        } else {
            // Any other clicked view is taken to be a palette swatch whose tag holds its index; an
            // index outside the palette is ignored, and a valid one recolors the current icon.
            int colorIndex = (Integer) view.getTag();
            int[] _colors = getResources().getIntArray(R.array.category_palette_colors);
            if (colorIndex >= 0 && colorIndex < _colors.length) {
                categoriesIconsController.setSelectedIconFileName(selectedIconFileName, colorIndex);
                lastSelectedCategoryColorIndex = colorIndex;
            }
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters: the name field and icons controller must be assigned before
        // setEditModeForCategory and setCreateModeForParentCategory use them.
        super.onViewCreated(view, savedInstanceState);

        screenName = "Settings / Categories / Create Category";

        // Done button
        doneButton = (ImageButton) view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);

        btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // Category icons controller
        categoriesIconsController = (CategoriesIconsController) view.findViewById(R.id.iconsController);

        categoriesIconsController.setShowBackgroundCircle(true);
        categoriesIconsController.setCategoriesIconsControllerListener(this);

        // Category parent button
        btnCategoryParent = (Button) view.findViewById(R.id.btnCategoryParent);
        btnCategoryParent.setOnClickListener(this);

        categoryNameTextField = (EditText) view.findViewById(R.id.categoryNameTextField);
        // Enter runs tapDone only on key down, but both the down and up events are consumed so the
        // field never receives the key.
        categoryNameTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean keyHandled = false;

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        tapDone();
                    }

                    keyHandled = true;
                }

                return keyHandled;
            }
        });

        // Show the icon and color pickers only if the user uses category icons in forms
        if (ObdeTraManager.sharedManager().getUser().getAppSettings().useCategoryIconInForm()) {
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.viewContent);
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.viewContent);
            relativeLayout.setVisibility(View.GONE);

            // With icons in forms turned off, the color row is hidden along with the icon content.
            view.findViewById(R.id.viewCategoryColor).setVisibility(View.GONE);
            view.findViewById(R.id.viewContent).setVisibility(View.GONE);
        }

        // Created before any tapDone call can show a dialog that uses it.
        dialogListener = new DialogListener();

        // Configure view
        Bundle data = getArguments();

        // getArguments must return a bundle; a missing flag reads as create mode and a missing
        // type reads as 0.
        isEditMode = data.getBoolean(EXTRA_IS_EDIT_MODE);

        categoryToEdit = (Category) data.getSerializable(EXTRA_CATEGORY_TO_EDIT);
        categoryType = data.getInt(EXTRA_CATEGORY_TYPE);

        // Income categories switch the icons controller to its income mode.
        if (categoryType == Category.CategoryTypeEnum.CategoryTypeIncomes) {
            categoriesIconsController.setIsIncome(true);
        }

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(data.getString(EXTRA_LBL_TITLE));

        // Edit mode fills the form, then sets the parent again when the category has a parent id.
        if (isEditMode == true) {
            setEditModeForCategory();

            if (categoryToEdit.getParentId() != null) {
                setupParentCategoryButtonWithCategory(categoryToEdit.getParentCategory());
                selectedParentCategory = categoryToEdit.getParentCategory();
            }
        } else {
            // In create mode a supplied category becomes the preselected parent; the button then
            // shows that category itself, replacing the parent shown by
            // setCreateModeForParentCategory.
            setCreateModeForParentCategory();

            if (categoryToEdit != null) {
                setupParentCategoryButtonWithCategory(categoryToEdit);
                selectedParentCategory = categoryToEdit;
            }
        }

        // In either mode a supplied category provides the starting icon and color; without one,
        // the controller's current icon and color are used.
        if (categoryToEdit != null) {
            selectedIconFileName = categoryToEdit.getImageFileName();

            categoriesIconsController.setSelectedIconFileName(selectedIconFileName, categoryToEdit.getColor());
            lastSelectedCategoryColorIndex = categoryToEdit.getColor();
        } else {
            selectedIconFileName = categoriesIconsController.getSelectedIconFileName();
            lastSelectedCategoryColorIndex = categoriesIconsController.getSelectedIconColor();
        }

        // Colors and swatch ids are matched by position, and each position becomes the swatch's
        // tag; the id array needs at least as many entries as the color array.
        int[] colors = getResources().getIntArray(R.array.category_palette_colors);
        TypedArray buttonIds = getResources().obtainTypedArray(R.array.category_palette_buttons);

        for(int i = 0; i < colors.length; i++){
            initColorButton(view.findViewById(buttonIds.getResourceId(i,-1)), colors[i], i);
        }
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment framework attaches it.
        return inflater.inflate(R.layout.layout_create_category_settings_activity, container, false);
    }

    /**
     * Shared by the two validation alerts and the relocation prompt; only the alert saved in
     * dataValidationAlertView is recognized by identity, and any other dialog falls to the
     * relocation handling.
     */
    private class DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (dialog == dataValidationAlertView) {
                // Any button on the validation alert marks the name field as invalid.
                DataValidatorHelper.highlightInvalidDataView(categoryNameTextField);
            } else {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Confirms relocation and retries the save; tapDone then skips the relocation
                    // prompt and moves on to name validation.
                    userAllowTransactionsRelocation = true;

                    tapDone();
                }
            }
        }
    }
}
