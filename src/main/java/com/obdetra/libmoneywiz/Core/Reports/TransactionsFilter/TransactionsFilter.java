/*
 * Base type for report filters that hold a list of filter parameters and turn a list of
 * transactions into a filtered one. Filters come from three sources: the static factories, Gson
 * JSON, or the XML that xmlString writes. For the XML case, filterFromXmlString reads the class
 * attribute, loads that subclass by reflection and refills its parameter list. The base versions
 * of filterTransactions, userFilterObjectsArray and convertToTransactionsGrouper return null, so
 * isValid is false here and subclasses supply the real selection. Subclasses often pass their
 * result through filterTransactionsFromArray, which drops null entries and void cheques.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Needed for the raw cast of the parsed property list to a list of string-keyed maps in
 * filterFromXmlString.
 */
@SuppressWarnings("unchecked")
public class TransactionsFilter {
	/**
	 * Owner of the accounts and budgets that subclasses look up. The empty factories leave it
	 * null, so it must be set before any subclass filters.
	 */
	protected User user;
	/**
	 * Raw filter parameters in insertion order. After XML parsing they are strings, numbers or
	 * dates; subclasses match its entries against account or budget GIDs with contains.
	 */
	public List<Object> filterObjectsArray = new ArrayList<Object>();
	
	public static TransactionsFilter deserializeObject(String jsonString)
    {
        return new GsonBuilder().create().fromJson(jsonString, TransactionsFilter.class);
    }

    /**
     * Gson needs the concrete type to build a subclass instance, so callers pass the subclass they
     * expect back.
     */
    public static TransactionsFilter deserializeObject(String jsonString, Class<? extends TransactionsFilter> clazz)
    {
        return new GsonBuilder().create().fromJson(jsonString, clazz);
    }

    public static TransactionsFilter filterFromXmlString(String string)
    {
        StringBuilder error = new StringBuilder();
        // A null map or any text written to error counts as a parse failure.
        HashMap<String , Object> filterXmlDict = XMLReader.dictionaryForXMLString(string, error);
        if( filterXmlDict == null || error.length() > 0 )
        {
            Log.e("General 0", "Error: cant parse transactions filter object xml: %@" + string);
            return null;
        }
        // This is the attribute xmlString writes from getSimpleName.
        String filterClassName = XMLReader.objectForPathFromDict(filterXmlDict, "filter", "class");
        Class<? extends TransactionsFilter> filterClass = null;
        TransactionsFilter filter = null;
        try
        {
            // Short class names are resolved inside this package
            if( filterClassName.startsWith("TransactionsFilter") ) filterClassName = "com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter." + filterClassName;
            // The class is loaded without running its static initializers and must be a subclass
            // with a no-argument constructor. Any failure here is logged and leaves filter null.
            Class<?> loadedClass = java.lang.Class.forName(filterClassName, false, TransactionsFilter.class.getClassLoader());
            filterClass = loadedClass.asSubclass(TransactionsFilter.class);
            filter = (TransactionsFilter)filterClass.newInstance();
        }
        catch( Exception e ) {
            Log.e("TransactionsFilter", "could not instantiate class", e);
        }
        
        // Parameters are parsed even when instantiation failed, but then they are dropped and null
        // is returned.
        ArrayList<Object> properties = SyncCommandDTO.propertiesDictsArrayForPath("filter.filterObjects.filterObject",filterXmlDict);
        List<Object> objectsArray = new ArrayList<Object>();
        for( HashMap<String , Object> d : (ArrayList<HashMap<String,Object>> ) (ArrayList) properties )
        {
            String c = (String)d.get("class");
            String v = (String)d.get("value");
            Object obj = null;
            // The date pattern matches the one xmlString writes. Numbers are re-read with
            // NumberHelper.parseDouble, so an Integer parameter does not come back as an Integer.
            // The classes 'string', 'Unknown' and any other keep the raw value text.
            if( c.equals("date") ) obj = DateHelper.dateFromString(v, "yyyy-MM-dd HH:mm:ss Z");
            else if( c.equals("number") ) obj = NumberHelper.parseDouble(v);
            else obj = v;
            // Values that fail to parse come back null and are logged and skipped, so the list can
            // be shorter than the XML.
            if( obj != null ) objectsArray.add(obj);
            else Log.e("General 0", "Error: cant create filter param object. class='" + c + "' value='" + v + "'");
        }
        if( filter != null ) filter.setFilterObjectsArray(objectsArray);
        return filter;
    }

