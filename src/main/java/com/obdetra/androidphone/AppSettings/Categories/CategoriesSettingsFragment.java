/*
 * Shows the category settings screen, where a two-tab bar switches a CategoriesTableViewController
 * between expense and income categories and the controller's callbacks open the create, edit or
 * delete-and-merge screens. onViewCreated builds the views and attaches the controller in editing
 * mode with this fragment as its listener. It then selects the tab and loads data for the stored
 * type. The categoryType field is shared state: tab changes write it through setCategoryType, and
 * it is passed on as an extra when creating or removing a category. The controller must exist
 * before setCategoryType runs, since that method reloads through it.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

public class CategoriesSettingsFragment extends MainScreenFragment implements View.OnClickListener, CategoriesTableViewController.CategoriesTableViewControllerListener{

    private Button btnBack;
    private RelativeLayout categoriesTableFrameView;
    private View btnNewCategory;
    private CategoriesTableViewController categoriesController;
    private TabLayout tablayout;
    /**
     * -1 matches neither type, so the first onViewCreated falls back to expenses, and
     * setCategoryType compares against this value to skip redundant reloads.
     */
    private int categoryType = -1;

    private void setCategoryType(int categoryType) {
        setCategoryType(categoryType, false);
    }
    
    
    /**
     * Stores the type, hands it to the controller and reloads both its data and its table. Without
     * force, choosing the type already shown does nothing, so repeated tab events cause no reload.
     */
    private void setCategoryType(int categoryType, boolean force)
    {
        if(this.categoryType == categoryType && !force)
        {
            return;
        }
        this.categoryType = categoryType;
        categoriesController.setCategoryType(categoryType);
        categoriesController.reloadData();
        categoriesController.reloadTableData();
    }
    
    private void tapCreateCategory()
    {
        //###############################
        //#### Create a new category ####
        //###############################
            Bundle bundle = new Bundle();
            {
                bundle.putBoolean("isEditMode", false);
                bundle.putInt("categoryType", categoryType);
                // Any type other than expenses gets the income title.
                if(categoryType == Category.CategoryTypeEnum.CategoryTypeExpenses)
                {
                    bundle.putString("lblTitle", getString(R.string.SETTINGS_TITLE_NEW_EXPENSE_CATEGORY));
                } else
                {
                    bundle.putString("lblTitle", getString(R.string.SETTINGS_TITLE_NEW_INCOME_CATEGORY));
                }
            }
            // The create screen gets isEditMode false and the current type, so a new category is
            // made for the tab currently shown.
            Intent intent = new Intent(getContext(), CategoryCreateSettingsFragment.class); 
            intent.putExtras(bundle);
            startFragment(intent);
    }
    
    
    private void tapEditCategory(Category category)
    {
        //####################################
        //#### Edit the selected category ####
        //####################################
        if(category!=null)
        {
            Bundle bundle = new Bundle();
            {
                bundle.putBoolean("isEditMode", true);
                bundle.putSerializable("categoryToEdit", category);
                bundle.putString("lblTitle", getString(R.string.BTN_EDIT));
            }
            Intent intent = new Intent(getContext(), CategoryCreateSettingsFragment.class); 
            intent.putExtras(bundle);
            startFragment(intent);
        } else
        {
            // A null selection opens no screen; the user only sees a dismissible alert.
            new AlertDialog.Builder(getContext()).setMessage(R.string.ALERT_SELECT_CATEGORY_TO_EDIT).setPositiveButton(R.string.BTN_DISMISS, null).show();
        }
    }

    @Override
    public void categoryDidSelectedForRemove(Category category) {
        Intent intent = new Intent(getContext(),CategoryDeleteAndMergeSettingsFragment.class);
        intent.putExtra("categoryForRemove", category);
        // The current tab's type is sent along with the category being removed.
        intent.putExtra("categoryTypeForRemove", categoryType);
        startFragment(intent);
    }

    @Override
    public void onCategoryDidSelected(Category category) {
        // Selecting a row always takes the edit path, which also handles a null category.
        tapEditCategory(category);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against the stored fields, and clicks from any other view
        // are ignored.
        if(v==btnNewCategory)
        {
            tapCreateCategory();
        } else if(v==btnBack)
        {
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_categories_settings_activity,container, false);
    }
    
    @Override
    public void onDestroy() {
        // The controller and this fragment are both unregistered from ObdeTraManager before the
        // superclass tears down the fragment.
        ObdeTraManager.removeObserver(categoriesController);
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenName = "Settings / Categories";
        btnBack = (Button)view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        btnBack.setOnClickListener(this);
        tablayout = (TabLayout) view.findViewById(com.brivivik.androidphone_free.R.id.tabLayout);
        // This tab is selected before the listener is attached, so the selection fires no callback
        // and cannot reach setCategoryType while categoriesController is still null.
        tablayout.getTabAt(0).select();
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tab 0 lists expense categories (type 1), tab 1 income categories (type 2)
                if(tab.getPosition() == 0) {
                    setCategoryType(Category.CategoryTypeEnum.CategoryTypeExpenses);
                } else if(tab.getPosition() == 1) {
                    setCategoryType(Category.CategoryTypeEnum.CategoryTypeIncomes);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        btnNewCategory = view.findViewById(com.brivivik.androidphone_free.R.id.btnNewCategory);
        btnNewCategory.setOnClickListener(this);
        
        categoriesTableFrameView = (RelativeLayout)view.findViewById(com.brivivik.androidphone_free.R.id.categoriesTableFrameView);
        {
            categoriesController = new CategoriesTableViewController(getContext());
            // Editing mode and the listener are set before the controller is added to the frame
            // and loaded.
            categoriesController.setEditing(true);
            categoriesController.setCategoriesTableViewControllerListener(this);
        }
        categoriesTableFrameView.addView(categoriesController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // For expenses or -1, tab 0 is already selected, so TabLayout reports a reselection, which
        // is ignored. For incomes, onTabSelected sets the type already stored, which
        // setCategoryType skips.
        tablayout.getTabAt(categoryType==Category.CategoryTypeEnum.CategoryTypeIncomes?1:0).select();
        // Because of the cases above, this forced call is what fills the table each time the view
        // is created; -1 is mapped to expenses to match tab 0.
        setCategoryType(categoryType==Category.CategoryTypeEnum.CategoryTypeIncomes?Category.CategoryTypeEnum.CategoryTypeIncomes:Category.CategoryTypeEnum.CategoryTypeExpenses, true);
    }
}
