/*
 * Parses a sync update XML response with SAX into parserDict. The result holds the root xml
 * element's attributes, a list of SyncCommandDTO with one command per item element, and the
 * highest RevisionId seen. MyXMLHandlerUpdate fills the current command from the text of its child
 * elements. It works through the parser's shared fields syncCommand, textInProgress and revision.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SyncParser
{
	/**
	 * Cleared by a parse exception or by fatalError; it decides between returning parserDict and
	 * returning null.
	 */
	boolean ret; // if XML parsed OK
	SyncCommandDTO syncCommand;
	ArrayList<SyncCommandDTO> syncCommandsArray;

	HashMap<String, Object> parserDict;
	
	private StringBuilder textInProgress;
	/**
	 * Highest RevisionId so far, and -1 until one parses.
	 */
	int revision = -1;
	
	public SyncParser()
	{
		
	}
	
	public static String SYNC2_PARSER_DICT_KEY_REVISION = "data_revision";
	public static String SYNC_PARSER_DICT_KEY_REVISION = "revision";
	public static String SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY = "commandsArray";
	
	/**
	 * Returns null when parsing fails; otherwise the map holds the root attributes, commandsArray
	 * and data_revision.
	 */
	public  HashMap<String, Object> parseSyncUpdateDataXMLoAuth(byte[] data)
	{
		// Parses the update XML into the commands array and the highest revision
		
		parserDict = new HashMap<String, Object>();
	    
	    ret = true;
	    // Reset on each call, so one parser instance can run again.
	    revision = -1;
	    
	    try 
		{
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
		    
		    reader.setContentHandler(new MyXMLHandlerUpdate());
		    InputStream inputXML = new ByteArrayInputStream(data);
		    InputSource readXML = new InputSource (inputXML);
		    reader.parse(readXML);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			ret = false;
		} 
	    
	    if(ret)
	    {
	    	// Stored as text, and "-1" when no RevisionId parsed.
	    	parserDict.put(SYNC2_PARSER_DICT_KEY_REVISION, revision + "");
	    }
	    
	    return ret ? parserDict : null;
	}
	
	public class MyXMLHandlerUpdate extends DefaultHandler 
	{
		boolean currentElement = false;
		boolean firstData = true;

	    @Override
	    public void fatalError(SAXParseException e) 
	    {
	    	ret = false;
	    };
	    
	    @Override
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	    {
	    	currentElement = true;
	    	// The text buffer restarts at each start tag, so the endElement of a leaf element sees
	    	// exactly its own text.
	    	textInProgress = new StringBuilder();

	    	// The root must be xml, because it creates the command list that item and every
	    	// endElement use.
	    	if(qName.equals("xml"))
	    	{
	    		for(int i = 0; i < attributes.getLength(); i++)
	    		{
	    			String key = attributes.getQName(i);
	        		String value = attributes.getValue(i);
	        		parserDict.put(key, value);
	    		}
	    		
	    		syncCommandsArray = new ArrayList<SyncCommandDTO>();
	    		parserDict.put(SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY, syncCommandsArray);
	    	}
	    	else if(qName.equals("item"))
	    	{
	    		// Added at once, so the following child elements fill this same object.
	    		syncCommand = new SyncCommandDTO();
	    		syncCommandsArray.add(syncCommand);
	    	}
	    }
	    
	    @Override
	    public void characters(char[] ch, int start, int length) throws SAXException 
	    {
	    	textInProgress.append(new String(ch, start, length));
	    }
	    
	    @Override
	    public void endElement(String uri, String localName, String qName) throws SAXException 
	    {
	    	currentElement = false;
	    	
	    	if(qName.equals("RevisionId"))
	    	{
	    		// An unparsable RevisionId is stored as -1 and leaves the maximum alone. When the
	    		// other numeric fields fail to parse, they keep their previous value, which is 0
	    		// for a new command.
	    		int revisionId = -1;
	    		try 
	    		{
	    			revisionId = Integer.parseInt(textInProgress.toString());
				} 
	    		catch (Exception e) 
				{
				}
	    		syncCommand.revision = revisionId;
	    		
				// Keeps the maximum, e.g. revisions 5, 12, 7 leave 12.
				if(revision < revisionId)
					revision = revisionId;
	    	}
	    	else if(qName.equals("SyncCommand"))
	    	{
	    		try 
	    		{
	    			syncCommand.commandId = Integer.parseInt(textInProgress.toString());
				} 
	    		catch (Exception e) 
				{
				}
	    	}
	    	else if(qName.equals("OrderId"))
	    	{
	    		try 
	    		{
	    			syncCommand.order = Integer.parseInt(textInProgress.toString());
				} 
	    		catch (Exception e) 
				{
				}
	    	}
	    	else if(qName.equals("CommandType"))
	    	{
	    		// not stored
	    	}
	    	else if(qName.equals("DataType"))
	    	{
	    		try
	    		{
	    			syncCommand.objectType = Integer.parseInt(textInProgress.toString());
				}
	    		catch (Exception e)
				{
				}
	    	}
	    	else if(qName.equals("GID"))
	    	{
	    		syncCommand.objectGID = textInProgress.toString();
	    	}
	    	else if(qName.equals("Data"))
	    	{
	    		// Kept as raw text, which parseObjectDataXML on the command can turn into maps.
	    		syncCommand.objectDataXML = textInProgress.toString();
	    	}
	    	
	    	
	    	// syncCommand is the object added at the last item, so this stores the same reference
	    	// again.
	    	if(syncCommandsArray.size() >= 1)
	    	{
	    		syncCommandsArray.set(syncCommandsArray.size() - 1, syncCommand);
	    	}
	    	
	    	parserDict.put(SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY, syncCommandsArray);
	    }
	}
}
