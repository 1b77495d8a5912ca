package com.android.internal;

public class R {
    public static final class id {
        public static int up = 0;
    }
}
