/*
 * Holds one sync command record: its id, command and object type codes, the object's GID and XML
 * payload, order, revision, owning user and a pending flag, all set through constructors or
 * setters with no checks. Identity rests on id alone: equals, hashCode and the shared comparator
 * read only that field, so two commands with the same id count as the same command whatever their
 * payload. The public objectWasUpdated flag is carried along but not read by any method here.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import java.util.Comparator;

public class SyncCommand
{
	/**
	 * Takes command id, object type, order and revision as primitive int, which are boxed into the
	 * Integer fields, so those four can't be null after this constructor.
	 */
	public SyncCommand(Long id, int _commandId, Boolean _isPending, String _objectGID, int _objectType, String _objectXMLData, int _order, int _revision, Long _userId, Integer _objectXMLDataType)
	{
		this.id = id;
		this.commandId = _commandId;
		this.isPending = _isPending;
		this.objectGID = _objectGID;
		this.objectType = _objectType;
		this.objectXMLData = _objectXMLData;
		this.order = _order;
		this.revision = _revision;
		this.userId = _userId;
		this.objectXMLDataType = _objectXMLDataType;
	}
	
	public SyncCommand() {
	}
	

	public SyncCommand(Long id)
	{
		this.id = id;
	}
	
	/**
	 * Orders commands by ascending id using Long.compareTo; ids 3 and 7 give a negative result, so
	 * 3 sorts first.
	 */
	public static final Comparator<SyncCommand> comparator = new Comparator<SyncCommand>(){
		@Override
		public int compare(SyncCommand com1, SyncCommand com2) {
			return com1.getId().compareTo(com2.getId());
		}
	};
	
	public String entityName()
	{
		return "SyncCommand";
	}
	
	@Override
	public boolean equals(Object anObject)
	{
	    if (anObject == null)
	    {
	        return false;
	    }

	    boolean isEqual = false;

	    if (anObject == this)
	    {
	        isEqual = true;
	    }
	    else if (anObject instanceof SyncCommand)
	    {
	    	isEqual = ((SyncCommand)anObject).getId().longValue() == this.getId().longValue();
	    }
	    else
	    {
	        isEqual = false;
	    }

	    return isEqual;
	}
	
	public Integer getCommandId()
	{
		return this.commandId;
	}
	
	public Long getId()
	{
		return this.id;
	}
	
	public Boolean getIsPending()
	{
		return this.isPending;
	}
	
	public String getObjectGID()
	{
		return this.objectGID;
	}
	
	public Integer getObjectType()
	{
		return this.objectType;
	}
	
	public String getObjectXMLData()
	{
		return this.objectXMLData;
	}
	
	public Integer getObjectXMLDataType()
	{
		return this.objectXMLDataType;
	}
	
	public Integer getOrder()
	{
		return this.order;
	}
	
	public Integer getRevision()
	{
		return this.revision;
	}
	
	public Long getUserId()
	{
		return this.userId;
	}
	
	@Override
	public int hashCode()
	{
		int hash = 1;
		// Uses only id, matching equals; a null id gives 83, and id 5 gives 83 + 5 = 88.
		hash = 83 * hash + (this.id == null ? 0 : this.id.hashCode());
		return hash;
	}
	
	public void setCommandId(Integer value)
	{
		this.commandId = value;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public void setIsPending(Boolean value)
	{
		this.isPending = value;
	}
	
	public void setObjectGID(String value)
	{
		this.objectGID = value;
	}
	
	public void setObjectType(Integer value)
	{
		this.objectType = value;
	}
	
	public void setObjectXMLData(String value)
	{
		this.objectXMLData = value;
	}
	
	public void setObjectXMLDataType(Integer value)
	{
		this.objectXMLDataType = value;
	}
	
	public void setOrder(Integer value)
	{
		this.order = value;
	}
	
	public void setRevision(Integer value)
	{
		this.revision = value;
	}
	
	public void setUserId(Long value)
	{
		this.userId = value;
	}
	
	@Override
	public String toString()
	{
		return objectType + "; rev: " + revision + "; xml: " + objectXMLData;
	}
	
	public boolean objectWasUpdated = false;
	
	private Long id;
	/**
	 * These defaults apply to the no-argument and id-only constructors; id and userId stay null
	 * until set.
	 */
	private Integer commandId = 0;
	private Boolean isPending = false;
	private String objectGID = "";
	private Integer objectType = 0;
	private String objectXMLData = "";
	private Integer order = 0;
	private Integer revision = 0;
	private Long userId;
	private Integer objectXMLDataType = 0;
}
