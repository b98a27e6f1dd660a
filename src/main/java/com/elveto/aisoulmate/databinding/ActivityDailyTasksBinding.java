/*
 * Gives typed, non-null access to the root and six child views of the activity_daily_tasks layout.
 * inflate builds the layout and passes its root to bind. bind looks up btn_back, btn_claim_all,
 * rv_tasks, swipe_refresh_tasks, tv_completed and tv_empty in that order, and only then calls the
 * private constructor. The first id not found ends the lookups with a NullPointerException naming
 * it, and a root that is not a LinearLayout fails at the cast.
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

public final class ActivityDailyTasksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnClaimAll;

  @NonNull
  public final RecyclerView rvTasks;

  /**
   * Bound like any other child view; the binding attaches no refresh listener and does not connect
   * this view to rvTasks.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshTasks;

  @NonNull
  public final TextView tvCompleted;

  @NonNull
  public final TextView tvEmpty;

  private ActivityDailyTasksBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnClaimAll, @NonNull RecyclerView rvTasks,
      @NonNull SwipeRefreshLayout swipeRefreshTasks, @NonNull TextView tvCompleted,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClaimAll = btnClaimAll;
    this.rvTasks = rvTasks;
    this.swipeRefreshTasks = swipeRefreshTasks;
    this.tvCompleted = tvCompleted;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDailyTasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDailyTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root rather than parent. Any
    // attaching is done by the addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_daily_tasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDailyTasksBinding bind(@NonNull View rootView) {
    int id;
    // Each failed check breaks to the error path after this block. With rv_tasks missing, id holds
    // R.id.rv_tasks after two successful lookups, and the message ends in ":id/rv_tasks".
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_claim_all;
      TextView btnClaimAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClaimAll == null) {
        break missingId;
      }

      id = R.id.rv_tasks;
      RecyclerView rvTasks = ViewBindings.findChildViewById(rootView, id);
      if (rvTasks == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_tasks;
      SwipeRefreshLayout swipeRefreshTasks = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshTasks == null) {
        break missingId;
      }

      id = R.id.tv_completed;
      TextView tvCompleted = ViewBindings.findChildViewById(rootView, id);
      if (tvCompleted == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded, so every field is non-null; the cast requires
      // the root to be a LinearLayout.
      return new ActivityDailyTasksBinding((LinearLayout) rootView, btnBack, btnClaimAll, rvTasks,
          swipeRefreshTasks, tvCompleted, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
