/*
 * Wraps a Bitmap as a drawing surface tagged with a page ID and orientation. It refuses any bitmap
 * that is not ARGB_8888, so the BYTES_PER_PIXEL value of 4 holds for every surface.
 */
package com.peldevo.dlreader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

public class RMSurface
{
    private Bitmap m_bitmapSurface;

    public static final int BYTES_PER_PIXEL = 4;

    public String m_pageTagID;
    public int m_orientation;

    //Only ARGB_8888 bitmaps are accepted
    public RMSurface(Bitmap bitmap, String pageTagID, int orientation) throws IOException
    {
        m_pageTagID = "";
        m_orientation = 0;
        if (bitmap == null)
            throw new IOException("No bitmap available when constructing RMSurface");

        // A null pageTagID throws NullPointerException here.
        m_pageTagID = new String(pageTagID);
        m_orientation = orientation;
        m_bitmapSurface = bitmap;
        if (m_bitmapSurface.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0)
        {
            throw new IOException("Incompatible bitmap format when constructing RMSurface");
        }
    }
    
    public RMSurface(Bitmap bitmap) throws IOException
    {
        // An empty tag and orientation 0 are the defaults.
        this(bitmap,"",0);
    }
    
    public Bitmap getBitmap()
    {
        return m_bitmapSurface;
    }

}
