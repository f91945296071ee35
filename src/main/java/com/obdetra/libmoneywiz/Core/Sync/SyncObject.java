/*
 * Base type for objects that are synchronised as XML: each instance carries a random GID, a
 * creation time in milliseconds and a saved snapshot of its XML. saveObjectDataXML stores the
 * current objectDataXML as that snapshot unless a nesting lock counter is raised.
 * diffSavedObjectDataXML later parses both the current XML and the snapshot, keeps only what
 * changed, and turns the result back into XML. The static comparator orders instances by creation
 * time, and the protected helpers turn lists and single values into byte arrays or XML text for
 * subclasses.
 */
package com.obdetra.libmoneywiz.Core.Sync;

import com.obdetra.libmoneywiz.Utils.BytesUtil;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncURLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncObject implements Serializable {

    private static final long serialVersionUID = 5901664660324354149L;

    /**
     * Global identifier, a random UUID string from GIDGenerator until setGID replaces it.
     */
    protected String GID;
    /**
     * Creation time in milliseconds since the epoch; the comparator below sorts by this.
     */
    protected long objectCreationDate;
    /**
     * Snapshot of objectDataXML from the last unlocked save; while it is empty,
     * diffSavedObjectDataXML returns the full XML.
     */
    protected String savedObjectDataXML;
    /**
     * Nesting depth of save locks; saveObjectDataXML leaves the snapshot untouched while this is
     * above zero.
     */
    protected int saveLockCounter;
    /**
     * Starts as SyncObjectsCount, one past the highest type code.
     */
    protected Integer objectXMLDataType;

    /**
     * Sorts ascending by creation time, so an object created at 1000 ms comes before one created
     * at 2000 ms.
     */
    public static final Comparator<SyncObject> comparatorByObjectCreationDate = new Comparator<SyncObject>() {

        @Override
        public int compare(SyncObject o1, SyncObject o2) {
            return Long.valueOf(o1.getObjectCreationDate()).compareTo(o2.getObjectCreationDate());
        }
    };

    /**
     * Integer codes for the kinds of sync object, numbered 0 to 19; SyncObjectsCount equals the
     * number of codes and is what this base class reports from syncObjectType.
     */
    public static class SyncObjectTypeEnum {
        public static final int SyncObjectAccount = 0;
        public static final int SyncObjectTransaction = 1;
        public static final int SyncObjectBudget = 2;
        public static final int SyncObjectScheduledTransaction = 3;
        public static final int SyncObjectReport = 4;
        public static final int SyncObjectReportTransaction = 5;
        public static final int SyncObjectAppSettings = 6;
        public static final int SyncObjectCategory = 7;
        public static final int SyncObjectPayee = 8;
        public static final int SyncObjectSettings = 9;
        public static final int SyncObjectCustomReport = 10;
        public static final int SyncObjectsAccountGroup = 11;
        public static final int SyncObjectCreditCard = 12;
        public static final int SyncObjectsDashboard = 13;
        public static final int SyncObjectsOnlineBank = 14;
        public static final int SyncObjectsOnlineBankUser = 15;
        public static final int SyncObjectsOnlineBankAccount = 16;
        public static final int SyncObjectsPaymentPlan = 17;
        public static final int SyncObjectTag = 18;
        public static final int SyncObjectInvestmentHolding = 19;

        public static final int SyncObjectsCount = 20;

    }

    /**
     * Each new instance gets its own GID and the current time, and the empty snapshot makes the
     * first diff yield the whole XML.
     */
    public SyncObject() {

        GID = GIDGenerator.generateGID();
        objectCreationDate = new Date().getTime();
        savedObjectDataXML = "";
        saveLockCounter = 0;
        objectXMLDataType = new Integer(SyncObjectTypeEnum.SyncObjectsCount);
    }


    /**
     * This and the next three converters only delegate to BytesUtil, which defines the byte
     * layout.
     */
    protected static byte[] convertArrayListToByteArrayOfDouble(ArrayList<Double> values_list) {
        return BytesUtil.convertArrayListToByteArrayOfDouble(values_list);
    }



    protected static byte[] convertArrayListToByteArrayOfString(ArrayList<String> values_list) {
        return BytesUtil.convertArrayListToByteArrayOfString(values_list);
    }

    protected static ArrayList<Double> convertByteArrayToArrayListOfDouble(byte[] values_data) {
        return BytesUtil.convertByteArrayToArrayListOfDouble(values_data);
    }



    protected static ArrayList<String> convertByteArrayToArrayListOfString(byte[] values_data) {
        return BytesUtil.convertByteArrayToArrayListOfString(values_data);
    }


    /**
     * Compares the objectData maps of the current (dict1) and saved (dict2) parsed XML. Only keys
     * in dict1 are visited, so a key present only in the saved data is not reported. objectGID is
     * kept unconditionally, lists and maps are kept whole, and other values are kept when the
     * saved value is missing or not equal. Example: current {objectGID=g, name=B, amount=1}
     * against saved {objectGID=g, name=A, amount=1} gives {objectData={objectGID=g, name=B}}.
     */
    private HashMap<String, Object> diffBetweenDict(HashMap<String, Object> dict1, HashMap<String, Object> dict2) {

        HashMap<String, Object> newDict = new HashMap<String, Object>();

        // {objectData=dict()}
        HashMap<String, Object> oldObjectData = (HashMap<String, Object>) dict2.get("objectData");
        HashMap<String, Object> objectData = (HashMap<String, Object>) dict1.get("objectData");

        for (String key : objectData.keySet()) {

            Object newObject = objectData.get(key);
            Object oldObject = oldObjectData.get(key);

            // Kept even when unchanged, so the diff carries the object's identifier whenever the
            // current data has one.
            if (key.equals("objectGID")) {

                newDict.put(key, newObject);

            } else if ((newObject != null || oldObject != null)
                    && ((newObject instanceof ArrayList)
                    || (newObject instanceof List)
                    || (newObject instanceof HashMap)
                    || (oldObject == null || !oldObject.equals(newObject)))) {

                if (newObject == null) {
                    newDict.put(key, null);
                } else {
                    newDict.put(key, newObject);
                }
            }
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("objectData", newDict);

        return result;
    }

    /**
     * Writes each map in the list as a sibling element named key, so a list of two maps under tag
     * becomes two tag elements in a row; every element must be a HashMap or the cast fails.
     */
    private String xmlFromArray(Object array, String key) {

        ArrayList<HashMap<String, Object>> array_list = (ArrayList<HashMap<String, Object>>) array;
        StringBuilder result = new StringBuilder("");

        for (HashMap<String, Object> arr : array_list) {
            result.append(xmlFromDict(arr, key));
        }

        return result.toString();
    }

    /**
     * Writes one element named key: String entries become escaped single-quoted attributes in the
     * opening tag, then HashMap entries recurse into child elements and list entries into repeated
     * children. Entries of any other type, null included, are left out, so a value the diff set to
     * null does not appear.
     */
    private String xmlFromDict(Object dict, String key) {

        HashMap<String, Object> newDict = (HashMap<String, Object>) dict;
        StringBuilder xml = new StringBuilder("");

        xml.append("<" + key);
        for (String innerKey : newDict.keySet()) {

            Object item = newDict.get(innerKey);
            if (item instanceof String) {
                xml.append(" " + innerKey + "='" + SyncURLHelper.addXMLSpecialChars((String) item) + "'");
            }
        }
        xml.append(">\n");

        for (String innerKey : newDict.keySet()) {

            Object item = newDict.get(innerKey);

            if (item instanceof HashMap) {
                xml.append(xmlFromDict(item, innerKey) + "\n");
            } else if ((item instanceof ArrayList) || (item instanceof List)) {
                xml.append(xmlFromArray(item, innerKey) + "\n");
            }
        }
        xml.append("</" + key + ">\n");

        return xml.toString();
    }

    /**
     * Top-level writer for a diff result: String entries become text elements and HashMap entries
     * become full elements, so {objectData={objectGID=g}} becomes an objectData element with
     * objectGID='g' as its attribute.
     */
    private String xmlFromDict(HashMap<String, Object> dict) {

        // {objectData=dict() }
        StringBuilder xml = new StringBuilder("");
        for (String key : dict.keySet()) {

            Object item = dict.get(key);

            if (item instanceof String) {
                xml.append("<" + key + ">" + SyncURLHelper.addXMLSpecialChars((String) item) + "</" + key + ">");
            } else if (item instanceof HashMap) {
                xml.append(xmlFromDict(item, key) + "\n");
            }
        }

        return xml.toString();
    }

    /**
     * Gives the object a fresh identity and creation time and clears the save lock; the saved
     * snapshot is kept.
     */
    public void awakeFromInsert() {

        GID = GIDGenerator.generateGID();
        objectCreationDate = new Date().getTime();
        saveLockCounter = 0;
    }

    /**
     * Returns the full XML when no snapshot exists, null when either the current or the saved XML
     * fails to parse (XMLReader reports errors by appending to the builder), and otherwise only
     * the changed values as XML.
     */
    public String diffSavedObjectDataXML() {

        String objectDataXML = objectDataXML();
        if (savedObjectDataXML.length() <= 0) return objectDataXML;

        StringBuilder err = new StringBuilder();
        HashMap<String, Object> dict1 = XMLReader.dictionaryForXMLString(objectDataXML, err);
        if (err.length() > 0) return null;

        StringBuilder err1 = new StringBuilder();
        HashMap<String, Object> dict2 = XMLReader.dictionaryForXMLString(savedObjectDataXML, err1);
        if (err1.length() > 0) return null;

        HashMap<String, Object> diffDict = diffBetweenDict(dict1, dict2);

        if (diffDict.size() <= 0) {
            return objectDataXML;
        }

        return xmlFromDict(diffDict);
    }

    public String entityName() {
        return "SyncObject";
    }

    public String getGID() {
        return GID;
    }

    public long getObjectCreationDate() {
        return objectCreationDate;
    }

    public Integer getObjectXMLDataType() {
        return objectXMLDataType;
    }

    public int getSaveLockCounter() {
        return saveLockCounter;
    }

    public String getSavedObjectDataXML() {
        return savedObjectDataXML;
    }

    public boolean isLockedSaveObjectDataXML() {

        if (saveLockCounter > 0) {
            return true;
        }
        return false;
    }

    /**
     * Locks nest: each call needs a matching unlockSaveObjectDataXML before saves take snapshots
     * again.
     */
    public void lockSaveObjectDataXML() {
        saveLockCounter++;
    }

    /**
     * Minimal XML holding only the GID; the save and diff methods both start from whatever this
     * returns.
     */
    public String objectDataXML() {
        return "<objectData objectGID='" + getGID() + "'></objectData>";
    }

    /**
     * While locked, this returns the existing snapshot instead of taking a new one; after two
     * locks and one unlock the counter is 1, so the old snapshot comes back.
     */
    public String saveObjectDataXML() {

        if (isLockedSaveObjectDataXML() == false) {
            savedObjectDataXML = objectDataXML();
        }

        return savedObjectDataXML;
    }

    public String savedObjectDataXML() {
        return savedObjectDataXML;
    }

    public void setGID(final String gid) {
        GID = gid;
    }

    public void setObjectCreationDate(long i) {
        objectCreationDate = i;
    }

    public void setObjectXMLDataType(Integer objectXMLDataType) {
        this.objectXMLDataType = objectXMLDataType;
    }

    public void setSaveLockCounter(int saveLockCounter) {
        this.saveLockCounter = saveLockCounter;
    }

    public void setSavedObjectDataXml(String savedObjectDataXml) {
        savedObjectDataXML = savedObjectDataXml;
    }

    public void setSavedObjectDataXML(String savedObjectDataXml) {
        savedObjectDataXML = savedObjectDataXml;
    }

    public int syncObjectType() {
        return SyncObjectTypeEnum.SyncObjectsCount;
    }

    /**
     * Clamps at zero, so extra unlocks cannot leave a negative count that a later lock would only
     * raise back to zero.
     */
    public void unlockSaveObjectDataXML() {

        saveLockCounter--;
        if (saveLockCounter < 0) {
            saveLockCounter = 0;
        }
    }


    /**
     * Renders each entry as key='value' with a leading space, ready to place inside a tag; a map
     * {a=1} gives a space followed by a='1', and null gives the empty string.
     */
    protected String xmlStringWithAttributesDict(Map<String, String> dict) {
        if (dict == null) {
            return "";
        }

        StringBuilder result = new StringBuilder(dict.size() * 20);
        Iterator<?> it = dict.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            result.append(" " + pairs.getKey() + "='" + pairs.getValue() + "'");
        }
        return result.toString();
    }




    /**
     * Converts a value to sync text by its type: dates through DateHelper, strings with XML
     * escaping, Float widened to double and formatted like Double, Integer in decimal, Boolean as
     * 1 or 0, null as empty, and anything else through toString. For example true gives 1 and 42
     * gives 42.
     */
    protected String xmlValue(Object value) {
        if (value instanceof Date) {

            return DateHelper.dateToSyncString((Date)value);

        } else if (value instanceof String) {

            return URLHelper.addXMLSpecialChars((String)value);

        } else if (value instanceof Double) {

            return NumberHelper.formatDoubleForSync((Double) value);

        } else if (value instanceof Float) {

            return NumberHelper.formatDoubleForSync((double) ((Float)value).floatValue());

        } else if ((value instanceof Integer)) {
            return Integer.toString( (int) value );

        } else if ((value instanceof Boolean)) {
            if ( (Boolean) value) {
                return Integer.toString(1);
            } else {
                return Integer.toString(0);
            }

        }else if (value==null) {
            return "";
        } else {
            return value.toString();
        }
    }






}
