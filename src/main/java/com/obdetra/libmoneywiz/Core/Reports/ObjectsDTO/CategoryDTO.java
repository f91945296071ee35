/*
 * Serializable holder for one category assignment: the category's name, full name, image name and
 * colors, plus the assignment's category id and amount. Static factories turn assignments into
 * DTOs, and comparatorByAmount sorts them by amount. equals and hashCode let lists and sets treat
 * two DTOs with the same full name and id as one.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CategoryDTO implements Serializable {

    /**
     * Fixed serialization id; serialized copies stay readable only while it is unchanged and the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -6541305331550554723L;

    private String categoryImageName;

    private String  name;

    private String  fullName;

    private int     imageColor;

    private int     imageColorNum;

    private Long    managedObjectID;

    private Number  amount;

    /**
     * Builds one DTO per assignment in list order. An empty list gives an empty list, and a null
     * list or element throws NullPointerException.
     */
    public static List<CategoryDTO> categoriesDTOFromCategoriesAssignments(
            List<CategoryAssigment> categoriesAssignmentsArray) {
        List<CategoryDTO> result = new ArrayList<CategoryDTO>();

        for (CategoryAssigment assig : categoriesAssignmentsArray)
            result.add(CategoryDTO.initWithCategoryAssignment(assig));

        return result;
    }

    /**
     * The id and amount come from the assignment, while the name, full name, image and colors come
     * from its category. An assignment whose category is null throws NullPointerException.
     */
    public static CategoryDTO initWithCategoryAssignment(CategoryAssigment catAssig) {

        CategoryDTO result = new CategoryDTO();
        Category cat = catAssig.getCategory();

        // The id is the assignment's category id, the value that equals and hashCode key on.
        result.setManagedObjectID(catAssig.getCategoryId());
        result.setName(cat.getName());
        result.setFullName(cat.fullName());
        result.setAmount(catAssig.getAmount());
        result.setCategoryImageName(cat.getImageFileName());
        result.setImageColor(catAssig.getCategory().imageColor());
        result.setImageColorNum(catAssig.getCategory().imageColorNum());

        return result;
    }

    public CategoryDTO() {
        super();
    }

    /**
     * Sorts ascending by amount as a double, e.g. 5 before 12. Double.compareTo puts NaN last and
     * -0.0 before 0.0. Both amounts must be non-null or compare throws NullPointerException.
     */
    public static final Comparator<CategoryDTO> comparatorByAmount = new Comparator<CategoryDTO>() {

        @Override
        public int compare(CategoryDTO lhs, CategoryDTO rhs) {
            return Double.valueOf(lhs.getAmount().doubleValue()).compareTo(
                    Double.valueOf(rhs.getAmount().doubleValue()));
        }
    };

    /******************************** Seters ********************************/
    public void setAmount(Number amount) {
        this.amount = amount;
    }

    public void setManagedObjectID(Long managedObjectID) {
        this.managedObjectID = managedObjectID;
    }

    public void setCategoryImageName(String categoryImageName) {
        this.categoryImageName = categoryImageName;
    }

    public void setImageColor(int categoryImageColor) {
        this.imageColor = categoryImageColor;
    }

    public void setImageColorNum(int imageColorNum) {
        this.imageColorNum = imageColorNum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /******************************** Geters ********************************/

    public Long getManagedObjectID() {
        return managedObjectID;
    }

    public String getCategoryImageName() {
        return categoryImageName;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public int getImageColor() {
        return imageColor;
    }

    public int getImageColorNum() {
        return imageColorNum;
    }

    public Number getAmount() {
        return amount;
    }

    /******************************** Overrode Methods ********************************/

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof CategoryDTO))
            return false;
        CategoryDTO other = (CategoryDTO) o;
        // Full name and id must both match through ObdeTraManager.safeEquals; the name, image,
        // colors and amount are ignored.
        return (ObdeTraManager.safeEquals(other.fullName, fullName)) && (ObdeTraManager.safeEquals(other.managedObjectID, managedObjectID));
    }

    @Override
    public int hashCode() {
        final int prime = 131;
        // Hashes only the id, which equals also checks, so DTOs with the same id share a bucket; a
        // null id gives 131.
        return prime + ((managedObjectID == null) ? 0 : managedObjectID.hashCode());
    }
}
