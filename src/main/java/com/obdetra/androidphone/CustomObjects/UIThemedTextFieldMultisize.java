/*
 * Holds a money amount whose displayed precision follows the selected currency. setCurrency looks
 * up the currency's fraction digit count. setFractionDigitsCount then reformats the current text
 * and copies the count to the custom keyboard item stored in the view tag. At most one TextWatcher
 * is tracked in mListeners, so text and input-type changes made in code can detach it, apply the
 * change and reattach it without the watcher firing. The paste flag is only stored here.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;

public class UIThemedTextFieldMultisize extends EditTextWithKbrdDismissTeller {
    
	
	/**
	 * Stays empty until setCurrency runs; the POS-style formatter reads it.
	 */
	private String currencyName = "";
	
	private int fractionDigitsCount;
	
	private boolean pasteIsAllowed = false;
	
	private ArrayList<TextWatcher> mListeners = new ArrayList<TextWatcher>();
	
	
	public UIThemedTextFieldMultisize(Context context) {
		super(context);
	}
	
	public UIThemedTextFieldMultisize(Context context,  AttributeSet attrs) {	
		super(context, attrs);
	}
	
	public UIThemedTextFieldMultisize(Context context, AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	public String getCurrency() {
		return currencyName;
	}
	
	public void setCurrency(String currencyName) {
		this.currencyName = currencyName;
		setFractionDigitsCount(CurrenciesHelper.fractionDigitsCountForCurrencyCode(this.currencyName));
				
	}
	
	public void setInvalid(boolean invalid) {

	}	
	
		
	public int getFractionDigitsCount() {
		return fractionDigitsCount;
	}
	
	public void setFractionDigitsCount(int fractionDigitsCount) {
		this.fractionDigitsCount = fractionDigitsCount;
		
		try { 
			// Formatting is stripped before parsing so formatted text can be read back. Any parse
			// or lookup failure is swallowed by the empty catch, leaving the text unchanged though
			// the new count is already stored.
			Double value = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(this.getText().toString()));		
			
			// The user's POS input setting selects currency-aware formatting; otherwise a zero
			// value clears the field instead of showing zero.
			if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()) {
				
				this.setTextWithoudListeners(NumberFormatHelper.formatTextFieldNumber(value, currencyName));	
			} else {
				
				if (!NumberHelper.isZeroNumber(value)) {
					this.setTextWithoudListeners(NumberFormatHelper.formatNumber(value, fractionDigitsCount));	
				} else {
					this.setTextWithoudListeners("");
				}
				
			}
			
		} catch (Exception e) {
			
		}	
		
		// Keeps the custom keyboard's digit limit in step with the field when the tag is a
		// keyboard item.
		if (this.getTag() != null && this.getTag() instanceof CustomKeyboardManager.KeyboardEditTextItem) {
			CustomKeyboardManager.KeyboardEditTextItem editTextItem = ((CustomKeyboardManager.KeyboardEditTextItem)this.getTag());
			editTextItem.numberOfDigits = fractionDigitsCount;
			this.setTag(editTextItem);
		
		}
	} 
	
	
	
	@Override
	public void setInputType(int type) {
		
		TextWatcher textWatcher = null;
		
		// Saving only the first watcher is enough, because addTextChangedListener clears the list
		// before adding.
		if (mListeners.size() > 0) {
			textWatcher = mListeners.get(0);			
		} 		
		clearTextChangedListeners();
		
		// The watcher is detached around this call, so any text change made here does not reach
		// it.
		super.setInputType(type);

		if (textWatcher != null) {
			addTextChangedListener(textWatcher);
		}	
	}
	
	public void clearTextChangedListeners() {
		for (TextWatcher tW : mListeners) {
			// Calls super directly so mListeners is not modified while being iterated.
			super.removeTextChangedListener(tW);
		}
		mListeners.clear();		
	}
	
	// Only one listener is kept at a time; adding a new one replaces the previous ones.
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		clearTextChangedListeners();
		mListeners.add(watcher);
		super.addTextChangedListener(watcher);
	}
	
	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		int index = mListeners.indexOf(watcher);
		if (index >=0) {
			mListeners.remove(index);
		}
		// Watchers missing from mListeners are still removed from the base view.
		super.removeTextChangedListener(watcher);
		
	}
	
	public TextWatcher getTextChangedListener() {
		
		// Returns null when no watcher is attached.
		if (mListeners.size() > 0) {
			return mListeners.get(0);
		} else {
			return null;
		}
	}
	
	
	public void setTextWithoudListeners(CharSequence text) {
			
			TextWatcher textWatcher = null;
			
			if (mListeners.size() > 0) {
				textWatcher = mListeners.get(0);			
			}
			
			
			clearTextChangedListeners();
			
			super.setText(text);
			
			if (textWatcher != null) {
				// Reattaching through the override registers the watcher in mListeners again.
				addTextChangedListener(textWatcher);
			}					
	}
	
	
	
	
	public boolean isPasteIsAllowed() {
		return pasteIsAllowed;
	}
	
	public void setPasteIsAllowed(boolean pasteIsAllowed) {
		this.pasteIsAllowed = pasteIsAllowed;
	}
	
}