    public static TransactionsFilter transactionFilter()
    {
        return TransactionsFilter.transactionFilterForUser(null, null);
    }

    public static TransactionsFilter transactionFilterForUser(User user)
    {
        return TransactionsFilter.transactionFilterForUser(user, null);
    }

    public static TransactionsFilter transactionFilterForUser(User user , List<?> filterObjects)
    {
        // Elements are copied into a fresh list, so later changes to the caller's list do not
        // reach the filter.
        TransactionsFilter instance = new TransactionsFilter();
        instance.setUser(user);
        instance.setFilterObjectsArray( new ArrayList<Object>());
        if(filterObjects != null) for(Object o : filterObjects) instance.getFilterObjectsArray().add(o);
        return instance;
    }

    public TransactionsGrouper convertToTransactionsGrouper()
    {
        return null;
    }
    
    
    public List<Transaction> filterTransactions()
    {
        return null;
    }
    /**
     * Base pass shared by subclasses. A null input gives an empty list, and null entries and void
     * cheques are dropped while order is kept.
     */
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        List<Transaction> returnArray = new ArrayList<Transaction>();
        if( transactions != null ) for( Transaction t : transactions ) if( t != null && !t.isVoidCheque() ) returnArray.add(t);
        return returnArray;
    }

    public boolean isValid()
    {
        // Valid only when the parameters resolve to at least one object through the subclass's
        // userFilterObjectsArray. GIDs that match nothing do not count.
        List<Object> validObjects = userFilterObjectsArray();
        return validObjects != null && validObjects.size() > 0;
    }

    public List<Object> userFilterObjectsArray()
    {
        return null;
    }

    /**
     * String values are escaped as XML entities so that quotes and '<' parse back.
     */
    public String xmlString()
    {
        StringBuilder buffer = new StringBuilder();
        // The simple class name is written so filterFromXmlString can resolve it back within this
        // package.
        buffer.append(String.format("<filter class='%s'>\n",this.getClass().getSimpleName()));
        buffer.append("<filterObjects>\n");

        for( Object o : filterObjectsArray )
        {
            if( o instanceof String )
            {
                 buffer.append(String.format("<filterObject class='string' value='%s'></filterObject>\n", URLHelper.addXMLSpecialChars((String)o)));
            } else
            if( o instanceof Number || o instanceof Double )
            {
                 // Any Number, such as an Integer, is written as its double value.
                 buffer.append(String.format("<filterObject class='number' value='%s'></filterObject>\n",
                         NumberHelper.formatDoubleForSync(((Number)o).doubleValue())));
            } else {
                // Dates use the same pattern filterFromXmlString parses. Other objects are written
                // with their toString under class 'Unknown' and are read back as plain strings.
                if( o instanceof Date)
                	buffer.append(String.format("<filterObject class='date' value='%s'></filterObject>\n",
                		DateHelper.dateToString((Date)o, "yyyy-MM-dd HH:mm:ss Z")));
                else
                	buffer.append(String.format("<filterObject class='Unknown' value='%s'></filterObject>\n", o));
            }
        }
        buffer.append("</filterObjects>\n");
        buffer.append("</filter>");
        return buffer.toString();
    }

    public String serializeObject()
    {
        // Gson writes the user and filterObjectsArray fields, and deserializeObject reads the same
        // JSON back.
        return new GsonBuilder().create().toJson(this);
    }
	
    //==========================================================================================================
    //Getters / Setters
    //==========================================================================================================

	public List<Object> getFilterObjectsArray() {
		return filterObjectsArray;
	}

	public void setFilterObjectsArray(List<Object> filterObjectsArray) {
		this.filterObjectsArray = filterObjectsArray;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
    //==========================================================================================================

}
