/*
 * Hands out custom typefaces loaded from the app's bundled font assets through one shared
 * instance. Callers get that instance from getInstance and then call a getter. Each getter reads
 * its face from a fixed asset path only while its field is still null, and returns the cached
 * object on every later call.
 */
package com.jalnolix.mondo.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.jalnolix.mondo.MondoApplication;

public class FontManager {

  /**
   * Taken from the application singleton when the instance is built, so that singleton must exist
   * before the first getInstance call.
   */
  private AssetManager assetManager = MondoApplication.getInstance().getAssets();
  private static FontManager mInstance;
  private Typeface lettoRegular;
  private Typeface lettoBold;
  private Typeface lettoThin;
  private Typeface lettoLight;
  private Typeface minion;
  private Typeface myriad;
  private Typeface courier;

  public static FontManager getInstance(){

    // Built lazily on the first call; later calls return the same object.
    if (mInstance == null){
      mInstance = new FontManager();
      Log.i("MondoApplication" , "New Instance");
    }

    return mInstance;
  }

  public Typeface getLettoRegular(){

    // Loaded only on first request, so faces that are never asked for never read their asset file.
    if (lettoRegular == null)
    lettoRegular = Typeface.createFromAsset(assetManager, "fonts/RobotoSlab-Regular.ttf");

    return lettoRegular;
  }

  public Typeface getLettoBold(){

    if (lettoBold == null)
      lettoBold = Typeface.createFromAsset(assetManager, "fonts/RobotoSlab-Bold.ttf");

    return lettoBold;
  }

  /**
   * The thin face is cached in the lettoThin field, so that field must not be reused for another
   * face.
   */
  public Typeface getLettoThin(){

    if (lettoThin == null)
      lettoThin = Typeface.createFromAsset(assetManager, "fonts/RobotoSlab-Thin.ttf");

    return lettoThin;
  }

  public Typeface getLettoLight(){

    if (lettoLight == null)
      lettoLight = Typeface.createFromAsset(assetManager, "fonts/RobotoSlab-Light.ttf");

    return lettoLight;
  }

  public Typeface getMinionRegular(){

    if (minion == null)
      minion = Typeface.createFromAsset(assetManager, "rmsdk/fonts/MinionPro-Regular.otf");

    return minion;
  }

  public Typeface getMyriadRegular(){

    if (myriad == null)
      myriad = Typeface.createFromAsset(assetManager, "rmsdk/fonts/MyriadPro-Regular.otf");

    return myriad;
  }

  public Typeface getCourierRegular(){

    if (courier == null)
      courier = Typeface.createFromAsset(assetManager, "rmsdk/fonts/CourierStd.otf");

    return courier;
  }

}
