/*
 * A custom numeric keyboard view that writes into a target EditText (txtSource) through one of two
 * pages: a plain numpad that edits the field's text, and a four-function calculator. The
 * constructor inflates the layout, builds both pages in initKbrdViews, wires the listeners and
 * attaches the pager adapter, which picks a page from an app setting and keyboardType. Numpad taps
 * go to btnPad_Clicked, or to filterNewInputMethod when POS input style is on. Calculator taps go
 * through Keyboard2ClickListener to the tap* methods, which share displayValue, resultValue,
 * operandValue, currentOperation and isWaitNewOperand. setTxtSource must run before any key is
 * tapped, because nearly every path reads txtSource.
 */
package com.obdetra.androidphone.CustomUi.CustomNumpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.Helpers.SoundHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Implements the pager's page-change listener so that switching pages resets the calculator state
 * from the field text and can store the chosen page in preferences.
 */
public class CustomNumpadKeyboardViewController extends AbstractCustomKeyboard implements ViewPager.OnPageChangeListener {

	private static final String TAG = "CustomNumpadKeyboardViewController";

	private TextView btn0;
	private TextView btn1;
	private TextView btn2;
	private TextView btn3;
	private TextView btn4;
	private TextView btn5;
	private TextView btn6;
	private TextView btn7;
	private TextView btn8;
	private TextView btn9;
	private TextView btnDot;
	private TextView btnMinus;
	private ImageView btnBackspace;

	private TextView btnCalc0;
	private TextView btnCalc1;
	private TextView btnCalc2;
	private TextView btnCalc3;
	private TextView btnCalc4;
	private TextView btnCalc5;
	private TextView btnCalc6;
	private TextView btnCalc7;
	private TextView btnCalc8;
	private TextView btnCalc9;
	private TextView btnCalc_Dot;
	private ImageView btnCalc_backspace;
	private TextView btnCalc_MinusPlus;
	private TextView btnCalcEquals;
	private TextView btnClear;

	private TextView divButton;
	private TextView mulButton;
	private TextView subButton;
	private TextView addButton;

	/**
	 * The two page-indicator dots built by createDotPanel; an index here matches a pager position.
	 */
	private ImageView [] dotsImageView;

	private View viewBottom;

	/**
	 * The pending operator that executeCurentOperation applies; SC_OP_NONE means no pending
	 * operator. It is set to SC_OP_NONE by tapOnSomething, tapClear and onPageSelected.
	 */
	private SimpleCalculatorOperationsEnum currentOperation;

	/**
	 * Text of the entry being typed on the calculator page; formatNumberStr re-inserts grouping
	 * separators whenever it is shown.
	 */
	private String displayValueString = "";
	/**
	 * Value currently shown; executeCurentOperation copies resultValue into it after each
	 * evaluation.
	 */
	private Double displayValue = 0d;
	/**
	 * Left-hand accumulator. For 2 + 3 =, the + tap stores 2 here and = replaces it with 2 + 3 =
	 * 5.
	 */
	private Double resultValue = 0d;
	/**
	 * Right-hand operand. Every digit, sign change or calculator backspace refreshes it from the
	 * entry, so = always uses the latest typed number.
	 */
	private Double operandValue = 0d;	

	/**
	 * True after an operator or an evaluated result, so the next digit starts a new entry instead
	 * of extending the shown one.
	 */
	private boolean isWaitNewOperand;
	/**
	 * Set by tapEqual so that executeCurentOperation ends the chain after showing the result.
	 */
	private boolean isEqualPressedLastTime;

	/**
	 * Once true, tapOnSomething stops re-reading the field; nothing in this class sets it back to
	 * false.
	 */
	private boolean firstTimePress = false;
	/**
	 * Type 2 lets the adapter show the calculator page and makes onPageSelected update the dots
	 * and the stored preference; any other value leaves both alone.
	 */
	private int keyboardType = 1;

	private BackspaceLongClickListener longClickListener;

	/**
	 * Limit on fraction digits in addCharToValueString's non-POS path, and the digit count that
	 * updateNumberOfDigits uses on the calculator page when POS style is off.
	 */
	private static final int kDefaultNumberOfDecimalDigits = 8;

	private ViewPager scroller;
	private LinearLayout viewPageIndicators;

	private View viewKbrdNormal;
	private View viewKbrdCalc;

	private Keyboard1ClickListener mKeyboard1ClickListener;
	private Keyboard2ClickListener mKeyboard2ClickListener;

	private ContentScrollPagerAdapter adapter;

	/**
	 * Secondary label that mirrors calculator output. The constructor gives it a detached TextView
	 * so that setText calls work before setDisplayValueLabel is called.
	 */
	private TextView displayValueLabel;


	/**
	 * Refreshes at once through onDisplayValueChanged, which also rewrites txtSource, so txtSource
	 * has to be set before this call.
	 */
	public void setDisplayValueLabel(TextView displayValueLabel) {
		this.displayValueLabel = displayValueLabel;
		onDisplayValueChanged();
	}

	/************************************* CONSTRUCTORS *********************************************/

	public CustomNumpadKeyboardViewController(Context context) {
		super(context);

		this.setId(R.id.viewCustomKbrd);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching to the root and then added explicitly, so the layout's own
		// root becomes the single child of this view.
		View v = li.inflate(R.layout.custom_numpad_keyboard_v2, this, false);
		addView(v);

		// A placeholder TextView that is never added to a layout; it keeps calls to
		// displayValueLabel.setText from hitting null until a real label is supplied.
		displayValueLabel = new TextView(getContext()); 
		viewBottom = v.findViewById(R.id.viewBottom);
		viewPageIndicators = (LinearLayout) v.findViewById(R.id.viewPageIndicators);
		// Needs viewPageIndicators from the previous line, since the dots are added to it.
		createDotPanel();

		mKeyboard1ClickListener = new Keyboard1ClickListener();
		mKeyboard2ClickListener = new Keyboard2ClickListener();

		longClickListener = new BackspaceLongClickListener();

		adapter = new ContentScrollPagerAdapter();

		// The listeners must already exist because initKbrdViews attaches them to every key.
		// scroller is still null at this point, so both pages are inflated without a parent.
		initKbrdViews();

		scroller = ((ViewPager) v.findViewById(R.id.viewKbrdHolder));
		scroller.setAdapter(adapter);

		// Routes page changes to onPageSelected below.
		scroller.setOnPageChangeListener(this);

	}

	/**
	 * These attribute-based constructors only call super: no pages, listeners, adapter or scroller
	 * are created, so methods that touch them rely on the Context-only constructor.
	 */
	public CustomNumpadKeyboardViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomNumpadKeyboardViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***********************************************************************************************/

