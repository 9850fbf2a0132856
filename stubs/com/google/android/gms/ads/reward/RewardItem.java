// Stand-in for Google Mobile Ads' RewardItem: the reward for a watched video.
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
