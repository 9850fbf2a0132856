/*
 * Shows a fixed dialog telling the user that an order was created, with an OK button that only
 * closes it; showDialog attaches it to the host's support fragment manager under the tag "dialog".
 */
package com.norvenia.neuro.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;

import com.norvenia.neuro.R;

public class OrderCreatedDialogFragment extends AppCompatDialogFragment {

    /**
     * Fragments need a public no-argument constructor, because the framework creates them again
     * through it, for example after a rotation.
     */
    public OrderCreatedDialogFragment() {
    }

    public static void showDialog(Activity activity) {
        OrderCreatedDialogFragment newFragment = new OrderCreatedDialogFragment();
        newFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "dialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.order_created_title)
                .setMessage(R.string.order_created_text)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
