/*
 * Runs an in-app numeric keypad in place of the system soft keyboard for registered EditText
 * fields. registerEditText adds one shared CustomNumpadKeyboardViewController to the parent view
 * the first time it is called. It sets this object as the field's focus, click, touch and
 * long-click listener and stores the field's settings as a KeyboardEditTextItem in the field's
 * tag. Focus changes and clicks lead to showCustomKeyboard, which loads that tag into the keypad,
 * slides the keypad in and notifies listeners; hideCustomKeyboard reverses this. A long press
 * opens a copy/cut/paste popup whose labels call back into onClick, and currentSource,
 * isKeyboardShown and isAnimating hold the state these paths share.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity.ConfigurationChangedListener;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each instance is the listener object for the fields registered through it, so all of its
 * callbacks act on the single currentSource and the single keypad view.
 */
public class CustomKeyboardManager implements OnFocusChangeListener, OnTouchListener, OnClickListener, OnLongClickListener
{
	private static final String TAG = "CustomKeyboardManager";
	
	/**
	 * Per-field settings, kept only in the EditText's tag; replacing a registered field's tag with
	 * any other object makes the manager treat the field as unregistered.
	 */
	public class KeyboardEditTextItem
	{
		public EditText keyboardSource;
		public int keyboardType;
		public boolean hasMinus;
		public boolean hasDot;
		/**
		 * Given to the keypad through setNumberOfDigits, and used as both the minimum and the
		 * maximum fraction digits when updateAmountForSettings formats the field's text.
		 */
		public int numberOfDigits;
		public Object tag;
		/**
		 * Takes priority over usePOS: updateAmountForSettings fills an empty field with zero only
		 * when usePOS is true and this flag is false.
		 */
		public boolean forceCheckbookNumberFormatting;
		public boolean usePOS;

		/**
		 * Leaves keyboardSource null, keyboardType and numberOfDigits at 0 and the flags false;
		 * updateEditTextAllowsNegative and updateEditTextHasDot use it for fields that have no
		 * item yet.
		 */
		public KeyboardEditTextItem()
		{
			super();
			forceCheckbookNumberFormatting = false;
			usePOS = false;
		}

		public KeyboardEditTextItem(EditText keyboardSource, int keyboardType, boolean hasMinus, boolean hasDot, int numberOfDigits)
		{
			super();
			forceCheckbookNumberFormatting = false;
			usePOS = false;
			this.keyboardSource = keyboardSource;
			this.keyboardType = keyboardType;
			this.hasMinus = hasMinus;
			this.hasDot = hasDot;
			this.numberOfDigits = numberOfDigits;
		}
		
		@Override
		public String toString() 
		{
			String string = "";
			string += "keyboardType: " + keyboardType + "; ";
			string += "hasMinus: " + hasMinus + "; ";
			string += "hasDot: " + hasDot + "; ";
			string += "numberOfDigits: " + numberOfDigits;
			
			return string;
		}
	}
	
	/**
	 * didBeginEditing is called when showCustomKeyboard starts the keypad, and didEndEditing from
	 * the hide methods, in the order the listeners were added.
	 */
	public interface OnCustomKeyboardListener
	{
		public abstract void didBeginEditing(EditText currentSource);
		public abstract void didEndEditing(EditText currentSource);
	}
	
	/**
	 * Host activity; its window's soft input is set to stay hidden, and setupManager installs a
	 * configuration listener on it.
	 */
	private ProtectedActivity				mHostActivity;
	/**
	 * Receives the keypad view in registerEditText and supplies layout parameters when the popup
	 * content is inflated.
	 */
	private ViewGroup						parentView;
	/**
	 * Optional spacer, which may be null; it grows to keyboard_height while the keypad slides in
	 * and is set to GONE on hide only when it is a RelativeLayout.
	 */
	private View viewForExtraSpace;
	/**
	 * When true, a field losing focus hides the keypad; when false the keypad stays up and the
	 * next focused field takes it over.
	 */
	private boolean							hideWhenSwitchingKeyboard;
	
	/**
	 * Inflated once and reused as the content of each popup that onLongClick creates.
	 */
	private View popupView;
	/**
	 * Becomes true only when the show animation ends or the posted show runnable runs, so it is
	 * still false while the keypad is sliding in.
	 */
	private boolean isKeyboardShown;
	/**
	 * True from the start to the end of a slide; onTouch ignores touches while it is set.
	 */
	private boolean isAnimating;
	private GestureDetector gestureDetector;
    private PopupWindow pwCopyPasteFunctionality;
	
	/**
	 * The current slide, shared by the show and hide paths; showCustomKeyboard starts a new one
	 * only when this is null or has ended.
	 */
	private Animation	animationKeyboard;
 
	/**
	 * The single keypad view used for all fields, created on the first registerEditText call and
	 * null until then.
	 */
	private CustomNumpadKeyboardViewController mCustomNumpadKeyboardViewControllerV2;

