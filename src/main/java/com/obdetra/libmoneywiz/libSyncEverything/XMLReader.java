/*
 * Turns XML into nested HashMaps and back again, so synced object markup can be merged and pruned.
 * A SAX pass pushes a new map onto dictionaryStack for each element. Attributes become String
 * entries, the trailing text goes under "text", and a repeated child name becomes an ArrayList of
 * maps. stringForXMLDictionary writes such a tree back as markup, applyDiffXML merges the
 * "objectData" maps of two documents, removeNodesFromDict prunes nodes by the value of one key,
 * and objectForPathFromDict reads one value along a path. A parse failure is reported by writing
 * "0" into a StringBuilder the caller supplies and returning null.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import android.util.Log;

import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLReader {
    
    /**
     * Map key that holds an element's text; it is skipped when attributes are written.
     */
    private static final String kXMLReaderTextNodeKey = "text";

    /**
     * Collects character data for the element being parsed; it is reset at each start tag.
     */
    private StringBuilder textInProgress;
    /**
     * Replaced by the caller's buffer in the constructor; the value "0" marks a parse failure.
     */
    StringBuilder errorPointer = new StringBuilder("");

    /**
     * Open elements with the innermost last; index 0 is the root map that objectWithData returns.
     */
    private ArrayList<Object> dictionaryStack = new ArrayList<Object>();


    public XMLReader(StringBuilder errorPointer) {

        this.errorPointer = errorPointer;
    }

    /*helpers*/

    public static String applyDiffXML(String parentXML, String childXML) {

        return applyDiffXML(parentXML, childXML, null, null);
    }

    /**
     * Merges at the top level of "objectData" only. Parent entries override child entries with the
     * same key, and the rest of the child is kept; for example, parent {a:X} and child {a:Y, b:Z}
     * give {a:X, b:Z}. When a nodeKey and values are given, matching nodes are then pruned from
     * the result. Returns null when either string fails to parse.
     */
    public static String applyDiffXML(String parentXML, String childXML, String nodeKey, List<String> nodeKeyValues) {
        // null - parse error

        StringBuilder error = new StringBuilder("");

        HashMap<String, Object> parentNode = dictionaryForXMLString(parentXML, error);
        // Both parses share one buffer, so the check looks for the "0" marker rather than for any
        // content.
        if (error.toString().equals("0")) {
            // parse error
            return null;
        }
        HashMap<String, Object> childNode = dictionaryForXMLString(childXML, error);
        if (error.toString().equals("0")) {
            // parse error
            return null;
        }

        HashMap<String, Object> parentContent = (HashMap<String, Object>) parentNode.get("objectData");
        // A shallow clone: putting keys into the copy does not change the child tree's map, but
        // nested maps stay shared.
        HashMap<String, Object> childContent = (HashMap<String, Object>) ((HashMap<String, Object>) childNode.get("objectData")).clone();

        for (String key : parentContent.keySet()) {

            childContent.put(key, parentContent.get(key));
        }

        if (nodeKey != null && nodeKeyValues != null) {
            childContent = removeNodesFromDict(childContent, nodeKey, nodeKeyValues, true);
        }

        HashMap<String, Object> mergedXML = new HashMap<String, Object>();
        mergedXML.put("objectData", childContent);

        return stringForXMLDictionary(mergedXML);
    }

    /**
     * Builds " key='value'" for each String entry except text, with the value escaped by
     * SyncURLHelper.addXMLSpecialChars. Maps and lists are skipped because they become child
     * elements. Attribute order follows HashMap iteration.
     */
    public static String attributesStringForXMLDictionary(HashMap<String, Object> dict) {

        StringBuilder attribsStringBuilder = new StringBuilder();

        for (String key : dict.keySet()) {

            Object value = dict.get(key);

            if ( value instanceof String && ( ! key.equals(kXMLReaderTextNodeKey) ) ) {

                attribsStringBuilder.append(" " + key + "=" + "'" + SyncURLHelper.addXMLSpecialChars((String) value) + "'");

            }

        }

        return attribsStringBuilder.toString();
    }

    public static HashMap<String, Object> dictionaryForXMLData(byte[] XMLData, StringBuilder error) {

        return new XMLReader(error).objectWithData(XMLData);
    }

    /**
     * Encodes as UTF-8 before parsing. If that encoding is unsupported, returns null without
     * touching error.
     */
    public static HashMap<String, Object> dictionaryForXMLString(String XMLString, StringBuilder error) {

        byte[] XMLData = null;
        try {
            XMLData = XMLString.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

            return null;
        }

        return dictionaryForXMLData(XMLData, error);
    }


    /**
     * Walks the map one path piece at a time, matching the first piece against the keys and
     * recursing on the rest. For example, path "objectData.account" with key "id" finds the
     * objectData map, recurses with "account", and returns that map's "id" attribute. Returns ""
     * when a piece has no match or leads to something other than a map.
     */
    public static String objectForPathFromDict(HashMap<String, Object> currentDict, String path, String key) {

        String[] pathPieces = StringsHelper.customSplitFromString(path, ".");

        try {

            String firstPathComponent = pathPieces[0];

            for (String currentKey : currentDict.keySet()) {

                Object currentObject = currentDict.get(currentKey); //object

                if (currentKey.equals(firstPathComponent)) {

                    // At the last piece, a map gives its entry under key (null if absent), a
                    // String or Number gives its own text, and anything else gives "".
                    if (pathPieces.length == 1) {

                        if (currentObject instanceof HashMap) {

                            if (((HashMap<String, Object>) currentObject).get(key) instanceof StringBuilder) {

                                return ((StringBuilder) ((HashMap<String, Object>) currentObject).get(key)).toString();

                            } else {

                                return (String) ((HashMap<String, Object>) currentObject).get(key);
                            }

                        } else if (currentObject instanceof String) {

                            return (String) currentObject;

                        } else if (currentObject instanceof Number) {

                            return ""+(Number) currentObject;
                        }

                        return "";

                    } else if (pathPieces.length > 1) {

                        if (currentObject instanceof HashMap) {

                            String remainingPath = "";
                            // Rejoins the pieces after the first with dots, so "a.b.c" becomes
                            // "b.c" for the recursive call.
                            for (int i = 1; i < pathPieces.length; i++) { // skip first

                                remainingPath += pathPieces[i];
                                if (i < (pathPieces.length - 1)) {

                                    remainingPath += ".";
                                }
                            }

                            return objectForPathFromDict((HashMap<String, Object>) currentObject, remainingPath, key);
                        }
                    }

                    return "";
                }
            }

        } catch (Exception exception) {

            // A ClassCastException, for example when the entry under key is a child map, ends here
            // as "".
            return "";
        }

        return "";
    }

    /**
     * Builds new maps and lists instead of editing the input. For example, with nodeKeyValues
     * ["42"], {item:[{id:"42"},{id:"7"}]} becomes {item:[{id:"7"}]}. A missing nodeKey value never
     * matches.
     */
    public static HashMap<String, Object> removeNodesFromDict(HashMap<String, Object> dict, String nodeKey, List<String> nodeKeyValues, boolean isTopNode) {

        HashMap<String, Object> mutableDict = new HashMap<String, Object>();

        // The top node is never removed. Below it, a map whose nodeKey value is listed comes back
        // empty, and its caller then drops it.
        if ( (isTopNode == false) && ( nodeKeyValues.contains( ((String) dict.get(nodeKey))) ) ) {

            return mutableDict;
        }

        for (String key : dict.keySet()) {

            Object value = dict.get(key);

            if (value instanceof HashMap) {

                HashMap<String, Object> mutableChildDict = removeNodesFromDict( ((HashMap<String, Object>) value), nodeKey, nodeKeyValues, false );

                // Maps emptied by pruning are dropped here, and so are child maps that were empty
                // to begin with.
                if ( (mutableChildDict != null) && (mutableChildDict.size() > 0) ) {

                    mutableDict.put(key, mutableChildDict);
                }

            } else if (value instanceof ArrayList) {

                ArrayList<HashMap<String, Object>> mutableArray = new ArrayList<HashMap<String, Object>>();

                for (HashMap<String, Object> childDict : ((ArrayList<HashMap<String, Object>>) value)) {

                    HashMap<String, Object> mutableChildDict = removeNodesFromDict( childDict, nodeKey, nodeKeyValues, false );

                    if ( (mutableChildDict != null) && (mutableChildDict.size() > 0) ) {

                        mutableArray.add( mutableChildDict );
                    }
                }

                // A list whose items were all removed disappears instead of staying as an empty
                // list.
                if (mutableArray.size() > 0) {

                    mutableDict.put(key, mutableArray);
                }

            } else {

                // Strings, meaning attributes and text, are copied unchanged.
                mutableDict.put(key, value);
            }
        }

        return mutableDict;
    }

    /**
     * Serialises the result of dictionaryForXML* back to markup. String entries of this map are
     * not emitted here, because they are written as attributes by the enclosing element. Text is
     * written after the children, for list items too.
     */
    public static String stringForXMLDictionary(HashMap<String, Object> dict) {

        StringBuilder xmlDictionaryStringBuilder = new StringBuilder();

        // Keys come out in HashMap order, so element order may differ from the parsed input. For
        // example, {a:{b:{}}} becomes "<a ><b ></b></a>".
        for (String key : dict.keySet()) {

            Object currentObject = dict.get(key); //object

            if (currentObject instanceof HashMap) {

                HashMap<String, Object> objectDict = (HashMap<String, Object>) currentObject;

                String xmlDictionaryAttribs = attributesStringForXMLDictionary(objectDict);

                String xmlDictionaryData = stringForXMLDictionary(objectDict);

                String textData = (String) objectDict.get(kXMLReaderTextNodeKey);
                if (textData == null) {

                    textData = "";

                } else {

                    textData = SyncURLHelper.addXMLSpecialChars(textData);
                }

                xmlDictionaryStringBuilder.append("<" + key + " " + xmlDictionaryAttribs + ">" + xmlDictionaryData + textData + "</" + key + ">");


            } else if (currentObject instanceof ArrayList) {

                // Writes each list item as a separate element with the same name, which undoes the
                // grouping that startElement makes for repeated siblings.
                ArrayList<HashMap<String, Object>> objectArray = (ArrayList<HashMap<String, Object>>) currentObject;

                for (HashMap<String, Object> objectDict : objectArray) {

                    String textData = (String) objectDict.get(kXMLReaderTextNodeKey);
                    textData = (textData == null) ? "" : SyncURLHelper.addXMLSpecialChars(textData);

                    xmlDictionaryStringBuilder.append("<" + key + " " + attributesStringForXMLDictionary(objectDict) + ">" + stringForXMLDictionary(objectDict) + textData + "</" + key + ">");
                }
            }
        }

        return xmlDictionaryStringBuilder.toString();
    }

    /**
     * Parses with no content handler, only to see whether the parser throws. The string is
     * converted with the platform default charset, not the UTF-8 used by dictionaryForXMLString.
     */
    public static boolean validateXMLString(String XMLString, StringBuilder error) {

        boolean ok = true;

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            org.xml.sax.XMLReader xr = sp.getXMLReader();
            // external entities are never resolved
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            xr.parse(new InputSource(new java.io.ByteArrayInputStream(XMLString.getBytes())));

        } catch (Exception e) {

            ok = false;
        }

        return ok;
    }

    /**
     * Parse state is kept in fields, so one reader must not parse two documents at once. Returns
     * the root map, whose entry is the document element under its name: "<objectData id='1'/>"
     * gives {objectData:{id:"1"}}. On any failure it returns null with the error buffer set to
     * "0".
     */
    public HashMap<String, Object> objectWithData(byte[] data) {

        textInProgress = new StringBuilder();

        boolean ok = true;

        // Clears anything left over from an earlier call on this reader.
        dictionaryStack.removeAll(dictionaryStack);
        dictionaryStack.add(new HashMap<String, Object>()); // root dictionary

        try {

            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            SAXParser saxParser = spfactory.newSAXParser();
            org.xml.sax.XMLReader xmlReader = saxParser.getXMLReader();

            MyXMLHandler xmlHandler = new MyXMLHandler();
            xmlReader.setContentHandler(xmlHandler);
            // external entities are never resolved
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            xmlReader.parse(new InputSource(new ByteArrayInputStream(data)));
        } catch (Exception e) {

            e.printStackTrace();

            // Either branch leaves the buffer holding just "0", even if fatalError had already
            // appended one.
            if (errorPointer.length() == 0) {

                errorPointer.append("0");

            } else {

                errorPointer.delete(0, errorPointer.length());
                errorPointer.append("0");
            }

            // Logs the whole input together with a stack trace.
            Log.e("XMLReader", "Error parsing: " + new String(data), new Exception());

            ok = false;
        }

        if (ok) {

            return (HashMap<String, Object>) dictionaryStack.get(0); // return the root (object)
        }

        return null;
    }

    public class MyXMLHandler extends DefaultHandler {

        Boolean currentElement = false;

        /**
         * SAX may deliver one run of text in several calls, so the pieces are appended.
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {

            textInProgress.append(new String(ch, start, length));
        }

        /**
         * Stores the text gathered since the last tag into the closing element, then pops that
         * element. Because startElement resets the buffer, only text after the last child
         * survives, and whitespace counts too. "<a>x<b/>y</a>" gives a the text "y", and "<a>\n
         * <b/>\n</a>" gives a the text "\n".
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            currentElement = false;

            if (dictionaryStack.size() >= 1) {

                HashMap<String, Object> currentDictionary = (HashMap<String, Object>) dictionaryStack.get(dictionaryStack.size() - 1);

                if (textInProgress.length() > 0) {

                    currentDictionary.put(kXMLReaderTextNodeKey, textInProgress.toString());
                    // A fresh buffer keeps this text from also being given to the parent when the
                    // parent closes.
                    textInProgress = new StringBuilder();
                }

                dictionaryStack.remove(dictionaryStack.size() - 1);
            }
        }

        /**
         * Appends the "0" failure marker to the caller's buffer without throwing.
         */
        @Override
        public void fatalError(SAXParseException e) {

            errorPointer.append("0");
        }

        /**
         * Attributes are stored as String values under their qualified names.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

            currentElement = true;

            HashMap<String, Object> currentDictionary = (HashMap<String, Object>) dictionaryStack.get(dictionaryStack.size() - 1);

            HashMap<String, Object> dictionary = new HashMap<String, Object>();
            for (int i = 0; i < attributes.getLength(); i++) {

                dictionary.put(attributes.getQName(i), attributes.getValue(i));
            }

            // Text seen before this child starts is discarded.
            textInProgress = new StringBuilder();

            Object value = currentDictionary.get(qName);
            // A second sibling with the same name turns the single map into a list holding both,
            // and later siblings are appended. For example, two <item> children give item:
            // [{...},{...}].
            if (value != null) {

                ArrayList<Object> array;
                if (value instanceof ArrayList) {

                    array = (ArrayList<Object>) value;

                } else {

                    array = new ArrayList<Object>();
                    array.add(value); // previous node
                    currentDictionary.put(qName, array); // new array type
                }

                array.add(dictionary); // new node

            } else {

                currentDictionary.put(qName, dictionary); // new simple type
            }

            // Pushed so that nested elements and text attach to this map until its end tag.
            dictionaryStack.add(dictionary);
        }
    }
}
