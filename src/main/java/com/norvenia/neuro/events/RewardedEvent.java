/*
 * Event carrying a Google Mobile Ads RewardItem for a session, which may be null; TAG and EXTRA
 * are built the same way as in ResultEvent.
 */
package com.norvenia.neuro.events;

import android.support.annotation.Nullable;

import com.google.android.gms.ads.reward.RewardItem;
import com.norvenia.neuro.utils.Utils;

public class RewardedEvent extends BaseEvent {

    public static final String TAG = Utils.getTag(RewardedEvent.class);
    public static final String EXTRA = "extra_" + TAG;

    /**
     * Null is allowed, and toString then prints null in its place.
     */
    @Nullable
    public final RewardItem reward;

    public RewardedEvent(double sessionId, @Nullable RewardItem reward) {
        super(sessionId);
        this.reward = reward;
    }

    @Override
    public String toString() {
        return "ResultEvent{" +
                "sessionId=" + getSessionId() +
                ", reward=" + reward +
                '}';
    }
}
