/*
 * Supplies static UI helpers for activities. Image helpers open content URIs through the
 * ContextBridge context. getImageBoundsFromUri measures an image, decodeImageFromUri uses that
 * size to choose a sample size, and putBitmapToParams turns the decoded bitmap into a JPEG upload
 * part. One progress dialog and one toast are kept in static weak references so later calls can
 * replace or reuse them, and most dialog helpers do nothing for a null or finishing activity. The
 * remaining helpers fire dial and map intents, save and restore list scroll positions, and work
 * out the screen orientation.
 */
package com.vallarex.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.vallarex.android.R;
import com.vallarex.android.common.data.PlaceDetail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public class UIHelper {
	/**
	 * Reads only the dimensions of the image at the given uri.
	 */
	public static BitmapFactory.Options getImageBoundsFromUri(Uri uri) {
		InputStream fis;
		try {
			fis = ContextBridge.getContext().getContentResolver().openInputStream(uri);
		} catch (Exception e) {
			// Any failure to open the stream is printed and yields null, not only an IOException,
			// so callers must handle a null result.
			e.printStackTrace();
			return null;
		}
		// decode bounds only, the size ends up in outWidth / outHeight
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream allocates no pixels and returns null; only
		// outWidth and outHeight are filled in, and decodeImageFromUri divides those by its
		// limits.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, null, options);
		try {
			// The bounds pass consumes this stream, which is why decodeImageFromUri opens a second
			// one for the real decode.
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return options;
	}

	/**
	 * Puts the image at uri, scaled down and JPEG-compressed, into params under key. Nothing is put
	 * when the uri cannot be opened or holds no image.
	 */
	public static void putBitmapToParams(Map params, String key, Uri uri, int maxWidth, int maxHeight) {
		Bitmap bitmap = decodeImageFromUri(uri, maxWidth, maxHeight);
		if (bitmap == null)
			return;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();// jpeg
		// Quality 60 of 100 trades detail for size, and the whole JPEG is held in memory as a byte
		// array before it is wrapped.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		byte[] bytes = baos.toByteArray();
		// The part is named after the uri's last path segment, so a uri ending in /images/42 gives
		// upload_42.png, while its content type stays image/jpeg.
		params.put(key, new NetworkHelper.ByteArrayBody(bytes, "image/jpeg", "upload_" + uri.getLastPathSegment() + ".png"));
	}

	/**
	 * Decodes the image at uri, subsampled to roughly fit maxWidth x maxHeight.
	 */
	public static Bitmap decodeImageFromUri(Uri uri, int maxWidth, int maxHeight) {
		InputStream fis = null;
		boolean isError = false;

		// Zero limits fall back to 100 pixels, so the divisions below never divide by zero; a
		// 3000x2000 image with both limits at zero gets a sample size of min(30, 20) = 20.
		if (maxWidth == 0)
			maxWidth = 100;
		if (maxHeight == 0)
			maxHeight = 100;

		// The bounds are read through their own stream before the image is opened a second time
		// for decoding.
		BitmapFactory.Options bounds = getImageBoundsFromUri(uri);
		try {
			try {
				fis = ContextBridge.getContext().getContentResolver().openInputStream(uri);
			} catch (Exception e) {
				e.printStackTrace();
				isError = true;
				return null;
			}
			// sample size derived from the bounds read above
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The smaller ratio is used so that neither side ends up below its limit: 3000x2000
			// into 800x600 gives min(3, 3) = 3. BitmapFactory treats values of 1 or less as no
			// subsampling, so images smaller than the limits decode at full size.
			options.inSampleSize = (maxWidth == 0 || maxHeight == 0) ? 15 : Math.min(bounds.outWidth / maxWidth, bounds.outHeight / maxHeight);
			return BitmapFactory.decodeStream(fis, null, options);
		} finally {
			// The stream is closed on every path, including a successful decode, and any error
			// from close is ignored.
			if (fis != null)
				try {
					fis.close();
				} catch (Exception e) {
				}
			if (isError) {
				return null;
			}
		}
	}

	/**
	 * Loads the image at the given Uri lazily into the view.
	 * 
	 * @param imageView
	 * @param uri
	 */
	static public void renderImageView(final ImageView imageView, final Uri uri) {
		// A null Uri is passed on as a null string instead of calling toString on it.
		renderImageView(imageView, uri == null ? null : uri.toString());
	}

	/**
	 * Loads the image at the given url lazily into the view.
	 * 
	 * @param imageView
	 * @param url
	 */
	static public void renderImageView(final ImageView imageView, final String url) {
		// Loading is handed to the shared ImageLoader instance.
		ImageLoader.getInstance().load(imageView, url);
	}

	/**
	 * Weak reference to the single dialog opened by showProgressDialog, so this field does not
	 * keep the dialog or its activity alive.
	 */
	private static WeakReference<ProgressDialog> progressDialog;

	public static void showProgressDialog(Activity a, String message) {
		showProgressDialog(a, message, false);
	}

	public static void showProgressDialog(Activity a, String message, boolean cancelable) {
		if (a == null || a.isFinishing())
			return;
		// Any dialog still showing is closed first, so at most one progress dialog is open through
		// this helper at a time.
		UIHelper.dismissProgressDialog();
		ProgressDialog pd = new ProgressDialog(a);
		pd.setTitle(R.string.app_name);
		pd.setMessage(message);
		pd.setIndeterminate(true);
		pd.setCancelable(cancelable);
		// The local pd still holds the dialog strongly here, so get() cannot return null before
		// show().
		progressDialog = new WeakReference<ProgressDialog>(pd);
		progressDialog.get().show();
	}

	public static void dismissProgressDialog() {
		// An IllegalArgumentException from dismissing is swallowed, and the finally block resets
		// the field in every case, so the next show starts fresh.
		try {
			if (progressDialog != null) {
				if (progressDialog.get() != null) {
					progressDialog.get().dismiss();
				    progressDialog.get().cancel();
				}
				progressDialog.clear();
			}
		} catch (IllegalArgumentException e) {
		} finally {
			progressDialog = null;
		}
	}

	/**
	 * Shows a single-button alert with the app name as its title and no click listener.
	 */
	public static void showConfirmationDialog(Activity a, String st) {
		showConfirmationDialog(a, st, null);
	}

	public static void showOKCancelDialog(Activity a, String st, DialogInterface.OnClickListener listener) {
		if (a == null || a.isFinishing())
			return;
		// The positive button runs listener; the neutral button has no listener and only closes
		// the dialog.
		Dialog alertDialog = new AlertDialog.Builder(a).setTitle(R.string.app_name).setIcon(R.drawable.icon).setMessage(st).setPositiveButton("好的", listener)
				.setNeutralButton("取消", null).create();
		alertDialog.show();
	}

	public static void showConfirmationDialog(Activity a, String st, DialogInterface.OnClickListener listener) {
		if (a == null || a.isFinishing())
			return;
		Dialog alertDialog = new AlertDialog.Builder(a).setTitle(R.string.app_name).setIcon(R.drawable.icon).setMessage(st).setPositiveButton("好的", listener).create();
		alertDialog.show();
	}

	/**
	 * Last toast created by showToast, held weakly so a toast that is still alive can be reused.
	 */
	static WeakReference<Toast> lastToast = null;

	public static synchronized void showToast(final Activity a, final String message, final int duration) {
		// Reusing a live toast swaps its text and duration instead of queueing another one, so
		// rapid calls show only the newest message. The toast is built from the ContextBridge
		// context rather than the activity, and this overload does not check the activity.
		Toast toast = lastToast != null ? lastToast.get() : null;
		if (toast != null) {
			toast.setText(message);
			toast.setDuration(duration);
		} else
			lastToast = new WeakReference<Toast>(toast = Toast.makeText(ContextBridge.getContext(), message, duration));
		toast.show();
	}

	public static void showToast(final Activity a, final String message) {
		// Unlike the three-argument overload, this one ignores null or finishing activities.
		if (a == null || a.isFinishing())
			return;
		showToast(a, message, Toast.LENGTH_SHORT);
	}

	public static void callPhone(Activity me, String number) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		// Hyphens are removed, so 12-34-56 becomes tel:123456; ACTION_DIAL opens the dialer with
		// the number filled in and does not place the call.
		callIntent.setData(Uri.parse("tel:" + number.replace("-", "")));
		me.startActivity(callIntent);
	}

	public static Object saveScrollPosition(ListView listView) {
		// The position is encoded as "index,top"; the item at index 12 scrolled 35 px above the
		// list top gives "12,-35". With no children the offset is 0, and restoreScrollPosition
		// parses the same format.
		int idx = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		// return the index of the first visible element and the pixel offset
		return idx + "," + top;
	}

	public static void restoreScrollPosition(ListView listView, Object position) {
		if (position != null) {
			// A null position leaves the list unchanged; any other value must have the "index,top"
			// form from saveScrollPosition, or parsing throws.
			String[] parsing = position.toString().split(",");
			int number = Integer.parseInt(parsing[0]);
			int top = Integer.parseInt(parsing[1]);
			listView.setSelectionFromTop(number, top);
		}
	}

	public static void scrollToBottom(ListView listView) {
		// Selects the last adapter item and uses the first visible child's top offset as its
		// distance from the top of the list.
		int number = listView.getAdapter().getCount() - 1;
		View v = listView.getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		listView.setSelectionFromTop(number, top);
	}

	/**
	 * returns Configuration.ORIENTATION_* values.
	 */
	public static int getScreenOrientation(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
		// The display's value is returned only when it equals the configuration orientation and is
		// non-zero. Otherwise the display's shape decides: 480x800 is portrait, 800x480 is
		// landscape, and equal sides are square.
		int or = display.getOrientation();
		Configuration cfg = a.getResources().getConfiguration();
		if (or == cfg.orientation && or != 0) {
			return or;
		}
		if (display.getWidth() == display.getHeight()) {
			return Configuration.ORIENTATION_SQUARE;
		} else if (display.getWidth() < display.getHeight()) {
			return Configuration.ORIENTATION_PORTRAIT;
		} else {
			return Configuration.ORIENTATION_LANDSCAPE;
		}
	}

	public static void showNativeMapApp(Activity a, PlaceDetail place) {
		if (place.hasGeoPoint()) {
			// A place at 1.5, 2.5 named Cafe gives geo:1.5,2.5?q=1.5,2.5(Cafe), which sends the
			// coordinates as the location and again as a query carrying the name. Places without a
			// geo point start no activity.
			String uri = "geo:" + place.getGeoLat() + "," + place.getGeoLng() + "?q=" + place.getGeoLat() + "," + place.getGeoLng() + "(" + place.getName() + ")";
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			a.startActivity(i);
		}
	}
}
