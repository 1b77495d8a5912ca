package com.peldevo.dlreader.jni;

//Defines a range of content within a user document
public class RMRange
{
    //The C++ object's handle
    private long mHandle = 0;
    
    private static final String TAG = "DLReader [RMRange] ";
    
    //Will throw if we don't have a valid C++ object to attach to
    public RMRange( long rangeHandle ) throws IllegalArgumentException
    {
        // A zero handle is rejected, so a new range always starts with a native object.
        if ( rangeHandle == 0 )
            throw new IllegalArgumentException("No native object to attach to!");
        
        mHandle = rangeHandle;
    }
    
    public void release()
    {   
        RMLog.d(TAG,"RMRange.release() called!");

        //Clean up the C++ object
        if ( mHandle != 0 )
            releaseNative( mHandle );

        // After this, a second release skips the native call.
        mHandle = 0;
    }
    
    public RMLocation getStartLocation() throws Exception
    {
        // The returned location is released on its own, separately from this range. A zero handle
        // from native makes its constructor throw Exception.
        long startHandle = getStartLocationHandle( mHandle );
        return new RMLocation( startHandle );
    }
    
    public RMLocation getEndLocation() throws Exception
    {
        long endHandle = getEndLocationHandle( mHandle );
        return new RMLocation( endHandle );
    }

    private native void releaseNative( long java_rmRange_ );
    private native long getStartLocationHandle( long java_rmRange_ );
    private native long getEndLocationHandle( long java_rmRange_ );
}
