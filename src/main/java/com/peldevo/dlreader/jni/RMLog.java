/*
 * Wraps the verbose, debug, info and warning levels of android.util.Log as static calls that pass
 * tag and message through and return Log's result.
 */
package com.peldevo.dlreader.jni;

import android.util.Log;

//Logging for the reader, passed on to android.util.Log
public final class RMLog
{
    public static int v( String tag, String msg )
    {
        return Log.v( tag, msg );
    }

    public static int d( String tag, String msg )
    {
        return Log.d( tag, msg );
    }

    public static int i( String tag, String msg )
    {
        return Log.i( tag, msg );
    }

    public static int w( String tag, String msg )
    {
        return Log.w( tag, msg );
    }
}