	public void checkWhichKeyboardSideToShow() {

		// Posted so that it runs after the pager has been attached and laid out. It reads the
		// preference that onPageSelected writes; "Calculator" jumps to page 1 with no animation.
		scroller.post(new Runnable() {

			@Override
			public void run() {

				SharedPreferences sp = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
				String kbrdTypePref = sp.getString("KeyboardTypeNumerical", "Normal");

				if (kbrdTypePref.equals("Calculator")) {
					scroller.setCurrentItem(1, false);
				}

			}
		});
	}

	public TextView displayValueLabel() {
		return this.displayValueLabel;
	}

	/**
	 * Formats displayValue with numberOfDigits fraction digits, normalises grouping through
	 * formatNumberStr, and writes the same text to both the label and the field.
	 */
	private void onDisplayValueChanged() {

		this.displayValueString = NumberFormatHelper.stringFromCurrencyNumber(this.displayValue, this.numberOfDigits);
		this.displayValueLabel.setText(formatNumberStr(displayValueString, isWaitNewOperand));	

		this.setTxtSourceText(formatNumberStr(displayValueString, isWaitNewOperand));		

	}

	/**
	 * The flag is set before evaluating so that executeCurentOperation clears the operator
	 * afterwards and leaves isWaitNewOperand false.
	 */
	private void tapEqual(TextView btn) {
		this.tapOnSomething();
		this.isEqualPressedLastTime = true;
		this.executeCurentOperation();

	}

