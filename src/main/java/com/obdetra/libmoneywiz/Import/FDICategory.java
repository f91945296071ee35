/*
 * Represents an imported category as a node in a tree, with a short name, a full name, an expense
 * flag, a parent link, a child list and the app Category it is paired with. Equality looks only at
 * the full name and the expense flag. arrayContainsObject therefore finds a node by those two
 * values whatever its name, parent or children, while comparatorByName orders nodes by short name
 * instead.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FDICategory
{
    public final static class FDICategoryMeaningEnum
    {
        public static final int FDICategoryMeaningCategoryName = 0,
        FDICategoryMeaningCategoryCode = 1,
        FDICategoryMeaningCustomerCategoryCode = 2;
    }
	
	public String name;
    public String fullName;
    public boolean isExpense;
    public FDICategory parentCategory;
    public ArrayList<FDICategory> childCategories;

    public Category associatedCategory;
	
	public String getFullName()
	{
		return fullName;
	}

    public void setName(String name) {
        this.name = name;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setExpense(boolean isExpense) {
        this.isExpense = isExpense;
    }

    public void setParentCategory(FDICategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public void setChildCategories(ArrayList<FDICategory> childCategories) {
        this.childCategories = childCategories;
    }

    public String getName() {
        return name;
    }

    public boolean isExpense() {
        return isExpense;
    }

    public FDICategory getParentCategory() {
        return parentCategory;
    }

    public ArrayList<FDICategory> getChildCategories() {
        return childCategories;
    }

    public FDICategory()
	{
		// The child list starts empty rather than null, so toString and callers can use it on a
		// new node without a check.
		childCategories = new ArrayList<FDICategory>();
	}
	
	/**
	 * Counts ancestors by following parent links until null. A root gives 0, and in the chain root
	 * > A > B, B gives 2.
	 */
	public int parentsCount()
	{
		int outcount = 0;
		FDICategory walker = parentCategory;
		
		do
		{
			if (walker == null)
			{
				break;
			}
			++outcount;
			walker = walker.parentCategory;
		} while (true);
		
		return outcount;
	}
	
	/**
	 * Returns the index of the first element that is equal to the candidate under equals. It
	 * returns -1 when either argument is null or when nothing matches.
	 */
	public static int arrayContainsObject(List<FDICategory> inArray, FDICategory candidate)
	{
		if (inArray != null && candidate != null)
		{
            for (int i = 0; i < inArray.size(); ++i)
            {
                if (inArray.get(i).equals(candidate))
                    return i;
            }
		}
		
		return -1;
	}

    @Override
    public boolean equals(final Object o) {

        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof FDICategory)) {
            return false;
        }

        final FDICategory other = (FDICategory) o;
        return ObdeTraManager.safeEquals(other.fullName, this.fullName) && other.isExpense == this.isExpense;
    }

    @Override
    public String toString() {
        // The parent is formatted through its own toString, so the text includes the whole chain
        // of ancestors up to the root.
        return String.format("FullName: %s; isExpense: %b; parentCategory: %s; childCategories: %d", this.fullName, this.isExpense, this.parentCategory, this.childCategories.size());
    }

    public static final Comparator<FDICategory> comparatorByName = new Comparator<FDICategory>() {
        @Override
        public int compare(FDICategory lhs, FDICategory rhs) {
            // Orders by short name, ignoring case. Both names must be non-null, because
            // compareToIgnoreCase is called on one of them and given the other.
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };
}
