/*
 * Event reporting a finished item for a session. It carries its local and remote Uris and its
 * ContentType, each declared non-null, and toString prints all four values.
 */
package com.norvenia.neuro.events;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.norvenia.neuro.model.ContentType;
import com.norvenia.neuro.utils.Utils;

public class ResultEvent extends BaseEvent {

    public static final String TAG = Utils.getTag(ResultEvent.class);
    /**
     * This is TAG with an "extra_" prefix, so it follows whatever Utils.getTag returns for this
     * class.
     */
    public static final String EXTRA = "extra_" + TAG;

    @NonNull
    public final Uri sourceLocal;
    @NonNull
    public final Uri sourceRemote;
    @NonNull
    public final ContentType contentType;

    public ResultEvent(double sessionId, @NonNull Uri sourceLocal, @NonNull Uri sourceRemote, @NonNull ContentType contentType) {
        super(sessionId);
        this.sourceLocal = sourceLocal;
        this.sourceRemote = sourceRemote;
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "ResultEvent{" +
                "sessionId=" + getSessionId() +
                ", sourceRemote=" + sourceRemote +
                ", sourceLocal=" + sourceLocal +
                ", contentType=" + contentType +
                '}';
    }
}
