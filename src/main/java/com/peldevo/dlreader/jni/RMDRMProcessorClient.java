/*
 * Bridges DRM device operations between native code and the app. Native methods start activation,
 * deactivation, fulfillment and account joining, and native code then calls the receive methods to
 * report errors, a fulfilled file location or a follow-up URL. Each operation ends with its
 * matching finished callback, which passes the gathered errors to the DRMProcessorClient
 * singleton, adding the resulting Uri for fulfillment or joining. The callback then resets that
 * state so the next operation starts empty. Errors and results live in instance fields, so one
 * operation's callbacks should complete before another operation begins.
 */
package com.peldevo.dlreader.jni;

import android.net.Uri;

import com.peldevo.dlreader.DRMProcessorClient;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashSet;

public final class RMDRMProcessorClient
{
    private final static String TAG = "DLReader [RMDRMProcessorClient]";

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    //Device management JNI calls
    public native void activateDevice(String authenticationURL, String username, String password, Object obj);
    public native void deactivateDevice(Object obj);
    public native void fulfillBook(String bookPath, Object obj);
    public native void joinAccounts(String authenticationURL, String username, String password, Object obj);
    public native void activateJoinedAccounts(Object obj);
    public native String[] getListOfActivatedUsers();
    public native RMActivationRecord[] getListOfActivations();
    public native byte[] signChallenge(String challenge, String username);
    public native byte[] getDeviceFingerprint();

    private Uri getFulfillmentUri()
    {
        Uri.Builder builder = new Uri.Builder();
        // The stored string is set as a path rather than parsed, so a decoded path with spaces or
        // other characters is kept whole instead of being split into scheme or query parts.
        builder.path(fulfillmentUri);
        Uri uri = builder.build();

        return uri;
    }

    private Uri getFollowUpUri()
    {
        Uri uri = null;

        // Returns null when native code sent no follow-up URL for the current join.
        if(followUpUrl != null)
        {
            uri = Uri.parse(followUpUrl);
        }

        return uri;
    }

    //Error handling
    private HashSet<String> errorMessages = new HashSet<String>();
    public void receiveErrorFromJNI(String error)
    {
        // Errors are kept in a set, so a message reported twice is passed on only once.
        errorMessages.add(error);
    }

    //Fulfillment filename
    private String fulfillmentUri;
    public void receiveFulfillmentFilenameFromJNI(String uri)
    {
        if(uri.contains("file://"))
        {
            File mntDirectory = new File("/mnt");

            if(mntDirectory.exists())
            {
                //Replace the file:// scheme with the /mnt prefix
                uri = uri.replace("file://", "/mnt");
            }
            else
            {
                //Otherwise just strip the file:// scheme
                uri = uri.replace("file://", "");
            }

        }


        // Decoding runs after the scheme rewrite, so escapes such as %20 become spaces in the
        // stored path. A plus sign stays a plus sign.
        fulfillmentUri = URLDecoder.decode(uri.replace("+", "%2B"));
    }

    //Join accounts followup
    private String followUpUrl;
    public void receiveURLFromJNI(String url)
    {
        followUpUrl = url;
    }

    //Called from native code when each operation finishes
    public void activationFinished()
    {
        DRMProcessorClient.getInstance().finishActivation(errorMessages);
        // Clearing after the hand-off keeps one operation's errors out of the next operation's
        // report.
        errorMessages.clear();
    }

    public void deactivationFinished()
    {
        DRMProcessorClient.getInstance().finishDeactivation(errorMessages);
        errorMessages.clear();
    }

    public void fulfillmentFinished()
    {
        DRMProcessorClient.getInstance().finishFulfillment(errorMessages, getFulfillmentUri());
        errorMessages.clear();
        // Reset so that a later fulfillment with no filename callback does not report this book's
        // path.
        fulfillmentUri = null;
    }

    public void joinAccountsFinished()
    {
        DRMProcessorClient.getInstance().finishJoinAccounts(errorMessages, getFollowUpUri());
        errorMessages.clear();
        followUpUrl = null;
    }
}
