package com.peldevo.dlreader.jni;

//One activation of this device, as RMDRMProcessorClient.getListOfActivations returns it.
//Native code fills in the fields.
public class RMActivationRecord
{
    private boolean mHasCredentials;
    private String mUsername;
    private String mAuthProvider;

    public boolean getHasCredentials()
    {
        return mHasCredentials;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getAuthProvider()
    {
        return mAuthProvider;
    }
}
