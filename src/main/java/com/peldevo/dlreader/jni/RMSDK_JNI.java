/*
 * Declares the native SDK startup call and gathers Android-side values: asset bytes, a stable
 * device ID, the device model name and the app's private storage path. Every helper uses one
 * static context field, set by the constructor or replaced by setCurrentContext, so it must be set
 * before any helper runs, and all instances share it. Asset loading copies a stream into a byte
 * array in 1024-byte chunks. Failures are logged and reported by returning null.
 */
package com.peldevo.dlreader.jni;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.utils.MondoPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class RMSDK_JNI
{
    
    private final static String TAG = "DLReader [RMSDK_JNI]";
    
    /**
     * Static, so the latest constructor or setCurrentContext call wins for every caller.
     */
    private static Context m_context = null;
        
    private final static String ANDROID_ID = "AndroidID";

    public RMSDK_JNI(Context application, DisplayMetrics metrics)
    {
        m_context = application;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    //Thread checking is disabled
    static void checkThread()
    {
    }

    public native void initRMSDK(String cacheDirHandle, String resourcesDirHandle,
            String deviceID, String strDllPath);

    //Replaces the current context with the given context
    public static void setCurrentContext(Context context)
    {
        m_context = context;
    }
    
    //Gets the current context
    public static Context getContext()
    {
        return m_context;
    }

	private byte[] streamToBytes( InputStream inputStream )
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        
        try
        {
            // read returns -1 only at end of stream. Each pass copies just the len bytes actually
            // filled, because the last chunk may be shorter than the buffer.
            while ( ( len = inputStream.read( buf ) ) != -1 )
            {
                byteArrayOutputStream.write( buf, 0, len );
            }
        }
        catch ( IOException ex )
        {
            //Returns whatever was read before the failure
            Log.e(TAG, "streamToBytes IOException: ", ex);
        }
        finally
        {
            try
            {
                // The input stream is closed here, so the caller's stream is closed even when the
                // copy succeeds.
                inputStream.close();
                byteArrayOutputStream.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
        
        return byteArrayOutputStream.toByteArray();
    }

    public byte[] getAssetBytes( String assetName )
    {
        InputStream inputStream;
        Resources resources;
        AssetManager assetManager;
        byte[] bytes;
        
        // Needs m_context to be set; without a context this throws a NullPointerException before
        // any asset is read.
        resources = m_context.getResources();
        assetManager = resources.getAssets();
        inputStream = null;
        
        try
        {
            inputStream = assetManager.open( assetName );
            
            if ( inputStream != null )
            {
                bytes = streamToBytes( inputStream );
                RMLog.d( TAG, "getAssetBytes( "+assetName+" ) returned " + Integer.toString( bytes.length ) + " bytes" );
            }
            else
            {
                Log.e( TAG, "Cannot locate asset: " + assetName );
                
                return null;
            }
        }
        catch ( IOException ex )
        {
            Log.e(TAG, "getAssetBytes IOException: ", ex);
            
            // A missing asset surfaces as an IOException from open, so callers get null both for a
            // missing asset and for a read failure.
            return null;
        }
        finally
        {
            if ( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch ( IOException ex )
                {
                    // should never happen.
                }
            }
        }
        
        return bytes;
    }
    
    private String getAndroidID()
    {
        String androidID;

        androidID = Settings.System.getString(getContext().getContentResolver(),
                        Settings.System.ANDROID_ID);

        // A null or empty system ID falls back to a random UUID saved in preferences under
        // ANDROID_ID, so later calls return the same value until app data is cleared.
        if (androidID == null || androidID.equals(""))
        {
            //try once. if it fails, generate a random uuid and stash it
            //someplace safe
            MondoApplication mondoApp = (MondoApplication) getContext();
            // The cast just above requires the current context to be the MondoApplication
            // instance; any other context throws ClassCastException.
            SharedPreferences prefs = MondoPreferences.getInstance(mondoApp).getSharedPreferences();

            androidID = prefs.getString(ANDROID_ID, "");

            if (androidID.equals(""))
            {
                androidID = UUID.randomUUID().toString();

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(ANDROID_ID, androidID);
                // commit writes synchronously, so the new ID is stored before it is returned.
                prefsEditor.commit();
            }
        }

        return androidID;
    }

    private String getAndroidDeviceName()
    {
        String androidDeviceName;

        androidDeviceName = Build.MODEL;

        // The fallback keeps the name non-empty when Build.MODEL is missing.
        if(androidDeviceName == null || androidDeviceName.equals(""))
        {
            androidDeviceName = "MyAndroidDevice";
        }


        return androidDeviceName;
    }

    private String getAndroidAppPrivateStoragePath()
    {
        String androidAppPrivateStorage = m_context.getFilesDir().toString();

        return androidAppPrivateStorage;
    }
}
