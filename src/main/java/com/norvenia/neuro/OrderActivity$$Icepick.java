/*
 * Writes OrderActivity's session id, order and camera-output Uri into a Bundle on save and reads
 * them back on restore, so the three fields survive the activity being recreated. Each key goes
 * through one shared Injector.Helper built with this class's name as prefix and a bundler map.
 * Both overrides chain to the superclass, so state kept for parent types is handled in the same
 * pass.
 */
package com.norvenia.neuro;

import android.net.Uri;
import android.os.Bundle;

import com.norvenia.neuro.model.Order;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class OrderActivity$$Icepick<T extends OrderActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.neuro.OrderActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // With no saved state the fields keep their defaults, so mSessionId stays
    // BaseEvent.UNDEFINED_SESSION_ID.
    if (state == null) return;
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mOrder = (Order) H.getParcelable(state, "mOrder");
    target.takePhotoUri = (Uri) H.getParcelable(state, "takePhotoUri");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    // The session id must survive recreation so that a ResultEvent or ErrorEvent arriving
    // afterwards still matches the running upload.
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mOrder", target.mOrder);
    H.putParcelable(state, "takePhotoUri", target.takePhotoUri);
  }
}
