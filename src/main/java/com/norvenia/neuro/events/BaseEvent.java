/*
 * Base for events tagged with a double session id; getNewSessionId draws one at random in [0, 1),
 * which never equals UNDEFINED_SESSION_ID.
 */
package com.norvenia.neuro.events;

public abstract class BaseEvent {

    public static final double UNDEFINED_SESSION_ID = -1;

    public static final String EXTRA_SESSION_ID = "session_id";

    /**
     * Each subclass constructor passes it in and it never changes afterwards.
     */
    protected final double mSessionId;

    public static double getNewSessionId() {
        double newSessionId;
        do {
            newSessionId = Math.random();
        } while (newSessionId == UNDEFINED_SESSION_ID);

        return newSessionId;
    }

    BaseEvent(double sessionId) {
        mSessionId = sessionId;
    }

    public double getSessionId() {
        return mSessionId;
    }
}
