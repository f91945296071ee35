/*
 * Turns a space-separated tag expression such as "Food OR Travel" into tokens, numbers each tag as
 * a variable and builds an NSPredicate format string from them. Instances come only from the two
 * static factories, which return null when that format string is empty or rejected. Matching tags
 * or tag names against an instance goes through the name and GID maps filled while building.
 * removeTokenWithTagName edits the token list and then rebuilds every derived field from it.
 */
package com.obdetra.libmoneywiz.Core.CoreData.AuxFiles;

import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TagsPredicate implements Serializable {
	private static final long serialVersionUID = 3506365458984971832L;
	
    /**
     * Token types are plain int constants, and TagsPredicateToken.tokenPriority() reuses these
     * values as priorities, so NOT (3) ranks below AND (4), which ranks below OR (5).
     */
    public static final class TagsPredicateTokensTypesEnum {
    	public static final int TagsPredicateTokenNone = 0;
    	public static final int TagsPredicateTokenGroupStart = 1;
    	public static final int TagsPredicateTokenGroupEnd = 2;
    	public static final int TagsPredicateTokenNOT = 3;
    	public static final int TagsPredicateTokenAND = 4;
    	public static final int TagsPredicateTokenOR = 5;
    	public static final int TagsPredicateTokenTagGID = 6;
    	public static final int TagsPredicateTokenTagName = 7;
    }
	
	private ArrayList<TagsPredicateToken>	predicateTokensArray;
	/**
	 * Built from the generated format string; when it is null the factories return null instead of
	 * the instance.
	 */
	private NSPredicate						predicate;
	/**
	 * Maps each generated variable such as "tag0" to its tag name, with HTTP escapes removed; a
	 * TreeMap, so keys sort as strings ("tag10" before "tag2").
	 */
	private Map<String,String>				tagsNamesVars;
	/**
	 * Maps each generated variable to the tag GID it stands for.
	 */
	private Map<String,String>				tagsGIDsVars;
	private ArrayList<String>				predicateTagsNames;
	private ArrayList<String>				predicateTagsGIDs;
	
	//static funcs & vars
	private static ArrayList<String>		boolOperatorsTokens;
	/**
	 * Parallel to boolOperatorsTokens: the type at index i belongs to the operator text at index
	 * i.
	 */
	private static ArrayList<Integer>		boolOperatorsTokensType;
	
	/**
	 * Escapes each name with URLHelper so that spaces inside a name cannot split it into several
	 * tokens, then joins the names with " OR ".
	 */
	public static String ORPredicateStringFromTagsNames(ArrayList<String> tagsNames)
	{
		if( tagsNames != null )
		{
			ArrayList<String> array = new ArrayList<String>();
			for( String name : tagsNames )
				array.add(URLHelper.addHTTPSpecialChars(name));
			tagsNames = array;
		}
		return StringsHelper.implode(tagsNames, " OR ");
	}
	
	/**
	 * Lazily fills the static operator lists on first call, then splits on single spaces and skips
	 * the empty pieces left by repeated spaces. Operators match case-insensitively under the
	 * default locale, but each token keeps its original text. Any other word becomes a tag-name
	 * token, so this parser never produces GID tokens. A null string gives an empty list.
	 */
	public static ArrayList<TagsPredicateToken> parseNamesBasedTagsPredicateString( String predicateString )
	{
		if( boolOperatorsTokens == null )
		{
			boolOperatorsTokens = ArrayHelper.asList("(",")","NOT","AND","OR");
			boolOperatorsTokensType = ArrayHelper.asList(	TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupStart,
															TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupEnd,
															TagsPredicateTokensTypesEnum.TagsPredicateTokenNOT,
															TagsPredicateTokensTypesEnum.TagsPredicateTokenAND,
															TagsPredicateTokensTypesEnum.TagsPredicateTokenOR	);
		}
		ArrayList<TagsPredicateToken> tokens = new ArrayList<TagsPredicateToken>();
		if( predicateString !=  null )
		{
			String components[] = predicateString.split(" ");
			Locale loc = Locale.getDefault();
			for(String comp : components)
				if( comp.length()>0 )
				{
					int typeInd = boolOperatorsTokens.indexOf(comp.toUpperCase(loc));
					int type = typeInd == -1?TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName:(boolOperatorsTokensType.get(typeInd));
					TagsPredicateToken token = new TagsPredicateToken();
					token.setTokenType(type);
					token.setTokenValue(comp);
					tokens.add(token);
				}
		}
		return tokens;
	}
	
	public static TagsPredicate predicateWithTagNameBasedPredicateString(String predicateString)
	{
		ArrayList<TagsPredicateToken> tokens = TagsPredicate.parseNamesBasedTagsPredicateString(predicateString);
		TagsPredicate predicate = new TagsPredicate();
		predicate.setPredicateTokensArray(tokens);
		return predicate.predicate==null?null:predicate;
	}
	
	public static TagsPredicate predicateWithTokensArray(ArrayList<TagsPredicateToken> tokensArray)
	{
		TagsPredicate predicate = new TagsPredicate();
		predicate.setPredicateTokensArray(tokensArray);
		return predicate.predicate==null?null:predicate;
	}
	
	/**
	 * Rebuilds every derived field from the token list. Each tag token becomes "($tagN==1)", with
	 * N drawn from one counter shared by GIDs and names, and operator tokens are copied as they
	 * are. For example, [Food, OR, Travel] gives "($tag0==1) OR ($tag1==1)" and the name map
	 * {tag0→Food, tag1→Travel}.
	 */
	private void setPredicateTokensArray( ArrayList<TagsPredicateToken> tokensArray )
	{
		tagsNamesVars = new TreeMap<String, String>();
		tagsGIDsVars = new TreeMap<String, String>();
		this.predicateTokensArray = tokensArray;
		int	varID = 0;
		
		Map<String,String>		tagsGIDsVarsRev = new TreeMap<String, String>();
		Map<String,String>		tagsNamesVarsRev = new TreeMap<String, String>();
		ArrayList<String>		strComps = new ArrayList<String>();
		
		if( tokensArray != null )
			for( TagsPredicateToken token : tokensArray )
				switch (token.getTokenType()) {
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenTagGID:
				{
					// A GID that is already mapped reuses its variable, so each GID gets only one
					// variable.
					String gidVar = tagsGIDsVarsRev.containsKey(token.getTokenValue())?tagsGIDsVarsRev.get(token.getTokenValue()):null;
					if (gidVar == null)
					{
						gidVar = String.format("tag%d", varID++);
					}
					tagsGIDsVars.put(gidVar, token.getTokenValue());
					tagsGIDsVarsRev.put(token.getTokenValue(),gidVar);
					
					strComps.add(String.format("($%s==1)", gidVar));
					break;
				}
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName:
				{
					// Turns "%20" back into a space before the name is stored.
					String tagVal = token.getTokenValue().replace("%20", " ");
					
					String varName = tagsNamesVarsRev.containsKey(token.getTokenValue())?tagsNamesVarsRev.get(token.getTokenValue()):null;
					if( varName==null )
						varName = String.format("tag%d", varID++);
					
					tagsNamesVars.put(varName, URLHelper.removeHTTPSpecialChars(tagVal));
					tagsNamesVarsRev.put(tagVal, varName);
					
					strComps.add(String.format("($%s==1)", varName));
					break;
				}
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenAND:
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupEnd:
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenGroupStart:
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenNOT:
				case TagsPredicateTokensTypesEnum.TagsPredicateTokenOR:
				{
					strComps.add(token.getTokenValue());
					break;
				}
				default:
					break;
				}
		
		String predStr = StringsHelper.implode(strComps, " ");

		try {
			// An empty format string (no tokens, or only unknown types) clears all derived fields,
			// so the factories return null.
			if( predStr.length()>0 )
				predicate = NSPredicate.predicateWithFormat(predStr);
			else
			{
				predicate = null;
				predicateTokensArray = null;
				tagsGIDsVars = null;
				tagsNamesVars = null;
			}
		} catch (Exception e) {
			predicate = null;
			predicateTokensArray = null;
			tagsGIDsVars = null;
			tagsNamesVars = null;
		}
	}
	
	/**
	 * Returns true as soon as any GID or name referenced by the expression belongs to one of the
	 * given tags; the AND, OR and NOT tokens are not consulted. A null or empty collection gives
	 * false. The maps are set on every instance returned by the factories.
	 */
	public boolean evaluateUsingTags( Collection<Tag> tags )
	{
		if( tags != null && !tags.isEmpty() )
		{
			Set<String> gids = new HashSet<String>();
			Set<String> names = new HashSet<String>();
			for( Tag tag : tags )
			{
				gids.add(tag.getGID());
				names.add(tag.getName());
			}
			for( String var : tagsGIDsVars.keySet() )
				if ( gids.contains(tagsGIDsVars.get(var)) )
					return true;
			for( String var : tagsNamesVars.keySet() )
				tagsNamesVars.put(var,tagsNamesVars.get(var));
			for( String var : tagsNamesVars.keySet() )
				if ( names.contains(tagsNamesVars.get(var)) )
					return true;
		}
		return false;
	}
	
	/**
	 * Names are compared exactly, including case, against the unescaped names in the map; a null
	 * collection gives false.
	 */
	public boolean evaluateUsingTagsNames(Collection<String> names)
	{
		if( names != null )
		{
			Set<String> namesSet = new HashSet<String>(names);
			for( String var : tagsNamesVars.keySet() )
				if( namesSet.contains(tagsNamesVars.get(var)) )
					return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty list when the maps were cleared; otherwise the names are sorted
	 * case-insensitively.
	 */
	public ArrayList<String> getPredicateTagsNames() {
		ArrayList<String> arr = new ArrayList<String>();
		if( tagsNamesVars != null )
			arr.addAll(tagsNamesVars.values());
		
		Collections.sort(arr, String.CASE_INSENSITIVE_ORDER);
		return arr;
	}

	public ArrayList<TagsPredicateToken> getPredicateTokensArray() {
		return predicateTokensArray;
	}

	/**
	 * Repeatedly finds the first tag-name token equal to tagName, ignoring case, and removes it
	 * together with one adjacent operator, so that the expression stays well formed. A directly
	 * preceding NOT is removed too. Returns every token removed, and rebuilds the predicate only
	 * if something was removed.
	 */
	public List<TagsPredicateToken> removeTokenWithTagName( String tagName )
	{
		ArrayList<TagsPredicateToken> removedTokens = new ArrayList<TagsPredicateToken>();
		ArrayList<TagsPredicateToken> workPredicateTokens = new ArrayList<TagsPredicateToken>();
		if(predicateTokensArray!=null)
			workPredicateTokens.addAll(predicateTokensArray);
		
		int indToRemove = 0;
		do {
			indToRemove = -1;
			for(int i=0;i<workPredicateTokens.size();i++)
				if( workPredicateTokens.get(i).getTokenType() == TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName
					&& workPredicateTokens.get(i).getTokenValue().equalsIgnoreCase(tagName) )
				{
					indToRemove = i;
					break;
				}
			
			if( indToRemove != -1 )
			{
				Set<Integer> indexesToRemove = new HashSet<Integer>();
				indexesToRemove.add(indToRemove);
				
				int indFirstToken = indToRemove-1;
				int indLasrtToken = indToRemove+1;
				
				TagsPredicateToken firstToken = indFirstToken>=0?workPredicateTokens.get(indFirstToken):null;
				TagsPredicateToken lastToken = indLasrtToken<workPredicateTokens.size()?workPredicateTokens.get(indLasrtToken):null;
				
				boolean hasNOT = false;
				if(firstToken!=null && firstToken.getTokenType() == TagsPredicateTokensTypesEnum.TagsPredicateTokenNOT )
				{
					hasNOT = true;
					indexesToRemove.add(indFirstToken);
					firstToken = (--indFirstToken)>=0?workPredicateTokens.get(indFirstToken):null;
				}
				
				// Only one neighbour is an operator, so that one goes: removing b from "a OR b"
				// drops the OR and leaves "a".
				if( firstToken!= null && firstToken.isBoolOperatorToken() && ((lastToken!= null&&lastToken.isBoolOperatorToken()!=true)||lastToken==null) )
					indexesToRemove.add(indFirstToken);
				else
					if( lastToken!=null && lastToken.isBoolOperatorToken() && ((firstToken!= null&&firstToken.isBoolOperatorToken()!=true)||firstToken==null))
					{
						indexesToRemove.add(indLasrtToken);
					}else
					if( firstToken!=null && firstToken.isBoolOperatorToken() && lastToken!=null && lastToken.isBoolOperatorToken() )
					{
						if( hasNOT )
						{
							if( firstToken.tokenPriority() > lastToken.getTokenPriority() )
								indexesToRemove.add(indLasrtToken);
							else
								indexesToRemove.add(indFirstToken);
						}
						else
						{
							// Both neighbours are operators, and the one of lower rank is kept. In
							// "a AND b OR c", AND (4) < OR (5), so the OR is removed and "a AND c"
							// remains.
							if( firstToken.tokenPriority()<lastToken.tokenPriority() )
								indexesToRemove.add(indLasrtToken);
							else
								indexesToRemove.add(indFirstToken);
						}
					}
				
				ArrayList<TagsPredicateToken> removedTokensNow = new ArrayList<TagsPredicateToken>();
				for( Integer index : indexesToRemove )
						removedTokensNow.add(workPredicateTokens.get(index));
					
				removedTokens.addAll(removedTokensNow);
				
				ArrayList<Integer> indexesToRemoveArr = new ArrayList<Integer>(indexesToRemove);
				// Removing from the highest index downward keeps the lower indexes valid while the
				// list shrinks.
				Collections.sort(indexesToRemoveArr);
				Collections.reverse(indexesToRemoveArr);
				for( Integer index : indexesToRemoveArr )
					workPredicateTokens.remove(index.intValue());
				
			}
			
		} while (indToRemove != -1);
		
		if( removedTokens.size()>0 )
		{
			setPredicateTokensArray(workPredicateTokens);
		}
		return removedTokens;
	}
	
	/**
	 * Writes each token back as text preceded by a space, so the result starts with a space; GID
	 * tokens are resolved to tag names through the shared manager. Gives "" when the token list is
	 * null.
	 */
	public String tagsNamesBasedPredicateString()
	{
		StringBuilder builder = new StringBuilder();
		if(predicateTokensArray != null )
		{
			ObdeTraManager mgr = ObdeTraManager.sharedManager();
			for( TagsPredicateToken token : predicateTokensArray )
				if( token.getTokenType() == TagsPredicateTokensTypesEnum.TagsPredicateTokenTagGID )
					builder.append(String.format(" %s", ((Tag)mgr.getObjectWithGID(token.getTokenValue())).getName()));
				else if( token.getTokenType() == TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName )
					builder.append(String.format(" %s", token.getTokenValue()));
				else
					builder.append(String.format(" %s", token.getTokenValue()));
		}
		return builder.toString();
	}
	
}
