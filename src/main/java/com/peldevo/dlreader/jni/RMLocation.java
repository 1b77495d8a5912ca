package com.peldevo.dlreader.jni;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

//Defines a location within a user document
public class RMLocation implements Comparable<RMLocation>
{
    //The C++ object's handle
    private long mHandle = 0;
    
    //Caches to avoid as many JNI crossings as possible...
    private double mPagePosition = -1;
    private String mBookmark = null; //caches an abstract SPOT bookmark
                                     //used to store the start and end
                                     //of a bookmark for storage in the
                                     //bookmark database.
                                     //***This should never be overwritten.***
    
    private static final String TAG = "DLReader [RMLocation] ";
    
    /**
     * A zero handle is rejected. This object then owns the handle until release().
     */
    public RMLocation( long locationHandle ) throws Exception
    {
        if ( locationHandle == 0 )
            throw new Exception("No native object to attach to!");
        
        mHandle = locationHandle;
    }
    
    //Returns the location within the current page as a double
    public double getPagePosition()
    {
        // -1 marks "not fetched yet". If native returns -1, every call goes back to native. After
        // release the cached value is still returned.
        if( mHandle != 0 && mPagePosition == -1 )
        {
            RMSDK_JNI.checkThread();

            mPagePosition = getPagePositionNative( mHandle );
        }
        
        return mPagePosition;
    }

    //Returns an abstract SPOT bookmark
    public String getBookmark()
    {
        // A null result is not cached, so it is fetched again on the next call. After release, a
        // cached bookmark is still returned.
        if ( mHandle != 0 && mBookmark == null )
            mBookmark = getBookmarkNative( mHandle );
        
        return mBookmark;
    }
    
    //Returns the native comparison result (-1, 0 or 1),
    // or -2 if either location has no native object
    @Override
    public int compareTo( RMLocation another ) throws AssertionFailedError
    {
        // -2 only stays when a handle is zero.
        int result = -2;
        
        if ( mHandle != 0 && another.getHandle() != 0 )
        {
            RMSDK_JNI.checkThread();

            result = compareNative( mHandle, another.getHandle() );
        }
        
        // Any result outside -1..1, including -2, throws AssertionFailedError here instead of
        // returning.
        Assert.assertTrue(result == -1 || result == 0 || result == 1);
        
        return result;
    }
    
    public long getHandle()
    {
        return mHandle;
    }
    
    //Releases the Java
    // and the native object
    public void release()
    {
        //Clean up the C++ object
        if ( mHandle != 0 )
            releaseNative( mHandle );
        
        // Zeroing makes a second release skip the native call and stops getters from reaching
        // native again.
        mHandle = 0;
    }
    
    private
    native
    double getPagePositionNative( long java_layoutLocation_ );
    
    private 
    native
    void releaseNative( long java_rmLocation_ );
    
    private
    native
    String getBookmarkNative( long java_rmLocation_ );
    
    private
    native
    int compareNative( long java_rmLocation_1, long java_rmLocation_2 );

}
