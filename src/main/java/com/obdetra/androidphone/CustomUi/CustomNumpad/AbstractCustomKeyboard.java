/*
 * The base class for custom on-screen keyboard views that edit an EditText and are shown and
 * hidden by a CustomKeyboardManager. It holds shared settings (digit count, minus and dot flags,
 * POS and checkbook-formatting flags) and declares abstract hooks that subclasses implement to
 * customize the keys and delete characters. Back is intercepted before the IME to hide the custom
 * keyboard through the manager. Other key events reaching the view are reported as unhandled.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

public abstract class AbstractCustomKeyboard extends RelativeLayout  {
	protected int numberOfDigits;
	protected boolean hasMinus;
	protected boolean hasDot;
	protected EditText txtSource;
	private CustomKeyboardManager mKeyboardManager;
 
	/**
	 * Keyboard type constants. setKeyboardType in this class ignores its argument.
	 */
	public static final int KEYBOARD_NUMPAD_V1	= 1;
	public static final int KEYBOARD_NUMPAD_V2	= 2;

	public AbstractCustomKeyboard(Context context) {
		super(context);	
		// Only the one-argument constructor installs this listener. It returns false, so no key is
		// consumed.
		setOnKeyListener(new View.OnKeyListener() {  
		    
			@Override  
		    public boolean onKey(View v, int keyCode, KeyEvent event) {  
		        return false;  
		    }  
		});
	}

    public AbstractCustomKeyboard(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public AbstractCustomKeyboard(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);   
    }

    /**
     * usePOS() and isUsingPOS() both return this same flag.
     */
    protected boolean usePOS = false;
    public void setUsePOS(boolean usePOS) {
    	this.usePOS = usePOS;
    }
    protected boolean usePOS() {
    	return usePOS;
    }
    
    private boolean forceCheckbookNumberFormatting;
    
    protected boolean isForceCheckbookNumberFormatting() {
    	return forceCheckbookNumberFormatting;
    }
    
    protected void setForceCheckbookNumberFormatting(boolean value) {
    	forceCheckbookNumberFormatting = value;
    }
    
    protected boolean isUsingPOS() {
    	return usePOS;
    }

    @Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) { 
    	if (getContext() == null) {
			return super.dispatchKeyEventPreIme(event);	
		}
    	
		// Back is consumed only while the custom keyboard is visible and not animating. Otherwise
		// the event takes normal dispatch. setCustomKeyboardManager must have been called before
		// any key event arrives here.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mKeyboardManager.isCustomKeyboardVisible() && !mKeyboardManager.isAnimating()) {
			mKeyboardManager.hideCustomKeyboard();
			return true;
		} else {
			return super.dispatchKeyEventPreIme(event);	
		}
	}
    
    public void setKeyboardType(int keyboardType) {

	}

	@Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		    return false;
	 }

	/**
	 * Returns false without calling super, so key events are neither handled here nor passed on to
	 * child views.
	 */
	@Override  
	public boolean dispatchKeyEvent(KeyEvent event) {  
	    return false;  
	}

	public void setNumberOfDigits(int number) {
		this.numberOfDigits  = number;
	}
	
	public int getNumberOfDigits() {
		return this.numberOfDigits;
	}
	
	public abstract void customizeKeyboard(boolean minus, boolean dot);
	public abstract void clearOperators();
	
	public abstract void updateNumberOfDigits();
	public abstract void forceDeleteLastCharacter();

	/**
	 * The EditText that subclasses write into and delete from.
	 */
	public void setSource(EditText editText) {
		this.txtSource = editText;
	}
	
	public EditText getSource() {
		return this.txtSource;
	}
	
	public void setCustomKeyboardManager(CustomKeyboardManager keyboardManager) {
		mKeyboardManager = keyboardManager;
	}
}
