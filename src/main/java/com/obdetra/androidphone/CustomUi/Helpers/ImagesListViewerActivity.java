/*
 * Shows a list of image files as a scrollable grid of thumbnails, three per row, where the user
 * can delete or crop each image, or pick one in read-only mode. onCreate decodes the paths from
 * the intent, or from saved state, into BitmapWithTag entries. setupImages rebuilds the grid from
 * that list after each delete or crop. All card buttons go through onClick, which tells them apart
 * by their integer tags. On back, the remaining paths go to the caller, and crop results come back
 * through onActivityResult, which relies on indexImageOpenedForEditing being set before the crop
 * starts.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper.CropImage;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class ImagesListViewerActivity extends ModalActivity implements View.OnClickListener {
	private Button btnBack;
	private ScrollView scrollView;
	private LinearLayout scrollViewContent;
	/**
	 * Entries in display order; the button tags on each card refer to positions in this list, so
	 * the grid must be rebuilt whenever the list changes.
	 */
	private ArrayList<BitmapWithTag> arrayOriginalImagesWithTag = new ArrayList<BitmapWithTag>();
	/**
	 * Position of the image sent to the crop screen; it is -1 until an edit button is tapped, and
	 * it is kept in saved state so the crop result lands on the right entry after recreation.
	 */
	private int indexImageOpenedForEditing = -1;
	private boolean readOnlyMode;
	
	// -------------------------------------------------------------------------- //
	// ----------------------------------- Privates ----------------------------- //
	// -------------------------------------------------------------------------- //
	private void closeActivityWithResult() {
		ArrayList<String> arrayNewImagePathes = imagePathes();
		
		// The paths still in the list after any deletions go under the deletedImagesArray key, so
		// the caller receives the surviving paths.
		Intent intnet = new Intent();
		intnet.putExtra("deletedImagesArray", arrayNewImagePathes);
		
		setResult(RESULT_OK, intnet);
		// Calls the superclass directly because this class's own onBackPressed routes back here
		// and would loop.
		super.onBackPressed();
	}
	
	private ArrayList<String> imagePathes() {
		ArrayList<String> arrayImagePathes = new ArrayList<String>();
		for (int i = 0; i < arrayOriginalImagesWithTag.size(); i++) {
			arrayImagePathes.add(arrayOriginalImagesWithTag.get(i).getImagePath());
		}
		return arrayImagePathes;
	}
	
	// Delete buttons are tagged with the image's current position in the list
	private void deleteImage(int position) {
		// Out-of-range positions are ignored, but the grid is still rebuilt.
		if (position >= 0 && position < arrayOriginalImagesWithTag.size()) {
			arrayOriginalImagesWithTag.remove(position);
		}
		
		// Rebuilding re-tags every card with its new position; for example, after position 1 of 4
		// is removed, the image that was at position 2 gets tag 2 for delete and 1001 for edit.
		setupImages();
	}
	
	private void setupImages() {
		// Clears all rows first so the grid always mirrors the list exactly.
		scrollViewContent.removeAllViews();
		LinearLayout layout = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		
		// Holds the screen width in pixels, not a density, and each card and row height is a third
		// of it: 1080 px gives 360 x 360 cards in rows 1080 wide, and seven images give rows of 3,
		// 3 and 1.
		float density  = outMetrics.widthPixels;
		
		for (int i = 0 ; i < arrayOriginalImagesWithTag.size(); i++) {
			// Start a new row every three images
			if (scrollViewContent.getChildCount() == 0 || ((LinearLayout)scrollViewContent.getChildAt(scrollViewContent.getChildCount() - 1)).getChildCount() == 3) {
				layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)density, (int)density/3);
				lp.setMargins(0, (int)GraphicsHelper.pxFromDp(this, 16), 0, 0);
				layout.setLayoutParams(lp);
				scrollViewContent.addView(layout);
			}
			
			View cardView = inflater.inflate(R.layout.card_attached_image, scrollViewContent, false);
			
			LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams((int)density/3, (int)density/3);
			cardView.setLayoutParams(llLayoutParams);
			
			ImageView btnDelete = (ImageView) cardView.findViewById(R.id.btnDelete);
			btnDelete.setTag(i);
			btnDelete.setOnClickListener(this);
			
			// Edit buttons are tagged with an offset of 1000 to tell them apart from delete buttons
			ImageView btnEdit = (ImageView) cardView.findViewById(R.id.btnEdit);
			btnEdit.setTag(1000 + i);
			btnEdit.setOnClickListener(this);
			
			ImageView imageView = (ImageView) cardView.findViewById(R.id.imageView);
			imageView.setImageBitmap(arrayOriginalImagesWithTag.get(i).getBitmap());
			
			
			((LinearLayout)scrollViewContent.getChildAt(scrollViewContent.getChildCount() - 1)).addView(cardView);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled crops leave the list untouched.
		if (requestCode == ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE && resultCode == RESULT_OK) {
			// Reloads from the stored path, without the shrink that onCreate applies to images
			// wider than the screen.
			Bitmap bitmap = Image.decodeLargeBitmap(arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());
			BitmapWithTag newImageWithTag = new BitmapWithTag(bitmap, indexImageOpenedForEditing, arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());
			
			arrayOriginalImagesWithTag.set(indexImageOpenedForEditing, newImageWithTag);
			
			setupImages();
		}
	}
	
	// -------------------------------------------------------------------------- //
	// --------------------------------- Override ------------------------------- //
	// -------------------------------------------------------------------------- //
	@Override
	public void onBackPressed() {
		closeActivityWithResult();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("arrayImages", imagePathes());
		outState.putInt("indexImageOpenedForEditing", indexImageOpenedForEditing);
	}
	
	@Override
	public void onClick(View v) {
		// btnBack finishes the screen here; the tag check below acts only if the clicked view
		// carries an Integer tag.
		if (v == btnBack) {
			closeActivityWithResult();
		}
		
		if (v.getTag() instanceof Integer) {
			int tag = (Integer)v.getTag();
			
			// Tags below 1000 come from delete buttons and equal the card position.
			if (tag < 1000) {
				// In read-only mode the same button selects instead of deleting: the position is
				// returned as selectImageNum and the screen closes.
				if (readOnlyMode) {
					Intent i = new Intent();
					i.putExtra("selectImageNum", tag);
					setResult(RESULT_OK, i);
					super.onBackPressed();
				}
				else {
					deleteImage(tag);
				}
			}
			else {
				// Strips the offset, so tag 1003 opens position 3.
				indexImageOpenedForEditing = tag - 1000;
				
				int aspectX = 0;
				int aspectY = 0;
				
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", arrayOriginalImagesWithTag.get(indexImageOpenedForEditing).getImagePath());
				intent.putExtra("scale", true);
				intent.putExtra("aspectX", aspectX);
				intent.putExtra("aspectY", aspectY);
				// The result comes back in onActivityResult under the same request code.
				startActivityForResult(intent, ImageListViewControllerHelper.ACTIVITY_RESULT_CROP_IMAGE);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modal_template);

		this.btnBack = (Button)this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		readOnlyMode = bundle.getBoolean("readOnlyMode", false);
		ArrayList<String> arrayImages = (ArrayList<String>) bundle.getSerializable("arrayImages");
		// Saved state takes priority over the intent, so deletions and the pending edit index
		// survive recreation.
		if (savedInstanceState != null && savedInstanceState.getStringArrayList("arrayImages") != null) {
			arrayImages = savedInstanceState.getStringArrayList("arrayImages");
			indexImageOpenedForEditing = savedInstanceState.getInt("indexImageOpenedForEditing", -1);
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		
		float displayWidth  = outMetrics.widthPixels;
		
		for (int i = 0; i < arrayImages.size(); i++) {
			Bitmap bitmap = Image.decodeLargeBitmap(arrayImages.get(i));
			
			// Paths that fail to decode are skipped, so a list position can be lower than the
			// original index stored as the entry's tag.
			if (bitmap != null) {
				// Only images wider than the screen are shrunk, to a third of its width: on a 1080
				// px screen a 4000 px image becomes 360 wide, while an 800 px one stays as it is.
				if (displayWidth < bitmap.getWidth()) {
					bitmap = GraphicsHelper.getResizedBitmapToWidth(bitmap, (int)displayWidth / 3);
				}
				BitmapWithTag bitmapWithTag = new BitmapWithTag(bitmap, i, arrayImages.get(i));
				arrayOriginalImagesWithTag.add(bitmapWithTag);
			}
		}
		
		TextView lblTitle = (TextView)this.findViewById(R.id.lblTitle);
		lblTitle.setText(bundle.getString("lblTitle"));
	
		View btnDone = this.findViewById(R.id.btnDone);
		// INVISIBLE rather than GONE, so the button keeps its space in the template layout.
		btnDone.setVisibility(View.INVISIBLE);
		
		scrollView = new ScrollView(this);
		scrollViewContent = new LinearLayout(this);
		scrollViewContent.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		scrollView.addView(scrollViewContent, lp);
		((RelativeLayout)findViewById(R.id.viewContent)).addView(scrollView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		setupImages();
	}
	
	// -------------------------------------------------------------------------- //
	// ------------------------------ BitmapWithTag ----------------------------- //
	// -------------------------------------------------------------------------- //
	private class BitmapWithTag {
		private Bitmap bitmap;
		private String imagePath;
		/**
		 * The index given at creation: the original path index from onCreate, or the current
		 * position when an entry is replaced after a crop.
		 */
		private int tag;
		
		public BitmapWithTag(Bitmap bitmap, int tag, String imagePath) {
			this.setBitmap(bitmap);
			this.setTag(tag);
			this.setImagePath(imagePath);
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public String getImagePath() {
			return imagePath;
		}

		public int getTag() {
			return tag;
		}
		
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
		
		public void setTag(int tag) {
			this.tag = tag;
		}
	}
}
