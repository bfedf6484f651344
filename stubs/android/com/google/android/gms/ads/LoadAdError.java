package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public final class LoadAdError extends AdError {
}
