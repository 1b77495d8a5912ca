package com.jalnolix.mondo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.model.Book;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMSurface;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Utils {
	private final static String TAG = Utils.class.getName();

	/**
	 * Strips all the html from a string
	 * @param str
	 * @return
	 */
	public static String stripHtml(String str) {
		return Html.fromHtml(str).toString();
	}

	/**
	 * Gets a html-string and returns a spannable string
	 * @param str
	 * @return
	 */
	public static Spanned textSpanFromHtml(String str) {
		return Html.fromHtml(str);
	}

	/**
	 * Get the key of a specified value in a map
	 * 
	 * @param map
	 * @param value
	 * @return
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Converts a Long array to primitive array
	 * 
	 * @param array
	 * @return
	 */
	public static long[] toPrimitives(Long... array) {
		long[] output = new long[array.length];
		for (int i = 0; i < array.length; i++)
			output[i] = array[i];
		return output;
	}

	/**
	 * Executes the task in parallel on the thread pool executor
	 * @param task
	 * @param params
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
	
	/**
	 * Generates a time string from ms
	 * @param ms time in ms
	 * @return
	 */
	public static String timeStringFromMillis(long ms) {
		// Hours are not wrapped at 24 and sub-second milliseconds are dropped, e.g. 3,725,000 ms
		// gives 3725 s, formatted as "01:02:05".
		long s = ms / 1000;
		long h = s / 3600;
		long m = (s % 3600) / 60;
		s = s % 60;


		return String.format("%02d:%02d:%02d", h,m,s);
	}

	/**
	 * Builds a signed URL. Only the parameter values are concatenated, in URL order. The server
	 * must rebuild the same string, so reordering parameters changes the checksum. Returns null
	 * when baseUrl has no '?' query part.
	 */
	public static String createChecksumedUrl(String baseUrl) {
		String[] halvedUrl = baseUrl.split("\\?");
		if (halvedUrl == null || halvedUrl.length < 2) {
			Log.e(TAG, "could not parse baseUrl for checksum conversion");
			return null;
		}

		String[] paramString = halvedUrl[1].split("&");
		if (paramString == null || paramString.length < 1) {
			Log.e(TAG, "could not parse paramString for checksum conversion");
			return null;
		}

		String toMD5 = "";
		for (String param : paramString) {
			String [] paramValue = param.split("=");
			// Parameters without an "=value" part add nothing to the hashed string.
			if (paramValue != null && paramValue.length > 1) {
				toMD5 += paramValue[1];
			}
		}

		// The stamp is in GMT at minute precision (yyyyMMddHHmm), so it does not depend on the
		// device time zone.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		final String dateString = df.format(new Date());
		String checkSum = md5(toMD5 + dateString + "YOUR_SERVICE_KEY");
		String keyMd5 = md5("YOUR_SERVICE_KEY");

		// Appended with '&' because baseUrl already carries a query part.
		return baseUrl+"&GMT="+dateString + "&ServiceKey=" + keyMd5 + "&Checksum=" + checkSum;
	}

	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			// getBytes() uses the platform default charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF avoids sign extension of negative bytes. Padding keeps two
				// digits per byte, e.g. 0x0A becomes "0a", so the result is always 32 hex
				// characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, "could not hash to md5", ex);
		}
		// Returns an empty string, not null, when MD5 is unavailable.
		return "";
	}


	/**
	 * Checks if the app can connect to the internet. It returns true if the app
	 * can connect to the internet and false, otherwise
	 * 
	 * @param ctx
	 *            The Activity Context
	 * @return It returns true if the app can connect to the internet and false,
	 *         otherwise
	 */
	public static boolean isConnected(Context ctx) {
		// Returns false for a null context, a missing service or no active network. A network that
		// is still connecting counts as connected.
		boolean res = false;

		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();

				if (ni != null) {
					res = ni.isConnectedOrConnecting();
				}
			}
		}

		return res;
	}


	/**
	 * Renders the book into a bitmap shaped like its page, scales it to fit 180x260 and saves it
	 * in the image loader's disk cache under the book's cover URL. Does nothing if no renderer or
	 * render surface can be created.
	 */
	public static void createThumbnail(final Activity act, final RMBook rmBook, final Book book) {
		if (rmBook.createRenderer()) {

			double bookAspect = 0;

			final boolean isEpub = rmBook.getFileUrl().toLowerCase().endsWith(".epub");

			if (isEpub) {
				// EPUB has no fixed page size, so the thumbnail aspect is used.
				bookAspect = 180. / 260.; // this is the thumb bitmap size
			} else {
				final RectF naturalSize = rmBook.getNaturalSize();
				bookAspect = naturalSize.width() / naturalSize.height();
			}

			final DisplayMetrics dm = act.getResources().getDisplayMetrics();
			
			// Taking min and max makes the result the same in either orientation.
			final int w = Math.min(dm.widthPixels, dm.heightPixels);
			final int h = Math.max(dm.widthPixels, dm.heightPixels);
			final double screenAspect = ((double) w) / h;

			int renderDataWidth = w;
			int renderDataHeight = h;
			// Fits the book aspect inside the screen. E.g. for 1080x1920 (0.5625) and 180/260
			// (about 0.692), the height becomes 1080 / 0.692 = 1560.
			if (screenAspect > bookAspect) {
				renderDataWidth = (int) (h * bookAspect);
			} else if (screenAspect < bookAspect) {
				renderDataHeight = (int) (w / bookAspect);
			}

			Bitmap bitmapToRender = Bitmap.createBitmap(renderDataWidth, renderDataHeight, Bitmap.Config.ARGB_8888);

			RMSurface aSurface = null;
			try {
				aSurface = new RMSurface(bitmapToRender);
			} catch (IOException e) {
				Log.d(TAG, "failed to render cover bitmap", e);
				bitmapToRender.recycle();
				return;
			}
			// Page numbers are hidden only for this draw and then restored.
			rmBook.setPageNumberDisplay(false);
			rmBook.draw(aSurface);
			rmBook.setPageNumberDisplay(true);

			if (isEpub) {
				// The crop changes the size, so the dimensions are read again.
				bitmapToRender = cropBorderFromBitmap(bitmapToRender);
				renderDataWidth = bitmapToRender.getWidth();
				renderDataHeight = bitmapToRender.getHeight();
			}

			// now scale the render data into a bitmap fitting the thumb size (180x260)
			double widthFactor = 180d / renderDataWidth;
			double heightFactor = 260d / renderDataHeight;

			int bitmapWidth = 180;
			int bitmapHeight = 260;
			// The smaller factor is used so that both sides fit. E.g. a 1000x1000 render gives
			// factors 0.18 and 0.26, so the result is 180x180.
			if (widthFactor >= heightFactor) {
				bitmapWidth = (int) (renderDataWidth * heightFactor);
			} else {
				bitmapHeight = (int) (renderDataHeight * widthFactor);
			}
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapToRender, bitmapWidth, bitmapHeight, true);
			
			bitmapToRender.recycle();

			try {
				// Any failure while saving is logged, not thrown.
				ImageLoader.getInstance().getDiskCache().save(book.getCoverUrl(), scaledBitmap);
			} catch (Exception ex) {
				Log.e(TAG, "could not save cover bitmap to disk", ex);
			}
			
			scaledBitmap.recycle();
		}
	}

	/**
	 * -1 is opaque white in ARGB. If more than 75% of the pixels are white, the bitmap is returned
	 * unchanged. Otherwise a new cropped bitmap is returned and the input is not recycled.
	 */
	private static Bitmap cropBorderFromBitmap(Bitmap bmp) {
		int w, h;
		w = bmp.getWidth();
		h = bmp.getHeight();
		int[] pix = new int[w * h];
		bmp.getPixels(pix, 0, w, 0, 0, w, h);

		int y1 = 0, y2 = 0;
		int x1 = 0, x2 = 0;
		int borderStart = 0;
		for (int i = 0; i < pix.length; i++) {
			if (pix[i] != -1) {
				Log.d(TAG, "Cropping the bitmap--First non-white pixel: " + pix[i]);
				borderStart = i;
				x1 = i % w;
				y1 = i / w;
				break;
			}
		}

		int countWhite = borderStart;
		for (int i = borderStart + 1; i < pix.length; i++) {
			if (pix[i] == -1) {
				countWhite++;
			}
		}
		if (((double) (countWhite)) / pix.length > 0.75) {
			return bmp;
		}

		for (int i = pix.length - 1; i >= 0; i--) {
			if (pix[i] != -1) {
				Log.d(TAG, "Cropping the bitmap--Last non-white pixel: " + pix[i]);
				x2 = (pix.length - i) % w;
				y2 = (pix.length - i) / w;
				break;
			}
		}

		// Shrinks the side margins to the shortest white run on any row between the top and bottom
		// bounds.
		for (int i = y1; i < h - y2; i++) {
			int beginEnd = 0;
			for (int j = 0; j < x1; j++) {
				if (pix[w * i + j] == -1) {
					beginEnd++;
				} else
					break;
			}
			x1 = Math.min(x1, beginEnd);

			beginEnd = 0;
			for (int j = 0; j < x2; j++) {
				if (pix[w * (i + 1) - j - 1] == -1) {
					beginEnd++;
				} else
					break;
			}

			x2 = Math.min(x2, beginEnd);
		}
		bmp = Bitmap.createBitmap(bmp, x1, y1, w - x1 - x2, h - y1 - y2);

		return bmp;
	}


	/**
	 * The first entry whose leading space-separated token is a known code wins. An empty
	 * collection, or no match, gives general_error.
	 */
	public static int getAdobeErrorResId(Collection<String> errorValues) {

		List<String> errorList = new ArrayList<String>(errorValues);
		for (String s : errorList) {
			String[] split = s.split(" ");

			if (split.length > 0) {
				if (split[0].equals("E_AUTH_FAILED")) {
					return R.string.adobe_invalid_login;
				} else if (split[0].equals("E_STREAM_ERROR")) {
					return R.string.adobe_network_error;
				} else if (split[0].equals("E_ACT_TOO_MANY_ACTIVATIONS")) {
					return R.string.adobe_no_more_activations;
				} else if (split[0].equals("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER")) {
					return R.string.adobe_fulfilled_by_other;
				}
			}
		}

		return R.string.general_error;
	}
}
