/*
 * Serializable record linking a provider's transaction category to an app category name id, parent
 * name id and icon file. OnlineBankService.serviceTransactionsCategoriesMappings fills these from
 * a plist asset.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import java.io.Serializable;

public class OnlineBankTransactionCategoryMapping implements Serializable
{
    private static final long serialVersionUID = -5156763931880209695L;

    /**
     * The plist loader fills these four from the keys categoryIcon, categoryString, categoryParent
     * and categoryCode respectively.
     */
    private String mwCategoryIconFilename;
    private String mwCategoryNameStringId;
    private String mwCategoryParentNameStringId;
    private String serviceCategoryCode;
    /**
     * Never set by the plist loader, so it stays null unless assigned through the setter or copy.
     */
    private String serviceCategoryId;

    /**
     * Overwrites all five fields with the argument's values, including nulls. A null argument
     * throws NullPointerException.
     */
    public void copy(OnlineBankTransactionCategoryMapping mapping)
    {
        setServiceCategoryId(mapping.getServiceCategoryId());
        setServiceCategoryCode(mapping.getServiceCategoryCode());
        setMwCategoryNameStringId(mapping.getMwCategoryNameStringId());
        setMwCategoryParentNameStringId(mapping.getMwCategoryParentNameStringId());
        setMwCategoryIconFilename(mapping.getMwCategoryIconFilename());
    }

    public String getMwCategoryIconFilename()
    {
        return mwCategoryIconFilename;
    }

    public String getMwCategoryNameStringId()
    {
        return mwCategoryNameStringId;
    }

    public String getMwCategoryParentNameStringId()
    {
        return mwCategoryParentNameStringId;
    }

    public String getServiceCategoryCode()
    {
        return serviceCategoryCode;
    }

    public String getServiceCategoryId()
    {
        return serviceCategoryId;
    }

    public void setMwCategoryIconFilename(String mwCategoryIconFilename)
    {
        this.mwCategoryIconFilename = mwCategoryIconFilename;
    }

    public void setMwCategoryNameStringId(String mwCategoryNameStringId)
    {
        this.mwCategoryNameStringId = mwCategoryNameStringId;
    }

    public void setMwCategoryParentNameStringId(String mwCategoryParentNameStringId)
    {
        this.mwCategoryParentNameStringId = mwCategoryParentNameStringId;
    }

    public void setServiceCategoryCode(String serviceCategoryCode)
    {
        this.serviceCategoryCode = serviceCategoryCode;
    }

    public void setServiceCategoryId(String serviceCategoryId)
    {
        this.serviceCategoryId = serviceCategoryId;
    }
}
