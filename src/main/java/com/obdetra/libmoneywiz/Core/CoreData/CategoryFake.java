/*
 * Builds an in-memory placeholder category for uncategorized transactions, with a localized name,
 * the all-categories type and display order 0, and it never reports children.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.ArrayList;
import java.util.List;

public class CategoryFake extends Category
{
  private static final long serialVersionUID = 6335806038300572892L;

public static CategoryFake noneCategory()
  {
    CategoryFake fakeCategory = new CategoryFake();
    
    fakeCategory.setName(ObdeTraManager.sharedManager().LSTR("LBL_UNCAT_TRANSACTIONS"));
    fakeCategory.setType(Category.CategoryTypeEnum.CategoryTypeAll);
    fakeCategory.setDisplayOrder(0);
    return fakeCategory;
  }
  
  @Override
  public List<Category> getChildCategories()
  {
    // A fresh empty list on each call, so the placeholder has no children and callers never share
    // a mutable list.
    return new ArrayList<Category>();
  }
}
