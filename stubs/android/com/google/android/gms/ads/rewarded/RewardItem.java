package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public interface RewardItem {
}
