/*
 * Two distinct integer request codes, one for activity callers and one for fragment callers.
 */
package com.leon.filepicker.activity;

public class Consant {
    public static int REQUESTCODE_FROM_ACTIVITY = 1000;
    public static int REQUESTCODE_FROM_FRAGMENT = 1001;
}