	/**
	 * The field the keypad edits; getNeededKeyboard, showCustomKeyboard and onLongClick set it.
	 */
	private EditText currentSource;
	private ArrayList<OnCustomKeyboardListener> mOnCustomKeyboardListener;

	private boolean	forceNotShowKeyboard;

	/**
	 * A viewForExtraSpace id of 0 means there is no spacer. parentViewId must name a ViewGroup,
	 * and setupManager runs last because it inflates with parentView.
	 */
	public CustomKeyboardManager(ProtectedActivity host, int parentViewId, int viewForExtraSpace, boolean hideWhenSwitchingKeyboard)
	{
		parentView = null;
		isKeyboardShown = false;
		isAnimating = false;
		currentSource = null;
		mOnCustomKeyboardListener = new ArrayList<CustomKeyboardManager.OnCustomKeyboardListener>();

		mHostActivity = host;
		// SOFT_INPUT_STATE_ALWAYS_HIDDEN stops the system keyboard from opening when the window
		// gets focus, so it does not show up under the custom keypad.
		mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if(viewForExtraSpace != 0)
		{
			this.viewForExtraSpace = mHostActivity.findViewById(viewForExtraSpace);
		}
		
		this.parentView = (ViewGroup) mHostActivity.findViewById(parentViewId);
		this.hideWhenSwitchingKeyboard = hideWhenSwitchingKeyboard;

		setupManager();
	}

	/**
	 * Same setup as the id-based constructor, but it takes the views directly; a null spacer is
	 * allowed.
	 */
	public CustomKeyboardManager(ProtectedActivity host, ViewGroup parentView, View viewForExtraSpace, boolean hideWhenSwitchingKeyboard)
	{
		this.parentView = null;
		isKeyboardShown = false;
		isAnimating = false;
		currentSource = null;
		mOnCustomKeyboardListener = new ArrayList<CustomKeyboardManager.OnCustomKeyboardListener>();

		mHostActivity = host;
		mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.parentView = parentView;
		this.viewForExtraSpace = viewForExtraSpace;
		this.hideWhenSwitchingKeyboard = hideWhenSwitchingKeyboard;
		
		setupManager();
	}
	
	/**
	 * Returns the shared keypad (null before the first registration). When the field's tag is a
	 * KeyboardEditTextItem, it also pushes the type, source, dot and minus flags, digits,
	 * checkbook and usePOS settings into the keypad and makes the field currentSource; callers
	 * such as the hide methods therefore reconfigure the keypad as a side effect.
	 */
	private AbstractCustomKeyboard getNeededKeyboard(EditText newViewToShowKrdFor)
	{
		AbstractCustomKeyboard finalKeyboard = null;

		finalKeyboard = mCustomNumpadKeyboardViewControllerV2;
		
		if(newViewToShowKrdFor != null && newViewToShowKrdFor.getTag() != null && newViewToShowKrdFor.getTag() instanceof KeyboardEditTextItem)
		{
			KeyboardEditTextItem keyboardItem = (KeyboardEditTextItem) newViewToShowKrdFor.getTag();
			
			finalKeyboard.setKeyboardType(keyboardItem.keyboardType);

			if(keyboardItem != null)
			{
				finalKeyboard.setSource(newViewToShowKrdFor);
				finalKeyboard.customizeKeyboard(keyboardItem.hasDot, keyboardItem.hasMinus);
				finalKeyboard.setNumberOfDigits(keyboardItem.numberOfDigits);
				
				finalKeyboard.setForceCheckbookNumberFormatting(keyboardItem.forceCheckbookNumberFormatting);
				finalKeyboard.setUsePOS(keyboardItem.usePOS);

				
				currentSource = newViewToShowKrdFor;
			}
		}
		return finalKeyboard;
	}

	private void setIsKeyboardShown(boolean isKeyboardShown)
	{
		this.isKeyboardShown = isKeyboardShown;
	}

	/**
	 * Builds the gesture detector and inflates the copy/paste content once, attached to nothing.
	 * The labels are tagged COPY, CUT and PASTE so that onClick can tell them apart from fields,
	 * whose tags are KeyboardEditTextItem objects.
	 */
	private void setupManager()
	{
		gestureDetector = new GestureDetector(mHostActivity, new GestureListener());

		//create copy paste functionality
		LayoutInflater layoutInflater = (LayoutInflater) mHostActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = layoutInflater.inflate(R.layout.component_custom_keyboard_copy_paste, parentView, false);
		View copyLabel = popupView.findViewById(R.id.txtCopy);
		copyLabel.setTag("COPY");
		copyLabel.setOnClickListener(this);
		View cutLabel = popupView.findViewById(R.id.txtCut);
		cutLabel.setTag("CUT");
		cutLabel.setOnClickListener(this);
		
		View pasteLabel = popupView.findViewById(R.id.txtPaste);
		pasteLabel.setTag("PASTE");
		pasteLabel.setOnClickListener(this);
		
		// After a configuration change while the keypad is shown, keyboard_height is read again,
		// since dimension resources can vary by configuration, and applied to both the spacer and
		// the keypad holder's parent so the two stay the same height.
		mHostActivity.setConfigurationChangedListener(new ConfigurationChangedListener()
		{

			public void onConfigurationChanged(Configuration newConfig)
			{
				if(isKeyboardShown)
				{
					int height = (int) mHostActivity.getResources().getDimension(R.dimen.keyboard_height);
					if(viewForExtraSpace != null)
					{
						viewForExtraSpace.getLayoutParams().height = height;
					}
					((ViewGroup)mCustomNumpadKeyboardViewControllerV2.findViewById(R.id.viewKbrdHolder).getParent()).getLayoutParams().height = height;
				}
			}
		});
	}
	
