package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import com.obdetra.libmoneywiz.Core.CoreData.Category;

/**
 * A row of the flat categories list: the category and whether its subcategories are shown. Two
 * rows are equal when they are for the same category, so a category is listed only once.
 */
public class ExpandedCategory {

    private Category category;
    private boolean expanded;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandedCategory)) {
            return false;
        }
        Category other = ((ExpandedCategory) o).category;
        // Only the category counts and expanded is ignored, so contains and indexOf find a row
        // whatever its state.
        return category == null ? other == null : category.equals(other);
    }

    @Override
    public int hashCode() {
        // Has to stay in step with equals. Changing the category of a row held in a hash set makes
        // the row unfindable.
        return category == null ? 0 : category.hashCode();
    }
}
