package com.peldevo.dlreader.jni;

//Walks the content of a document from a location; native code creates it
public class RMContentIterator
{
    //The C++ object's handle
    private long mHandle = 0;

    //Native code calls this constructor; a zero handle is rejected
    public RMContentIterator( long iteratorHandle ) throws IllegalArgumentException
    {
        if ( iteratorHandle == 0 )
            throw new IllegalArgumentException("No native object to attach to!");

        mHandle = iteratorHandle;
    }

    //The next piece of content (flags from RMContentIteratorFlags), empty at the end
    public String next( int flags )
    {
        return nextNative( mHandle, flags );
    }

    public String previous( int flags )
    {
        return previousNative( mHandle, flags );
    }

    public String getNextNCharsAndCollapseWhitespace( int charsToGet )
    {
        return getNextNCharsNative( mHandle, charsToGet );
    }

    public String getPreviousNCharsAndCollapseWhitespace( int charsToGet )
    {
        return getPreviousNCharsNative( mHandle, charsToGet );
    }

    //A new location the caller releases, or null
    public RMLocation getCurrentLocation()
    {
        try
        {
            return new RMLocation( getCurrentLocationNative( mHandle ) );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    public void release()
    {
        //Clean up the C++ object
        if ( mHandle != 0 )
            releaseNative( mHandle );

        mHandle = 0;
    }

    private native String nextNative( long java_rmContentIterator_, int flags );
    private native String previousNative( long java_rmContentIterator_, int flags );
    private native String getNextNCharsNative( long java_rmContentIterator_, int charsToGet );
    private native String getPreviousNCharsNative( long java_rmContentIterator_, int charsToGet );
    private native long getCurrentLocationNative( long java_rmContentIterator_ );
    private native void releaseNative( long java_rmContentIterator_ );
}
