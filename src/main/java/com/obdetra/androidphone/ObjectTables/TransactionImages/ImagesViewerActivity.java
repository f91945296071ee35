/*
 * Shows a transaction's attached images as swipeable, zoomable pages, with previous and next
 * buttons. onCreate reads a serialized Transaction or TransactionDTO from the launching intent's
 * extras, fills imagesArray with bitmaps and notifies the inner pager adapter, which builds one
 * GestureImageView page per bitmap. currentImageNum is the shared state: onPageSelected sets it
 * from the pager, and updateNavigationButtons reads it to enable or disable the arrows. Button
 * clicks move the pager, which then reports the new page back through onPageSelected.
 */
package com.obdetra.androidphone.ObjectTables.TransactionImages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.ButtonWithPressedStateShadow;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.ZoomableImageView.GestureImageView;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class ImagesViewerActivity extends ModalActivity implements OnClickListener, OnPageChangeListener {
  
  private ViewPager scrollView;
  private Button btnBack;
  private ButtonWithPressedStateShadow prevImageButton;
  private ButtonWithPressedStateShadow nextImageButton;

  /**
   * Backing list for the adapter; getCount and instantiateItem read it directly, so after the list
   * is replaced or appended to, the adapter must be notified.
   */
  private List<Bitmap> imagesArray = new ArrayList<Bitmap>();
  /**
   * Index of the page the pager last reported as selected; it starts at the first image.
   */
  private int currentImageNum = 0;
  private ContentScrollPagerAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_images_viewer);

    btnBack = (Button) findViewById(R.id.btnBack);
    btnBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {        
        onBackPressed();
      }
    });

    View btnDone = findViewById(R.id.btnDone);
    // This viewer has nothing to confirm, so the Done button is hidden; because it is INVISIBLE
    // rather than GONE, it still keeps its place in the layout.
    btnDone.setVisibility(View.INVISIBLE);

    scrollView = (ViewPager) findViewById(R.id.scrollView);
    scrollView.setOnPageChangeListener(this);

    adapter = new ContentScrollPagerAdapter();
    scrollView.setAdapter(adapter);

    prevImageButton = (ButtonWithPressedStateShadow) findViewById(R.id.prevImageButton);
    prevImageButton.setOnClickListener(this);
    nextImageButton = (ButtonWithPressedStateShadow) findViewById(R.id.nextImageButton);
    nextImageButton.setOnClickListener(this);

    Bundle bundle = getIntent().getExtras();

    if (bundle != null){
      if (bundle.containsKey("transaction")){
        Transaction transaction = (Transaction) bundle.getSerializable("transaction");

        if (transaction != null){
          // Replaces the initial empty list with the transaction's own list; a transactionDTO
          // extra handled below appends to this same list.
          imagesArray = transaction.imagesArray();

          adapter.notifyDataSetChanged();
          
          updateNavigationButtons();
        }
      }

      if (bundle.containsKey("transactionDTO")) {
        TransactionDTO transaction = (TransactionDTO) bundle.getSerializable("transactionDTO");
        List<String> imagesURLs = transaction.getImagesURLsArray();
        // One Image object is reused for every URL: each pass points it at the next URL and takes
        // the bitmap from imageData().
        Image img = new Image();
        for (int i = 0; i < imagesURLs.size(); i++) {
          img.setImageUrlStr(imagesURLs.get(i));
          imagesArray.add(img.imageData());
        }
        adapter.notifyDataSetChanged();
        updateNavigationButtons();
      }
    }
  }
  
  
  /**
   * Enables the arrows from the current index. With 3 images, index 0 turns prev off and next on,
   * and index 2 turns next off because 2 < 2 is false. With no images, size - 1 is -1, so both
   * stay disabled.
   */
  private void updateNavigationButtons(){
	  prevImageButton.setEnabled(currentImageNum > 0);
	  nextImageButton.setEnabled(currentImageNum < (imagesArray.size() - 1));
  }

  @Override
  public void onClick(View v) {
    if (v == prevImageButton) {
      // updateNavigationButtons disables the arrows at either end, so a click asks for an adjacent
      // page; the pager's onPageSelected callback is what changes currentImageNum.
      scrollView.setCurrentItem(currentImageNum - 1, true);
    } else if (v == nextImageButton) {
      scrollView.setCurrentItem(currentImageNum + 1, true);
    }
    
    updateNavigationButtons();
  }

  @Override
  public void onPageScrollStateChanged(int arg0) {
  }

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {
  }

  @Override
  public void onPageSelected(int arg0) {
    // Keeps the index in step with swipes as well as with arrow clicks.
    currentImageNum = arg0;
    updateNavigationButtons();
  }

  @SuppressWarnings("unused")
  private class ContentScrollPagerAdapter extends PagerAdapter {
    public ContentScrollPagerAdapter() {
      super();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return imagesArray.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // Reporting every page as gone makes the pager rebuild all pages after notifyDataSetChanged,
      // so newly loaded bitmaps replace the stale views.
      return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(View container, int position) {
      RelativeLayout viewLayout = new RelativeLayout(ImagesViewerActivity.this);
      GestureImageView imgView = new GestureImageView(ImagesViewerActivity.this);
      imgView.setMinScale(0.1f);
      imgView.setMaxScale(19.0f);
      imgView.setImageBitmap(imagesArray.get(position));
      imgView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      viewLayout.addView(imgView);
      ((ViewPager) container).addView(viewLayout, 0);
      return viewLayout;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return arg0 == (View) arg1;
    }

    @Override
    public Parcelable saveState() {
      // Returning null means the adapter keeps no state of its own for the pager to save or
      // restore.
      return null;
    }
  }
}
