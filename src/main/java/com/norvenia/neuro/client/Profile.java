/*
 * Keeps the signed-in user's profile as a lazily created singleton: it is first read from private
 * shared preferences and later replaced by each server user passed to setSelfUser. setSelfUser
 * builds a new profile and, only when that differs from the current one, swaps the instance,
 * writes or removes the stored keys, and posts a sticky ProfileChangedEvent. The static getters
 * read through getInstance. The free-processing checks combine ttFreeCredit seconds with
 * responseMillis, the time the response arrived.
 */
package com.norvenia.neuro.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.norvenia.neuro.events.ProfileChangedEvent;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("WeakerAccess")
public class Profile {

    public static final int INVALID_USER_ID = -1;

    static final String PREFS_NAME = "current_profile";
    static final String KEY_USER_ID = "user_id";
    static final String KEY_USER_NAME = "user_name";
    static final String KEY_PRO_CREDITS = "pro_credits";
    static final String KEY_TT_FREE_CREDITS = "tt_free_credit";
    static final String KEY_RESPONSE_MILLIS = "response_millis";
    static final String KEY_REFERRAL = "referral_link";

    private int userId = INVALID_USER_ID;
    private String userName;
    private int proCredits;
    private int ttFreeCredit;
    private long responseMillis;
    private String referralLink;

    private volatile static Profile instance;

    private Profile(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(Profile.PREFS_NAME, Context.MODE_PRIVATE);
            userId = sp.getInt(KEY_USER_ID, INVALID_USER_ID);
            userName = sp.getString(KEY_USER_NAME, null);
            // Missing values load as -1 for both credit fields and responseMillis, and as
            // INVALID_USER_ID for the user id; a read failure leaves the fields at their initial
            // values.
            proCredits = sp.getInt(KEY_PRO_CREDITS, -1);
            ttFreeCredit = sp.getInt(KEY_TT_FREE_CREDITS, -1);
            responseMillis = sp.getLong(KEY_RESPONSE_MILLIS, -1);
            referralLink = sp.getString(KEY_REFERRAL, null);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Stamps responseMillis with the current time, which is the base the free-credit wait counts
     * from.
     */
    private Profile(@NonNull NeuroAPI.SelfUser selfUser) {
        userId = selfUser.uid;
        userName = selfUser.name;
        proCredits = selfUser.proCredits;
        ttFreeCredit = selfUser.ttFreeCredit;
        responseMillis = System.currentTimeMillis();
        referralLink = selfUser.referralLink;
    }

    /**
     * An empty profile has an invalid user id, a null name and link, and zero credits and time, so
     * its ttFreeCredit of 0 reads as free processing allowed.
     */
    public Profile() {
    }

    /**
     * Includes responseMillis, so a profile built from a fresh response nearly always differs and
     * is saved again.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;

        Profile profile = (Profile) o;

        if (userId != profile.userId) return false;
        if (ttFreeCredit != profile.ttFreeCredit) return false;
        if (proCredits != profile.proCredits) return false;
        if (responseMillis != profile.responseMillis) return false;
        if (userName != null ? !userName.equals(profile.userName) : profile.userName != null)
            return false;
        return !(referralLink != null ? !referralLink.equals(profile.referralLink) : profile.referralLink != null);

    }

    public static String getUserName() {
        return getInstance().userName;
    }

    public static int getUserId() {
        return getInstance().userId;
    }

    public static int getProCredits() {
        return getInstance().proCredits;
    }

    /**
     * Returns -1 when free processing is allowed, 0 while ttFreeCredit is -1, and otherwise the
     * milliseconds left: a response at time T with ttFreeCredit 60 gives T + 60000 minus now.
     */
    public static long getWaitFreeMillis() {
        if (isAllowFreeProcessing()) return -1;
        if (getInstance().ttFreeCredit == -1) return 0;

        return getInstance().responseMillis + getInstance().ttFreeCredit * 1000 - System.currentTimeMillis();
    }

    /**
     * -1 is the value the preferences constructor reads when nothing is stored.
     */
    public static boolean isPendingFreeProcessing() {
        return getInstance().ttFreeCredit == -1;
    }

    /**
     * A value of 0 allows free processing at once. A positive value is seconds counted from
     * responseMillis.
     */
    public static boolean isAllowFreeProcessing() {
        return getInstance().ttFreeCredit == 0 || (getInstance().ttFreeCredit > 0 &&
                getInstance().responseMillis + getInstance().ttFreeCredit * 1000 < System.currentTimeMillis());
    }

    @NonNull
    public static String getReferralLink() {
        return getInstance().referralLink;
    }

    /**
     * A null user clears the profile and the stored keys, including gcmToken and sentTokenToServer
     * in the same file; otherwise the new fields are written. The comparison skips the write and
     * the event when nothing changed.
     */
    public static void setSelfUser(NeuroAPI.SelfUser selfUser) {
        Profile prev = getInstance();
        final Profile current = selfUser == null ? new Profile() : new Profile(selfUser);

        if (!current.equals(prev)) {
            SharedPreferences.Editor editor = FacebookSdk
                    .getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

            // The instance swap and the edits happen under the same class lock that getInstance
            // uses; apply saves asynchronously.
            synchronized (Profile.class) {
                if (selfUser == null) {
                    instance = current;
                    editor.remove("gcmToken");
                    editor.remove("sentTokenToServer");
                    editor.remove(KEY_USER_ID);
                    editor.remove(KEY_USER_NAME);
                    editor.remove(KEY_PRO_CREDITS);
                    editor.remove(KEY_TT_FREE_CREDITS);
                    editor.remove(KEY_REFERRAL);
                } else {
                    instance = current;
                    editor.putInt(KEY_USER_ID, instance.userId);
                    editor.putString(KEY_USER_NAME, instance.userName);
                    editor.putInt(KEY_PRO_CREDITS, instance.proCredits);
                    editor.putInt(KEY_TT_FREE_CREDITS, instance.ttFreeCredit);
                    editor.putLong(KEY_RESPONSE_MILLIS, instance.responseMillis);
                    editor.putString(KEY_REFERRAL, instance.referralLink);
                }

                editor.apply();
            }

            // Removing the old sticky event before posting means subscribers that register later
            // get only the latest change.
            EventBus.getDefault().removeStickyEvent(ProfileChangedEvent.class);
            EventBus.getDefault().postSticky(new ProfileChangedEvent());
        }
    }

    public static void clear() {
        setSelfUser(null);
    }

    /**
     * Double-checked creation: the volatile field lets other threads see a fully built instance,
     * and the lock keeps two threads from both reading preferences. The context comes from the
     * Facebook SDK, so that context must be available before first use.
     */
    static Profile getInstance() {
        if (instance == null) {
            synchronized (Profile.class) {
                if (instance == null) {
                    instance = new Profile(FacebookSdk.getApplicationContext());
                }
            }
        }

        return instance;
    }
}
