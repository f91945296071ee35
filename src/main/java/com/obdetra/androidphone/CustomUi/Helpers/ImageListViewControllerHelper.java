/*
 * Collects image file names for a host activity and drives the flow that adds pictures to them.
 * pickImageFromOptions offers the camera or the gallery, or goes straight to the gallery when
 * there is no camera. The chosen option starts a system activity, and its result is decoded,
 * halved if it is wide, saved under a new unique name and sent to a crop screen. The host must
 * forward onActivityResult here; the return value says whether the request code belonged to this
 * helper. State is shared across these separate calls: the dialog, the pending photo paths, and
 * the static camera URI that takePhoto sets and that openCamera and the result handler read.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.Helpers.CropImageHelper.CropImage;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImageListViewControllerHelper implements ActionSheetLikeViewButtons.OnActionSheetListener {

    private static final String TAG = ImageListViewControllerHelper.class.getSimpleName();

    /**
     * These request codes reach the host's permission and activity-result callbacks.
     * onActivityResult claims only the four activity-result codes.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 10002;
    public static final int ACTIVITY_RESULT_SELECT_IMAGE = 1010;
    public static final int ACTIVITY_RESULT_TAKE_PHOTO = 1011;
    public static final int ACTIVITY_RESULT_DISPLAY_IMAGES = 1012;
    public static final int ACTIVITY_RESULT_CROP_IMAGE = 1013;

    /**
     * pickedImagePath holds the camera target between takePhoto and its result, then holds the
     * saved file name sent to the crop screen. pickedImagePathFromTakePhoto keeps the camera
     * original until the crop result arrives, so that it can be deleted then.
     */
    private String pickedImagePath = "";
    private String pickedImagePathFromTakePhoto = "";
    /**
     * This is the picker dialog shown by pickImageFromOptions. The action sheet callbacks and
     * takePhoto dismiss it, so they rely on that dialog having been shown.
     */
    private AlertDialog dialog;

    private Activity parentActivity;
    private ArrayList<String> imageNamesArray = new ArrayList<>();

    /**
     * The field is static so that openCamera, which has no instance, can reuse the URI chosen by
     * the latest takePhoto.
     */
    private static Uri cameraFileUri;

    public ImageListViewControllerHelper(Context context) {
        // The context must be an Activity, because activities and permission requests are started
        // from it. Any other context fails this cast.
        parentActivity = (Activity) context;

    }

    /**
     * The camera app writes the photo to cameraFileUri instead of returning it in the intent, so
     * takePhoto must have set that URI first.
     */
    public static void openCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
        activity.startActivityForResult(intent, ImageListViewControllerHelper.ACTIVITY_RESULT_TAKE_PHOTO);
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        parentActivity.startActivityForResult(intent, ACTIVITY_RESULT_SELECT_IMAGE);

    }

    private void takePhoto() {

        final Activity context = parentActivity;

        // The photo is named MW_ followed by the current millisecond timestamp and is placed at
        // the root of external storage.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Date today = new Date();
        long ts = today.getTime();
        String imageName = String.format(Locale.getDefault(), "MW_%d.jpg", ts);
        cameraFileUri = Uri.fromFile(new File(root, imageName));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.DATA, new File(root, imageName).getAbsolutePath());

            cameraFileUri = AppDelegate.getContext().getContentResolver().
                    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            cameraFileUri = Uri.fromFile(new File(root, imageName));
        }

        pickedImagePath = cameraFileUri.toString();



        // Without the camera permission, the camera is not opened here. The answer to the request
        // arrives in the host's permission callback under REQUEST_CODE_ASK_PERMISSIONS_CAMERA.
        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(context,
                    Manifest.permission.CAMERA) )
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick ( DialogInterface dialog, int which )
                    {
                        ActivityCompat.requestPermissions (context,
                                new String[] { android.Manifest.permission.CAMERA },
                                REQUEST_CODE_ASK_PERMISSIONS_CAMERA );
                    }
                };


                dialog.dismiss();

                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(context)
                        .setMessage( R.string.MESSAGE_EXPLAIN_PERMISSIONS_CAMERA )
                        .setPositiveButton("OK", okListener)
                        .setNegativeButton("Cancel", null)
                        .show();

            }
            else
            {
                dialog.dismiss();

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(context,
                        new String[] { Manifest.permission.CAMERA },
                        REQUEST_CODE_ASK_PERMISSIONS_CAMERA );

                // REQUEST_CODE_ASK_PERMISSIONS_CAMERA is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else
        {
            openCamera(parentActivity);
        }
    }

    public void addImage ( Object image, boolean addList) {
        // A Bitmap is saved under a fresh unique name, and that name is appended. An Image
        // contributes its existing URL string. Any other kind of object adds nothing.
        if ( image instanceof Bitmap) {
            String fileName;
            Bitmap bitmapImage = (Bitmap) image;
            if ( bitmapImage != null ) {
                fileName = Image.generateUniqueImageFileName();
                imageNamesArray.add(fileName);
                Image.saveImage(bitmapImage, fileName);
            }
        } else if ( image instanceof  Image ) {
            ((Image) image).imageData();
            imageNamesArray.add(((Image)image).getImageUrlStr());
        }
    }

    public void addImagesFromArray ( List<?> imagesArray )
    {
        for ( Object imageUrlVar : imagesArray )
            addImage(imageUrlVar, false);
    }

    public void clearEverything () {
        try  {
            // Deletes every file in the temporary images directory, then clears all names. If
            // anything throws, including a directory whose listing is null, the error is logged
            // and the names are kept.
            File cacheDir = new File(FSHelper.applicationImagesTempDirectory());
            File[] imageFiles = cacheDir.listFiles();
            for ( File file : imageFiles ) {
                file.delete();
            }
            imageNamesArray.clear();
        } catch (Exception e) {
            com.obdetra.libmoneywiz.Utils.Log.e(TAG, e.getMessage());

        }
    }

    public void displayImages() {
        Intent intent = new Intent(parentActivity, ImagesListViewerActivity.class);
        intent.putExtra("lblTitle", parentActivity.getResources().getString(R.string.LBL_PICTURE_GALLERY));
        intent.putExtra("arrayImages", imageNamesArray);
        parentActivity.startActivityForResult(intent, ImageListViewControllerHelper.ACTIVITY_RESULT_DISPLAY_IMAGES);
    }

    public ArrayList<Image> getImageObjectsArray() {
        ArrayList<Image> temp = new ArrayList<>();
        // The result follows the order of the name list. A name with no stored Image gets a new
        // Image that carries only the URL.
        for (String imgObjectUrl : imageNamesArray) {
            Image image = Image.imageForURL(imgObjectUrl);
            if (image == null) {
                image = new Image();
                image.setImageUrlStr(imgObjectUrl);
            }
            temp.add(image);
        }
        return temp;
    }

    public void imagePickerControllerDeletedPhotos(int requestCode, int resultCode, Intent data) {
        // The viewer's list under deletedImagesArray replaces the names entirely, so whatever it
        // returns becomes the current set. A cancelled viewer leaves the names unchanged.
        if(resultCode == Activity.RESULT_OK) {
            imageNamesArray.clear();
            imageNamesArray.addAll((ArrayList<String>) data.getSerializableExtra("deletedImagesArray"));
        }
    }

    public void imagePickerControllerRetrievedPhoto(int requestCode, int resultCode, Intent data) {

        Bitmap imgBitmap = null;
        if (requestCode == ACTIVITY_RESULT_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    pickedImagePath = pickedImagePath.replace("file://", "");
                    imgBitmap = Image.decodeLargeBitmap(pickedImagePath);
                }else {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        imgBitmap = BitmapFactory.decodeStream(parentActivity.getContentResolver().openInputStream(cameraFileUri), null, options);
                    } catch (FileNotFoundException e) {
                        com.obdetra.libmoneywiz.Utils.Log.e(TAG, "FileNotFoundException: " + e, e);
                    }
                }
            }
        } else if (requestCode == ACTIVITY_RESULT_SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.TITLE};
                try {
                    Cursor cursor = parentActivity.getContentResolver().query( uri, proj, null, null, null );
                    cursor.moveToFirst();
                    // For local media, the DATA column gives a file path. When it is null, the
                    // picture is decoded straight from the returned URI. A null cursor or a
                    // missing data intent ends in the NullPointerException handler, which leaves
                    // no bitmap and so skips the crop step.
                    String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                    cursor.close();
                    if (filePath == null) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            imgBitmap = BitmapFactory.decodeStream(parentActivity.getContentResolver().openInputStream(data.getData()), null, options);
                        } catch (FileNotFoundException e) {
                            com.obdetra.libmoneywiz.Utils.Log.e(TAG, "FileNotFoundException: " + e, e);
                        }
                    } else {
                        imgBitmap = Image.decodeLargeBitmap(filePath);
                    }
                } catch (NullPointerException ex) {
                    com.obdetra.libmoneywiz.Utils.Log.e(TAG, "NullPointerException: " + ex, ex);
                }
            }
        } else {
            if ( requestCode == ACTIVITY_RESULT_CROP_IMAGE ) {
                if ( resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled crop drops the name that was added just before the crop screen
                    // started.
                    imageNamesArray.remove(imageNamesArray.size()-1);
                }
                // The camera original is removed whatever the crop result was. Before N it is a
                // plain path, because the scheme was stripped earlier, and it is deleted as a
                // file. From N it is a content URI and is deleted through the resolver. Gallery
                // picks leave this value empty, so nothing is deleted for them.
                if ( !pickedImagePathFromTakePhoto.equals("")) {
                    if ( pickedImagePathFromTakePhoto.startsWith("content://")) {
                        parentActivity.getContentResolver().delete(Uri.parse(pickedImagePathFromTakePhoto), null, null);
                    } else {
                        File file = new File(pickedImagePathFromTakePhoto);
                        if ( file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }

        if ((requestCode == ACTIVITY_RESULT_TAKE_PHOTO || requestCode == ACTIVITY_RESULT_SELECT_IMAGE) && imgBitmap != null ) {
            int imgWidth = imgBitmap.getWidth();
            // A bitmap wider than 2048 pixels is passed to the resize helper with half its height
            // and half its width; for example, 4000 by 3000 becomes 2000 by 1500. Narrower bitmaps
            // are kept as they are.
            Bitmap resizedImage = (imgWidth > 2048) ? GraphicsHelper.getResizedBitmap(imgBitmap, (imgBitmap.getHeight() / 2), (imgBitmap.getWidth() / 2)) : imgBitmap;
            addImage(resizedImage, true );
            // This must be read before the next line overwrites pickedImagePath with the newly
            // saved name.
            pickedImagePathFromTakePhoto = (requestCode == ACTIVITY_RESULT_TAKE_PHOTO) ? pickedImagePath : "";
            pickedImagePath = imageNamesArray.get(imageNamesArray.size()-1);
            Intent cropIntent = new Intent(parentActivity, CropImage.class);
            cropIntent.putExtra("image-path", pickedImagePath);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("aspectX", 0);
            cropIntent.putExtra("aspectY", 0);
            parentActivity.startActivityForResult(cropIntent, ACTIVITY_RESULT_CROP_IMAGE);
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // Button 0 is the camera title and button 1 is the library title, in the order set by
        // pickImageFromOptions.
        if (buttonIndex == 0) {
            takePhoto();
        } else if (buttonIndex == 1) {
            pickImageFromGallery();
        }
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        dialog.dismiss();
    }

    public boolean onActivityResult ( int requestCode, int resultCode, Intent data ) {
        // The method returns false for any other request code, so the host can handle that code
        // itself.
        if((requestCode == ACTIVITY_RESULT_SELECT_IMAGE || requestCode == ACTIVITY_RESULT_TAKE_PHOTO || requestCode == ACTIVITY_RESULT_DISPLAY_IMAGES || requestCode == ACTIVITY_RESULT_CROP_IMAGE)) {
            if ( requestCode == ACTIVITY_RESULT_SELECT_IMAGE || requestCode == ACTIVITY_RESULT_TAKE_PHOTO || requestCode == ACTIVITY_RESULT_CROP_IMAGE ) {
                imagePickerControllerRetrievedPhoto(requestCode, resultCode, data);
                return true;
            } else if ( requestCode == ACTIVITY_RESULT_DISPLAY_IMAGES ) {
                imagePickerControllerDeletedPhotos(requestCode, resultCode, data);
                return true;
            }
        }
        return false;
    }

    public void pickImageFromOptions() {
        // A device with no camera skips the dialog and goes straight to the gallery, so the dialog
        // field stays unset on that path.
        if (parentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(parentActivity);
            actionSheet.setButtonTitles(new int[]{R.string.LBL_CAMERA_TYPE, R.string.LBL_CAMERA_LIBRARY});
            actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
            actionSheet.setOnActionSheetListener(this);
            actionSheet.setTag("CUSTOM");
            dialog =  new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(parentActivity)
                    .setTitle(R.string.BTN_SELECT_FILE)
                    .setView(actionSheet)
                    .show();
        } else {
            pickImageFromGallery();
        }
    }

    public void removeAllImages() {
        clearEverything();
    }
}
