/*
 * Base for screens that attach one photo: tapping the thumbnail or the add button opens a dialog
 * to take a photo, pick one from the gallery or drop the current one. onActivityResult sets
 * imageUri and shows the thumbnail. When the takephoto extra is true, the photo is required: the
 * dialog reopens on resume while there is no image, and cancelling without one finishes the
 * activity. Camera capture takes one of two paths chosen by a flag in Preferences, writing to a
 * fixed temp file or into a media-store entry made beforehand. A failed check of that entry sets
 * the flag and falls back to the returned thumbnail bitmap.
 */
package com.vallarex.android.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.vallarex.android.Preferences;
import com.vallarex.android.R;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.DebugHelper;
import com.vallarex.android.common.util.UIHelper;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class AbstractPhotoTakingAcitivty extends MyNormalActivity{

	/**
	 * Boolean intent extra; true makes the photo required, but only when isImageAllowed also
	 * returns true.
	 */
	public static final String INTENT_EXTRA_TAKEPHOTO = "takephoto";
	
	/**
	 * Request codes that tell camera results from gallery results in onActivityResult.
	 */
	private static final int TAKE_IMAGE = 1222;
	private static final int SELECT_IMAGE = 1223;
	
	/**
	 * The current photo; null means none, and it decides both the dialog items and whether a
	 * required screen may stay open.
	 */
	protected Uri imageUri;
	/**
	 * Media-store entry created before the camera starts and read back when its result arrives.
	 */
	private Uri resolvedUri;
	
	private ImageButton smallImage;
	private ImageButton addImageButton;
	private View imageButtonContainer;

	private View.OnClickListener pickOrShootListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			CharSequence[] items;
			// The third item, removing the current photo (which == 2), is offered only when the
			// photo is optional and one exists.
			if(isImageRequired() || imageUri == null) {
				items = new CharSequence[] { "拍照", "从照片库选取" };
			}
			else {
				items = new CharSequence[] { "拍照", "从照片库选取" , "取消当前照片"};
			}
			
			

			Dialog d = new AlertDialog.Builder(me).setTitle("上传照片").setIcon(R.drawable.icon).setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling while a required photo is still missing closes the screen.
					if(isImageRequired() && imageUri == null)
						finish();
				}
			}).setItems(items,	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0)
						doStartImageCapture();
					else if(which == 1)
						startActivityForResult(new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECT_IMAGE);
					else if(which == 2){
						imageUri = null;
						showCurrentImage(null);
					}
				}
			}).create();
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(isImageRequired() && imageUri == null)
						finish();
				}
			});
			d.show();
		}
	};
	 
	
	@Override
	protected void onDestroy() {
		pickOrShootListener = null;
		super.onDestroy();
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so after a successful pick or capture imageUri is
		// set and the dialog does not reopen.
		if(isImageRequired() && imageUri == null) {
			// The listener ignores its view argument, so null is passed.
			pickOrShootListener.onClick(null);
		}
	}

	/**
	 * Must be called after a layout with these three ids is set; showCurrentImage uses the views
	 * stored here.
	 */
	protected void init(Bundle savedInstanceState){
		smallImage = (ImageButton) findViewById(R.id.smallImage);
		addImageButton = (ImageButton) findViewById(R.id.addImageButton);
		imageButtonContainer = findViewById(R.id.imageButtonContainer);
		
		if(isImageAllowed()) {
			smallImage.setOnClickListener(pickOrShootListener);
			addImageButton.setOnClickListener(pickOrShootListener);
			addImageButton.setVisibility(View.VISIBLE);
			smallImage.setVisibility(View.GONE);
		}
		else {
			// INVISIBLE hides the buttons but keeps their space in the layout.
			imageButtonContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A null bitmap is decoded from imageUri at the subclass's thumbnail size converted to pixels;
	 * if that fails too the views stay as they were.
	 */
	private void showCurrentImage(Bitmap smallBitmap ) {
		if(imageUri != null) {
			if(smallBitmap == null)
				smallBitmap = UIHelper.decodeImageFromUri(imageUri, ContextBridge.dipToPx(getSmallImageWidthInDip()), ContextBridge.dipToPx(getSmallImageHeightInDip()));
			if(smallBitmap != null){
				smallImage.setImageDrawable(new BitmapDrawable(smallBitmap));
				smallImage.setVisibility(View.VISIBLE);
				addImageButton.setVisibility(View.GONE);
			}
		}
		else {
			smallImage.setImageDrawable(null);
			smallImage.setVisibility(View.GONE);
			addImageButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected abstract int getSmallImageWidthInDip();
	protected abstract int getSmallImageHeightInDip();

	protected boolean isImageRequired() {
		return isImageAllowed() && getIntent().getBooleanExtra(INTENT_EXTRA_TAKEPHOTO, false); 
	}
	
	protected boolean isImageAllowed(){
		return true;
	}
	
	
	
	
	
	private void doStartImageCapture() {

		// Capture needs mounted external storage; otherwise only a toast is shown.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			UIHelper.showToast(me, "没有SD卡不能拍照呀~");
		} else {

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// Flag set: the camera writes to the fixed temp file, which onActivityResult copies
			// into the media store.
			if(Preferences._isCaptureImageBugExists()) {
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Preferences._tmpImageForTheFuckingAndroidImageCaptureBug));
			}
			else {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "示例应用照片");
				// Inserting first gives the camera a content uri to write into; it is checked
				// after the result.
				resolvedUri = (getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
				i.putExtra(MediaStore.EXTRA_OUTPUT, resolvedUri);
			}
			
			startActivityForResult(i, TAKE_IMAGE);
			
		}
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelling while a required photo is missing closes the screen; other cancels change
		// nothing.
		if(resultCode == RESULT_CANCELED){
			if(isImageRequired() && imageUri == null)
				finish();
			return;
		}
		
        Bitmap bm = null;
        // The capture intent may return a small bitmap in the data extra; it becomes the thumbnail
        // and the fallback image.
        if(intent != null && intent.getExtras() != null) {
        	bm = (Bitmap) intent.getExtras().get("data"); 
        }
        
		if (requestCode == SELECT_IMAGE) {
			// A gallery result is read through intent.getData, so a successful pick is expected to
			// carry an intent.
			imageUri = intent.getData();
			showCurrentImage(bm);
		}
		else if(requestCode == TAKE_IMAGE) {
			if(Preferences._isCaptureImageBugExists()) {
				File fi = Preferences._tmpImageForTheFuckingAndroidImageCaptureBug;
				try {
					// Copies the temp file into the media store, then deletes it. If the file is
					// missing, imageUri keeps its previous value.
					// A failed insert gives no uri.
					String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), fi.getAbsolutePath(), null,null);
					imageUri = inserted == null ? null : Uri.parse(inserted);
					if (!fi.delete()) {
						DebugHelper.info("cannot delete " + fi.toString());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			else {    
			    //Background:
				//   the taken image cannot always be read through the normal uri
				//   Back off tactics:
				//    1. if use resolvedUri can successfully get image size, then use the uri, otherwise
				//    2. store the bitmap into phone directory
				
				DebugHelper.info("onActivityResult intent: "+ intent + " resolvedUri:"+resolvedUri);
				
				// The pre-created resolvedUri is preferred; the intent's data uri is used only
				// when there is none.
				imageUri = null;
				
				if(resolvedUri != null)
					imageUri = resolvedUri;
				else if(intent != null){
					imageUri = intent.getData();
					DebugHelper.info("image uri: "+imageUri);
				}
				
				boolean hasTheFuckingAndroidCaptureImageBug = false;
				if(imageUri == null) hasTheFuckingAndroidCaptureImageBug = true;
				if(!hasTheFuckingAndroidCaptureImageBug) {
					// The uri counts as unreadable when its bounds give no mime type or a width or
					// height of zero or less.
					BitmapFactory.Options options = UIHelper.getImageBoundsFromUri(imageUri);
					if(options == null || options.outMimeType == null || options.outWidth <= 0 || options.outHeight <= 0)
						hasTheFuckingAndroidCaptureImageBug = true;
				}

				if(hasTheFuckingAndroidCaptureImageBug) {
					// Setting the flag sends later captures down the temp-file path.
					Preferences._setCaptureImageBugExists(true);
					if(bm != null) {
						// Falls back to saving the returned thumbnail bitmap, so the stored image
						// has only that bitmap's size.
						String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null,null);
						imageUri = inserted == null ? null : Uri.parse(inserted);
					}
				}
				
				if(imageUri == null)
					UIHelper.showToast(me, "系统错误，请重试");
				
			} 
			// Shows bm as the thumbnail, or decodes it from imageUri when bm is null.
			showCurrentImage(bm);
		}
	}
	
	

 

	
	
	
	
}
