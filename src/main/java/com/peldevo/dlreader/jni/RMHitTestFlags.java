package com.peldevo.dlreader.jni;

//Flags for RMBook.hitTest and RMBook.getWordBoundary
public interface RMHitTestFlags
{
    public static final int NONE = 0;
    public static final int SELECT = 1;
}
