/*
 * Holds only a tag string that Utils.getTag derives from this class.
 */
package com.norvenia.neuro.events;

import com.norvenia.neuro.utils.Utils;

public class FeedRefreshEvent {

    public static final String TAG = Utils.getTag(FeedRefreshEvent.class);
}
