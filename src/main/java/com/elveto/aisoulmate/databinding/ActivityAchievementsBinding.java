/*
 * Binds the achievements screen layout to typed view references. inflate builds the tree from
 * R.layout.activity_achievements and passes its root to bind. bind finds five child views by ID
 * and stores them, with the root, in a new instance. Both paths throw a NullPointerException that
 * names the first ID not found, so any instance that exists holds every view.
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

public final class ActivityAchievementsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final RecyclerView rvAchievements;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshAchievements;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvProgress;

  private ActivityAchievementsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull RecyclerView rvAchievements,
      @NonNull SwipeRefreshLayout swipeRefreshAchievements, @NonNull TextView tvEmpty,
      @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rvAchievements = rvAchievements;
    this.swipeRefreshAchievements = swipeRefreshAchievements;
    this.tvEmpty = tvEmpty;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAchievementsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout's root attributes get no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAchievementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the root gets matching layout params; the tree is never attached
    // here. When attachToParent is true, parent must be non-null because addView is called on it
    // below.
    View root = inflater.inflate(R.layout.activity_achievements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAchievementsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // which skips the return and reaches the throw. Because the lookups run in field-name order, a
    // tree missing both tv_empty and tv_progress reports tv_empty.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.rv_achievements;
      RecyclerView rvAchievements = ViewBindings.findChildViewById(rootView, id);
      if (rvAchievements == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_achievements;
      SwipeRefreshLayout swipeRefreshAchievements = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshAchievements == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      return new ActivityAchievementsBinding((LinearLayout) rootView, btnBack, rvAchievements,
          swipeRefreshAchievements, tvEmpty, tvProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
