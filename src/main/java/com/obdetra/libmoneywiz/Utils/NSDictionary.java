/*
 * Saves and loads a String-keyed HashMap as a file using Java object serialization. writeToFile
 * replaces the file's contents, and dictionaryWithContentsOfFile reads back what it wrote. Both
 * swallow every exception and report failure only as null or false.
 */
package com.obdetra.libmoneywiz.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class NSDictionary {
	
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> dictionaryWithContentsOfFile(String path)
	{
		try
		{
			HashMap<String, Object> result = null;
			
			File fileIn = new File(path);
		
			// A missing file returns null without throwing, the same result as an unreadable file
			// or a stored object that is not a HashMap.
			if (fileIn.exists())
			{
				FileInputStream streamIn = new FileInputStream(fileIn);
			
				ObjectInputStream objectInputStream = new ObjectInputStream(streamIn);
		  
				result = (HashMap<String, Object>) objectInputStream.readObject();
				
				objectInputStream.close();
			}
			
			return result;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
	public static boolean writeToFile(HashMap<String, Object> dictionary, String path)
	{
		try
		{
			File fileToWrite = new File(path);
			
			FileOutputStream streamIn = new FileOutputStream(fileToWrite);
		
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(streamIn);
			
			objectOutputStream.writeObject(dictionary);
			
			objectOutputStream.close();
			
			return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
}
