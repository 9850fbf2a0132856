/*
 * Writes the fragment's two saved fields, videoWatched and mSessionId, into an Android Bundle and
 * reads them back, through a helper that prefixes each key with this class's qualified name.
 */
package com.norvenia.neuro.fragment;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class OrderFragment$$Icepick<T extends OrderFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H
      = new Injector.Helper("com.norvenia.neuro.fragment.OrderFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so both fields keep their initial values.
    if (state == null) {
      return;
    }
    target.videoWatched = H.getBoolean(state, "videoWatched");
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "videoWatched", target.videoWatched);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
