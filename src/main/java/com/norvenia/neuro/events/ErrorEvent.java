/*
 * Event pairing a session id with a required throwable; toString prints the session id and the
 * throwable's own string form.
 */
package com.norvenia.neuro.events;

import android.content.Context;
import android.support.annotation.NonNull;

public class ErrorEvent extends BaseEvent {

    @NonNull
    public final Throwable error;

    public ErrorEvent(Context context, double sessionId, @NonNull Throwable error) {
        super(sessionId);
        this.error = error;
    }

    @Override
    public String toString() {
        return "ErrorEvent{" +
                "sessionId=" + getSessionId() +
                " , error='" + error + '\'' +
                '}';
    }
}
