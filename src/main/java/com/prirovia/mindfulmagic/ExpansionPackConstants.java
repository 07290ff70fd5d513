/*
 * Expansion file version and sizes, which SplashActivity copies into Constants.
 */
package com.prirovia.mindfulmagic;

public class ExpansionPackConstants
{
    public static int expansionVersion = 10001;
    public static long mainExpansionFileSize = 124299841;
    public static long patchExpansionFileSize = 0;
}
