package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for Google Mobile Ads (not served from a registry): the called members only. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
