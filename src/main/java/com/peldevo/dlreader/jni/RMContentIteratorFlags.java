package com.peldevo.dlreader.jni;

//Flags for RMContentIterator.next and previous
public interface RMContentIteratorFlags
{
    public static final int NONE = 0;
}
