/*
 * Runs an Android screen that connects a bank login to an online-banking aggregation service,
 * builds the bank's login and multi-factor (MFA) forms from JSON at runtime, and hands the
 * connected item to an account selection screen. setState is the hub: each state starts
 * asynchronous service calls whose callbacks call setState again, moving from consumer-session
 * setup to fetching the login form, showing it, submitting credentials and any number of MFA
 * rounds. Form views are built from an OnlineBankLoginField tree, and each leaf stores its input
 * view on its field so validation, the Go key and the option chooser can find it.
 * startConnectionProcess relies on the views found in setupUI and the extras read in
 * setupDataFromBundle. Item ids of abandoned new connections are recorded on back press and
 * removed on the next connection to that bank.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.TextViewAutoShrinkable;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankLoginField;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankLoginFormsManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIAPIRequestManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIError;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YISession;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class YodleeConnectVC extends OnlineBankConnectActivity
{
	private static final String TAG  = "YodleeConnectVC";

	/**
	 * Error panel holding errorLabel and errorReportButton; it is shown by showErrorFrameView and
	 * hidden on each Next tap and when a login form arrives.
	 */
	private View errorFrameView;
	private TextView errorLabel;
	private View errorReportButton;
	private TextView userReportInfoTextView;
	/**
	 * Container the MFA form is rebuilt into on every MFA round; buildMFAForm clears it first.
	 */
	private LinearLayout mfaFormView;
	/**
	 * Container for the login form; buildLoginFormWithJsonDict adds to it without clearing it.
	 */
	private LinearLayout loginFormView;
	private View nextButton;
	/**
	 * Time of the first tap in the current series of taps on errorLabel; together with the counter
	 * below it decides when disableErrorReportingValidation is set.
	 */
	private Date lastDateDisableErrorReportingValidation;
	private int countDisableErrorReportingValidation;
	/**
	 * Once set by a quick series of taps on errorLabel, error texts use the code-specific label
	 * and the report button is shown for every error.
	 */
	private boolean disableErrorReportingValidation;

	/**
	 * Integer states of the connection flow, read by setState, setupDoneImeButton, tapNext and
	 * onClick.
	 */
	static final class YodleeConnectVCStateEnum
	{
		public static final int YodleeConnectVCStateInitial = 0;
		public static final int YodleeConnectVCStateSetupConsumerSession = 1;
		public static final int YodleeConnectVCStateRequestLoginForm = 2;
		public static final int YodleeConnectVCStateLoginForm = 3;
		public static final int YodleeConnectVCStateSubmitLoginCredentials = 4;
		public static final int YodleeConnectVCStateMFAForm = 5;
		public static final int YodleeConnectVCStateSubmitMFA = 6;
        public static final int YodleeConnectVCStateConnectingItem = 7;
        public static final int YodleeConnectVCStateItemConnected = 8;
        public static final int YodleeConnectVCStateError = 10;
        public static final int YodleeConnectVCStateRefreshItem = 9;
	}
	/**
	 * Current flow state; it is written only inside setState, which then acts on the new value.
	 */
	private int state = YodleeConnectVCStateEnum.YodleeConnectVCStateInitial;
	/**
	 * Recorded by setState when moving into the error state.
	 */
	private int stateBeforeError = YodleeConnectVCStateEnum.YodleeConnectVCStateInitial;

	/**
	 * Connection details for the item: created fresh in startConnectionProcess for a new
	 * connection, or taken from the service's connection info when refreshing or reconnecting.
	 */
	YIBankConnectionInfo onlineBankConnectionInfo;
	/**
	 * Item id of the connection in progress: the existing item when refreshing or reconnecting, or
	 * the item created by a login submit that needs MFA or failed. A non-empty value makes a
	 * credentials submit update that item instead of adding a new one, and onBackPressed records
	 * it as unused for new connections.
	 */
	String itemIdToRefresh;
	/**
	 * Error last shown; tapErrorReportButton reports its code and the errorLabel tap series
	 * re-renders it.
	 */
	private NSError lastStateError;
	/**
	 * Root of the login field tree; its leaves keep their input views, which are read when
	 * validating, wiring the Go key, handling options and restoring remembered values.
	 */
	private OnlineBankLoginField loginFormRootField;
	private OnlineBankLoginField mfaFormRootField;
	/**
	 * Options button whose chooser activity is open; onActivityResult writes the selected value
	 * into its text.
	 */
	private Button activeOptionsFieldPopoverButton;	

	/**
	 * Opens ButtonsGroupControllerActivity listing an OPTIONS field's display values. The field is
	 * found by comparing each field's stored input view with the tapped button; if several match,
	 * the last one in the enumeration wins.
	 */
	private View.OnClickListener optionValueButtonPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			activeOptionsFieldPopoverButton = (Button)v;

			OnlineBankLoginField correspondingLoginField = null;
			for (OnlineBankLoginField f: loginFormRootField.enumerateAllFieldsUsingBlock())
			{
				if (f.getValueInputView() == v)
				{
					correspondingLoginField = f;
				}
			}

			// Copies the JSON array of display values into a String array; the same array is
			// passed as both titles and values, so the value returned is the display text itself.
			String fieldOptions[] = new String[correspondingLoginField.getDisplayValidValues().length()];
			try
			{
				for (int i = 0; i < correspondingLoginField.getDisplayValidValues().length(); ++i)
					fieldOptions[i] = correspondingLoginField.getDisplayValidValues().getString(i);
			}
			catch (Exception e)
			{
                Log.e(TAG, "Exception: " + e.getMessage(), e);
			}
			
			Intent intent = new Intent(YodleeConnectVC.this, ButtonsGroupControllerActivity.class);
			intent.putExtra("titles", fieldOptions);
			intent.putExtra("values", fieldOptions);
			// The chooser reuses this screen's title text as its own title.
			intent.putExtra("lblTitle", ((TextView)findViewById(R.id.lblTitle)).getText().toString());
			intent.putExtra("btnDoneHidden", true);
			startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP);
		}
	};

	//--------------------------------------------------------------------------------
	// BuildLoginFormWithJSON

	protected void buildLoginFormWithJsonDict(JSONObject dict)
	{
		// The field tree is parsed before any view is built; createViewFromLoginField and
		// setupDoneImeButton both walk it.
		loginFormRootField = OnlineBankLoginField.loginFieldWithYodleeJSONDict(dict);

		// A top 1dp separator goes in first, because each field row only draws a separator along
		// its own bottom edge.
		View separatorView = new View(this);
		separatorView.setBackgroundResource(R.drawable.horizontal_line_dark);
		loginFormView.addView(separatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(this, 1)));

		// View creation runs on the UI thread, and setupDoneImeButton follows in the same runnable
		// so it sees the input views just stored on the fields.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				createViewFromLoginField(loginFormRootField, true);
				setupDoneImeButton();
			}
		});

	}
	//--------------------------------------------------------------------------------

	private RelativeLayout createFieldFrameView(boolean addToParent)
	{
		// Each field row is a RelativeLayout of the form component height; callers attach it to a
		// form container themselves, when they attach it at all.
		RelativeLayout v = new RelativeLayout(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)this.getResources().getDimension(R.dimen.heightComponentForm));
		v.setLayoutParams(layoutParams);

		// addToParent only controls the bottom-aligned 1dp separator; the row itself is never
		// attached here.
		if (addToParent)
		{
			View separatorView = new View(this);
			separatorView.setBackgroundResource(R.drawable.horizontal_line_dark);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(this, 1));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			v.addView(separatorView, lp);
		}

		return v;
	}

	private View createSeparator()
	{
		View v = new View(this);
		v.setBackgroundResource(R.drawable.horizontal_line_dark);
		v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(this, 1)));
		return v;
	}

	private EditText createTextField(OnlineBankLoginField loginField, View parentView)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the styled field template without attaching it, then detaches the EditText from
		// its template parent, because a View that already has a parent cannot be added to another
		// ViewGroup.
		ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.component_yi_edittext, this.loginFormView, false);
		EditText textField = (EditText)viewGroup.findViewById(R.id.textField);
		viewGroup.removeView(textField);

		// Set hint to text field if the field is not a composed field child
		if (!loginField.isComposedFieldChild())
		{
			// Strip a trailing "*" or ":" from the display name
			if ((!loginField.getDisplayName().endsWith("*")) && (!loginField.getDisplayName().endsWith(":")))
				textField.setHint(loginField.getDisplayName());
			else
				textField.setHint(loginField.getDisplayName().substring(0, loginField.getDisplayName().length()-1));
		}

		// Add to parent view if needed
		if (parentView instanceof ViewGroup)
			((ViewGroup)parentView).addView(textField);

		// Example: the display name "Password*" gives the hint "Password"; only one trailing
		// character is stripped, and composed-field children get no hint here because their caller
		// sets one.
		return textField;
	}

	private TextView createTitleLabel(OnlineBankLoginField loginField, View parentView)
	{
		// Creating TextView with custom appearance
		TextViewAutoShrinkable lbl = new TextViewAutoShrinkable(new ContextThemeWrapper(this, R.style.formCaption), null, 0);

		// Captions shrink down to size 9 over up to three lines so long bank captions fit the
		// fixed caption width.
		lbl.setTextAutoshrinkEnabled(true);
		lbl.setMinAutoshrinkSize(9);
		lbl.setLines(3);
		lbl.setText(loginField.getDisplayName());

		// Required fields get a trailing "*", so "User ID" becomes "User ID*"; createTextField
		// strips such a character again when it builds hints.
		if (!loginField.isOptional())
		{
			lbl.setText(loginField.getDisplayName() + "*" );
		}

		// Add to parent view if needed
		if (parentView instanceof ViewGroup)
		{
			// The caption takes the fixed caption width at the left of the row; input controls are
			// placed after formControl_marginLeft.
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.formCaptionLeft_width), RelativeLayout.LayoutParams.MATCH_PARENT);
			param.setMargins((int)this.getResources().getDimension(R.dimen.formCaption_marginLeft), 0, (int)this.getResources().getDimension(R.dimen.formCaption_marginRight), 0);
			((ViewGroup)parentView).addView(lbl, param);
		}

		return lbl;
	}

	/**
	 * Builds views for one field and, recursively, its children. It returns the view that holds
	 * the value: the row for containers and composed fields, the EditText or Button for leaves, or
	 * null for unknown leaf types.
	 */
	private View createViewFromLoginField(OnlineBankLoginField loginField, boolean addToParent)
	{
		View correspondingView = null;

		// Container fields get a row that is not attached anywhere; only their children become
		// visible rows.
		if (loginField.isContainerField())
		{
			correspondingView = createFieldFrameView(addToParent);

			for (OnlineBankLoginField f: loginField.getChildFields())
			{
				createViewFromLoginField(f, addToParent);

				// When children are alternatives (conjunction not AND), an "or" label and a
				// separator go between consecutive children but not after the last, so three
				// children get two "or" labels.
				if (!loginField.ischildsConjuctionOpAND() && (f != loginField.getChildFields().get(loginField.getChildFields().size() - 1)))
				{
					TextView lbl = new TextView(this);
					lbl.setTextSize(12);
					lbl.setTextColor(this.getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));
					lbl.setText(com.obdetra.libmoneywiz.R.string.LBL_OR);
					lbl.setGravity(Gravity.CENTER);
					if (addToParent)
						loginFormView.addView(lbl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					if (addToParent)
					{
						View separatorView = new View(this);
						separatorView.setBackgroundResource(R.drawable.horizontal_line_dark);
						loginFormView.addView(separatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(this, 1)));
					}
				}
			}
		}
		else if (loginField.isComposedField())
		{
			// Creating common layout with custom appearance
			correspondingView = createFieldFrameView(true);
			// A composed field always gets an attached row, whatever addToParent says, because its
			// parts are laid out side by side inside this row.
			loginFormView.addView(correspondingView);
			
			createTitleLabel(loginField, correspondingView);
		
			// Creating Child Control
			if (loginField.getFieldComponentsArray()!=null)
			{
				for (int i = 0; i < loginField.getFieldComponentsArray().size(); ++i)
				{
					// Parts are built with addToParent false, so their unattached rows draw no
					// separator; each resulting input is detached from that row before it is moved
					// into this one.
					View composedFieldValueView = createViewFromLoginField(loginField.getFieldComponentsArray().get(i), false);

					if (correspondingView instanceof ViewGroup && composedFieldValueView.getParent() != null)
					{
						if (composedFieldValueView.getParent() instanceof  ViewGroup)
							((ViewGroup)composedFieldValueView.getParent()).removeView(composedFieldValueView);
					}

					// Parts share one row, so each shows a short placeholder hint and centered
					// text instead of its display name.
					if (composedFieldValueView instanceof EditText)
					{
						((EditText)composedFieldValueView).setHint("xxx");
						((EditText)composedFieldValueView).setGravity(Gravity.CENTER);
					}

					// The width after the caption margin is split evenly between parts; for
					// example 1080 px width, a 300 px margin and 3 parts give 260 px each, with
					// left margins 300, 560 and 820.
					int displayWidth = this.getResources().getDisplayMetrics().widthPixels;
					int width = displayWidth - (int)this.getResources().getDimension(R.dimen.formControl_marginLeft);
					width /= loginField.getFieldComponentsArray().size();
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.leftMargin = (int)this.getResources().getDimension(R.dimen.formControl_marginLeft) + (i * layoutParams.width); 

					((ViewGroup)correspondingView).addView(composedFieldValueView, layoutParams);
				}
			}
		}
		else
		{
			// Plain leaf: its row is attached to the login form only when addToParent is true,
			// which composed-field children do not pass.
			correspondingView = createFieldFrameView(addToParent);
			if (addToParent)
			{
				loginFormView.addView(correspondingView);
			}

			// Composed-field children skip their own caption, since the composed row already shows
			// one.
			if (!loginField.isComposedFieldChild())
			{
				createTitleLabel(loginField, correspondingView);
			}

			// TEXT and IF_LOGIN get plain text input without suggestions; IF_PASSWORD gets masked
			// text input.
			if (loginField.getFieldType().equals("TEXT"))
			{
				EditText txtField = createTextField(loginField, correspondingView);
    			txtField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
				correspondingView = txtField;
			}
			else if (loginField.getFieldType().equals("IF_LOGIN"))
			{
				EditText txtField = createTextField(loginField, correspondingView);
				txtField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
				correspondingView = txtField;
			}
			else if (loginField.getFieldType().equals("IF_PASSWORD"))
			{
				EditText txtField = createTextField(loginField, correspondingView);
	    		txtField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				correspondingView = txtField;
			}
			else if (loginField.getFieldType().equals("OPTIONS"))
			{
				// OPTIONS fields show a button preset to the first display value; tapping it opens
				// the chooser through optionValueButtonPressed.
				Button aButton = new Button(new ContextThemeWrapper(this, R.style.formControlButtonYodlee), null, 0);
				aButton.setOnClickListener(optionValueButtonPressed);
				try
				{
					aButton.setText(loginField.getDisplayValidValues().getString(0));
				}
				catch (Exception e)
				{
					Log.e(TAG, "OPTIONS error: " + e.getMessage(), e);
				}
				
				// The button fills the row after the caption margin.
				if (correspondingView instanceof ViewGroup)
				{
					RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					rlParam.setMargins((int)this.getResources().getDimension(R.dimen.formControl_marginLeft), 0, 0, 0);
					((ViewGroup)correspondingView).addView(aButton, rlParam);
				}
				
				correspondingView = aButton;
			}
			else
			{
				// Unknown field types get no input view, so validateFields and setupDoneImeButton
				// skip them.
				correspondingView = null;
			}

			// Storing the view on the field links the UI back to the field tree; validation, the
			// Go key and the option chooser find their views this way.
			loginField.setValueInputView(correspondingView);
		}

		GraphicsHelper.applyCustomFont(this, loginFormView);
		GraphicsHelper.applyCustomFont(this, mfaFormView);

		return correspondingView;
	}

	private void createViewFromMFAField(OnlineBankLoginField loginField)
	{
		// Container MFA fields only recurse; the row created here gets a separator but is never
		// attached.
		if (loginField.isContainerField())
		{
			createFieldFrameView(true);

			if (loginField.getChildFields() != null)
			{
				for (OnlineBankLoginField f: loginField.getChildFields())
				{
					createViewFromMFAField(f);
				}
			}
		}
		else
		{
			// Creating common layout with custom appearance
			RelativeLayout commonFrameView = createFieldFrameView(true);
			// Each leaf starts with a row attached to the MFA container; question and captcha
			// fields add further rows below it.
			mfaFormView.addView(commonFrameView);

			EditText editText = null;

			// The MFA type decides the layout: token fields get a caption and an input in one row,
			// question fields a centered question row and then an answer row, and captcha fields
			// an image row, a caption row and an input row.
			if (loginField.getMfaType().intValue() == OnlineBankLoginField.OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAToken.intValue())
			{
				// Creating TextView with custom appearance

				createTitleLabel(loginField, commonFrameView);

				// Creating Child Control
				editText = createTextField(loginField, commonFrameView);
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}

			else if (loginField.getMfaType().intValue() == OnlineBankLoginField.OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFAQuestionAnswer.intValue())
			{
				TextView lbl = createTitleLabel(loginField, commonFrameView);
				lbl.setGravity(Gravity.CENTER);
				lbl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				// For dropdown and radio questions the answer is still a free text field,
				// prefilled with the first default value when one is present.
				if (loginField.getFieldType().equalsIgnoreCase("dropdown") || loginField.getFieldType().equalsIgnoreCase("radio"))
				{
					RelativeLayout commonFrameView2 = createFieldFrameView(true);
					mfaFormView.addView(commonFrameView2);

					editText = createTextField(loginField, commonFrameView2);
					editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

					try
					{
						if (loginField.getDefaultValues().length() > 0)
							editText.setText(loginField.getDefaultValues().get(0).toString());
					}
					catch (JSONException e)
					{
						Log.e(TAG, "Exception: " + e.getMessage(), e);
					}
					editText.setGravity(Gravity.CENTER);
					editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
				else
				{
					RelativeLayout commonFrameView2 = createFieldFrameView(true);
					mfaFormView.addView(commonFrameView2);

					editText = createTextField(loginField, commonFrameView2);
					editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					editText.setGravity(Gravity.CENTER);
					editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				}
			}
			else if (loginField.getMfaType().intValue() == OnlineBankLoginField.OnlineBankLoginFieldMFAType.OnlineBankLoginFieldMFACaptcha.intValue())
			{
				ImageView captchaImageView = new ImageView(this);
				// The captcha image is 75% of screen width and a quarter of that high, less 1dp so
				// the row's bottom separator stays visible; a 1080 px screen gives 810 px width, a
				// 202 px row and an image 202 px minus one dp high.
				int captchaWidth = (int)(((double)this.getResources().getDisplayMetrics().widthPixels) * 0.75);

				// Leave room for the 1 px separator line of the frame
				int colorBgCaotchaViewHeight = captchaWidth / 4 - (int)GraphicsHelper.pxFromDp(this, 1);
				captchaImageView.setLayoutParams(new RelativeLayout.LayoutParams(captchaWidth, colorBgCaotchaViewHeight));
				captchaImageView.setScaleType(ImageView.ScaleType.FIT_XY);

				// The first image among the field's valid values is decoded and stretched with
				// FIT_XY; with no images the view stays empty.
				if (loginField.getDisplayValidValuesImages().size() > 0)
					captchaImageView.setImageBitmap(BitmapFactory.decodeByteArray(loginField.getDisplayValidValuesImages().get(0), 0, loginField.getDisplayValidValuesImages().get(0).length));
				
				ViewGroup.LayoutParams commonFrameViewLayoutParams = commonFrameView.getLayoutParams();
				commonFrameViewLayoutParams.height = captchaWidth / 4;
				commonFrameView.setLayoutParams(commonFrameViewLayoutParams);
				commonFrameView.addView(captchaImageView);

				// commonFrameView is reused, first for the caption row and then for the input row.
				commonFrameView = createFieldFrameView(true);
				mfaFormView.addView(commonFrameView);

				TextView lbl = createTitleLabel(loginField, commonFrameView);				
				lbl.setGravity(Gravity.CENTER);
				lbl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				commonFrameView = createFieldFrameView(true);
				mfaFormView.addView(commonFrameView);

				editText = createTextField(loginField, commonFrameView);
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editText.setGravity(Gravity.CENTER);
				editText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}

			// Other MFA types leave editText null, so the field gets no input view and validation
			// skips it.
			loginField.setValueInputView(editText);
		}
	}

	void buildMFAForm(JSONObject dict)
	{
		// Each MFA reply replaces the previous field tree and its views, so a new round never
		// keeps the last round's questions.
		mfaFormRootField = OnlineBankLoginField.mfaFieldWithYodleeJSONDict(dict);

		mfaFormView.removeAllViews();

		View separatorView = new View(this);
		separatorView.setBackgroundResource(R.drawable.horizontal_line_dark);
		mfaFormView.addView(separatorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(this, 1)));

		createViewFromMFAField(mfaFormRootField);

		// The Go key is wired only if the current state maps to mfaFormRootField; see
		// setupDoneImeButton for that mapping.
		setupDoneImeButton();
	}

	/**
	 * Hides both forms and the error panel; the progress dialog is shown or hidden separately by
	 * callers.
	 */
	void hideAllUI()
	{
		loginFormView.setVisibility(View.GONE);
		mfaFormView.setVisibility(View.GONE);
		errorFrameView.setVisibility(View.GONE);
	}

	void moveToErrorState(NSError error)
	{
		progressDialog.dismiss();
		// Entering the error state first makes setState record the previous state in
		// stateBeforeError.
		this.setState(YodleeConnectVCStateEnum.YodleeConnectVCStateError);

		lastStateError = error;

		// Reporting is offered only when both a service and an error exist and the service says
		// the code can be reported.
		boolean errorCanBeReported = onlineBankService != null && error != null? onlineBankService.isErrorCodeCanBeReported(error.code): false;
		// Reportable codes, unless validation was disabled, show a generic message containing the
		// code; other codes map to specific labels, several codes share the visit-bank-site label
		// and unlisted codes fall back to the unexpected-error label. The code is always appended:
		// a non-reportable 402 gives the invalid-credentials text followed by " (402)".
		String errorText = errorCanBeReported && !disableErrorReportingValidation? 
                getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CANT_PROCESS_YOUR_ACCOUNT_DUE_TO_ERROR, error.code) :
                (error.code == 402 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_INVALID_CREDENTIALS) : 
                    (error.code == 419 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_UNEXPECTED) :
                        (error.code == 407 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_LOCKED) :
                            (error.code == 414 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_WRONG_TYPE) :
                                (error.code == 416 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_MULTIPLE_CONNECTIONS) :
                                        (error.code == 523 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_INVALID_MFA_USER_RESPONSE) :
                                        (error.code == 421 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_SITE_NOT_ENGLISH) :
                                        (error.code == 426 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 427 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 428 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 429 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 433 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 434 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 435 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        (error.code == 406 ? getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_VISIT_BANK_SITE) :
                                        getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOGIN_ERROR_UNEXPECTED)))))))))))))))) + String.format(Locale.getDefault(), " (%d)", error.code);

		// The report button appears for reportable errors, and for every error once validation is
		// disabled.
		showErrorFrameView(errorText, errorCanBeReported || disableErrorReportingValidation);
		// The flow returns straight to the login form state, so the next Next tap resubmits
		// credentials; this also hides any MFA form on screen.
		setState(YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm);

		AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Online Banking").setAction("Yodlee Error").build());

		// A failed refresh or reconnect is announced for the affected online user; an account
		// being refreshed takes precedence over a user being reconnected.
		OnlineBankUser onlineUserWithError = null;
		if (accountToRefresh != null && accountToRefresh.getOnlineBankAccount() != null)
			onlineUserWithError = accountToRefresh.getOnlineBankAccount().getOnlineUser();
		else if (onlineBankUserToReconnect != null)
			onlineUserWithError = onlineBankUserToReconnect;
		if (onlineUserWithError != null)
		{
			ObdeTraManager.sharedManager().notifyOnlineBankUserRefreshFailed(onlineUserWithError);
		}
		
		// The base class handler is called last, after the screen already shows the error.
		didFailedWithError(error, false, false);
	}

    private void moveToAccountsSelectStep(String itemId)
    {
        progressDialog.dismiss();
        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Online Banking").setAction("Connect Bank Yodlee / tapNext").build());

        // Add connected item id to connect info
        onlineBankConnectionInfo.setItemId(itemId);
        // The item id doubles as the login hash for this connection.
        onlineBankConnectionInfo.setLoginHash(itemId);
        // Consumer login and password are copied from the service's current session into the
        // connection info.
        onlineBankConnectionInfo.setConsLogin(((YodleeBankService)onlineBankService).getYiSession().getConsLogin());
        onlineBankConnectionInfo.setConsPassword(((YodleeBankService)onlineBankService).getYiSession().getConsPassword());
        
        // The service is given the filled connection info before both are passed along in the
        // intent.
        onlineBankService.setConnectionInfo(onlineBankConnectionInfo);

        // Show Select Account screen to sync user
        ((YIBankConnectionInfo) onlineBankService.getConnectionInfo()).setItemId(itemId);

        Intent intent = new Intent(this, SelectOnlineAccountToCreateVCActivity.class);
        intent.putExtra("EXTRA_CHECK_ALREADY_CONNECTED_BANK_USERS", false);
        
        if (accountToConnect != null)
        	intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", accountToConnect);		
		if (onlineBankService != null)
			intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", onlineBankService);
		if (onlineBankConnectionInfo != null)
			intent.putExtra("EXTRA_CONNECTION_INFO", onlineBankConnectionInfo);
		
        // Request code 668 is matched in onActivityResult, which forwards the result, clears
        // itemIdToRefresh and closes this screen.
        startActivityForResult(intent, 668);
    }

	void loginOrMFASuccessed(String userItemId)
	{
		progressDialog.dismiss();
		// Field values are remembered under the item id; restoreLoginFormFields applies them when
		// a later login form is built for that id.
		rememberLoginFormFields(userItemId);

		// Reconnect and refresh flows end here with a notification and finish; only a new
		// connection goes on to account selection.
		if (this.onlineBankUserToReconnect != null)
		{
			ObdeTraManager.sharedManager().notifyOnlineBankUserReconnected(onlineBankUserToReconnect);
			finish();
		}
		else if (this.accountToRefresh != null)
		{
			OnlineBankAccount onlineBankAccount = accountToRefresh.getOnlineBankAccount();
			// When the refreshed account has no online account, nothing more happens and the
			// screen stays open.
			if (onlineBankAccount != null)
			{
				ObdeTraManager.sharedManager().notifyOnlineBankUserRefreshed(onlineBankAccount.getOnlineUser());
				finish();
			}
		}
		else
		{
			moveToAccountsSelectStep(userItemId);
		}
	}

	private void rememberLoginFormFields(String clientLoginHash)
	{
		OnlineBankLoginFormsManager.rememberLoginFormFields(loginFormRootField, clientLoginHash);
	}

	private void requestCaptchaForUserName(final HashMap<String,String> credentials, final YIAPIRequestManager.FetchListener l)
	{
		// The user agent becomes "gObdeTra/<versionCode>", for example "gObdeTra/512". If the
		// package lookup fails, it stays as plain "gObdeTra".
		String appVersionString = "gObdeTra";
		try
		{
			PackageInfo packageInfo = com.obdetra.libmoneywiz.AppDelegate.getContext().getPackageManager().getPackageInfo(com.obdetra.libmoneywiz.AppDelegate.getContext().getPackageName(), 0);
			int appVersion = packageInfo.versionCode;
			appVersionString = "gObdeTra/" + appVersion;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("error","NameNotFoundException: (could not get app version)" + e.getMessage());
		}
		catch (Exception e) 
		{
			Log.e("error","Exception: (could not get app version)"+ e.getMessage());
		}

		// The web view is configured before it is shown, then posts the consumer login and
		// subscription details to the captcha page.
		webView.getSettings().setUserAgentString(appVersionString);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// Completion is detected by URL: a finished page whose URL ends with "continue=yes" hides
		// the web view and reports success with a null result, while other pages only hide the
		// progress dialog.
		webView.setWebViewClient(new WebViewClient()
		{
        	@Override
        	public void onPageFinished(WebView view, String url)
        	{
        		super.onPageFinished(view, url);
        		
        		progressDialog.hide();
        		Log.e(TAG, "page finished: " + url);
        		if (url != null && url.endsWith("continue=yes"))
        		{
        			webView.setVisibility(View.GONE);
        			l.onSuccess(null);
        		}
        	}
        	
        	@Override
        	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        	{
        		int statusCode = 0;
        		
        		// Only main-frame errors fail the flow; the status code is read on API 21 and
        		// newer and stays 0 otherwise.
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        		{
        			// Errors of sub-resources do not affect the captcha page itself
        			if (request != null && !request.isForMainFrame())
        				return;
                	statusCode = errorResponse.getStatusCode();
        		}
        		
        		l.onFailure(new YIError(errorResponse.toString(), statusCode));
			}
		});

		webView.setVisibility(View.VISIBLE);
		
		// The body is the fields joined with "&" in this order: username, provider, email,
		// expire_date; only the email is passed through URLHelper, and an empty sync login sends
		// "email=".
		List<String> postDataFields = new ArrayList<String>();
		postDataFields.add("username=" + credentials.get("login"));
		
		Date expireDate = BillingManager.sharedInstance().premiumSubscriptionExpireDate();
		postDataFields.add("provider=yodlee");
		
		String email = ObdeTraManager.sharedManager().getUser().getSyncLogin();
		
		if (email != null && email.length() > 0)
			postDataFields.add("email=" + URLHelper.addHTTPSpecialChars(email));
		else
			postDataFields.add("email=");
			
		// Without a premium expiry date, a date seven days ahead is sent; 1000*60*60*24*7 is
		// 604800000 ms, which still fits in an int.
		if (expireDate != null)
			postDataFields.add("expire_date=" + DateHelper.dateToSyncString(expireDate));
		else
			postDataFields.add("expire_date=" + DateHelper.dateToSyncString(new Date(new Date().getTime() + (1000 * 60 * 60 * 24 * 7))) );

		String postData = StringsHelper.implode(postDataFields, "&");
		
		webView.postUrl("https://api.vendor.example/captcha.php", postData.getBytes());
	}

	void setState(int newState)
	{
		// Only the error state records where it came from; every other state starts its work at
		// once, and the asynchronous callbacks move on by calling setState again.
		int prevState = state;
		state = newState;

		if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateError)
		{
			stateBeforeError = prevState;
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateSetupConsumerSession)
		{
			// Consumer session setup: the forms are hidden and a service user is reused or created
			// under a placeholder bank with id "-1".
			progressDialog.show();
			hideAllUI();

			User user = ObdeTraManager.sharedManager().getUser();
			
			final OnlineBank finalDummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(onlineBankService.getServiceId(), "-1");

			// An existing placeholder bank user means a consumer account already exists; its
			// stored loginName and passwordHash are reused and the captcha and user creation steps
			// are skipped.
			if (finalDummyBank != null && finalDummyBank.getOnlineUsers().size() > 0)
			{
				OnlineBankUser onlineBankUser = finalDummyBank.getOnlineUsers().get(0);
				try
				{
					JSONObject dict = new JSONObject(onlineBankUser.getOnlineDataFetchInfo());
					String loginName = dict.getString("loginName");
					String passwordHash = dict.getString("passwordHash");
					
					onlineBankService.setServiceUserLogin(loginName, passwordHash);
					userReportInfoTextView.setText(loginName);
                    setState(YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm);
					return;
				}
				catch (Exception e)
				{
                    // If the stored JSON lacks either key, the flow stops here with the progress
                    // dialog still shown and the forms hidden.
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    return;
				}
			}

			// Otherwise fresh credentials are generated, the captcha page has to succeed, and only
			// then is the service user created with them.
			final HashMap<String,String> credentials = new HashMap<String,String>();
			onlineBankService.generateCredentialsForUser(user, credentials);	
			final OnlineBankService.OnlineBankServiceDelegate delegate = new OnlineBankService.OnlineBankServiceDelegate()
			{
				@Override
				public boolean completeBlock(int messageCode, Object data)
				{
					@SuppressWarnings("unchecked")
					HashMap<String,Object> dict = (HashMap<String,Object>)data;

					// The placeholder bank is created on first use, so later sessions find the
					// consumer user through it in the reuse branch above.
					OnlineBank dummyBank = finalDummyBank;
					if (dummyBank == null)
					{
						dummyBank = ObdeTraManager.sharedManager().createOnlineBankForUser(
								ObdeTraManager.sharedManager().getUser(),
								onlineBankService.getServiceId(),
								"-1",
								"Dummy bank");
					}

					// The new online user stores the service's userId and an MD5 of the consumer
					// login.
					OnlineBankUser onlineUser = ObdeTraManager.sharedManager().createOnlineBankUserForBank(
                            dummyBank,
                            (String) dict.get("userId"),
                            NSString_MD5Addition.stringFromMD5(credentials.get("login")));

					JSONObject loginInfo = (JSONObject)dict.get("data");
					try
					{
						// The generated password is added to the returned data and stored as
						// onlineDataFetchInfo, which the reuse branch reads back as passwordHash.
						loginInfo.put("passwordHash", credentials.get("password"));
						onlineUser.setOnlineDataFetchInfo(loginInfo.toString());
						ObdeTraManager.sharedManager().updateEntity(onlineUser);
					}
					catch (Exception e)
					{
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
					}

					ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineUser);
					
					ObdeTraManager.sharedManager().saveData();
					ObdeTraManager.sharedManager().submitSubscriptionInfoToSilverWiz(null);
					
					// A new consumer has no item yet, so the login hash is cleared and the
					// generated credentials are kept in the connection info.
					onlineBankConnectionInfo.setLoginHash(null);
					onlineBankConnectionInfo.setConsLogin(credentials.get("login"));
					onlineBankConnectionInfo.setConsPassword(credentials.get("password"));

					userReportInfoTextView.setText(credentials.get("login"));
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm);

					return false;
				}

				@Override
				public void completeBlockError(int messageCode, NSError error)
				{
					moveToErrorState(error);
				}
			};

			// Captcha failures become NSErrors carrying the HTTP status, which moveToErrorState
			// shows as the code.
			requestCaptchaForUserName(credentials, new YIAPIRequestManager.FetchListener()
			{
				@Override
				public void onFailure(YIError error)
				{
					moveToErrorState(new NSError(error.getErrorDetail(), error.getResponseStatus()));
				}
				
				@Override
				public void onSuccess(Object result)
				{
					onlineBankService.createServiceUserWithLogin(credentials.get("login"), credentials.get("password"), credentials.get("email"), delegate);
				}
			});
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm)
		{
			// Fetches the bank's login form by bank code; the JSON reply is built into views,
			// remembered values are restored for itemIdToRefresh, and the form is shown.
			progressDialog.show();
			onlineBankService.getLoginFormInfoForBankId(onlineBankInfo.getCode(), new OnlineBankService.OnlineBankServiceDelegate()
			{
				@Override
				public boolean completeBlock(int messageCode, Object data)
				{
					progressDialog.hide();
					hideErrorFrameView();
					try
					{
						JSONObject dict = (JSONObject)data;
						buildLoginFormWithJsonDict(dict);
						restoreLoginFormFields(itemIdToRefresh);

						setState(YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm);
					}
					catch (Exception e)
					{
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
						// Any failure while building the form is shown as a local error with code
						// 0, which falls back to the unexpected-error label.
						moveToErrorState(new YIError("YILocalErrorDomain", 0));
					}
					return false;
				}

				@Override
				public void completeBlockError(int messageCode, NSError error)
				{
					moveToErrorState(error);
				}
			});
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm)
		{
			// Showing the login form also hides any MFA form left from an earlier round.
			progressDialog.hide();
			hideMFAForm();
			showLoginForm();
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateSubmitLoginCredentials)
		{
			// With a known item id the credentials update that item; otherwise a new item is added
			// for the bank.
			if (itemIdToRefresh != null && itemIdToRefresh.length() != 0)
			{
				((YodleeBankService)onlineBankService).submitLoginFormToUpdateCredentials(onlineBankConnectionInfo, loginFormRootField, new OnlineBankService.OnlineBankServiceDelegate()
				{
					@Override
					public boolean completeBlock(int messageCode, Object data)
					{
						progressDialog.dismiss();
						// A String reply is the connected item id; a map means MFA is required and
						// carries the new item id and the MFA form.
						if (data instanceof String)
						{
							String userItemId = (String)data;
							loginOrMFASuccessed(userItemId);
						}
						else if (data instanceof HashMap<?, ?>)
						{
							@SuppressWarnings("unchecked")
							HashMap<String,Object> resultDict = (HashMap<String,Object>)data;
							String newItemId = (String)resultDict.get("itemId");
							YIMFAResponse mfaResponse = (YIMFAResponse)resultDict.get("mfaResponse");

							// The new item id is kept so the MFA submit targets it and an
							// abandoned flow can record it as unused.
							itemIdToRefresh = newItemId;
							onlineBankConnectionInfo.setItemId(newItemId);
							
							buildMFAForm(mfaResponse.getFieldInfo());
							hideAllUI();
							showMFAForm();

							setState(YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
						}
						return false;
					}

					@Override
					public void completeBlockError(int messageCode, NSError error)
					{
						moveToErrorState(error);
					}
				});
			}
			else
			{
				progressDialog.show();

				((YodleeBankService)onlineBankService).submitLoginFormToAddContentBankId(onlineBankInfo.getCode(), loginFormRootField, new OnlineBankService.OnlineBankServiceDelegate()
				{
					@Override
					public boolean completeBlock(int messageCode, Object data)
					{
						if (data instanceof String)
						{
							progressDialog.dismiss();
							
							String userItemId = (String)data;
							loginOrMFASuccessed(userItemId);
							Log.e(TAG, "itemId callback: ");
						}
						else if (data instanceof HashMap<?, ?>)
						{
							progressDialog.dismiss();
							
							@SuppressWarnings("unchecked")
							HashMap<String,Object> resultDict = (HashMap<String,Object>)data;
							String newItemId = (String)resultDict.get("itemId");
							YIMFAResponse mfaResponse = (YIMFAResponse)resultDict.get("mfaResponse");

							itemIdToRefresh = newItemId;
							onlineBankConnectionInfo.setItemId(newItemId);
							buildMFAForm(mfaResponse.getFieldInfo());
							hideAllUI();
							showMFAForm();

							setState(YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
						}
						return false;
					}

					@Override
					public void completeBlockError(int messageCode, NSError error)
					{
						progressDialog.dismiss();

						// A failed add may still carry an item id in its error data; it is kept so
						// a resubmit updates that item and a back press records it as unused.
						@SuppressWarnings("unchecked")
						HashMap<String,Object> errorDict = error.dict;
						if (errorDict != null && errorDict.containsKey("itemId"))
						{
							itemIdToRefresh = (String)errorDict.get("itemId");
							if (onlineBankConnectionInfo != null)
								onlineBankConnectionInfo.setItemId((String)errorDict.get("itemId"));
						}

						moveToErrorState(error);
					}
				});
			}
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateRefreshItem)
		{
			// Refreshes the existing item with an MFA check; the four callbacks handle success, an
			// MFA challenge, the refresh start and errors, in that order.
			progressDialog.show();
			onlineBankService.startRefreshWithMFACheck(
                    onlineBankConnectionInfo,
                    item -> {
                        progressDialog.hide();
                        loginOrMFASuccessed(item);
                    },
                    (newItemId, mfaResponse) -> {
                        progressDialog.hide();
                        itemIdToRefresh = newItemId;
                        onlineBankConnectionInfo.setItemId(newItemId);
                        buildMFAForm(mfaResponse.getFieldInfo());
                        hideAllUI();
                        showMFAForm();

                        setState(YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
                    },
                    item -> {
                    // Refresh started
                    },
                    error -> {
                        // If Yodlee no longer knows the item, disconnect the accounts linked to it
                        if ((onlineBankUserToReconnect != null || accountToRefresh != null) && error instanceof YIError)
                        {
                            // While refreshing or reconnecting, the error detail is compared with
                            // "Argument value not found: <itemIdToRefresh>"; on a match each
                            // linked local account is disconnected from online banking.
                            String errorDetail = ((YIError) error).getErrorDetail();
                            String remoteErrorMessage = String.format("Argument value not found: %s", itemIdToRefresh);
                            if (errorDetail != null && errorDetail.equals(remoteErrorMessage))
                            {
                                // Accounts are copied into a new list before the loop, so
                                // disconnecting cannot change the collection being iterated.
                                List<OnlineBankAccount> accounts = null;
                                if (onlineBankUserToReconnect != null)
                                    accounts = new ArrayList<>(onlineBankUserToReconnect.getOnlineAccounts());
                                else if (accountToRefresh != null)
                                    accounts = new ArrayList<>(accountToRefresh.getOnlineBankAccount().getOnlineUser().getOnlineAccounts());
                                if (accounts != null)
                                {
                                    for (OnlineBankAccount e : accounts)
                                    {
                                        if (e.getAccount() != null)
                                        {
                                            ObdeTraManager.sharedManager().disconnectAccountFromOnlineBaniking(e.getAccount(), false);
                                        }
                                    }
                                }
                            }
                        }

                        // Errors that need new credentials lead back to fetching the login form
                        // instead of the error panel.
                        if (((YodleeBankService) onlineBankService).isErrorCodeRequareCredentialsUpdate(error.code))
                        {
                            hideAllUI();
                            setState(YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm);
                        }
                        else
                        {
                            moveToErrorState(error);
                        }
                    }

			);
		}
		else if (newState == YodleeConnectVCStateEnum.YodleeConnectVCStateSubmitMFA)
		{
			((YodleeBankService)onlineBankService).submitMFAFormToAddContentBankId(onlineBankConnectionInfo.getItemId(), mfaFormRootField, new OnlineBankService.OnlineBankServiceDelegate()
			{
				@Override
				public boolean completeBlock(int messageCode, Object data)
				{
					// A String reply means the item is connected, and the stored item id is used
					// rather than the reply; a map starts another MFA round; anything else becomes
					// a local error with code -1.
					if (data instanceof String)
					{
						progressDialog.dismiss();
						loginOrMFASuccessed(onlineBankConnectionInfo.getItemId());
					}
					else if (data instanceof HashMap<?, ?>)
					{
						progressDialog.dismiss();

						@SuppressWarnings("unchecked")
						HashMap<String,Object> resultDict = (HashMap<String,Object>)data;
						YIMFAResponse mfaResponse = (YIMFAResponse)resultDict.get("mfaResponse");

						buildMFAForm(mfaResponse.getFieldInfo());
						hideAllUI();
						showMFAForm();

						setState(YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
					}
					else
					{
						moveToErrorState(new YIError("YILocalErrorDomain", -1));
					}
					return false;
				}

				@Override
				public void completeBlockError(int messageCode, NSError error)
				{
					moveToErrorState(error);
				}
			});
		}
	}

	private void setupDoneImeButton()
	{
		EditText editText = null;
		OnlineBankLoginField rootField = null;

		// The tree is chosen by state: the login tree while the form is requested or shown, the
		// MFA tree while an MFA form is shown or is being built after a credentials submit; other
		// states wire nothing.
		if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm || state == YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm)
		{
			rootField = loginFormRootField;
		}
		else if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm || state == YodleeConnectVCStateEnum.YodleeConnectVCStateSubmitLoginCredentials)
		{
			rootField = mfaFormRootField;
		}

		if (rootField != null)
		{
			// Only the last EditText in enumeration order gets the Go action, so Enter on the
			// final field submits the form.
			for (OnlineBankLoginField f: rootField.enumerateAllFieldsUsingBlock())
			{
				if (f.getValueInputView() != null && f.getValueInputView() instanceof EditText)
					editText = (EditText)f.getValueInputView();		
			}

			if (editText != null)
			{
				editText.setImeOptions(EditorInfo.IME_ACTION_GO);
				editText.setOnKeyListener(new View.OnKeyListener()
				{
					@Override
	    	        public boolean onKey(View v, int keyCode, KeyEvent event)
					{
	    	            // If the event is a key-up event on the "enter" button
	    	            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	    	            {
	    	            	tapNext();
	    	            }
	    	            // Returning false leaves the key event to the default handling as well.
	    	            return false;
	    	        }
				});
			}
		}
	}

	private void showErrorFrameView(String errorText, boolean reportErrorVisible)
	{
		this.errorFrameView.setVisibility(View.VISIBLE);
		this.errorLabel.setText(errorText);

		this.errorReportButton.setVisibility(reportErrorVisible? View.VISIBLE: View.GONE);
	}

	private void showLoginForm()
	{
		loginFormView.setVisibility(View.VISIBLE);
	}

	void showMFAForm()
	{
		mfaFormView.setVisibility(View.VISIBLE);
	}

	private void hideErrorFrameView()
	{
		errorFrameView.setVisibility(View.GONE);
	}

	private void hideMFAForm()
	{
		mfaFormView.setVisibility(View.GONE);
	}

	/**
	 * Reports the last error with the consumer loginName of the placeholder bank's first user, the
	 * current item id and the bank code; a missing user gives an empty login and missing bank info
	 * a null bank id.
	 */
	private void tapErrorReportButton()
	{
		List<OnlineBankUser> onlineUsers = null;
		OnlineBank dummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(onlineBankService.getServiceId(), "-1");
		if (dummyBank != null)
			onlineUsers = dummyBank.getOnlineUsers();

		OnlineBankUser onlineUser = null;
		if (onlineUsers != null && !onlineUsers.isEmpty())
			onlineUser = onlineUsers.get(0);

		String providerLogin = "";
		try
		{
			if (onlineUser != null)
				providerLogin = new JSONObject(onlineUser.getOnlineDataFetchInfo()).getString("loginName");

			if (onlineBankInfo != null && onlineBankInfo.getExtraData() != null)
			{
				if (onlineBankInfo.getExtraData().has("siteId"))
					onlineBankInfo.getExtraData().getString("siteId");
			}
			String reportBankId = onlineBankInfo != null? onlineBankInfo.getCode(): null;

			// A malformed stored JSON skips the report and only logs.
			reportYIErrorWithCode(lastStateError.code, providerLogin, itemIdToRefresh, null, reportBankId, "connect");
		}
		catch (JSONException e)
		{
			Log.e(TAG, "tapErrorReportButton, error: " + e.getMessage());
		}
	}

	private void tapNext()
	{
		// Every tap replaces the progress dialog with a fresh non-cancelable one, and later show,
		// hide and dismiss calls act on this instance.
		progressDialog.dismiss();
		progressDialog = null;
		progressDialog = new ProgressDialog(YodleeConnectVC.this);
		progressDialog.setMessage(String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
		progressDialog.setCancelable(false);
		
		OnlineBankLoginField field = null;
		if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm)
			field = loginFormRootField;
		else if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm)
			field = mfaFormRootField;
		
		// Invalid required fields stop the submit before the dialog is shown; the highlighted
		// views are the only feedback.
		if (field != null)
		{
			boolean fieldsValid = this.validateFields(field);
			if (!fieldsValid)
				return;
		}
			
		// The submit runs 100 ms later on the UI thread; in any state other than a shown form the
		// dialog is dismissed and nothing is sent.
		nextButton.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.show();
				if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm)
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateSubmitLoginCredentials);
				else if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm)
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateSubmitMFA);
				else
					progressDialog.dismiss();
	
				// The error panel is hidden on each attempt, whatever the state.
				hideErrorFrameView();
			}
		}, 100);
	}

	/**
	 * Collects every required field that has an input view but a null or empty value, skips fields
	 * without an input view, and highlights all collected views in one call.
	 */
	private boolean validateFields(OnlineBankLoginField field)
	{
		ArrayList<View> invalidOBLFFieldValueViews = new ArrayList<View>();

		for (OnlineBankLoginField f: field.enumerateAllFieldsUsingBlock())
		{
			if (f.getValueInputView() != null)
			{
				String userValue = f.userInputValue();
				if (!f.isOptional() && (userValue == null || userValue.length() == 0))
					invalidOBLFFieldValueViews.add(f.getValueInputView());
			}
		}

		DataValidatorHelper.highlightInvalidDataViewArray(invalidOBLFFieldValueViews);

		return invalidOBLFFieldValueViews.size() == 0;
	}

	@Override
	protected void hideContinueRefreshInBackgroundButton()
	{
		continueInBackgroundButton.setVisibility(View.GONE);
		
		// RelativeLayout.LayoutParams.removeRule exists from API 17, so on older versions the
		// scroll view keeps its ABOVE rule.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			View loginFormScrollView = findViewById(R.id.loginFormScrollView);
			RelativeLayout.LayoutParams loginFormScrollViewLayoutParams = (RelativeLayout.LayoutParams)loginFormScrollView.getLayoutParams();
			// Dropping the ABOVE rule lets the login form scroll view extend into the space the
			// hidden button used.
			loginFormScrollViewLayoutParams.removeRule(RelativeLayout.ABOVE);
			loginFormScrollView.setLayoutParams(loginFormScrollViewLayoutParams);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		if (requestCode == ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP)
		{
			// The chooser result is applied only when it carries both the selected value and its
			// index.
			if (resultCode == RESULT_OK && data.hasExtra("selectedValue") && data.hasExtra("indexPath"))
			{
				this.activeOptionsFieldPopoverButton.setText(data.getStringExtra("selectedValue"));
			}
		}
		else if (requestCode == 668)
		{
			setResult(resultCode, data);			
			// The item reached the account selection step, so it is not recorded as unused.
			itemIdToRefresh = null;
			// Closing here goes through onBackPressed, which records no unused item because
			// itemIdToRefresh was just cleared.
			onBackPressed();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if (progressDialog != null)
			progressDialog.dismiss();

		// A new connection left before account selection records its item id as unused for this
		// bank; startConnectionProcess removes it the next time this bank is connected.
		if (itemIdToRefresh != null && itemIdToRefresh.length() > 0)
			if (accountToRefresh == null && onlineBankUserToReconnect == null)
				YodleeBankService.setUnusedItemId(itemIdToRefresh, onlineBankInfo.getCode());
		
		AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory("Online Banking").setAction("Connect Bank Yodlee / tapBack").build());
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		
		if (view == errorReportButton)
		{
			tapErrorReportButton();
		}
		else if (view == nextButton)
		{
			tapNext();
		}
		else if (view == errorLabel)
		{
			// Eleven taps on errorLabel within 10 seconds of the first disable reporting
			// validation: the first tap sets the time and counts 1, taps two to ten raise the
			// count to 10, and the eleventh sets the flag and re-renders the last error.
			if (disableErrorReportingValidation)
				return;
			
			if (lastDateDisableErrorReportingValidation != null)
			{
				// Restart counting if more than 10 seconds passed since the first tap
				if (((new Date()).getTime() - lastDateDisableErrorReportingValidation.getTime()) > 10000)
				{
					// A tap after the window starts a new series at count 0, so a restarted series
					// needs twelve taps within 10 seconds of its first.
					countDisableErrorReportingValidation = 0;
					lastDateDisableErrorReportingValidation = new Date();
				}
				else
				{
					if (countDisableErrorReportingValidation == 10)
					{
						// Disable error reporting validation
						disableErrorReportingValidation = true;

						// Re-rendering happens only in the error or login form state, which is
						// where moveToErrorState leaves the screen.
						if (state == YodleeConnectVCStateEnum.YodleeConnectVCStateError || state == YodleeConnectVCStateEnum.YodleeConnectVCStateLoginForm)
						{
							moveToErrorState(lastStateError);
						}						
					}
					else
					{
						++countDisableErrorReportingValidation;	
					}
				}
			}
			else
			{
				lastDateDisableErrorReportingValidation = new Date();
				++countDisableErrorReportingValidation;
			}
		}
	}

	protected void restoreLoginFormFields(String formId)
	{
		// Null or empty ids leave the form untouched, so it keeps the values it was built with.
		if (formId != null && formId.length() != 0)
		{
			OnlineBankLoginFormsManager.applyFormFieldFromFormWithId(formId, loginFormRootField);
		}
	}

	@Override
	protected int getContentViewId()
	{
		return R.layout.layout_yodlee_connect_vc;
	}

	@Override
	protected void setupDataFromBundle()
	{
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null)
		{
			if (bundle.containsKey("EXTRA_ONLINE_BANK_INFO"))
				onlineBankInfo = (OnlineBankInfo)bundle.getSerializable("EXTRA_ONLINE_BANK_INFO");

			if (bundle.containsKey("EXTRA_ONLINE_BANK_SERVICE"))
				this.onlineBankService = (OnlineBankService)bundle.getSerializable("EXTRA_ONLINE_BANK_SERVICE");

			if (bundle.containsKey("EXTRA_ACCOUNT_TO_CONNECT"))
				this.accountToConnect = (Account)bundle.getSerializable("EXTRA_ACCOUNT_TO_CONNECT");

			// Try to connect to existing account
			if (bundle.containsKey("EXTRA_CREATE_TO_REFRESH_ACCOUNT"))
			{
				// Refreshing needs EXTRA_ONLINE_BANK_SERVICE in the same bundle, since the item id
				// and connection info are taken from that service.
				this.accountToRefresh = (Account)bundle.getSerializable("EXTRA_CREATE_TO_REFRESH_ACCOUNT");
				itemIdToRefresh = ((YIBankConnectionInfo)this.onlineBankService.getConnectionInfo()).getItemId();
				onlineBankInfo = new OnlineBankInfo();
				OnlineBankAccount onlineAccount = accountToRefresh.getOnlineBankAccount();
				if (onlineAccount != null)
				{
					OnlineBankUser onlineBankUser = onlineAccount.getOnlineUser();
					if (onlineBankUser != null)
					{
						OnlineBank onlineBank = onlineBankUser.getOnlineBank();
						if (onlineBank != null)
						{
							// Connection info is taken from the service only when the account's
							// online user and bank both exist; otherwise onlineBankConnectionInfo
							// stays unset.
							onlineBankInfo.setCode(onlineBank.getBankId());
							this.onlineBankConnectionInfo = (YIBankConnectionInfo)onlineBankService.getConnectionInfo();
							this.onlineBankConnectionInfo.setBankInfo(onlineBankInfo);
						}
					}
				}
			}

			if (bundle.containsKey("EXTRA_CREATE_TO_RECONNECT_BANK_USER"))
			{
				onlineBankUserToReconnect = (OnlineBankUser)bundle.getSerializable("EXTRA_CREATE_TO_RECONNECT_BANK_USER");
				// Reconnecting builds its own service from the stored bank user, replacing any
				// service passed in the extras, because this block runs after the others.
				onlineBankService = OnlineBankServicesFactory.serviceByBankUser(ObdeTraManager.sharedManager().getUser(), onlineBankUserToReconnect); 
				itemIdToRefresh = ((YIBankConnectionInfo)this.onlineBankService.getConnectionInfo()).getItemId();
				onlineBankInfo = new OnlineBankInfo();
				onlineBankInfo.setCode(onlineBankUserToReconnect.getOnlineBank().getBankId());
				this.onlineBankConnectionInfo = (YIBankConnectionInfo)onlineBankService.getConnectionInfo();
				this.onlineBankConnectionInfo.setBankInfo(onlineBankInfo);
			}
		}
	}
	
	@Override
	protected void setupUI()
	{	
		 this.findViewById(R.id.btnBack).setOnClickListener((v) -> onBackPressed());

		errorFrameView = findViewById(R.id.errorFrameView);
		errorLabel = (TextView)findViewById(R.id.errorLabel);
		errorLabel.setOnClickListener(this);
		errorReportButton = findViewById(R.id.errorReportButton);
		errorReportButton.setOnClickListener(this);
		
		// The web view stays hidden until the captcha step shows it.
		this.webView = (WebView)this.findViewById(R.id.webView);
		this.webView.setVisibility(View.GONE);
		
		loginFormView = (LinearLayout)findViewById(R.id.loginFormView);
		mfaFormView = (LinearLayout)findViewById(R.id.mfaFormView);
		userReportInfoTextView = (TextView)findViewById(R.id.userReportInfoTextView);

		hideErrorFrameView();

		nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
	}

    @Override
	protected void startConnectionProcess()
	{
		// The start is posted to the button so it runs later on the UI thread rather than inside
		// the current call.
		nextButton.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The progress dialog must exist before setState, since the first state shows or
				// hides it.
				progressDialog = new ProgressDialog(YodleeConnectVC.this);
				progressDialog.setMessage(String.format("%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
				progressDialog.setCancelable(false);

				// Reconnect goes straight to the login form, refresh tries the existing item
				// first, and a new connection starts with consumer session setup using new
				// connection info for the selected bank.
				if (onlineBankUserToReconnect != null)
				{
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm);
				}
				else if (accountToRefresh != null)
				{
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateRefreshItem);
				}
				else
				{
					onlineBankConnectionInfo = new YIBankConnectionInfo();
					onlineBankConnectionInfo.setBankInfo(onlineBankInfo);
					setState(YodleeConnectVCStateEnum.YodleeConnectVCStateSetupConsumerSession);
				}

				// Remove an item left unused by an abandoned connection to this bank
				if (onlineBankInfo != null)
				{
					final String bankCode = onlineBankInfo.getCode();
					final String itemId = YodleeBankService.unusedItemIdForBankCode(bankCode);

					if (itemId != null && itemId.length() > 0)
					{

						final YodleeBankService yiBankService = (YodleeBankService)onlineBankService;

						// Without a session, one is seeded with the consumer credentials from the
						// manager before refreshSessionIfNeeded runs.
						if (yiBankService.getYiSession() == null)
						{
							User user = ObdeTraManager.sharedManager().getUser();
							StringBuilder loginName = new StringBuilder();
							StringBuilder password = new StringBuilder();
							ObdeTraManager.sharedManager()._getYodleeServiceConsumerCredentials(user, loginName, password);

							yiBankService.setYiSession(new YISession());
							yiBankService.getYiSession().setConsLogin(loginName.toString());
							yiBankService.getYiSession().setConsPassword(password.toString());
						}

						// The stale item is removed with the session's tokens after the refresh;
						// the record is cleared only when removal succeeds, and failures are
						// ignored so the id stays recorded for a later connection.
						yiBankService.refreshSessionIfNeeded(true, new YIAPIRequestManager.FetchListener() 
						{
							@Override
							public void onSuccess(Object result) 
							{
								if (yiBankService.getYiSession() != null)
								{
									yiBankService.yiManager().removeItemId(
											itemId,
											yiBankService.getYiSession().getCobSessionToken().getToken(),
											yiBankService.getYiSession().getConsSessionToken().getToken(), 
											new YIAPIRequestManager.FetchListener() 
											{
												@Override
												public void onSuccess(Object result) 
												{
													YodleeBankService.removeUnusedItemIdForBankCode(bankCode);
												}
												@Override
												public void onFailure(YIError error) 
												{
                                                }
                                            });
								}
							}

							@Override
							public void onFailure(YIError error) 
							{
							}
						});	
					}
				}
			}
		});
    }
}
