/*
 * Shows a dialog when the user has no paid credits and cannot process for free right now, offering
 * to buy credits or invite a friend. showIfNeed decides whether to show it and reports whether it
 * did. onCreateDialog picks the title and message depending on whether a free run is pending or
 * still has to wait. onClick sends the positive button to the host's buy flow and the neutral
 * button to the invite dialog.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;

import com.norvenia.neuro.BillableActivity;
import com.norvenia.neuro.R;
import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NoCreditsDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    private static void showDialog(Activity activity) {
        NoCreditsDialogFragment newFragment = new NoCreditsDialogFragment();
        newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "dialog");
        GoogleAnalyticsHelper.trackScreenName(activity, "No Credits dialog");
    }

    public static boolean showIfNeed(Activity activity) {

        // Shows the dialog only when the credits are exactly zero and free processing is not
        // allowed; in every other case it returns false and shows nothing.
        if (Profile.getProCredits() == 0 && !Profile.isAllowFreeProcessing()) {
            showDialog(activity);
            return true;
        } else {
            return false;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(Profile.isPendingFreeProcessing() ?
                        R.string.order_no_credits_pending_title :
                        R.string.order_no_credits_wait_title)
                .setMessage(getMessage())
                .setPositiveButton(R.string.buy_credits, this)
                .setNeutralButton(R.string.invite_friend, this);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The buy button does nothing unless the host activity is a BillableActivity.
            if (getActivity() instanceof BillableActivity) {
                ((BillableActivity) getActivity()).buy();
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            InviteDialogFragment.showDialog(getActivity());
        }
    }

    private CharSequence getMessage() {
        if (Profile.isPendingFreeProcessing()) {
            return getString(R.string.order_no_credits_pending_description);
        } else {
            // The wait in milliseconds is turned into a Date from the epoch and printed as hours,
            // minutes and seconds. For example, 3,723,000 ms prints as 01:02:03.
            long wait = Profile.isAllowFreeProcessing() ? 0 : Profile.getWaitFreeMillis();
            Date date = new Date(wait);
            // GMT keeps the local time-zone offset out of the printed time. Only the time of day
            // is printed, so a wait of 25 hours (90,000,000 ms) shows as 01:00:00.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formatted = formatter.format(date);
            return Html.fromHtml(getString(R.string.order_no_credits_wait_description, formatted));
        }
    }
}