	/**
	 * Chains operators. For 2 + 3 ÷, at the ÷ tap an entry is pending and the operator is PLUS, so
	 * 5 is evaluated and shown first. setCurrentOperation then stores 5 as both result and operand
	 * with DIV pending. tapOpMult, tapOpMinus and tapOpPlus follow the same sequence.
	 */
	private void tapOpDiv(TextView btn) {
		this.tapOnSomething();
		this.isEqualPressedLastTime =false;
		if (!this.isWaitNewOperand && (this.currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE)) this.executeCurentOperation();

		// Posted 10 ms later, so the highlight is applied after the current click handling has
		// returned.
		this.selectOperationButtonWithDelay(btn);
		this.setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_DIV);
	}

	private void tapOpMult(TextView btn) {
		this.tapOnSomething();
		this.isEqualPressedLastTime =false;
		if (!this.isWaitNewOperand && (this.currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE)) this.executeCurentOperation();

		this.selectOperationButtonWithDelay(btn);
		this.setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_MULT);
	}

	private void tapOpMinus(TextView btn) {
		this.tapOnSomething();
		this.isEqualPressedLastTime =false;
		if (!this.isWaitNewOperand && (this.currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE)) this.executeCurentOperation();

		this.selectOperationButtonWithDelay(btn);
		this.setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_MINUS);
	}

	private void tapOpPlus(TextView btn) {
		this.tapOnSomething();
		this.isEqualPressedLastTime =false;		
		if (!this.isWaitNewOperand && (this.currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE)) this.executeCurentOperation();

		this.selectOperationButtonWithDelay(btn);
		this.setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_PLUS);
	}

	/**
	 * Applies currentOperation as resultValue op operandValue, copies the result into
	 * displayValue, shows it, and marks that a new operand is expected. Example: result 8, operand
	 * 2, DIV gives 4 on screen.
	 */
	private void executeCurentOperation() {

		this.deselectOperationsButton();

		// An operand of exactly zero skips a division, so dividing by zero never runs
		// here and the result and display stay unchanged.
		if ((this.currentOperation != SimpleCalculatorOperationsEnum.SC_OP_NONE) && !((this.currentOperation == SimpleCalculatorOperationsEnum.SC_OP_DIV) && (this.operandValue==0d))) {
			switch (this.currentOperation) {
			case SC_OP_PLUS:
				this.resultValue = this.resultValue + this.operandValue;
				break;
			case SC_OP_MINUS:
				this.resultValue = this.resultValue - this.operandValue;
				break;

			case SC_OP_MULT:
				this.resultValue = this.resultValue * this.operandValue;
				break;

			case SC_OP_DIV:

				try {
					this.resultValue = this.resultValue / this.operandValue;	
				} catch (Exception e) {

					this.resultValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
					this.displayValueString = NumberFormatHelper.stringFromCurrencyNumber(0);
					this.displayValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
					displayValueLabel.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
					setTxtSourceText(NumberFormatHelper.stringFromCurrencyNumber(0));

					isWaitNewOperand = true;
					return;
				}				

				break;

			default:
				break;
			}

			this.displayValue = this.resultValue;
			this.onDisplayValueChanged();

			this.isWaitNewOperand = true;

			// After =, the operator is cleared and isWaitNewOperand is false. Further digits are
			// therefore added after the shown result's text in addCharToValueString rather than
			// replacing it.
			if (this.isEqualPressedLastTime) {
				this.isEqualPressedLastTime = false;
				this.currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
				this.isWaitNewOperand = false;
			}
		}
	}


	/**
	 * Zeroes all three values and shows zero, then overwrites the field. With POS style on, the
	 * field gets zero with exactly two fraction digits (for example 0.00 when '.' is the decimal
	 * separator), whatever numberOfDigits is; otherwise it gets an empty string.
	 */
	private void tapClear(View btn) {
		this.tapOnSomething();
		this.deselectOperationsButton();

		this.resultValue = 0d;
		this.operandValue = 0d;
		this.displayValue = 0d;

		this.onDisplayValueChanged();

		this.currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
		this.isWaitNewOperand = true;

		String groupSep = NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR();	
		String decimalSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSep.charAt(0));
		symbols.setGroupingSeparator(groupSep.charAt(0));

		DecimalFormat formatter = new DecimalFormat();

		formatter.setDecimalFormatSymbols(symbols);

		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);

		// Reads the POS setting straight from the user's app settings rather than through
		// usePOS().
		boolean usePosStyleInput = ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue();
		if (usePosStyleInput) {
			this.setTxtSourceText(formatter.format(0d));
		} else {
			this.setTxtSourceText("");
		}

	}

	/**
	 * The negated value also becomes the operand, so a following = or operator uses the signed
	 * number.
	 */
	private void tapNum_SignChange() {
		this.tapOnSomething();
		this.displayValue = this.displayValue * -1;
		this.operandValue = this.displayValue;
		this.onDisplayValueChanged();
	}

	/**
	 * The digit is converted to its localised text before it is appended, so it matches the
	 * separators and digits used in the rest of the entry.
	 */
	private void tapNum(int num) {
		this.addCharToValueString(NumberFormatHelper.stringFromCurrencyNumber(num));
	}

	/**
	 * Adds a decimal separator only if the current entry has none. When a new operand is expected,
	 * the entry starts fresh, so the separator is always added and addCharToValueString turns it
	 * into zero followed by the separator.
	 */
	private void tapNum_Coma() {
		this.tapOnSomething();
		String decSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		if (!this.isWaitNewOperand) {

			boolean hasDecimalSeparator = false;
			for (int i = 0; i < this.displayValueString.length(); i++) {
				char c = this.displayValueString.charAt(i);
				if (c == decSep.charAt(0)) {
					hasDecimalSeparator = true;
					break;
				}				
			}

			if (!hasDecimalSeparator) {
				this.addCharToValueString(decSep);
			}
		} else {
			this.addCharToValueString(decSep);
		}
	}		

	private void selectOperationButton(TextView btn) {
		this.deselectOperationsButton();
		btn.setPressed(true);
	}

	private void selectOperationButtonWithDelay(final TextView btn) {

		btn.postDelayed(new Runnable() {

			@Override
			public void run() {
				selectOperationButton(btn);					
			}
		}, 10);


	}

	/**
	 * addButton is null when the view was built by an attribute constructor, because initKbrdViews
	 * never ran; in that case nothing is deselected.
	 */
	private void deselectOperationsButton() {

		if (addButton == null) return;

		addButton.setPressed(false);
		subButton.setPressed(false);
		divButton.setPressed(false);
		mulButton.setPressed(false);
	}

	/**
	 * Takes the shown value as both result and operand, so = pressed straight after an operator
	 * uses it twice: 5 then + then = gives 10. A field showing localised zero forces displayValue
	 * to 0 first.
	 */
	private void setCurrentOperation(SimpleCalculatorOperationsEnum currentOperation) {
		this.currentOperation = currentOperation;

		if (this.txtSource.getText().toString().equals(NumberFormatHelper.stringFromCurrencyNumber(0))) {
			this.displayValue = NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));
		}

		this.resultValue = this.displayValue;
		this.operandValue = this.displayValue;


		this.isWaitNewOperand = true;

	}       


	/**
	 * Removes existing grouping separators before re-inserting them, so grouping is never applied
	 * twice.
	 */
	private String formatNumberStr(String number, boolean isWaitingNewOperand) {

		number = number.replace(NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR(), "");
		number = NumberFormatHelper.insertThousendsToNumberStr(number, isWaitingNewOperand);
		return number;
	}

	/**
	 * Seeds the calculator from the field's text on the first key press of any kind; every later
	 * call skips this block. An empty field seeds zero. If parsing throws, the error is logged and
	 * the values keep their previous contents.
	 */
	private void tapOnSomething() {
		if (!this.firstTimePress) {

			this.displayValueString = NumberFormatHelper.stripNumberFormatFromString(this.txtSource.getText().toString());

			if ((this.txtSource.getText().toString() == null) || this.txtSource.getText().toString().equals(""))
				this.displayValueString = NumberFormatHelper.stringFromCurrencyNumber(0);

			this.deselectOperationsButton();
			this.currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
			this.isWaitNewOperand = false;		

			try {
				Double d = NumberHelper.parseDouble(this.displayValueString);
				if (d == null) d = 0d;
				this.displayValue = d;
				this.resultValue = 0d;
				this.operandValue = this.displayValue;
			} catch (Exception e) {
				Log.e("CustomNumpadKeyboardViewControllerV2", "tapOnSomething; ParseException: "+e.getMessage() + "; displayValueString: "+this.displayValueString );
			}

		}

		this.firstTimePress = true;

	}


	/**
	 * Builds the calculator entry. Without POS style, a fresh operand replaces the entry, and a
	 * lone separator becomes zero plus the separator. Otherwise the character goes after the field
	 * text, because loc is the text's length. The decimal check keeps at most 8 fraction digits:
	 * with '.', "1.2345678" gives 9 - 1 = 8 and is accepted, while the next digit gives 10 - 1 = 9
	 * and is rejected.
	 */
	private void addCharToValueString(String str) {

		String decSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();
		String newDisplayValueString;

		this.tapOnSomething();
		this.deselectOperationsButton();

		int loc = this.txtSource.getText().toString().length();


		if (!usePOS()) {
			if (this.isWaitNewOperand) {
				if (str.equals(decSep)) {

					if ((this.txtSource.getText().toString().length()>0) && !this.isWaitNewOperand) {
						this.displayValueString = String.format("%s%s", this.txtSource.getText().toString(),decSep);
					}
					else {
						this.displayValueString = String.format("%s%s", NumberFormatHelper.stringFromCurrencyNumber(0), decSep);
					}
				}
				else {
					this.displayValueString = str;
				}

				this.isWaitNewOperand = false;
			} 
			else {  

				int decLoc = this.displayValueString.indexOf(decSep);

				if (((decLoc >= 0) && (this.displayValueString.length()-decLoc <= kDefaultNumberOfDecimalDigits)) || (decLoc == -1)) {

					String start = this.txtSource.getText().toString().substring(0, loc);
					String end = this.txtSource.getText().toString().substring(loc);

					if (str.equals(decSep)) {
						this.displayValueString = String.format("%s%s%s", start,decSep, end);
					} else {

						// A zero entry is replaced by the digit rather than prefixed to it, so
						// typing 5 over 0 gives 5, not 05.
						if (this.displayValueString.equals(NumberFormatHelper.stringFromCurrencyNumber(0d))) {
							this.displayValueString = str;
						} else {
							this.displayValueString = String.format("%s%s%s", start, str, end);
						}
					}
				}
			}
		} else { //using POS Input Style

			// With POS style, the whole digit string is run through filterNewInputMethodCalculator
			// again on each tap, so digits shift in from the right with a fixed number of
			// decimals.
			if (this.isWaitNewOperand) {
				newDisplayValueString = filterNewInputMethodCalculator(str);
				this.displayValueString = newDisplayValueString;
				this.isWaitNewOperand = false;
			} else {
				newDisplayValueString = filterNewInputMethodCalculator(String.format("%s%s", this.displayValueString, str));
				this.displayValueString = newDisplayValueString;
			}      	

		}     

		// The parsed entry drives both displayValue and operandValue; text that cannot be parsed
		// counts as 0.
		Number numberFromStr = NumberFormatHelper.currencyNumberFromString(this.displayValueString);

		if (numberFromStr == null) numberFromStr = 0d;

		this.displayValue = numberFromStr.doubleValue();
		this.operandValue = numberFromStr.doubleValue();

		this.displayValueLabel.setText(formatNumberStr(displayValueString, this.isWaitNewOperand));

		setTxtSourceText(formatNumberStr(this.displayValueString, this.isWaitNewOperand));

		// Keeps the cursor at the end so the next edit works on the last character.
		txtSource.setSelection(txtSource.getText().toString().length());      

	}


	/**
	 * Handles a tap on a numpad key (also the calculator backspace).
	 * @param btn
	 */
	private void btnPad_Clicked(View btn) {

		SoundHelper.playButtonTapSound(getContext());
		// With POS style on and checkbook formatting not forced, the whole tap is handled by
		// filterNewInputMethod instead.
		if (usePOS() && !isForceCheckbookNumberFormatting()) {
			filterNewInputMethod(btn);
			return;
		}

		String str = "";

		if (btn instanceof TextView) str = ((TextView)btn).getText().toString();

		String minusSign = NumberFormatHelper.minusSign() ;
		String groupSep = NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR();
		String decimalSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSep.charAt(0));
		symbols.setGroupingSeparator(groupSep.charAt(0));


		DecimalFormat formatter = new DecimalFormat();
		formatter.setDecimalFormatSymbols(symbols);

		// zeroStr1 is zero with no fraction digits and zeroStr is zero with numberOfDigits
		// fraction digits. For example, with 2 digits and '.', they are "0" and "0.00".
		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumFractionDigits(0);
		String zeroStr1 = formatter.format(0L);

		formatter.setMaximumFractionDigits(this.numberOfDigits);
		formatter.setMinimumFractionDigits(this.numberOfDigits);
		String zeroStr = formatter.format(0d);

		String currentStr = this.txtSource.getText().toString().trim();

		// loc is the length of the untrimmed field text, so inserts below put the key's text after
		// the existing text.
		int loc = this.txtSource.getText().toString().length();

		// Backspace. If the last character is a grouping separator, the text is cut at the first
		// one, so "12,345," becomes "12". Otherwise the last character is dropped.
		if ((btn == btnBackspace) || (btn == btnCalc_backspace)) {
			if ((currentStr.length()>0) && (currentStr.substring(currentStr.length() -1).equals(groupSep))) {
				currentStr = currentStr.substring(0,currentStr.indexOf(groupSep));
			} else  if (currentStr.length()>0) {
				currentStr = currentStr.substring(0,currentStr.length() -1);
			}

			// The calculator backspace also refreshes displayValue and operandValue, so the next
			// operator or = uses the shortened number.
			if (btn == btnCalc_backspace) {
				displayValueString = currentStr.replace(groupSep,"");
				Number backspaceNumber = NumberFormatHelper.currencyNumberFromString(displayValueString);
				displayValue = (backspaceNumber == null) ? null : backspaceNumber.doubleValue();

				if (displayValue == null) displayValue = 0d;

				try {
					operandValue = displayValue;
					if (operandValue == null) operandValue = 0d;

				} catch (Exception e) {
					operandValue = 0d;
				}

			}

		} else if (btn == btnMinus || btn == btnCalc_MinusPlus) {
			if (currentStr.length() >= 1) {

				if ((currentStr.substring(0,1).equals(minusSign))) {
					currentStr = currentStr.substring(1);
				} else {
					currentStr = String.format("%s%s",minusSign, currentStr);
				}

			} else {
				currentStr = minusSign;
			}
		} else {

			// A separator is added only if none is present, and a "-" or "-0" prefix becomes "-0"
			// before it. An empty field gets "0" plus the separator when the key's text is the
			// separator, and zeroStr plus the separator otherwise.
			if ((btn == btnDot) || (btn== btnCalc_Dot)) {

				int i = currentStr.indexOf(decimalSep);
				if (i == -1) {

					if (currentStr.length()>=1) {

						String start = currentStr.substring(0,loc);
						String end = currentStr.substring(loc);


						if (start.equals("-") || start.equals("-0")) {
							start = "-0";
						}						

						currentStr = String.format("%s%s%s",start,decimalSep,end);

					} else {

						if (str.equals(decimalSep)) {
							currentStr = String.format("0%s",decimalSep);
						} else {
							currentStr = String.format("%s%s",zeroStr,decimalSep); 
						}
					}

				}
			} else {

				int i = currentStr.indexOf(decimalSep);
				if ((i != -1) && (loc > i) && (currentStr.length() > i+numberOfDigits)) {
					currentStr = String.format("%s%s",currentStr, str); 
				} else {

					String start = currentStr.substring(0,loc);
					String end = currentStr.substring(loc);

					currentStr = String.format("%s%s%s",start, str, end);

				}
			}
		}


		// Normalisation runs when the field has fraction digits or checkbook formatting is not
		// forced.
		if ((numberOfDigits > 0) || !isForceCheckbookNumberFormatting()) {

			// An empty result stays blank without POS style and becomes zeroStr with it.
			if ((currentStr == null) || currentStr.equals("") ) {
				if (!usePOS()) {
					currentStr = ""; //left blank if there are no value in the currencytextfield
				} else {
					currentStr = zeroStr;
				}

			}

			// Drops a leading zero from two-character text, so "05" becomes "5", while "0." is
			// kept so that decimals can follow.
			if ((currentStr.length() == 2) && (currentStr.substring(0,1).equals(zeroStr1))  && (!currentStr.substring(1,2).equals(decimalSep))) {  
				currentStr = currentStr.substring(1,2);
			}

			// Does the same for negative text: "-05" becomes "-5".
			if ((currentStr.length() == 3) && (currentStr.substring(0,1).equals(minusSign))  && (currentStr.substring(1,2).equals(zeroStr1))  && (!currentStr.substring(2,3).equals(decimalSep))) {  
				currentStr = String.format("%s%s",minusSign,currentStr.subSequence(2,3));
			}

			String strippedStr = NumberFormatHelper.stripNumberFormatFromString(currentStr);

			// A freshly typed "0" plus separator is kept as is, so the separator survives until a
			// fraction digit is entered.
			if (currentStr.equals(String.format("0%s",decimalSep)) && str.equals(decimalSep)) {
				currentStr = strippedStr;
			} else {

				currentStr = NumberFormatHelper.formatStringNumber(strippedStr, numberOfDigits, (btn != btnDot));

			}

			currentStr = NumberFormatHelper.insertThousendsToNumberStr(currentStr, false);
		}

		setTxtSourceText(currentStr);


	}     

	/**
	 * POS input: the digits are treated as a whole number of minor units. Sign, grouping and
	 * decimal separators are removed, the key's digit is appended, and the separator is put back
	 * numberOfDigits places from the right. With 2 digits, "1.23" plus 4 gives "1234" and then
	 * "12.34"; backspace turns "12.34" into "1.23".
	 */
	private void filterNewInputMethod(View btn) {

		SoundHelper.playButtonTapSound(getContext());

		String str = "";

		if (btn instanceof TextView) str = ((TextView)btn).getText().toString();
		String minusSign = NumberFormatHelper.minusSign() ;
		String groupSep = NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR();
		String decimalSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSep.charAt(0));
		symbols.setGroupingSeparator(groupSep.charAt(0));
		DecimalFormat formatter = new DecimalFormat();
		formatter.setDecimalFormatSymbols(symbols);

		formatter.setMaximumFractionDigits(numberOfDigits);
		formatter.setMinimumFractionDigits(numberOfDigits);

		boolean _isMinus;

		String currentStr = txtSource.getText().toString();

		String zero = "0";
		try {
			zero =  formatter.format(0d);
		} catch (Exception e) {
			Log.e("CustomNumpadKeyboardViewController", "Exception: "+e);
		}

		// The sign is detected before stripping, so it can be restored at the end.
		if (currentStr.indexOf(minusSign)>=0) {
			_isMinus = true;
		} else {
			_isMinus = false;
		}

		currentStr = currentStr.trim(); 				
		currentStr = currentStr.replace(minusSign,"");
		currentStr = currentStr.replace(groupSep,"");
		currentStr = currentStr.replace(decimalSep, "");

		// An empty field becomes zero without its separator. For example, with 2 digits and '.',
		// "0.00" becomes "000", so typing 5 leads to "0005" and then "0.05".
		if (currentStr.equals("")) {
			currentStr = zero.replace(decimalSep, "");
		}

		if ((btn == btnBackspace) || (btn == btnCalc_backspace)) {

			// A two-character negative value such as "-5" is replaced by formatted zero, so one
			// backspace removes both the digit and the sign.
			if ((txtSource.getText().toString().length()==2)  && (txtSource.getText().toString().substring(0,1).equals(minusSign))) { // Allow delete the minus sign

				currentStr = zero;

			} else if (txtSource.getText().toString().length() >= 1) {
				currentStr = currentStr.substring(0,currentStr.length()-1);				
			}

			if (btn == btnCalc_backspace) {
				displayValueString = currentStr.replace(decimalSep,"");
				displayValueString = displayValueString.replace(groupSep,"");
				displayValue = NumberHelper.parseDouble(displayValueString);

				if (displayValue == null) displayValue = 0d;
				displayValue = displayValue / Math.pow(10, numberOfDigits);

				operandValue = displayValue;
				if (operandValue == null) operandValue = 0d;

			}

		} else if (btn == btnMinus || btn == btnCalc_MinusPlus) {
			if (currentStr.length() >= 1) {				
				// If the value is already negative, clearing the flag drops the sign at the end;
				// otherwise a minus sign is prefixed to the digits.
				if (_isMinus) {
					_isMinus = false;					
				} else {					
					currentStr = String.format("%s%s",minusSign,currentStr);
				}
			} else {
				currentStr = String.format("%s%s",minusSign,zero);
			}
		} else  {

			// the decimal separator is placed automatically in POS input
			if ((btn != btnDot) && (btn != btnCalc_Dot)) {
				currentStr = String.format("%s%s",currentStr, str);
			}

		}


		// Places the separator numberOfDigits from the right, then strips leading zeros but stops
		// one short of the separator, so at least one digit stays before it: "00.05" becomes
		// "0.05".
		if (currentStr.length() > numberOfDigits) {                        
			int zerosTillDot = currentStr.length() - numberOfDigits;
			currentStr =  String.format("%s%s%s",currentStr.substring(0,zerosTillDot), decimalSep ,currentStr.substring(zerosTillDot));

			int lastIndexToZero=-1;
			for ( int i = 0; i < zerosTillDot-1; i++) {

				if (currentStr.substring(i,i+1).equals("0")) {
					lastIndexToZero=i;
				} else {
					break;
				}

			}
			if (lastIndexToZero!=-1) {
				currentStr = currentStr.substring(lastIndexToZero+1);
			}

		} else {

			// Text shorter than numberOfDigits is left-padded with zeros and prefixed with "0" and
			// the separator: with 2 digits, "5" becomes "05" and then "0.05".
			int zerosBeforeDot = numberOfDigits - currentStr.length();
			for ( int i = 0; i < zerosBeforeDot; i++) {
				currentStr =  String.format("0%s",currentStr);
			}

			currentStr =  String.format("0%s%s",decimalSep ,currentStr);

		}           


		currentStr = NumberFormatHelper.formatStringNumber(currentStr, numberOfDigits, true);

		currentStr = NumberFormatHelper.insertThousendsToNumberStr(currentStr, false);

		if (_isMinus) {
			currentStr = String.format("%s%s",minusSign, currentStr);
		}

		setTxtSourceText(currentStr);

	}     

	/**
	 * Formats the calculator input string in POS input style.
	 * @param str
	 */

	private String filterNewInputMethodCalculator(String str) {

		String currentStr = str;

		String minusSign = NumberFormatHelper.minusSign() ;
		String groupSep = NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR();
		String decimalSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSep.charAt(0));
		symbols.setGroupingSeparator(groupSep.charAt(0));

		DecimalFormat formatter = new DecimalFormat();

		formatter.setDecimalFormatSymbols(symbols);

		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumFractionDigits(0);
		// The localised zero digit, used both for padding and for detecting leading zeros.
		String zero = formatter.format(0l);

		formatter.setMaximumFractionDigits(numberOfDigits);
		formatter.setMinimumFractionDigits(numberOfDigits);

		currentStr = currentStr.replace(minusSign, "");
		currentStr = currentStr.replace(groupSep, "");
		currentStr = currentStr.replace(decimalSep, "");

		if (currentStr.length()>numberOfDigits) {
			int zerosTillDot = currentStr.length()-numberOfDigits;
			currentStr = String.format("%s%s%s",currentStr.substring(0,zerosTillDot),decimalSep,currentStr.substring(zerosTillDot));
			int lastIndexToZero=-1;
			for ( int i = 0; i < zerosTillDot-1; i++) {
				if (currentStr.substring(i,i+1).equals(zero)) {
					lastIndexToZero=i;
				} else {
					break;
				}				
			}
			if (lastIndexToZero!=-1) {
				currentStr = currentStr.substring(lastIndexToZero+1);
			}

		} else {

			int zerosBeforeDot = numberOfDigits-1;
			for ( int i = 0; i < zerosBeforeDot; i++) {
				currentStr =  String.format("%s%s",zero ,currentStr);
			}

			currentStr = String.format("%s%s%s",zero,decimalSep ,currentStr);
		}


		currentStr = NumberFormatHelper.formatStringNumber(currentStr, numberOfDigits, true);

		currentStr = NumberFormatHelper.insertThousendsToNumberStr(currentStr, false);

		return currentStr;
	}     

	/**
	 * With POS style, writes zero, pads it on the left to numberOfDigits characters, then prefixes
	 * "0" and the separator; for example, a one-character zero with 2 digits gives "0.00". The
	 * intermediate writes skip listeners and only the final write goes through setTxtSourceText.
	 * Without POS style, zero is written only when isZeroNeeded is true.
	 */
	private void makeTextBoxZero(boolean isZeroNeeded) {

		String zeroStr =  NumberFormatHelper.stringFromCurrencyNumber(0);               

		if (usePOS()) {

			String decimalSep = NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR();

			setTextWithoutListener(zeroStr);

			int zeroCounts = numberOfDigits -  txtSource.getText().toString().length();

			//set number in POS input
			for (int i = 0; i < zeroCounts; i++) {                    
				setTextWithoutListener(String.format("0%s",txtSource.getText().toString())); 
			}

			setTextWithoutListener(String.format("0%s%s",decimalSep,txtSource.getText().toString())); 

		} else if (isZeroNeeded) {
			setTextWithoutListener(zeroStr);
		}    

		setTxtSourceText(txtSource.getText().toString()); 

		txtSource.setSelection(txtSource.getText().toString().length());

	}

	/**
	 * Numpad keys show localised digits and go to Keyboard1ClickListener, which uses the key's
	 * text. Calculator digit keys also carry Integer tags, which Keyboard2ClickListener uses to
	 * identify the digit.
	 */
	private void initKbrdViews() {

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		viewKbrdNormal = li.inflate(R.layout.card_custom_numpad_keyboard_v2_numpad, scroller, false);

		btn1 = (TextView) viewKbrdNormal.findViewById(R.id.btn1);
		btn1.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
		btn1.setTag(1);
		btn1.setOnClickListener(mKeyboard1ClickListener);

		btn2 = (TextView) viewKbrdNormal.findViewById(R.id.btn2);
		btn2.setText(NumberFormatHelper.stringFromCurrencyNumber(2));
		btn2.setTag(2);
		btn2.setOnClickListener(mKeyboard1ClickListener);

		btn3 = (TextView) viewKbrdNormal.findViewById(R.id.btn3);
		btn3.setText(NumberFormatHelper.stringFromCurrencyNumber(3));
		btn3.setTag(3);
		btn3.setOnClickListener(mKeyboard1ClickListener);

		btn4 = (TextView) viewKbrdNormal.findViewById(R.id.btn4);
		btn4.setText(NumberFormatHelper.stringFromCurrencyNumber(4));
		btn4.setTag(4);
		btn4.setOnClickListener(mKeyboard1ClickListener);

		btn5 = (TextView) viewKbrdNormal.findViewById(R.id.btn5);
		btn5.setText(NumberFormatHelper.stringFromCurrencyNumber(5));
		btn5.setTag(5);
		btn5.setOnClickListener(mKeyboard1ClickListener);

		btn6 = (TextView) viewKbrdNormal.findViewById(R.id.btn6);
		btn6.setText(NumberFormatHelper.stringFromCurrencyNumber(6));
		btn6.setTag(6);
		btn6.setOnClickListener(mKeyboard1ClickListener);

		btn7 = (TextView) viewKbrdNormal.findViewById(R.id.btn7);
		btn7.setText(NumberFormatHelper.stringFromCurrencyNumber(7));
		btn7.setTag(7);
		btn7.setOnClickListener(mKeyboard1ClickListener);

		btn8 = (TextView) viewKbrdNormal.findViewById(R.id.btn8);
		btn8.setText(NumberFormatHelper.stringFromCurrencyNumber(8));
		btn8.setTag(8);
		btn8.setOnClickListener(mKeyboard1ClickListener);

		btn9 = (TextView) viewKbrdNormal.findViewById(R.id.btn9);
		btn9.setText(NumberFormatHelper.stringFromCurrencyNumber(9));
		btn9.setTag(9);
		btn9.setOnClickListener(mKeyboard1ClickListener);

		btn0 = (TextView) viewKbrdNormal.findViewById(R.id.btn0);
		btn0.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
		btn0.setTag(0);
		btn0.setOnClickListener(mKeyboard1ClickListener);

		btnBackspace = (ImageView) viewKbrdNormal.findViewById(R.id.btnBackspace);
		btnBackspace.setOnClickListener(mKeyboard1ClickListener);
		btnBackspace.setOnLongClickListener(longClickListener);

		btnDot = (TextView) viewKbrdNormal.findViewById(R.id.btnDot);
		btnDot.setOnClickListener(mKeyboard1ClickListener);
		btnDot.setText(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());

		btnMinus = (TextView) viewKbrdNormal.findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(mKeyboard1ClickListener);


		viewKbrdCalc = li.inflate(R.layout.card_custom_numpad_calculator, scroller, false);

		btnCalc1 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc1);
		btnCalc1.setText(NumberFormatHelper.stringFromCurrencyNumber(1));
		btnCalc1.setTag(1);
		btnCalc1.setOnClickListener(mKeyboard2ClickListener);

		btnCalc2 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc2);
		btnCalc2.setText(NumberFormatHelper.stringFromCurrencyNumber(2));
		btnCalc2.setTag(2);
		btnCalc2.setOnClickListener(mKeyboard2ClickListener);

		btnCalc3 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc3);
		btnCalc3.setText(NumberFormatHelper.stringFromCurrencyNumber(3));
		btnCalc3.setTag(3);
		btnCalc3.setOnClickListener(mKeyboard2ClickListener);

		btnCalc4 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc4);
		btnCalc4.setText(NumberFormatHelper.stringFromCurrencyNumber(4));
		btnCalc4.setTag(4);
		btnCalc4.setOnClickListener(mKeyboard2ClickListener);

		btnCalc5 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc5);
		btnCalc5.setText(NumberFormatHelper.stringFromCurrencyNumber(5));
		btnCalc5.setTag(5);
		btnCalc5.setOnClickListener(mKeyboard2ClickListener);

		btnCalc6 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc6);
		btnCalc6.setText(NumberFormatHelper.stringFromCurrencyNumber(6));
		btnCalc6.setTag(6);
		btnCalc6.setOnClickListener(mKeyboard2ClickListener);

		btnCalc7 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc7);
		btnCalc7.setText(NumberFormatHelper.stringFromCurrencyNumber(7));
		btnCalc7.setTag(7);
		btnCalc7.setOnClickListener(mKeyboard2ClickListener);

		btnCalc8 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc8);
		btnCalc8.setText(NumberFormatHelper.stringFromCurrencyNumber(8));
		btnCalc8.setTag(8);
		btnCalc8.setOnClickListener(mKeyboard2ClickListener);

		btnCalc9 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc9);
		btnCalc9.setText(NumberFormatHelper.stringFromCurrencyNumber(9));
		btnCalc9.setTag(9);
		btnCalc9.setOnClickListener(mKeyboard2ClickListener);

		btnCalc0 = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc0);
		btnCalc0.setText(NumberFormatHelper.stringFromCurrencyNumber(0));
		btnCalc0.setTag(0);
		btnCalc0.setOnClickListener(mKeyboard2ClickListener);

		btnClear = (TextView) viewKbrdCalc.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(mKeyboard2ClickListener);

		btnCalc_MinusPlus = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc_MinusPlus);
		btnCalc_MinusPlus.setOnClickListener(mKeyboard2ClickListener);

		divButton = (TextView) viewKbrdCalc.findViewById(R.id.divButton);
		divButton.setOnClickListener(mKeyboard2ClickListener);

		mulButton = (TextView) viewKbrdCalc.findViewById(R.id.mulButton);
		mulButton.setOnClickListener(mKeyboard2ClickListener);

		subButton = (TextView) viewKbrdCalc.findViewById(R.id.subButton);
		subButton.setOnClickListener(mKeyboard2ClickListener);

		addButton = (TextView) viewKbrdCalc.findViewById(R.id.addButton);
		addButton.setOnClickListener(mKeyboard2ClickListener);

		btnCalcEquals = (TextView) viewKbrdCalc.findViewById(R.id.btnCalcEquals);
		btnCalcEquals.setOnClickListener(mKeyboard2ClickListener);

		btnCalc_Dot = (TextView) viewKbrdCalc.findViewById(R.id.btnCalc_Dot);
		btnCalc_Dot.setOnClickListener(mKeyboard2ClickListener);
		btnCalc_Dot.setText(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());

		btnCalc_backspace = (ImageView) viewKbrdCalc.findViewById(R.id.btnCalc_backspace);
		// The calculator backspace uses the numpad listener, so it goes through btnPad_Clicked's
		// text editing, whose btnCalc_backspace branches refresh the calculator values.
		btnCalc_backspace.setOnClickListener(mKeyboard1ClickListener);
		btnCalc_backspace.setOnLongClickListener(longClickListener);
	}



	/******************************************** SETTERS & GETTERS *************************************************/

	@Override
	public void setNumberOfDigits(int numberOfDigits) {
		this.numberOfDigits = numberOfDigits;

	}

	/**
	 * Only a UIThemedTextFieldMultisize field reconfigures the keyboard. Its fraction-digit count
	 * is used, negatives stay allowed only if the minus key is currently visible, and the field is
	 * reset through makeTextBoxZero(false). Any other EditText is only stored.
	 */
	public void setTxtSource(EditText textField) {

		this.txtSource = textField;

		if (this.txtSource instanceof UIThemedTextFieldMultisize) {

			numberOfDigits = ((UIThemedTextFieldMultisize)txtSource).getFractionDigitsCount();

			this.setNumberOfDigits(numberOfDigits);

			this.customizeKeyboard(numberOfDigits>0, btnMinus.getVisibility() != View.GONE && btnMinus.getVisibility() != View.INVISIBLE );

			makeTextBoxZero(false);
		}

	}

	@Override
	public void customizeKeyboard(boolean isDecPresent, boolean isNegativeNumbersPermitted) {

		// Returns early when the numpad keys were never created by initKbrdViews.
		if ((this.btnDot == null) || (this.btnMinus == null)) return;

		if (usePOS()) {
			isDecPresent = false;
		}

		// the numpad dot key also depends on the number of digits, the calculator one does not
		boolean isDecKeyShown = isDecPresent;
		if (numberOfDigits == 0) isDecKeyShown = false;

		if (isDecKeyShown && isNegativeNumbersPermitted) {

			enableDisableKey(btnDot, true);
			enableDisableKey(btnMinus, true);

		} else if (isNegativeNumbersPermitted && !isDecKeyShown) {

			btnDot.setVisibility(View.GONE);
			enableDisableKey(btnMinus, true, false);

		} else if (!isNegativeNumbersPermitted && isDecKeyShown) { 

			btnMinus.setVisibility(View.GONE);
			enableDisableKey(btnDot, true, false);

		} else if (!isNegativeNumbersPermitted && !isDecKeyShown) {

			btnDot.setVisibility(View.GONE);		
			enableDisableKey(btnMinus, false, false);

		}

		if (isDecPresent && isNegativeNumbersPermitted) {

			enableDisableKey(btnCalc_Dot, true);
			enableDisableKey(btnCalc_MinusPlus, true);

		} else if (isNegativeNumbersPermitted && !isDecPresent) {

			enableDisableKey(btnCalc_Dot, false);
			enableDisableKey(btnCalc_MinusPlus, true);

		} else if (!isNegativeNumbersPermitted && isDecPresent) { 

			enableDisableKey(btnCalc_Dot, true);
			enableDisableKey(btnCalc_MinusPlus, false);

		} else if (!isNegativeNumbersPermitted && !isDecPresent) {
			enableDisableKey(btnCalc_Dot, false);
			enableDisableKey(btnCalc_MinusPlus, false, false);
		}

	}

	private void enableDisableKey(TextView textView, boolean enable) {
		enableDisableKey(textView, enable, false);
	}

	/**
	 * Always makes the key visible; a disabled key gets transparent text, so it stays in the
	 * layout but looks blank. Every call in this class passes false for the last argument, so each
	 * key gets the bgd_kbrd_key background.
	 */
	private void enableDisableKey(TextView textView, boolean enable, boolean makeBckgRoundWhite) {

		textView.setEnabled(enable);
		textView.setVisibility(View.VISIBLE);

		if (enable) {
			textView.setTextColor(getResources().getColor(R.color.kbrdTextColor));
		} else {
			textView.setTextColor(getResources().getColor(R.color.transparent));
		}

		if (makeBckgRoundWhite) {
			textView.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			textView.setBackgroundResource(R.drawable.bgd_kbrd_key);
		}

	}

	/************************************************************************************************************/

	private void setTxtSourceText(String str) {

		txtSource.setText(str);

		try {
			if (str.length() > 0) {
				this.txtSource.setSelection(str.length());
			}
		} catch (Exception e) {

		}

	}

	/**
	 * A themed field is updated without firing its listeners; any other field falls back to a
	 * normal write, which does fire them.
	 */
	private void setTextWithoutListener(String str) {

		if (this.txtSource instanceof UIThemedTextFieldMultisize) {

			((UIThemedTextFieldMultisize)txtSource).setTextWithoudListeners(str);

		} else {
			setTxtSourceText(str);
		}

		this.txtSource.setSelection(str.length());

	}

	/******************************************** EVENTS ************************************************************/

	@Override
	public void clearOperators() {
		// Besides clearing the operator, setCurrentOperation copies displayValue into resultValue
		// and operandValue and sets isWaitNewOperand.
		this.setCurrentOperation(SimpleCalculatorOperationsEnum.SC_OP_NONE);

	}

	@Override
	public void updateNumberOfDigits() {
		if (this.scroller.getCurrentItem() == 1) {       

			if (this.usePOS()) {

				if ((this.txtSource!=null) && (this.txtSource.getTag()!=null) && (this.txtSource.getTag() instanceof CustomKeyboardManager.KeyboardEditTextItem)) {

					CustomKeyboardManager.KeyboardEditTextItem item = (CustomKeyboardManager.KeyboardEditTextItem) this.txtSource.getTag();

					setNumberOfDigits(item.numberOfDigits);
				}

			} else {

				setNumberOfDigits(kDefaultNumberOfDecimalDigits);				

			}

		} else {

			CustomKeyboardManager.KeyboardEditTextItem item = (CustomKeyboardManager.KeyboardEditTextItem) this.txtSource.getTag();

			setNumberOfDigits(item.numberOfDigits);

		}
	}

	@Override
	public void setKeyboardType(int type) {
		keyboardType = type;

		viewBottom.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();

		scroller.post(new Runnable() {

			@Override
			public void run() {
				updateNumberOfDigits();
			}

		});

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pos) {
		if (keyboardType == 2) {
			setSelectedDotIndex(pos);

			if (pos >=1) {

				SharedPreferences sp = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("KeyboardTypeNumerical", "Calculator");
				ed.apply();

			} else {

				SharedPreferences sp = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("KeyboardTypeNumerical", "Normal");
				ed.apply();

			}

		}

		updateNumberOfDigits();
		this.displayValueString = "0";
		//if no text edit return zero 

		if (txtSource != null) {
			this.displayValueString = txtSource.getText().toString();
		}

		if ((this.displayValueString).trim().equals("")) {
			this.displayValueString = "0";
		}

		this.displayValue = NumberHelper.parseDouble(NumberFormatHelper.stripNumberFormatFromString(this.displayValueString).replace(NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR(), "."));
		if (this.displayValue == null) this.displayValue = 0d;

		this.deselectOperationsButton();
		this.currentOperation = SimpleCalculatorOperationsEnum.SC_OP_NONE;
		this.isWaitNewOperand = false;
		this.resultValue= NumberHelper.parseDouble(NumberFormatHelper.stringFromCurrencyNumber(0));

		// The final displayValue and operandValue come from parsing displayValueString as is,
		// falling back to 0 on null or an exception.
		Double tmp = 0d;
		try {
			tmp = NumberHelper.parseDouble(this.displayValueString);
			if (tmp == null) tmp = 0d;
		} catch (Exception e) {
		}

		this.displayValue = tmp;
		this.operandValue = this.displayValue;
	}

	@Override
	public void forceDeleteLastCharacter() {
		// Goes through the numpad click listener, so the deletion follows btnPad_Clicked's
		// backspace branch, or filterNewInputMethod's with POS style on.
		btnBackspace.performClick();
	}


	/***********************************************************************************************/

	/****************************************** LISTENERS *******************************************/

	private class Keyboard1ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {	
			btnPad_Clicked(v);
		}

	}

	/**
	 * Dispatches calculator keys by identity; any other key with an Integer tag is treated as a
	 * digit. The tap sound plays after the action. The calculator backspace is not handled here.
	 */
	private class Keyboard2ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {	

			if (v instanceof TextView) {

				TextView btn = (TextView)v;

				if (btn == btnClear) {

					tapClear(btn);

				} else if (btn == btnCalc_MinusPlus) {
					tapNum_SignChange();

				} else if (btn == divButton) {
					tapOpDiv(btn);

				} else if (btn == mulButton) {
					tapOpMult(btn);

				} else if (btn == subButton) {
					tapOpMinus(btn);

				} else if (btn == addButton) {
					tapOpPlus(btn);

				} else if (btn == btnCalcEquals) {
					tapEqual(btn);

				} else if (btn == btnCalc_Dot) {
					tapNum_Coma();

				} else if (btn.getTag() instanceof Integer){
					tapNum((Integer)btn.getTag());
				}

				SoundHelper.playButtonTapSound(getContext());

			}

		}

	}

	/**
	 * Serves one page, the calculator when the setting allows it and keyboardType is 2, and the
	 * numpad otherwise. The two views are created once and reused.
	 */
	private class ContentScrollPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {		
			((ViewPager) container).removeView((View)object);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;

			if (ObdeTraManager.sharedManager().getUser().getAppSettings().useCalculatorKeyboardInForm() && keyboardType == 2) {
				v = viewKbrdCalc;

			} else {
				v = viewKbrdNormal;

			}

			// A reused view is added only while it has no parent, so re-instantiation never adds
			// it twice. The custom font is applied when the view is added, except in the layout
			// editor.
			if (v!= null && v.getParent() == null) {

				if (!isInEditMode()) {
					GraphicsHelper.applyCustomFont(getContext(), v);
				}

				container.addView(v, 0);
			}

			return v;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == ((View)object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * Clears the calculator values and writes zero to the field. Returning false leaves the press
	 * not consumed.
	 */
	private class BackspaceLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			tapClear(v);
			makeTextBoxZero(true);
			return false;
		}

	}

	/***********************************************************************************************/

	private void setSelectedDotIndex(int dotIndex) {

		for (int i = 0; i < dotsImageView.length; i++) {
			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);
		}

		dotsImageView[dotIndex].setImageResource(R.drawable.dot_pad_selected_01);

	}


	/**
	 * Builds two wrap-content dots, centred, with an 8 dp left margin on the second, and selects
	 * the first.
	 */
	private void createDotPanel() {

		dotsImageView = new ImageView[2];

		for (int i = 0; i < 2; i++) {
			dotsImageView[i] = new ImageView(getContext());

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);

			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

			if (i > 0) {
				lp.leftMargin = (int) GraphicsHelper.pxFromDp(getContext(), 8.0F);
			}

			lp.gravity = Gravity.CENTER;

			dotsImageView[i].setLayoutParams(lp);

			dotsImageView[i].setAdjustViewBounds(true);
			dotsImageView[i].setScaleType(ImageView.ScaleType.FIT_CENTER);

			dotsImageView[i].setImageResource(R.drawable.dot_pad_unselected_01);

			viewPageIndicators.addView(dotsImageView[i]);
		}

		setSelectedDotIndex(0);

	}

	/***********************************************************************************************/

	private enum SimpleCalculatorOperationsEnum {

		SC_OP_NONE,
		SC_OP_PLUS,
		SC_OP_MINUS,
		SC_OP_MULT,
		SC_OP_DIV,

	}


}