	/**
	 * Chooses one of three paths by tag: the COPY or CUT labels, the PASTE label, or a registered
	 * field itself, which reaches the last branch because its tag is not a String.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v)
	{
		if(v.getTag() != null && ((v.getTag() instanceof String && v.getTag().equals("COPY"))  || v.getTag().equals("CUT")))
		{
			 
			// The clipboard gets the field's text parsed as a number and rewritten with
			// formatDoubleForSync, not the text as displayed.
			Double amount = NumberHelper.doubleNumber(currentSource.getText().toString());
			String minutedOrderFix = ""+NumberHelper.formatDoubleForSync(amount);
			
			ClipboardManager clipboard = (ClipboardManager) mHostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(minutedOrderFix, minutedOrderFix);
			clipboard.setPrimaryClip(clip);
			
			if(pwCopyPasteFunctionality != null)
			{
				pwCopyPasteFunctionality.dismiss();
			}
			
			// CUT does everything COPY does and then also empties the field.
			if(v.getTag().equals("CUT"))
			{
				currentSource.setText("");
			}
			
		}
		else if((v.getTag() != null && v.getTag() instanceof String && v.getTag().equals("PASTE")))
		{
			
			// Stays null when there is no primary clip, and then the paste is skipped.
			String stringFromClipboard = null;
			
			ClipboardManager clipboard = (ClipboardManager) mHostActivity.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard.hasPrimaryClip()) 
			{
				stringFromClipboard = clipboard.getText().toString();
			}
			
			if(stringFromClipboard != null && currentSource != null && currentSource instanceof EditText)
			{
			    Double amount  = NumberHelper.parseSyncDouble(stringFromClipboard); 
			    // Finite values go through BigDecimal.toPlainString so they never use exponent
			    // notation: 1.0E7 becomes "10000000" and 12.5 stays "12.5".
			    String amountString = (amount == null || amount.isNaN() || amount.isInfinite()) ? "" + amount : BigDecimal.valueOf(amount).toPlainString();
			    
			    if(amount == null || (amount == 0.0 && !amount.equals(amount)))
				{
					amountString = "";
				}
			    
				KeyboardEditTextItem item = getNeededKeyboardDetails(currentSource);				
				// Fields without a decimal point keep only the part before the configured decimal
				// separator; if that separator is ".", "12.75" becomes "12".
				if(!item.hasDot)
				{
					if(amountString.contains(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR()))
					{
						amountString = amountString.substring(0, amountString.indexOf(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR()));
					}
				}
				
				Double doubleValueAfterAction  = NumberHelper.parseSyncDouble(amountString);
				// A non-zero value is rewritten in the default locale: %f gives six fraction
				// digits (12.5 becomes "12.500000" in an English locale), and %d drops the
				// fraction through intValue. A zero or unparseable value keeps its string as it
				// is.
				if(doubleValueAfterAction != null && doubleValueAfterAction != 0)
				{
					if(item.hasDot)
					{
						amountString = String.format(Locale.getDefault(), "%f",  NumberHelper.parseSyncDouble(amountString));
					}
					else
					{
						amountString = String.format(Locale.getDefault(), "%d",  NumberHelper.parseSyncDouble(amountString).intValue());
					}
				}
				
				// formatStringNumber applies the field's numberOfDigits, and
				// insertThousendsToNumberStr then adds grouping to the result.
				String newValue = NumberFormatHelper.formatStringNumber(amountString, item.numberOfDigits,false);
				newValue = NumberFormatHelper.insertThousendsToNumberStr(newValue,false);
				
				// For fields that do not allow a minus, every "-" is removed, so "-5" is pasted as
				// "5".
				if(!item.hasMinus)
				{
					newValue =  newValue.replace("-", "");
				}

				currentSource.setText(newValue);

				if(pwCopyPasteFunctionality != null)
				{
					pwCopyPasteFunctionality.dismiss();
				}
			}
			
		}
		else if(v instanceof EditText)
		{
			showCustomKeyboard((EditText) v);
		}
	}
	
	/**
	 * Stored in a plain list, so adding the same listener twice means it is called twice.
	 */
	public void		addOnCustomKeyboardListener(OnCustomKeyboardListener listener)
	{
		mOnCustomKeyboardListener.add(listener);
	}

