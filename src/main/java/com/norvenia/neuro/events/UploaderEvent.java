/*
 * Event pairing a session's local Uri with a throwable; building one also logs the throwable with
 * its stack trace at error level.
 */
package com.norvenia.neuro.events;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

public class UploaderEvent extends BaseEvent {

    @NonNull
    public final Uri localUri;

    @NonNull
    public final Throwable error;

    public UploaderEvent(double sessionId, @NonNull Uri localUri, @NonNull Throwable error) {
        super(sessionId);
        this.localUri = localUri;
        this.error = error;
        Log.e("UploaderEvent", error.toString(), error);
    }
}
