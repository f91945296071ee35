/*
 * Replaces two of the base solver's outcomes: when a created commit command meets an incoming
 * create or update, this solver drops the commit command and keeps the update, the reverse of the
 * base rule.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

public class ObdeTraSyncConflictsSolver extends SyncCommitConflictsSolver 
{
	public ObdeTraSyncConflictsSolver()
	{
		
	}
	
	@Override
	public int solveConflictCommitCreate_updateCreate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand) 
	{
		return SyncCommitConflictsSolver.SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}
	
	@Override
	public int solveConflictCommitCreate_updateUpdate(SyncCommandDTO commitCommand, SyncCommandDTO updateCommand) 
	{
		return SyncCommitConflictsSolver.SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted;
	}
}
