/*
 * Decides how to merge a pending commit command with a conflicting update command. commitCommands
 * and updateCommands hold the two sides. prepearToSolveConflicts gathers the GIDs of every delete
 * command in both lists into deletedGIDs, which solveConflictCommitUpdate_updateUpdate reads, so
 * it must run after the lists are filled. Each solve method is named for the commit's and the
 * update's command kinds, may rewrite either command's XML, and returns
 * SyncConflictMergeResultFlags bits saying which commands changed or should be dropped.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.libSyncEverything.Sync.SyncCommandDataTypeEnum;
import com.obdetra.libmoneywiz.libSyncEverything.Sync.SyncCommandEnum;

import java.util.ArrayList;

public class SyncCommitConflictsSolver 
{
	public ArrayList<SyncCommandDTO> commitCommands = new ArrayList<SyncCommandDTO>();
	public ArrayList<SyncCommandDTO> updateCommands = new ArrayList<SyncCommandDTO>();
	
	private ArrayList<String> deletedGIDs = new ArrayList<String>();
	
	/**
	 * Each value is a distinct bit, so results combine with |, e.g. 1 | 4 = 5 means both commands
	 * changed, and 0 means neither did.
	 */
	public static class SyncConflictMergeResultFlags
	{
		public static final int SyncConflictMergeResultCommandsUnchanged = 0;
		
		public static final int SyncConflictMergeResultCommitCommandChanged = 1;
		public static final int SyncConflictMergeResultCommitCommandDeleted = 2;

		public static final int SyncConflictMergeResultUpdateCommandChanged = 4;
		public static final int SyncConflictMergeResultUpdateCommandDeleted = 8;
	}
	
	public void prepearToSolveConflicts()
	{
		// Rebuilt on each call, so deletes from an earlier round do not carry over.
		deletedGIDs = new ArrayList<String>();
		
		for (SyncCommandDTO commandObject : commitCommands)
	    {
			if(commandObject.commandId == SyncCommandEnum.SyncCommandDelete)
			{
				deletedGIDs.add(commandObject.objectGID);
			}
	    }

	    for (SyncCommandDTO commandObject : updateCommands)
	    {
	    	if(commandObject.commandId == SyncCommandEnum.SyncCommandDelete)
	    	{
	    		deletedGIDs.add(commandObject.objectGID);
	    	}
	    }
	}

	/**
	 * A created commit object wins over an incoming create or update of it, so the update is
	 * dropped.
	 */
	public int solveConflictCommitCreate_updateCreate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
	}

	public int solveConflictCommitCreate_updateUpdate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
	}

	/**
	 * An incoming delete wins over a local create, so the commit is dropped.
	 */
	public int solveConflictCommitCreate_updateDelete(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted);
	}

	public int solveConflictCommitUpdate_updateCreate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		// A diff commit is applied to the update's XML through XMLReader.applyDiffXML, which turns
		// the commit into full data; both commands then carry the same XML and both are reported
		// changed. A full commit already holds all the data, so the update is dropped.
		if (commitCommand.objectDataType == SyncCommandDataTypeEnum.SyncCommandDataTypeDiff)
		{
			commitCommand.objectDataType = SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
	    	commitCommand.objectDataXML = XMLReader.applyDiffXML(commitCommand.objectDataXML, updateCommand.objectDataXML);
	        
	        updateCommand.objectDataXML = commitCommand.objectDataXML;
		
	    	return (SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged
	                                    | SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged);
		}
		else
		{
			return (SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
		}
	}

	public int solveConflictCommitUpdate_updateUpdate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		// Works like the create case, but deletedGIDs is also passed to the diff merge, together
		// with the objectGID key.
		if (commitCommand.objectDataType == SyncCommandDataTypeEnum.SyncCommandDataTypeDiff)
		{
			commitCommand.objectDataType = SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
			
			commitCommand.objectDataXML = XMLReader.applyDiffXML(commitCommand.objectDataXML, updateCommand.objectDataXML, "objectGID", deletedGIDs);
	        
	        updateCommand.objectDataXML = commitCommand.objectDataXML;
	    	
	        return (SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged
	                                    | SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged);
	    }
		else if(deletedGIDs.size() > 0)
		{
			// Strip nodes of deleted objects from the full commit data
			boolean found = false;
			// Any deleted GID found as a substring of the commit XML triggers a rebuild. The XML
			// is parsed to a map, nodes whose objectGID is in deletedGIDs are removed, and the map
			// is written back; the update then gets the same XML.
			for(String gid: deletedGIDs)
			{
				if(commitCommand.objectDataXML.indexOf(gid) != -1)
				{
					found = true;
			    	
					commitCommand.objectDataType = SyncCommandDataTypeEnum.SyncCommandDataTypeFull;
			        StringBuilder builder = new StringBuilder();
					commitCommand.objectDataXML = XMLReader.stringForXMLDictionary(XMLReader.removeNodesFromDict(XMLReader.dictionaryForXMLString(commitCommand.objectDataXML, builder), "objectGID", deletedGIDs, true));
			        
					updateCommand.objectDataXML = commitCommand.objectDataXML;
				}
			}
	
			// Both commands change when something was removed; otherwise the full commit stands
			// and the update is dropped.
			if(found)
			{
	        	return (SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged | SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged);
			}
			else
			{
				return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
			}
		}
		else
		{
			return SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted;
		}
	}

	/**
	 * As with a created commit, the incoming delete wins.
	 */
	public int solveConflictCommitUpdate_updateDelete(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}

	/**
	 * A local delete wins over an incoming create or update.
	 */
	public int solveConflictCommitDelete_updateCreate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
	}

	public int solveConflictCommitDelete_updateUpdate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
	}
	
	/**
	 * When both sides deleted the object, both commands are dropped, giving flags 2 | 8 = 10.
	 */
	public int solveConflictCommitDelete_updateDelete(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand)
	{
		return (SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted | 
				SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted);
	}
}
