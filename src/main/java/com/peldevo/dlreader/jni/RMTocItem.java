package com.peldevo.dlreader.jni;

//An entry of a document's table of contents; native code creates it
public class RMTocItem
{
    //The C++ object's handle
    private long mHandle = 0;

    //Native code calls this constructor; a zero handle is rejected
    public RMTocItem( long tocItemHandle ) throws IllegalArgumentException
    {
        if ( tocItemHandle == 0 )
            throw new IllegalArgumentException("No native object to attach to!");

        mHandle = tocItemHandle;
    }

    public String getTitle()
    {
        return getTitleNative( mHandle );
    }

    public void setTitle( String title )
    {
        setTitleNative( mHandle, title );
    }

    //May be empty
    public String getLocation()
    {
        return getLocationNative( mHandle );
    }

    public void setLocation( String location )
    {
        setLocationNative( mHandle, location );
    }

    public int getChildCount()
    {
        return getChildCountNative( mHandle );
    }

    //A new item, released on its own; null outside 0..getChildCount()-1
    public RMTocItem getChild( int index )
    {
        return getChildNative( mHandle, index );
    }

    public void release()
    {
        //Clean up the C++ object
        if ( mHandle != 0 )
            releaseNative( mHandle );

        mHandle = 0;
    }

    private native String getTitleNative( long java_rmTocItem_ );
    private native void setTitleNative( long java_rmTocItem_, String title );
    private native String getLocationNative( long java_rmTocItem_ );
    private native void setLocationNative( long java_rmTocItem_, String location );
    private native int getChildCountNative( long java_rmTocItem_ );
    private native RMTocItem getChildNative( long java_rmTocItem_, int index );
    private native void releaseNative( long java_rmTocItem_ );
}