	/**
	 * getNeededKeyboard reloads currentSource's settings into the keypad before the delete is
	 * forwarded.
	 */
	public void		forceDeleteLastCharacter()
	{
		getNeededKeyboard(currentSource).forceDeleteLastCharacter();
	}
	
	public EditText getCurrentSource()
	{
		return currentSource;
	}
	/**
	 * Método usado para recuperar o KeyboardEditTextItem relativo ao (UI)EditText passado por parametro;
	 * @param newViewToShowKrdFor
	 * @return KeyboardEditTextItem ou null:
	 * 		null se o Tag da EditText for null ou o Tag não for uma Instancia de KeyboardEditTextItem
	 */
	public KeyboardEditTextItem	getNeededKeyboardDetails(EditText newViewToShowKrdFor)
	{
		KeyboardEditTextItem keyboardItem = null;

		if(newViewToShowKrdFor != null && newViewToShowKrdFor.getTag() != null && newViewToShowKrdFor.getTag() instanceof KeyboardEditTextItem)
		{
			keyboardItem = (KeyboardEditTextItem) newViewToShowKrdFor.getTag();
		}

		return keyboardItem;
	}

	/**
	 * When the keypad is shown, it plays slide_in_up2 and only hides the keypad, notifies
	 * listeners and clears isKeyboardShown when the animation ends; the spacer is hidden as soon
	 * as the animation starts. When the keypad is not shown, including during a slide-in, it hides
	 * at once.
	 */
	public void		hideCustomKeyboard()
	{
		final AbstractCustomKeyboard finalKeyboard = getNeededKeyboard(currentSource);

		if(isCustomKeyboardVisible())
		{
			if(finalKeyboard != null)
			{
				// Any slide still running is cancelled before a new one is created, so the two do
				// not run at the same time.
				if(animationKeyboard != null)
				{
					animationKeyboard.cancel();
				}
				// Move the keyboard down 
				animationKeyboard = AnimationUtils.loadAnimation(mHostActivity, R.anim.slide_in_up2);
				animationKeyboard.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						isAnimating = true;
						// The overlay and the holder become clickable during the slide, so they
						// take touches instead of letting them reach the views behind them.
						finalKeyboard.findViewById(R.id.viewOverlayForAnimation).setClickable(true);
						finalKeyboard.findViewById(R.id.viewKbrdHolder).setClickable(true);
						{
							if(viewForExtraSpace != null)
							{
								if(viewForExtraSpace instanceof RelativeLayout)
								{
									viewForExtraSpace.setVisibility(View.GONE);
								}
							}
						}
					}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						if(finalKeyboard != null)
						{
							finalKeyboard.setVisibility(View.GONE);
						}
						
						if(mCustomNumpadKeyboardViewControllerV2 != null)
						{
							mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
						}

						isAnimating = false;
						for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
						{
							listener.didEndEditing(currentSource);
						}
						setIsKeyboardShown(false);
					}
					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}
				});
				animationKeyboard.reset();
				finalKeyboard.startAnimation(animationKeyboard);
			}
		}
		else
		{
			if(finalKeyboard != null)
			{
				finalKeyboard.setVisibility(View.GONE);
				for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
				{
					listener.didEndEditing(currentSource);
				}
				setIsKeyboardShown(false);
				
				{
					if(viewForExtraSpace != null)
					{
						if(viewForExtraSpace instanceof RelativeLayout)
						{
							viewForExtraSpace.setVisibility(View.GONE);
						}
					}
				}
				
				for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
				{
					listener.didEndEditing(currentSource);
				}
			}
		}
	}

	/**
	 * Hides without animation whatever isKeyboardShown is, and notifies listeners just as the
	 * instant path of hideCustomKeyboard does.
	 */
	public void		hideCustomKeyboardInstant()
	{
		AbstractCustomKeyboard finalKeyboard = getNeededKeyboard(currentSource);
		
		if(finalKeyboard != null)
		{
			finalKeyboard.setVisibility(View.GONE);
			for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
			{
				listener.didEndEditing(currentSource);
			}
			setIsKeyboardShown(false);
			
			{
				if(viewForExtraSpace != null)
				{
					if(viewForExtraSpace instanceof RelativeLayout)
					{
						viewForExtraSpace.setVisibility(View.GONE);
					}
				}
			}
			
			for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
			{
				listener.didEndEditing(currentSource);
			}
		}
		
	}
	
	public boolean isAnimating()
	{
		return isAnimating;
	}

	public boolean	isCustomKeyboardVisible()
	{
		return isKeyboardShown;
	}
	
	/**
	 * A field counts as registered when its tag holds a KeyboardEditTextItem, so it reads false
	 * once unregisterEditText has cleared the tag.
	 */
	public boolean	isTextViewRegisteredForCustomKeyboard(EditText newViewToShowKrdFor)
	{
		boolean isCustomKeyboardView = false;

		if(newViewToShowKrdFor.getTag() != null && newViewToShowKrdFor.getTag() instanceof KeyboardEditTextItem)
		{
			isCustomKeyboardView = true;
		}

		return isCustomKeyboardView;
	}
	
	/**
	 * The cast holds because only EditTexts are registered with this listener. When
	 * hideWhenSwitchingKeyboard is false, losing focus does nothing and the next field's
	 * showCustomKeyboard takes over the visible keypad.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(hasFocus)
		{
			showCustomKeyboard((EditText) v);
		}
		else
		{
			if(hideWhenSwitchingKeyboard)
			{
				hideCustomKeyboard();
			}
		}
	}

	/**
	 * Makes the pressed field current, moves its cursor to the end and replaces any open popup
	 * with a new one that shows popupView above the field. It returns true to consume the long
	 * press.
	 */
	@Override
	public boolean onLongClick(View v)
	{ 
		
		if(v instanceof EditText)
		{			
			currentSource = (EditText) v;
			currentSource.requestFocus();
			currentSource.setSelection(currentSource.getText().toString().length());
		}
		
		if(pwCopyPasteFunctionality != null)
		{
			pwCopyPasteFunctionality.dismiss();
		}
		pwCopyPasteFunctionality = null;
		pwCopyPasteFunctionality = new PopupWindow(mHostActivity);
		pwCopyPasteFunctionality.setBackgroundDrawable(mHostActivity.getResources().getDrawable(R.drawable.transparent_background));
		pwCopyPasteFunctionality.setTouchable(true);
		pwCopyPasteFunctionality.setFocusable(true);
		pwCopyPasteFunctionality.setOutsideTouchable(true);
		// A touch reported as outside the popup dismisses it and is consumed.
		pwCopyPasteFunctionality.setTouchInterceptor(new OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View touchedView, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) 
				{
					pwCopyPasteFunctionality.dismiss();
					return true;
				}
				
				return false;
			}
		});

		pwCopyPasteFunctionality.setWidth(LayoutParams.WRAP_CONTENT);
		pwCopyPasteFunctionality.setHeight(LayoutParams.WRAP_CONTENT);
		pwCopyPasteFunctionality.setOutsideTouchable(false);
		pwCopyPasteFunctionality.setContentView(popupView);

		// The negative offset lifts the popup from below the anchor's bottom edge to over the
		// field.
		int pixels = (int) GraphicsHelper.pxFromDp(mHostActivity, -89);
		pwCopyPasteFunctionality.showAsDropDown(v, 0, pixels);
 
		return true;
	}
	
	/**
	 * Ignores touches during a slide and on cancel. When the finger lifts, it forwards the event
	 * to the field, shows the cursor and feeds the gesture detector. Every path returns false, so
	 * the field's own click and long-click handling still runs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(isAnimating())
		{
			return false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			return false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			// The cast holds for views registered through registerEditText.
			EditText edTxt = (EditText) v;
			
			if(v instanceof UIThemedTextFieldMultisize)
			{
				UIThemedTextFieldMultisize t = (UIThemedTextFieldMultisize) v;
				
			    // Clears the field's text watchers and then re-adds the one returned by
			    // getTextChangedListener, if there is one.
			    TextWatcher wa=	t.getTextChangedListener();
			    t.clearTextChangedListeners();
			    if(wa!=null)
			        t.addTextChangedListener(wa);
		    
			}
			edTxt.onTouchEvent(event);
			edTxt.setCursorVisible(true);
			
			gestureDetector.onTouchEvent(event);
		}
		
		return false;
	}

	/**
	 * Each callback returns false, so the detector consumes no gesture.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

	}
	/**
	 * The first call creates the shared keypad, hidden, and adds it to parentView at full size.
	 * Registering a field again keeps its existing item and overwrites its fields. usePOS comes
	 * from the shared manager's amount input style, not from the arguments. The field's text is
	 * then normalized through updateAmountForSettings.
	 */
	public void		registerEditText(EditText forEditText, int keyboardType, boolean hasDot, boolean hasMinus, int numberOfDigits, boolean forceCheckbookNumberFormatting)
	{
		if(mCustomNumpadKeyboardViewControllerV2 == null)
		{
			mCustomNumpadKeyboardViewControllerV2 = new CustomNumpadKeyboardViewController(mHostActivity);			
			mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
			mCustomNumpadKeyboardViewControllerV2.setCustomKeyboardManager(this);
			
			parentView.addView(mCustomNumpadKeyboardViewControllerV2, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		forEditText.setTextIsSelectable(false);

		// The listeners are set after setTextIsSelectable(false), because setting click and
		// long-click listeners makes the view clickable and long-clickable again.
		forEditText.setOnFocusChangeListener(this);
		forEditText.setOnClickListener(this);
		forEditText.setOnTouchListener(this);
		forEditText.setOnLongClickListener(this);
		
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(forEditText);

		if(keyboardItem == null)
		{
			keyboardItem = new KeyboardEditTextItem(forEditText, keyboardType, hasMinus, hasDot, numberOfDigits);
		}
		else
		{
			keyboardItem.keyboardType = keyboardType;
			keyboardItem.hasMinus =	 hasMinus;
			keyboardItem.hasDot = hasDot;
			keyboardItem.numberOfDigits = numberOfDigits;
		}
		keyboardItem.forceCheckbookNumberFormatting = forceCheckbookNumberFormatting;
		// An amount input style of 1 turns usePOS on; any other value turns it off.
		keyboardItem.usePOS = (ObdeTraManager.sharedManager().amountTextFieldInputStyle() == 1 ? true : false);
		
		forEditText.setTag(keyboardItem);
		// setTextIsSelectable(false) also turns focusability off, and focus is what triggers
		// onFocusChange, so it is turned back on here.
		forEditText.setFocusable(true);
		forEditText.setFocusableInTouchMode(true);

		// For example, with usePOS on, 2 digits and "." as the separator, an empty field becomes
		// "0.00" right away.
		updateAmountForSettings(forEditText, numberOfDigits, keyboardItem.usePOS, keyboardItem.forceCheckbookNumberFormatting);
	}
	
	
	/**
	 * Does nothing for unregistered fields and does not reformat the current text.
	 */
	public void		setForceCheckbookNumberFormatting(EditText forEditText , boolean forceCheckbookNumberFormatting)
	{
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(forEditText);
		
		if(keyboardItem != null)
		{
			keyboardItem.forceCheckbookNumberFormatting =  forceCheckbookNumberFormatting;
			forEditText.setTag(keyboardItem);
		}
		
	}
	
	public void		setForceNotShowKeyboard(boolean forceNotShowKeyboard)
	{
		this.forceNotShowKeyboard = forceNotShowKeyboard;
	}
	
	public void		setHideWhenSwitchingKeyboard(boolean hide)
	{
		this.hideWhenSwitchingKeyboard = hide;
	}
	
	/**
	 * When the keypad is hidden, it waits 450 ms, grows the spacer, notifies listeners and slides
	 * the keypad in. When the keypad is already visible, it switches the keypad to this field
	 * without animation. The input type stays TYPE_NULL while this runs and is restored at the end
	 * of either path.
	 */
	public void		showCustomKeyboard(EditText v)
	{
		if(forceNotShowKeyboard)
		{
			return;
		}
		
		// Closes any system soft keyboard open for the focused view before the custom keypad
		// appears.
		if(v != null && mHostActivity.getCurrentFocus() != null)
		{
			//hide keyboard
			InputMethodManager imm = (InputMethodManager)mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInputFromInputMethod(mHostActivity.getCurrentFocus().getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mHostActivity.getCurrentFocus().getWindowToken(), 0);
		}
		
		// Focus or a click on the field that is already being edited changes nothing.
		if(currentSource == v && isCustomKeyboardVisible())
		{
			return;
		}
		
		final EditText	forEdit = v;
		// If the field is registered, this loads its settings into the keypad and makes it
		// currentSource.
		final AbstractCustomKeyboard	finalKeyboard = getNeededKeyboard(forEdit);

		// The overlay takes touches until the slide ends, and onAnimationEnd makes it
		// non-clickable again.
		finalKeyboard.findViewById(R.id.viewOverlayForAnimation).setClickable(true);
		finalKeyboard.clearOperators();
		
		final KeyboardEditTextItem keyboardDetails = getNeededKeyboardDetails(forEdit);
		// The original input type is saved so that it can be restored after TYPE_NULL.
		final int inputType = forEdit.getInputType();
		
		forEdit.setInputType(InputType.TYPE_NULL);
		if(!isCustomKeyboardVisible())
		{
			currentSource = forEdit;
			finalKeyboard.setSource(forEdit);

			if(animationKeyboard == null || animationKeyboard.hasEnded())
			{
				//Move the keyboard up
				animationKeyboard = AnimationUtils.loadAnimation(mHostActivity, R.anim.slide_in_up);
				animationKeyboard.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						isAnimating = true;
						finalKeyboard.setVisibility(View.VISIBLE);
						finalKeyboard.setNumberOfDigits(keyboardDetails.numberOfDigits);
						finalKeyboard.setForceCheckbookNumberFormatting(keyboardDetails.forceCheckbookNumberFormatting);
						finalKeyboard.setUsePOS(keyboardDetails.usePOS);
						finalKeyboard.customizeKeyboard(keyboardDetails.hasDot, keyboardDetails.hasMinus);
						forEdit.setSelection(forEdit.getText().toString().length());
						mCustomNumpadKeyboardViewControllerV2.checkWhichKeyboardSideToShow();
					}
					@Override
					public void onAnimationRepeat(Animation animation)
					{

					}
					@Override
					public void onAnimationEnd(Animation animation)
					{
						isAnimating = false;
						forEdit.setCursorVisible(true);
						setIsKeyboardShown(true);
						finalKeyboard.findViewById(R.id.viewOverlayForAnimation).setClickable(false);
						finalKeyboard.setNumberOfDigits(keyboardDetails.numberOfDigits);
						finalKeyboard.setForceCheckbookNumberFormatting(keyboardDetails.forceCheckbookNumberFormatting);
						finalKeyboard.setUsePOS(keyboardDetails.usePOS);
						finalKeyboard.customizeKeyboard(keyboardDetails.hasDot, keyboardDetails.hasMinus);
						forEdit.requestFocus();
						forEdit.setInputType(inputType);
						forEdit.setSelection(forEdit.getText().toString().length());
					}
				});
				
				animationKeyboard.reset();
				
				// The spacer starts at 1 px and grows to keyboard_height over the slide's
				// duration, so the spacer and the keypad finish moving together.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(viewForExtraSpace != null)
						{
			
							ViewGroup.LayoutParams layoutParams = viewForExtraSpace.getLayoutParams();
						
							layoutParams.height = 1;
							viewForExtraSpace.setLayoutParams(layoutParams);
							viewForExtraSpace.requestLayout();
							viewForExtraSpace.setVisibility(View.VISIBLE);
							
							Log.e("kbrd manager", "height krdb: "+mHostActivity.getResources().getDimension(R.dimen.keyboard_height));
							GraphicsHelper g = new GraphicsHelper();
							 GraphicsHelper.ExpandHeightAnimation anm = g.new ExpandHeightAnimation(viewForExtraSpace, 1, (int)mHostActivity.getResources().getDimension(R.dimen.keyboard_height), (int)animationKeyboard.getDuration());
							 viewForExtraSpace.startAnimation(anm);
						}
			
						for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
					    {
							listener.didBeginEditing(forEdit);
					    }
						finalKeyboard.startAnimation(animationKeyboard);
						
					}
				}, 450);
			}
		}
		else
		{
			// Reached only for a different field while the keypad is visible, because the same
			// field returned early above.
			finalKeyboard.findViewById(R.id.viewOverlayForAnimation).setClickable(false);
			
			{
				if(viewForExtraSpace != null)
				{
					if(viewForExtraSpace instanceof RelativeLayout)
					{
						viewForExtraSpace.setVisibility(View.VISIBLE);
					}
				}
			}
			
			currentSource = forEdit;
			finalKeyboard.setSource(forEdit);
			
			if(mCustomNumpadKeyboardViewControllerV2 != null)
			{
				mCustomNumpadKeyboardViewControllerV2.setVisibility(View.GONE);
			}
			
			finalKeyboard.setVisibility(View.VISIBLE);
			// The remaining setup runs in a runnable posted to the keypad view's queue, after this
			// call returns.
			finalKeyboard.post(new Runnable()
			{
				@Override
				public void run()
				{
					finalKeyboard.setNumberOfDigits(keyboardDetails.numberOfDigits);
					finalKeyboard.setForceCheckbookNumberFormatting(keyboardDetails.forceCheckbookNumberFormatting);
					finalKeyboard.setUsePOS(keyboardDetails.usePOS);
					finalKeyboard.customizeKeyboard(keyboardDetails.hasDot, keyboardDetails.hasMinus);
					
					setIsKeyboardShown(true);
					forEdit.setSelection(forEdit.getText().toString().length());
					forEdit.requestFocus();
					
					mCustomNumpadKeyboardViewControllerV2.updateNumberOfDigits();
					mCustomNumpadKeyboardViewControllerV2.setNumberOfDigits(keyboardDetails.numberOfDigits);

					for(OnCustomKeyboardListener listener : mOnCustomKeyboardListener)
				    {
						listener.didBeginEditing(forEdit);
				    }
					forEdit.setInputType(inputType);
					forEdit.setSelection(forEdit.getText().toString().length());
				}
			});
		}
	}
	

	/**
	 * Removes the listeners and clears the tag, so getNeededKeyboard no longer configures the
	 * keypad for this field; currentSource and the keypad view stay as they are.
	 */
	public void		unregisterEditText(EditText forEditText)
	{
		forEditText.setOnFocusChangeListener(null);
		forEditText.setOnClickListener(null);
		forEditText.setOnTouchListener(null);
		forEditText.setOnLongClickListener(null);
		forEditText.setTag(null);
	}
	
	/**
	 * The allowsNumbers argument sets hasMinus. A field without an item gets a default one holding
	 * only this flag, which makes it count as registered even though no listeners are attached.
	 */
	public void		updateEditTextAllowsNegative(UIThemedTextFieldMultisize fld, boolean allowsNumbers)
	{
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(fld);
		
		if(keyboardItem == null)
		{
			keyboardItem = new KeyboardEditTextItem();
		}

		keyboardItem.hasMinus = allowsNumbers;
		fld.setTag(keyboardItem);
	}
	
	/**
	 * Works the same way as updateEditTextAllowsNegative, but sets hasDot.
	 */
	public void		updateEditTextHasDot(EditText forEditText,boolean hasDot)
	{
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(forEditText);
		
		if(keyboardItem == null)
		{
			keyboardItem = new KeyboardEditTextItem();
		}

		keyboardItem.hasDot = hasDot;
		forEditText.setTag(keyboardItem);
	}
	
	/**
	 * Applies only to registered fields; it neither reformats the text nor updates a keypad that
	 * is already showing.
	 */
	public void		updateEditTextNumberOfDigits(EditText forEditText,int nrOfDigits)
	{
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(forEditText);
		
		if(keyboardItem != null)
		{
			keyboardItem.numberOfDigits = nrOfDigits;
			forEditText.setTag(keyboardItem);
		}
	
	}
	
	/**
	 * getNeededKeyboardDetails returns null for unregistered fields, so this must be called only
	 * on registered ones. The text is reformatted for the new setting.
	 */
	public void		updateEditTextUsePOS(EditText forEditText, boolean usePOS)
	{
		KeyboardEditTextItem keyboardItem = getNeededKeyboardDetails(forEditText);
		
		keyboardItem.usePOS = usePOS;
		
		forEditText.setTag(keyboardItem);
		
		updateAmountForSettings(forEditText, keyboardItem.numberOfDigits, usePOS , keyboardItem.forceCheckbookNumberFormatting);
	}
	
	/**
	 * With usePOS on and checkbook formatting off, text that fails to parse, or the literal "0",
	 * becomes zero with exactly digits fraction digits. Otherwise a zero or unparseable value is
	 * cleared to "". UIThemedTextFieldMultisize fields are updated through setTextWithoudListeners
	 * instead of setText.
	 */
	private void updateAmountForSettings(EditText edt, int digits,boolean usePOS,boolean forceCheckbookNumberFormatting)
	{
		if(usePOS && !forceCheckbookNumberFormatting)
		{
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			
			symbols.setDecimalSeparator(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR().charAt(0));
			symbols.setGroupingSeparator(NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR().charAt(0));
			
			// The separators come from NumberFormatHelper, and setting the minimum and maximum
			// fraction digits to the same value fixes the zero text: 2 digits give "0.00" with "."
			// as the separator, and 0 digits give "0".
			DecimalFormat df = new DecimalFormat();
			df.setDecimalFormatSymbols(symbols);
			df.setMaximumFractionDigits(digits);
			df.setMinimumFractionDigits(digits);
			
			try 
			{
				Double d = Double.valueOf(df.parse( edt.getText().toString()).doubleValue());
				// Only the exact text "0" is replaced here; "0.00" or "12" stay as they are, and
				// text that cannot be parsed at its start, such as "", goes to the catch block.
				if(d==null || edt.getText().toString().equals("0"))
				{
					if(edt instanceof UIThemedTextFieldMultisize)
					{
						((UIThemedTextFieldMultisize)edt).setTextWithoudListeners(df.format(0.0));
					}
					else
					{
						edt.setText(df.format(0.0));
					}
				}
			} 
			catch (Exception e) 
			{
				if(edt instanceof UIThemedTextFieldMultisize)
				{
					((UIThemedTextFieldMultisize)edt).setTextWithoudListeners(df.format(0.0));
				}
				else
				{
					edt.setText(df.format(0.0));
				}
			}
			
			// Also stores digits on the tag, which must already hold a KeyboardEditTextItem;
			// registerEditText sets the tag before this method runs.
			KeyboardEditTextItem keyboardItem = (KeyboardEditTextItem) edt.getTag();
			keyboardItem.numberOfDigits = digits;
			edt.setTag(keyboardItem);
		}
		else
		{
			
			try
			{
				// A null or zero result clears the field, as does any exception from parsing.
				Double val = 	NumberHelper.parseDouble(edt.getText().toString());
				if(val==null || val==0)
				{
					if(edt instanceof UIThemedTextFieldMultisize)
					{
						((UIThemedTextFieldMultisize)edt).setTextWithoudListeners("");
					}
					else
					{
						edt.setText("");
					}
				}
			}
			catch (Exception e)
			{
				if(edt instanceof UIThemedTextFieldMultisize)
				{
					((UIThemedTextFieldMultisize)edt).setTextWithoudListeners("");
				}
				else
				{
					edt.setText("");
				}
			}
			
		}
	}
}
