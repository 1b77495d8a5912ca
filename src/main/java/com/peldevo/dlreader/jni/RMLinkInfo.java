/*
 * Holds one link on a page: its type code (INTERNAL or URI), its target string and the rectangles
 * it covers. All three values are set in the constructor and are only read back afterwards.
 */
package com.peldevo.dlreader.jni;

import android.graphics.RectF;

public class RMLinkInfo
{
    private static final String TAG = "DLReader [RMLinkInfo] ";
    
    private int type;
    private String data;
    private RectF[] rects;
        
    public interface RMLinkInfoTypes
    {
        public static final int INTERNAL = 1;
        public static final int URI = 2;
    }
    
    public RMLinkInfo(int type, String data, RectF[] rects)
    {
        this.type = type;
        this.data = data;
        this.rects = rects;
    }
    
    public int getType()
    {
        return type;
    }
    
    public String getData()
    {
        return data;
    }
    
    public RectF[] getRects()
    {
        return rects;
    }
}
