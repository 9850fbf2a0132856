/*
 * Dialog for reporting either a doc or a user. showDialog stores the kind and both ids as
 * arguments and shows the fragment, and onCreateDialog reads them back and builds the choice
 * layout. Pressing OK calls onClick, which turns the checked choice or the typed text into a
 * reason and sends it through RestClient. After a successful reply, onAbuse notifies feed Uris of
 * a change and then calls the optional callback. The fields are filled in onCreateDialog, so
 * onClick depends on it having run first.
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvenia.neuro.R;
import com.norvenia.neuro.client.RestClient;
import com.norvenia.neuro.utils.Constants;
import com.norvenia.neuro.utils.ErrorHandler;
import com.norvenia.neuro.utils.GoogleAnalyticsHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbuseDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    /**
     * Chooses the title, the first choice's label and reason, and which endpoint gets called.
     */
    private boolean isDocAbuse;
    private long docId;
    /**
     * The doc report uses docId only, while userId serves the user report and the feed Uri
     * notified after either kind succeeds.
     */
    private long userId;
    private RadioGroup radioGroup;
    private EditText editText;
    /**
     * Optional listener, called only after a report succeeds.
     */
    private AbuseCallback mCallback;

    /**
     * The activity must be an AppCompatActivity or the cast throws; the screen view is tracked as
     * soon as showing is requested.
     */
    public static AbuseDialogFragment showDialog(Activity activity, boolean isDocAbuse, long docId, long userId) {
        AbuseDialogFragment newFragment = new AbuseDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDocAbuse", isDocAbuse);
        args.putLong("docId", docId);
        args.putLong("userId", userId);
        newFragment.setArguments(args);
        newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "dialog");
        GoogleAnalyticsHelper.trackScreenName(activity, "Abuse dialog");
        return newFragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments there is nothing to report, so the fragment dismisses itself and
        // returns the default dialog.
        if(getArguments() == null){
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        this.isDocAbuse = getArguments().getBoolean("isDocAbuse");
        this.docId = getArguments().getLong("docId");
        this.userId = getArguments().getLong("userId");
        // The first choice's label depends on the report kind, matching the reason string onClick
        // sends for it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_abuse, null);
        ((TextView) view.findViewById(android.R.id.button1)).setText(isDocAbuse ? R.string.abuse_not_like : R.string.abuse_annoying_content);
        this.radioGroup = view.findViewById(android.R.id.content);
        // The choices share their ids with the dialog's own buttons, whose saved state a recreated
        // dialog would hand to them, so the group is left out of saving and restoring.
        this.radioGroup.setSaveFromParentEnabled(false);
        this.editText = view.findViewById(android.R.id.input);
        // Checking the third choice shows the text field, focuses it and asks for the keyboard;
        // any other choice hides both, so only that choice takes typed text.
        this.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isOther = checkedId == android.R.id.button3;
            editText.setVisibility(isOther ? View.VISIBLE : View.GONE);
            final InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (isOther) {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        // OK is routed to this fragment's onClick, while Cancel has no listener and only
        // dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(isDocAbuse ? R.string.doc_abuse : R.string.user_abuse)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sent whether or not a callback is set: a recreated dialog has none.
        if (which == Dialog.BUTTON_POSITIVE) {
            final String reason;
            // Any id other than the first two choices falls to the typed text, which may be empty.
            // That includes -1, returned when nothing is checked.
            int i = radioGroup.getCheckedRadioButtonId();
            if (i == android.R.id.button1) {
                reason = isDocAbuse ? "I just don't like it" : "Annoying content";
            } else if (i == android.R.id.button2) {
                reason = "Spam or scam";
            } else {
                reason = editText.getText().toString();
            }
            // Tracked when the request is sent, before any reply arrives.
            GoogleAnalyticsHelper.trackUiEvent(getContext(), isDocAbuse ? "doc_abuse" : "user_abuse");

            // Exactly one endpoint is called, chosen by the report kind.
            Call<Void> call = isDocAbuse
                    ? RestClient.getClient().abuseDoc(docId, reason)
                    : RestClient.getClient().abuseUser(userId, reason);

            // Captured now because the reply arrives after the dialog has gone, when getContext
            // may return null.
            final Context context = getContext();
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // A reply that ErrorHandler does not accept stops here, so feeds are not
                    // notified and the callback is not called.
                    if (!ErrorHandler.isSuccessful(context, response)) {
                        return;
                    }

                    onAbuse(context);
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // Failures with no reply go to ErrorHandler.show with the same captured
                    // context.
                    ErrorHandler.show(context, t);
                }
            });
        }
    }

    /**
     * With no captured context nothing is notified and the callback is skipped too.
     */
    private void onAbuse(Context context) {
        if (context == null) {
            return;
        }

        // Content observers registered on both feed lists and on the reported user's feed are told
        // their data changed.
        context.getContentResolver().notifyChange(Constants.FEED_BEST_URI, null);
        context.getContentResolver().notifyChange(Constants.FEED_RECENT_URI, null);
        context.getContentResolver().notifyChange(Uri.parse("http://app.example/feed/user/" + userId), null);

        // Called only after the notifications, and only if one was set on this instance.
        if (mCallback != null) {
            mCallback.onAbuse();
        }
    }

    /**
     * Stored only in this instance's field and not in the arguments bundle.
     */
    public void setAbuseCallback(AbuseCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface AbuseCallback {
        void onAbuse();
    }
}
