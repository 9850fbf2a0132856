/*
 * Shows one user's feed in a single fragment, reading the user id from the last path segment of
 * the intent's data Uri and the name from EXTRA_TITLE. create sends the signed-in user's own id to
 * MainActivity's profile instead. With SINGLE_TOP, another user can arrive through onNewIntent
 * rather than a new instance.
 */
package com.norvenia.neuro;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norvenia.neuro.client.Profile;
import com.norvenia.neuro.fragment.UserFeedFragment;
import com.norvenia.neuro.utils.Utils;

public class UserActivity extends BillableActivity {

    public static final String TAG = Utils.getTag(UserActivity.class);

    public static Intent create(Context context, int userId, String userName){
        final Intent intent;
        // The signed-in user's own profile opens in MainActivity, so that intent carries no data
        // Uri.
        if(Profile.getUserId() == userId){
            intent = new Intent(context, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_OPEN_PROFILE, true);
        } else {
            intent = new Intent(context, UserActivity.class);
            intent.setData(Uri.parse("http://art-service.example/users/" + userId));
            intent.putExtra(Intent.EXTRA_TITLE, userName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.content_frame);
        // A restored fragment is kept, so the feed is built only on a fresh start.
        if(f == null){
            showUserFeed(getIntent());
        }
    }

    private void showUserFeed(Intent intent) {
        // parseId reads the last path segment as a long, narrowed here to int. Example: a path
        // ending in /users/42 gives user id 42.
        final UserFeedFragment userFeedFragment = UserFeedFragment.newInstance((int) ContentUris.parseId(intent.getData()), intent.getStringExtra(Intent.EXTRA_TITLE));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, userFeedFragment, UserFeedFragment.TAG).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // SINGLE_TOP hands another user's profile to this screen: that user's feed replaces the
        // shown one. The same user keeps the feed as it is.
        if (!intent.getData().equals(getIntent().getData())) {
            setIntent(intent);
            showUserFeed(intent);
        }
    }
}
