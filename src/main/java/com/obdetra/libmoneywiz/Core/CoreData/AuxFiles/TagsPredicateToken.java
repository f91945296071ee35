/*
 * A single token of a tag expression: an int type from TagsPredicateTokensTypesEnum plus the
 * original text. Whether it is an operator is worked out from the type; the priority can come from
 * a stored field or from the type.
 */
package com.obdetra.libmoneywiz.Core.CoreData.AuxFiles;

import java.io.Serializable;

public class TagsPredicateToken implements Serializable{

	private static final long serialVersionUID = -1258040753866257864L;
	private int tokenType;
	private String tokenValue;
	/**
	 * isBoolOperatorToken() and isGroupOperatorToken() compute their answers from tokenType and do
	 * not read these two flags.
	 */
	private boolean isGroupOperatorToken;
	private boolean isBoolOperatorToken;
	/**
	 * Read only by getTokenPriority(); tokenPriority() returns the type instead.
	 */
	private int tokenPriority;
	
	/**
	 * Any int outside the enum's eight values maps to "TagsPredicateTokenUnknown".
	 */
	public static String tagsPredicateTokenTypeToString( int type )
	{
		switch (type) {
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenNone:
			return "TagsPredicateTokenNone";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupStart:
			return "TagsPredicateTokenGroupStart";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupEnd:
			return "TagsPredicateTokenGroupEnd";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenNOT:
			return "TagsPredicateTokenNOT";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenAND:
			return "TagsPredicateTokenAND";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenOR:
			return "TagsPredicateTokenOR";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenTagGID:
			return "TagsPredicateTokenTagGID";
		case TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName:
			return "TagsPredicateTokenTagName";
		default:
			return "TagsPredicateTokenUnknown";
		}
	}
	
	
	public int getTokenPriority() {		return tokenPriority;	}
	public int getTokenType() {			return tokenType;	}
	public String getTokenValue() {		return tokenValue;	}
	/**
	 * NOT counts as a boolean operator here, while parentheses are group tokens and do not.
	 */
	public boolean isBoolOperatorToken() {	return getTokenType()==TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenNOT || getTokenType()==TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenAND || getTokenType()==TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenOR; }
	public boolean isGroupOperatorToken() {	return getTokenType()==TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupStart || getTokenType()==TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupEnd; }
	
	public void setBoolOperatorToken(boolean isBoolOperatorToken) {
		this.isBoolOperatorToken = isBoolOperatorToken;
	}
	
	public void setGroupOperatorToken(boolean isGroupOperatorToken) {
		this.isGroupOperatorToken = isGroupOperatorToken;
	}
	
	public void setTokenPriority(int tokenPriority) {
		this.tokenPriority = tokenPriority;
	}
	
	public void setTokenType(int tokenType) {
		this.tokenType = tokenType;
	}
	
	public void setTokenValue(String tokenValue) {
		this.tokenValue = tokenValue;
	}
	
	@Override
	public String toString()
	{
		// super.toString() adds the class name and identity hash, which tells tokens with the same
		// text apart.
		return String.format("%s %s %s", super.toString(),tagsPredicateTokenTypeToString(getTokenType()),getTokenValue());
	}
	
	/**
	 * Ranks operators by their type constant, so NOT is 3, AND is 4 and OR is 5.
	 */
	public int tokenPriority()
	{
		return getTokenType();
	}

}
