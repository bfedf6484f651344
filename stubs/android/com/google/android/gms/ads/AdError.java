package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public class AdError {
}
