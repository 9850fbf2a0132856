/*
 * Shows one image, given as the intent's data Uri, full screen in a zoomable TouchImageView loaded
 * by Glide. The toolbar has a close button, and a single tap fades it in or out. While the load
 * runs, the toolbar progress key "image" is set. Both Glide outcomes clear that key, and a failure
 * also shows an error next to the image view.
 */
package com.norvenia.neuro;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.neuro.utils.ErrorHandler;

import ooo.oxo.library.widget.TouchImageView;

public class FullscreenActivity extends BaseActivity {

    /**
     * Builds the intent that onCreate reads; the photo Uri travels as the intent's data.
     */
    public static Intent getIntent(Context context, @NonNull Uri photo) {
        final Intent i = new Intent(context, FullscreenActivity.class);
        i.setData(photo);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        final TouchImageView fullscreenView = (TouchImageView) findViewById(android.R.id.primary);
        final Uri photo = this.getIntent().getData();

        if(fullscreenView != null) {
            // Single tap toggles the toolbar with a fade and slide animation
            fullscreenView.setSingleTapListener(() -> {
                // The toolbar's alpha is the toggle state: any nonzero alpha means it is showing,
                // so this tap hides it.
                final boolean hide = toolbar.getAlpha() != 0f;

                if (!hide) {
                    // Made visible before fading in, because the previous hide animation left it
                    // GONE.
                    toolbar.setVisibility(View.VISIBLE);
                }

                toolbar.animate()
                        .alpha(hide ? 0 : 1)
                        .translationY(hide ? -toolbar.getHeight() : 0)
                        .setDuration(300)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // At the end of a hide the toolbar goes GONE, so it no longer
                                // takes space or touches.
                                toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            });
        }

        BaseActivity.safeSetProgress(this, true, "image");
        Glide
                .with(this)
                .load(photo)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                        BaseActivity.safeSetProgress(FullscreenActivity.this, false, "image");
                        ErrorHandler.show(FullscreenActivity.this, e, fullscreenView);
                        // Returning false lets Glide go on with its default failure handling on
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        BaseActivity.safeSetProgress(FullscreenActivity.this, false, "image");
                        // Returning false lets Glide set the loaded drawable into the view as
                        // usual.
                        return false;
                    }
                })
                .into(fullscreenView);
    }
}
