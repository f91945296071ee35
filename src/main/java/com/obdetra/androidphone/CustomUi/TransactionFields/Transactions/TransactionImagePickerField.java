/*
 * Provides a transaction form field that shows how many images are attached, with an Add button
 * and a count button that opens the gallery. All image storage and picking is delegated to
 * ImageListViewControllerHelper. The button title is refreshed after setImagesArray and after any
 * activity result the helper reports as handled, so the host must forward results to
 * onActivityResult_2.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdetra.androidphone.CustomUi.Helpers.ImageListViewControllerHelper;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class TransactionImagePickerField extends DialogFieldView implements View.OnClickListener {
	private Button imagesPickerButton;
	private Button btnAdd;
	private ImageListViewControllerHelper imageListViewController;

	public TransactionImagePickerField(Context context, ViewGroup containerViewGroup) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.custom_transaction_image_picker_field, this, false);

		addView(inflatedView);

		// Image List View Controller
		imageListViewController = new ImageListViewControllerHelper(getContext());

		imagesPickerButton = (Button) inflatedView.findViewById(R.id.imagesPickerButton);
		imagesPickerButton.setOnClickListener(this);

		btnAdd = (Button) inflatedView.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(this);

		updateImagePickerBtnTitle();
	}

	private void tapAddImage() {
		delegateNotifyFieldWillChange();

		imageListViewController.pickImageFromOptions();
	}

	/**
	 * With no images, this starts adding one instead of showing an empty gallery. On that path
	 * delegateNotifyFieldWillChange runs twice, once here and once in tapAddImage.
	 */
	private void tapSeeImagesGallery() {
		delegateNotifyFieldWillChange();

		if (imageListViewController.getImageObjectsArray().size() == 0) {
			tapAddImage();
			return;
		}

		imageListViewController.displayImages();
	}

	/**
	 * The singular string is used only for exactly one image. For example, 0 or 3 images use
	 * LBL_COUNT_IMAGES with 0 or 3, while 1 uses LBL_COUNT_IMAGE.
	 */
	private void updateImagePickerBtnTitle() {
		if (imageListViewController.getImageObjectsArray().size() == 1)
			imagesPickerButton.setText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_COUNT_IMAGE, 1));
		else
			imagesPickerButton.setText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_COUNT_IMAGES, imageListViewController.getImageObjectsArray().size()));
	}

	public ArrayList<Image> getImagesArray() {
		return imageListViewController.getImageObjectsArray();
	}

	/**
	 * Returns true, and updates the title, only when the helper handled the request.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		boolean result = imageListViewController.onActivityResult(requestCode, resultCode, data);
		if (result)
			updateImagePickerBtnTitle();
		return result;
	}

	@Override
	public void onClick(View view) {
		if (view == btnAdd)
			tapAddImage();
		else if (view == imagesPickerButton)
			tapSeeImagesGallery();
	}

	/**
	 * Clears the list first, so the given array replaces the current images rather than being
	 * appended. A null array leaves the field empty, with a count of 0.
	 */
	public void setImagesArray(ArrayList<?> imagesArray) {
		imageListViewController.clearEverything();
		if (imagesArray != null)
			imageListViewController.addImagesFromArray(imagesArray);
		updateImagePickerBtnTitle();
	}
}
