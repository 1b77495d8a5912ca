package com.peldevo.dlreader.jni;

import android.graphics.RectF;

//The boxes a range of content covers on the current screen
public class RMRangeInfo
{
    //The C++ object's handle
    private long mHandle = 0;

    //Will throw if we don't have a valid C++ object to attach to
    public RMRangeInfo( long rangeInfoHandle ) throws IllegalArgumentException
    {
        if ( rangeInfoHandle == 0 )
            throw new IllegalArgumentException("No native object to attach to!");

        mHandle = rangeInfoHandle;
    }

    public int getBoxCount()
    {
        return getBoxCountNative( mHandle );
    }

    //In page coordinates, or through the navigation matrix withTransform
    public RectF getBox( int index, boolean withTransform )
    {
        return getBoxNative( mHandle, index, withTransform );
    }

    public void release()
    {
        //Clean up the C++ object
        if ( mHandle != 0 )
            releaseNative( mHandle );

        mHandle = 0;
    }

    private native int getBoxCountNative( long java_rmRangeInfo_ );
    private native RectF getBoxNative( long java_rmRangeInfo_, int index, boolean withTransform );
    private native void releaseNative( long java_rmRangeInfo_ );
}
