/*
 * Shares an invite with the referral link: it builds a plain-text ACTION_SEND Intent, finds the
 * apps that handle it and shows them in InviteBottomSheets. No sheet appears when none match, and
 * any failure is printed and ignored.
 */
package com.norvenia.neuro.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import com.norvenia.neuro.R;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;
import com.norvenia.neuro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InviteDialogFragment {
    public static void showDialog(FragmentActivity activity) {
        GoogleAnalyticsHelper.trackScreenName(activity,"Invite dialog");
        String body = activity.getString(R.string.invite_format, Profile.getReferralLink());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.setType("text/plain");

        try {
            PackageManager pm = activity.getPackageManager();
            // On Marshmallow and later MATCH_ALL turns off the platform's filtering of query
            // results, so every matching activity is listed.
            List<ResolveInfo> shareList = pm
                    .queryIntentActivities(intent,
                            Utils.hasMarshmallow() ? PackageManager.MATCH_ALL : 0);
            if (shareList == null || shareList.size() <= 0) {
                return;
            }
            // Copied into an ArrayList because the sheet stores the list with
            // putParcelableArrayList.
            ArrayList<ResolveInfo> arrayList = new ArrayList<>(shareList.size());
            arrayList.addAll(shareList);
            InviteBottomSheets.show(activity.getSupportFragmentManager(), arrayList, intent);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }
}
