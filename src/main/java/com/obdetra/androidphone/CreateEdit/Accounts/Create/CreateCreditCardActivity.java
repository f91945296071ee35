/*
 * Modal screen for entering a payment card: type, number, name, expiry month and year, CCV and a
 * picture, either for a new card or prefilled from a card passed under the "creditCardToEdit"
 * extra. onCreate wires each control to this class, and the pickers report back through listener
 * callbacks that go through setSelectedCardType and setExpiryDate, which keep the field and its
 * button label in step. tapDone checks the required fields, then asks ObdeTraManager to create or
 * edit the card and returns it to the caller in the result intent. The isPerformingTask flag stops
 * a second type picker from opening while one is shown, and focusCameFromDefaultKeyboard decides
 * whether a text field shows or hides the system keyboard when its focus changes.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.DateTimePickerCustom;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreateCreditCardActivity extends ModalActivity
	implements View.OnClickListener,
			   DateTimePickerCustom.OnDateTimePickerListener,
			   ActionSheetLikeViewButtons.OnActionSheetListener,
			   CustomKeyboardManager.OnCustomKeyboardListener {
	
	public final static int ACTIVITY_RESULT_CREATE_CREDIT_CARD = 651;
	
	private ImageListViewControllerHelper imageListViewController;
	
	private ImageButton doneButton;
	
	private Button btnCardType;
	private Button btnExpireDate;
	
	private Button btnAddPicture;
	private Button btnAddPictureWithPlusSign;
	private Button btnHelpMain;
	
	private EditText txtCardNumber;
	private EditText txtNameOnCard;
	private EditText txtCcvCode;
	
	private CustomKeyboardManager mCustomKeyboard;
	
	/**
	 * Null means no expiry is chosen, and validate treats that as invalid.
	 */
	private Date expiryDate;
	/**
	 * Starts at CreditCardTypeNone, so validate flags the type button until the user picks a type.
	 */
	private int selectedCardType = CreditCard.CreditCardTypeEnum.CreditCardTypeNone;
	
	/**
	 * Kept as a field so the action sheet callbacks and the dismiss listener can close the same
	 * dialog.
	 */
	private AlertDialog dialog;
	
	private Account account;
	/**
	 * When non-null, the screen is in edit mode and tapDone edits this card instead of creating
	 * one.
	 */
	private CreditCard creditCardToEdit;
	
	/**
	 * Copies an existing card into the form. It reads the views, so it can only run after onCreate
	 * has looked them up.
	 */
	private void setCreditCardToEdit (CreditCard creditCardToEdit) {
		this.creditCardToEdit = creditCardToEdit;
		
		TextView lblTitle = (TextView)findViewById(com.brivivik.androidphone_free.R.id.lblTitle);
		lblTitle.setText(R.string.BTN_EDIT_PAYMENT_CARD);
		
		setSelectedCardType(creditCardToEdit.getType());
		txtCardNumber.setText(creditCardToEdit.getNumber());
		txtNameOnCard.setText(creditCardToEdit.getHolderName());
		setExpiryDate(creditCardToEdit.getExpiryDate());
		txtCcvCode.setText(creditCardToEdit.getCcvCode());
		
		if(this.creditCardToEdit.getImageURL() != null) {
			// The list is cleared before the card's images are added, so it holds only this card's
			// images.
			imageListViewController.removeAllImages();
			imageListViewController.addImagesFromArray(this.creditCardToEdit.imagesArray());
			
			if(imageListViewController != null) {
				// Exactly one image uses the singular LBL_COUNT_IMAGE format. Any other count,
				// e.g. 3, uses LBL_COUNT_IMAGES with that number.
				if(imageListViewController.getImageObjectsArray().size() == 1) {
					btnAddPicture.setText(String.format(getResources()
							.getString(R.string.LBL_COUNT_IMAGE),
							imageListViewController.getImageObjectsArray().size()));
				} else {
					btnAddPicture.setText(String.format(getResources()
							.getString(R.string.LBL_COUNT_IMAGES),
							imageListViewController.getImageObjectsArray().size()));
				}
			} else {
				btnAddPicture.setText(String.format(getResources()
						.getString(R.string.LBL_COUNT_IMAGES),
						imageListViewController.getImageObjectsArray().size()));
			}
			
		}
	}
	
	/**
	 * Stores the date and updates the button. With no date the button shows BTN_NONE in grey130.
	 * Otherwise it shows "month / year" in grey85.
	 */
	private void setExpiryDate(Date expiryDate){
		
		this.expiryDate = expiryDate;
		
		if (this.expiryDate == null) {
			btnExpireDate.setText(com.brivivik.androidphone_free.R.string.BTN_NONE);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(this.expiryDate);
			
			// Calendar.MONTH is zero-based, so a month index of 2 is shown as "3".
			btnExpireDate.setText(String.format("%d / %d", (cal.get(Calendar.MONTH)+1), cal.get(Calendar.YEAR)));
		}
		
		if (this.expiryDate == null) {
			btnExpireDate.setTextColor(getResources().getColor(com.brivivik.androidphone_free.R.color.grey130));
		} else {
			btnExpireDate.setTextColor(getResources().getColor(com.brivivik.androidphone_free.R.color.grey85));
		}
	}
	
	/**
	 * The value is used directly as an index into creditCardsNames, so it must lie within that
	 * array or the lookup throws.
	 */
	private void setSelectedCardType(int selectedCardType){
		
		this.selectedCardType = selectedCardType;
		
		btnCardType.setText(CreditCard.creditCardsNames()[selectedCardType]);
	}
	
	/**
	 * Hides both keyboards before the image picker opens over them.
	 */
	private void tapAddImage(){
		
		tapDoneKeyboard();

		imageListViewController.pickImageFromOptions();
		
	}
	
	private void tapCardType(){
		// The guard drops taps while a sheet is open. It is cleared by the button callbacks and by
		// the dismiss listener.
		if (isPerformingTask) return;
		isPerformingTask=true;
		
		tapDoneKeyboard();
		
		ActionSheetLikeViewButtons mView = new ActionSheetLikeViewButtons(this);
		
		// Finds where the current type sits in creditCardsTypes so the sheet can highlight it. If
		// the type is not found, the first row stays selected.
		int selectedIndex = 0;
		int [] cardTypes = CreditCard.creditCardsTypes();
		
		for (int i = 0; i < cardTypes.length; i++){
			if(cardTypes[i] == this.selectedCardType){
				selectedIndex = i;
			}
		}
		
		mView.setButtonTitles(CreditCard.creditCardsNames());
		mView.setCancelButtonTitle(R.string.BTN_CANCEL);
		mView.setSelectedIndex(selectedIndex);
		mView.setOnActionSheetListener(this);
		mView.setTag("CUSTOM");
		
		dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this)
		.setTitle(R.string.LBL_FILTER1)
		.setView(mView)
		.show();
		
		// Resets the guard however the dialog closes, including when it closes without a button
		// tap.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface iDialog) {
				isPerformingTask = false;
				
				dialog.dismiss();
			}
		});
	}
	
	private void tapDone(){
		
		// The returned list is empty when every required field is filled in.
		List<View> validationArray = validate();
		
		if (validationArray.size() > 0){
			
			DataValidatorHelper.highlightInvalidDataViewArray(validationArray);
			
			// Only the first invalid EditText is handled, because of the break. After 500 ms the
			// custom numpad opens on it if that field is registered with the numpad.
			for (final View view : validationArray) {
				if(view instanceof EditText) {
					final EditText field = (EditText) view;
					
					field.postDelayed(new Runnable() {

						@Override
						public void run() {
							
							if(mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(field)) {
								
								mCustomKeyboard.showCustomKeyboard(field);
								
							}
						}
					}, 500);
					
					break;
				}
			}
			
			// Clears the guard so the user can fix the fields and tap done again.
			isPerformingTask = false;
			
			return;
		}
		
		Intent didCreateCreditCard = new Intent();
		
		CreditCard tmpCreditCard = null;
		
		// The card keeps one image: the first one picked.
		Bitmap cardImage = imageListViewController.getImageObjectsArray().isEmpty() ? null : imageListViewController.getImageObjectsArray().get(0).imageData();
		
		if(creditCardToEdit!=null){
			// When editing, the card keeps its existing account. When creating, the account is
			// passed as null.
			tmpCreditCard = ObdeTraManager.sharedManager().editCreditCard(creditCardToEdit, selectedCardType, creditCardToEdit.getAccount(), txtCardNumber.getText().toString(), txtNameOnCard.getText().toString(), expiryDate, txtCcvCode.getText().toString(), cardImage);
		}else{
			tmpCreditCard = ObdeTraManager.sharedManager().createCreditCard(selectedCardType, null , txtCardNumber.getText().toString(), txtNameOnCard.getText().toString(), expiryDate, txtCcvCode.getText().toString(), cardImage);
		}
		
		// A null result from the manager leaves the screen open and sets no result.
		if(tmpCreditCard != null){
			
			
			if(creditCardToEdit!=null){
				// The extra key tells the caller whether a card was edited or created.
				didCreateCreditCard.putExtra("didEditCreditCard", tmpCreditCard);
			}else{
				didCreateCreditCard.putExtra("didCreateCreditCard", tmpCreditCard);	
			}
			
			
			setResult(RESULT_OK, didCreateCreditCard);
			
			// setResult comes first, so RESULT_OK and the card reach the caller when the screen
			// closes.
			super.onBackPressed();
			
		}
	}
	
	/**
	 * Hides the system keyboard for the number and name fields and closes the custom numpad.
	 */
	private void tapDoneKeyboard(){
		
		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtCardNumber.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(txtNameOnCard.getWindowToken(), 0);
		
		mCustomKeyboard.hideCustomKeyboard();
		
	}
	
	@SuppressLint("NewApi")
	private void tapExpiryDate(){
		
		tapDoneKeyboard();
		
		// The picker starts at the current date and cannot go earlier, so a past expiry cannot be
		// picked. The day selector is hidden so only month and year are chosen. The chosen date
		// arrives in onDateSelected.
		Calendar cal = Calendar.getInstance();
		
		DateTimePickerCustom mCustom = new DateTimePickerCustom(this);
		mCustom.setOnDateTimePickerCustom(this);
		mCustom.setTitle(R.string.LBL_CARD_EXPIRE_DATE);
		mCustom.setShowTimePicker(false);
		mCustom.hideDatePickerDaySelector();
		mCustom.setMinDate(cal.getTime());
		mCustom.setDate(cal.getTime());
		mCustom.show();
		
	}
	
	/**
	 * If there are images, opens the gallery to view them. If there are none, goes straight to
	 * picking one.
	 */
	private void tapSeeImagesGallery() {
		
		//if has images open gallery if not pick images 
		if(imageListViewController != null) {
			
			if(imageListViewController.getImageObjectsArray().size() > 0) {
				
				tapDoneKeyboard();
				
				imageListViewController.displayImages();
				
			} else {
				
				tapAddImage();
			}
		} else {
			
			tapAddImage();
		}
	}
	
	/**
	 * Collects the invalid views in this order: type, expiry, number, name. The CCV and the
	 * picture are optional.
	 */
	private List<View> validate(){
		List<View> tmpArrayForInvalidViews = new ArrayList<View>();
		
		if (selectedCardType == CreditCard.CreditCardTypeEnum.CreditCardTypeNone){
			tmpArrayForInvalidViews.add(btnCardType);
		}
		
		if (expiryDate == null){
			tmpArrayForInvalidViews.add(btnExpireDate);
		}
		
		if (txtCardNumber.getText().toString().length() == 0){
			tmpArrayForInvalidViews.add(txtCardNumber);
		}
		
		if (txtNameOnCard.getText().toString().length() == 0){
			tmpArrayForInvalidViews.add(txtNameOnCard);
		}
		
		return tmpArrayForInvalidViews;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1010-1013: image picker / image gallery requests
		if (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE ||
			requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO ||
			requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES ||
			requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)
		{
			// Select, take and crop results hand back a new photo to the helper. The display
			// request reports photos deleted in the gallery.
			if ((requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_SELECT_IMAGE ||
					requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO ||
					requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE)) {
				
				imageListViewController.imagePickerControllerRetrievedPhoto(requestCode, resultCode, data);
				
			} else if (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES) {
				
				imageListViewController.imagePickerControllerDeletedPhotos(requestCode, resultCode, data);
				
			}
			
		} else {
			// Request codes that are not about images go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void didBeginEditing(EditText txtEdit) {
		
		// Clearing the flag lets a text field that loses focus hide the system keyboard instead of
		// showing it again.
		focusCameFromDefaultKeyboard = false;

	}

	@Override
	public void didEndEditing(EditText txtEdit) {} //Not needed

	@Override
	public void onActionSheetClickedButtonAtIndex(
			ActionSheetLikeViewButtons actionSheet, int index) {
		
		// The row index from the sheet goes through setSelectedCardType, which reads the name by
		// the same index.
		setSelectedCardType(index);
		isPerformingTask = false;
		
		dialog.dismiss();
		
	}

	@Override
	public void onActionSheetClickedCancelButton(
			ActionSheetLikeViewButtons actionSheet) {
		
		isPerformingTask = false;
		
		dialog.dismiss();
		
	}

	@Override
	public void onClick(View view) {

		if (view == btnCardType) {
			
			tapCardType();
			
		} else if (view == btnExpireDate) {
			
			tapExpiryDate();
			
		} else if (view == btnAddPicture) {
			
			tapSeeImagesGallery();
			
		} else if (view == btnAddPictureWithPlusSign) {
			
			tapAddImage();
			
		} else if (view == doneButton){
			
			tapDone();
			
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// screenName is set before super.onCreate runs.
		super.screenName = "New Account / Create Payment Card";
		
		super.onCreate(savedInstanceState);
		
		setContentView(com.brivivik.androidphone_free.R.layout.layout_create_credit_card_activity);
		
		// The custom numpad is created before any field is registered with it, and before the
		// focus listeners that hide it are set.
		mCustomKeyboard = new CustomKeyboardManager(this, com.brivivik.androidphone_free.R.id.viewParent, com.brivivik.androidphone_free.R.id.viewSpaceForKeyboard, false);
		mCustomKeyboard.addOnCustomKeyboardListener(this);
		
		// The image helper must exist before the image count label is formatted below.
		imageListViewController = new ImageListViewControllerHelper(this);
		
		btnCardType = (Button)findViewById(com.brivivik.androidphone_free.R.id.btnCardType);
		btnCardType.setOnClickListener(this);
		
		txtCardNumber = (EditText)findViewById(com.brivivik.androidphone_free.R.id.txtCardNumber);
		txtCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        
		        // A text field shows the system keyboard when it gains focus, or when the flag
		        // says focus came from the system keyboard. In either case the custom numpad is
		        // closed and the flag is set, so focus moving between the two text fields keeps
		        // the system keyboard up.
		        if(hasFocus || focusCameFromDefaultKeyboard) {
			        
			        inputMgr.showSoftInput(txtCardNumber, 0);
		        
			        mCustomKeyboard.hideCustomKeyboard();
			        
			        focusCameFromDefaultKeyboard = true;
		        } else {
		        	
		        	inputMgr.hideSoftInputFromWindow(txtCardNumber.getWindowToken(), 0);
		        }
			}
		});
		
		txtNameOnCard = (EditText)findViewById(com.brivivik.androidphone_free.R.id.txtNameOnCard);
		txtNameOnCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        
		        if(hasFocus || focusCameFromDefaultKeyboard) {
			        
			        inputMgr.showSoftInput(txtNameOnCard, 0);
		        
			        mCustomKeyboard.hideCustomKeyboard();
			        
			        focusCameFromDefaultKeyboard = true;
		        } else {
		        	
		        	inputMgr.hideSoftInputFromWindow(txtNameOnCard.getWindowToken(), 0);
		        }
			}
		});
		
		btnExpireDate = (Button)findViewById(com.brivivik.androidphone_free.R.id.btnExpireDate);
		btnExpireDate.setOnClickListener(this);
		
		txtCcvCode = (EditText)findViewById(com.brivivik.androidphone_free.R.id.txtCcvCode);
		// The CCV field takes input from the custom numpad instead of the system keyboard.
		mCustomKeyboard.registerEditText(txtCcvCode, 1, false, false, 0, false);
		
		btnAddPicture = (Button)findViewById(com.brivivik.androidphone_free.R.id.btnAddPicture);
		btnAddPicture.setOnClickListener(this);
		
		btnAddPictureWithPlusSign = (Button)findViewById(com.brivivik.androidphone_free.R.id.btnAddPictureWithPlusSign);
		btnAddPictureWithPlusSign.setOnClickListener(this);
		
		btnAddPicture
				.setText(String.format(getResources().getString(R.string.LBL_COUNT_IMAGES),
						imageListViewController.getImageObjectsArray().size()));
		
		btnHelpMain = (Button)findViewById(com.brivivik.androidphone_free.R.id.btnHelpMain);
		btnHelpMain.setOnClickListener(this);
		
		doneButton = (ImageButton)findViewById(com.brivivik.androidphone_free.R.id.doneButton);
		doneButton.setOnClickListener(this);
		
		// Edit mode is loaded last, because setCreditCardToEdit reads views that are looked up
		// above.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("creditCardToEdit")) {
				this.setCreditCardToEdit((CreditCard)bundle.getSerializable("creditCardToEdit"));
			}
		}
	}
	
	@Override
	public void onDateSelected(DateTimePickerCustom datePicker, Date date) {
		
		setExpiryDate(date);
		
	}
	
	/**
	 * Recomputes the image count label on resume, so it reflects images added or deleted in the
	 * picker or gallery. It uses the singular format only when there is exactly one image.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		if(imageListViewController != null) {
			if(imageListViewController.getImageObjectsArray().size() == 1) {
				btnAddPicture.setText(String.format(getResources()
						.getString(R.string.LBL_COUNT_IMAGE),
						imageListViewController.getImageObjectsArray().size()));
			} else {
				btnAddPicture.setText(String.format(getResources()
						.getString(R.string.LBL_COUNT_IMAGES),
						imageListViewController.getImageObjectsArray().size()));
			}
		} else {
			btnAddPicture.setText(String.format(getResources()
					.getString(R.string.LBL_COUNT_IMAGES),
					imageListViewController.getImageObjectsArray().size()));
		}
	}
}
