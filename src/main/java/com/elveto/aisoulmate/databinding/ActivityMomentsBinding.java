/*
 * Binds the moments layout: a back button, a publish text, the moments list, its swipe-refresh
 * container and an empty-state text. bind can be called directly or reached through either inflate
 * overload. Either way, it finds all five children before the private constructor runs, so each
 * public field is non-null once a binding exists.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityMomentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * Held as TextView, so btn_publish_moment in the layout must be a TextView or a subclass, or
   * bind's assignment throws ClassCastException.
   */
  @NonNull
  public final TextView btnPublishMoment;

  @NonNull
  public final RecyclerView rvMoments;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshMoments;

  @NonNull
  public final TextView tvEmpty;

  private ActivityMomentsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnPublishMoment, @NonNull RecyclerView rvMoments,
      @NonNull SwipeRefreshLayout swipeRefreshMoments, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPublishMoment = btnPublishMoment;
    this.rvMoments = rvMoments;
    this.swipeRefreshMoments = swipeRefreshMoments;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMomentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded. Inflating unattached keeps root as the layout's top view,
    // which is what bind expects.
    View root = inflater.inflate(R.layout.activity_moments, parent, false);
    // Attaching with a null parent throws here, so a true flag needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMomentsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Each break jumps past the return, with id holding the id that was just searched for.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_publish_moment;
      TextView btnPublishMoment = ViewBindings.findChildViewById(rootView, id);
      if (btnPublishMoment == null) {
        break missingId;
      }

      id = R.id.rv_moments;
      RecyclerView rvMoments = ViewBindings.findChildViewById(rootView, id);
      if (rvMoments == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_moments;
      SwipeRefreshLayout swipeRefreshMoments = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshMoments == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The root must be a LinearLayout for this cast
      // to work.
      return new ActivityMomentsBinding((LinearLayout) rootView, btnBack, btnPublishMoment,
          rvMoments, swipeRefreshMoments, tvEmpty);
    }
    // If rv_moments is missing while btn_back and btn_publish_moment are found, id is
    // R.id.rv_moments here. The message then ends with its resource name, id/rv_moments.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
