/*
 * Carries one sync command with its object's data as XML, and turns that XML into a tree of maps.
 * parseObjectDataXML repairs the XML text and feeds it to MyXMLHandler. The handler builds the
 * tree in objectDataDict, using dataDictsArray as its stack of open elements. The method then
 * lifts the objectData element's contents to the top. propertiesDictsArrayForPath reads from that
 * tree by dotted path, and releaseParsedObjectDataXML empties it; equality is by objectGID alone,
 * and comparator sorts by order.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SyncCommandDTO implements Serializable
{
	private static final long serialVersionUID = 7058075988971202177L;
	
	public int revision;
	public int order;
	public int commandId;
	public int objectType;
	public String objectGID;
	public int objectDataType;
	public String objectDataXML;
	public Object userData;
	
	public HashMap<String, Object> objectDataDict;
	/**
	 * Stack of maps for the elements still open during a parse; parseObjectDataXML replaces it and
	 * puts objectDataDict at its bottom.
	 */
	public ArrayList<Object> dataDictsArray = new ArrayList<Object>();
	/**
	 * Set true when a parse starts, cleared by any parse failure, and returned by
	 * parseObjectDataXML.
	 */
	public boolean objectDataDictValid = false;
	
	public SyncCommandDTO()
	{
		this.objectDataDict = new HashMap<String, Object>();
	}
	
	public SyncCommandDTO(int _revision, int _order, int _commandId, int _objectType, String _objectGID, int _objectDataType, String _objectDataXML, Object _userData)
	{
		this.objectDataDict = new HashMap<String, Object>();
		
		this.revision = _revision;
		this.order = _order;
		this.commandId = _commandId;
		this.objectType = _objectType;
		this.objectGID = _objectGID;
		this.objectDataType = _objectDataType;
		this.objectDataXML = _objectDataXML;
		this.userData = _userData;
	}
	
	/**
	 * Each element becomes a map of its attribute values; text content is not kept, because
	 * characters is not overridden.
	 */
	public class MyXMLHandler extends DefaultHandler
	{
	    @Override
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	    {
	    	HashMap<String, Object> topElementDict = new HashMap<String, Object>();
	    	
	    	for(int i = 0; i < attributes.getLength(); i++)
	    	{
	    		String key = attributes.getQName(i);
	    		String value = attributes.getValue(i);
	    		
	    		// Undoes the newline placeholder inserted by parseObjectDataXML, which keeps
	    		// newlines in attribute values from being normalized to spaces by the XML parser.
	    		value = value.replace("[backslashnewline]", "\n");
	    		if(value instanceof String)
	    		{
	    			value = SyncURLHelper.replaceXMLSpecialChars(value);
	    		}
	    		topElementDict.put(key, value);
	    	}
	    	
	    	HashMap<String,Object> parentDict = new HashMap<String, Object>();
	    	// The top of the stack is the element that encloses this one.
	    	if(dataDictsArray != null && dataDictsArray.size() > 0)
	    		parentDict = (HashMap<String, Object>) dataDictsArray.get(dataDictsArray.size() - 1);
	    	
	    	// Repeated elements with the same name are collected into a list
	    	Object elementValue = parentDict.get(qName);
	    	// A second element with the same name turns the stored map into a list, and later ones
	    	// are appended; for example, two item children give item = [first, second].
	    	if(elementValue != null)
	    	{
	    		if(elementValue instanceof ArrayList<?>)
	    		{
	    			@SuppressWarnings("unchecked")
					ArrayList<Object> resultDicts = (ArrayList<Object>) elementValue;
	    			resultDicts.add(topElementDict);
	    		}
	    		else if (elementValue instanceof HashMap<?,?>)
	    		{
	    			parentDict.remove(qName);
	    			
	    			ArrayList<Object> resultDicts = new ArrayList<Object>();
	    			resultDicts.add(elementValue);
	    			resultDicts.add(topElementDict);
	    			
	    			parentDict.put(qName, resultDicts);
	    		}
	    	}
	    	else
	    	{
    			parentDict.put(qName, topElementDict);
	    	}
	    	
	    	// Pushed so this element's children attach to it; endElement pops it again.
	    	dataDictsArray.add(topElementDict);
	    }
	    
	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException 
	    {
	    	// Start and end calls pair up, so popping here always leaves the bottom map in place.
	    	dataDictsArray.remove(dataDictsArray.size() - 1);
	    }
	    
	    @Override
	    public void fatalError(SAXParseException e) 
	    {
	    	// Only marks the result invalid; parseObjectDataXML returns this flag.
	    	objectDataDictValid = false;
	    }
	}
	
	/**
	 * Default serialization covers every non-transient field, including the parsed maps and
	 * userData, so userData must be Serializable when the object is written.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException 
	{
		in.defaultReadObject();                 // do basic deserialisation
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException 
	{	
        out.defaultWriteObject(); // do basic serialisation
	}
	
	@Override
	public boolean equals(Object object) 
	{
		if (object == null) return false;
	    if (object == this)
	    	return true;
	    if (!(object instanceof SyncCommandDTO)) 
	    	return false;
	    
	    // Two commands are equal only when both objectGID values are non-null and equal, so two
	    // distinct commands with null GIDs never match.
	    return (((SyncCommandDTO)object).objectGID != null
	    		&& this.objectGID != null
	    		&& ((SyncCommandDTO)object).objectGID.equals(this.objectGID));
	}
	
	/**
	 * Returns true when the XML parsed; the tree ends up in objectDataDict, and objectGID is
	 * overwritten from the parsed objectGID attribute.
	 */
	public boolean parseObjectDataXML()
	{
		// Each parse starts from an empty tree and a valid flag that failures will clear.
		objectDataDict.clear();
	
		objectDataDictValid = true;
		
		// Seeding the stack with objectDataDict makes the root element its child.
		dataDictsArray = new ArrayList<Object>();
		dataDictsArray.add(this.objectDataDict);
		
		try 
		{
			// Newlines become a placeholder that the handler turns back into newlines, and a
			// trailing one is dropped; objectDataXML itself keeps this edited text.
			objectDataXML = objectDataXML.replace("\n", "[backslashnewline]");
			if(objectDataXML.endsWith("[backslashnewline]"))
			{
				objectDataXML = objectDataXML.substring(0, objectDataXML.length() - "[backslashnewline]".length());
			}
			byte[] xmlData = objectDataXML.getBytes("UTF8");
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			
			XMLReader reader = parser.getXMLReader();
			// External entities are never loaded
			reader.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			
			String xml = new String(xmlData);
			xml = StringsHelper.stripNonValidXMLCharacters(xml);
			
			// Inserts a missing space between attributes, e.g. name='A'includeInNetworth='1'
			// becomes name='A' includeInNetworth='1', which the parser accepts.
			xml = xml.replace("\'includeInNetworth=\'", "\' includeInNetworth=\'");
			
			// Move the trailing images block inside objectData
			if(xml.endsWith("</images>"))
			{
				int startIndex = xml.indexOf("<images>");
				int endIndex = xml.indexOf("</images>") + "</images>".length();
				String imagesString = xml.substring(startIndex, endIndex);
				
				
				String xmlWithoutImages = xml.replace(imagesString, "");
				xml = xmlWithoutImages.replace("</objectData>", imagesString + "</objectData>");
			}
			
			
			reader.setContentHandler(new MyXMLHandler());
			
			
			 
			// A parse exception is only logged here; the result then depends on fatalError, and
			// the tree may be partly filled.
			try
			{
				InputStream inputXML = new ByteArrayInputStream(xml.getBytes());
				InputSource readXML = new InputSource (inputXML);
				reader.parse(readXML);
			}
			catch (Exception e)
			{
				Log.e("mwm", "parseObjectDataXML: " + xml );
			}
			
			
			// Lifts the objectData element's attributes and children to the top level, e.g.
			// {objectData: {objectGID: G, name: N}} becomes {objectGID: G, name: N}; without an
			// objectData element, dataData is null, the loop throws and the outer catch returns
			// false.
			HashMap<String, Object> dataData = (HashMap< String, Object>) objectDataDict.get("objectData");
			Set<String> keySet =  dataData.keySet();
			for(String dataDataKey: keySet)
			{
				Object value = dataData.get(dataDataKey);
				
				objectDataDict.put(dataDataKey, value);
			}
			objectDataDict.remove("objectData");
			
			objectGID = (String) objectDataDict.get("objectGID");
		} 
		catch (Exception e)
		{
			Log.e("SyncCommandDTO", "error parsing: " + e, e);
			objectDataDictValid = false;
		}
		
		return objectDataDictValid;
	}
	
	/**
	 * Walks a dotted path of element names down the map tree, e.g. "item" on a flattened tree
	 * returns every item map.
	 */
	public static ArrayList<Object> propertiesDictsArrayForPath(String path, HashMap<String, Object> _target)
	{
		Object target = _target;
		ArrayList<Object> result = new ArrayList<Object>();
		
		
		String[] _parts = StringsHelper.customSplitFromString(path, ".");
		
		for(String key: _parts)
		{
			// Once a key is missing, target stays null for the rest of the path; every segment but
			// the last must name a single element, because a list cannot be cast to a map here.
			if(target != null)
			{
				target = ((HashMap<String, Object>) target).get(key);
			}
		}
		
		// A map gives a one-element list and a list of repeated elements gives all of them;
		// anything else, such as a missing key or an attribute string, gives an empty list.
		if(target instanceof HashMap)
		{
			result.add((HashMap<String, Object>)target);
		}
		else if(target instanceof ArrayList)
		{
			result.addAll((ArrayList<Object>) target);
		}
		
		return result;
	}
	
	public ArrayList<Object> propertiesDictsArrayForPath(String path)
	{
		return propertiesDictsArrayForPath(path, this.objectDataDict);
	}
	
	/**
	 * Only the tree is emptied; objectDataXML stays, so the command can be parsed again.
	 */
	public void releaseParsedObjectDataXML()
	{
		objectDataDict.clear();
	}
	
	@Override
	public String toString()
	{
		return String.format("objectType: %d; objectGID: %s", this.objectType, this.objectGID);
	}
	
	/**
	 * Sorts commands by ascending order, e.g. orders 3, 1, 2 become 1, 2, 3.
	 */
	public static final Comparator<SyncCommandDTO> comparator = new Comparator<SyncCommandDTO>()
	{
		@Override
		public int compare(SyncCommandDTO object1, SyncCommandDTO object2)
		{
			return Integer.valueOf(object1.order).compareTo(Integer.valueOf(object2.order));
		}
	};
}
