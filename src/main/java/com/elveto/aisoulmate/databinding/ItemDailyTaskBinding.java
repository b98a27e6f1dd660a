/*
 * Binds a daily task item: a progress bar and four text views inside a LinearLayout root. inflate
 * creates R.layout.item_daily_task without letting the inflater attach it, adds it to the parent
 * itself when requested, and then calls bind. bind finds each child by id in a fixed order and
 * throws NullPointerException naming the first missing one, so a returned binding always holds all
 * five views.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ItemDailyTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ProgressBar, so callers can set its progress directly; the cast in bind fails if the view
   * under progress_task is of another type.
   */
  @NonNull
  public final ProgressBar progressTask;

  @NonNull
  public final TextView tvTaskAction;

  @NonNull
  public final TextView tvTaskProgress;

  @NonNull
  public final TextView tvTaskReward;

  @NonNull
  public final TextView tvTaskTitle;

  private ItemDailyTaskBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressTask, @NonNull TextView tvTaskAction,
      @NonNull TextView tvTaskProgress, @NonNull TextView tvTaskReward,
      @NonNull TextView tvTaskTitle) {
    this.rootView = rootView;
    this.progressTask = progressTask;
    this.tvTaskAction = tvTaskAction;
    this.tvTaskProgress = tvTaskProgress;
    this.tvTaskReward = tvTaskReward;
    this.tvTaskTitle = tvTaskTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDailyTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDailyTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the item root, and passing parent lets its layout
    // attributes become LayoutParams for that container.
    View root = inflater.inflate(R.layout.item_daily_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDailyTaskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so a layout missing both the bar and a text view reports progress_task.
      id = R.id.progress_task;
      ProgressBar progressTask = ViewBindings.findChildViewById(rootView, id);
      if (progressTask == null) {
        break missingId;
      }

      id = R.id.tv_task_action;
      TextView tvTaskAction = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskAction == null) {
        break missingId;
      }

      id = R.id.tv_task_progress;
      TextView tvTaskProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskProgress == null) {
        break missingId;
      }

      id = R.id.tv_task_reward;
      TextView tvTaskReward = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskReward == null) {
        break missingId;
      }

      id = R.id.tv_task_title;
      TextView tvTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTaskTitle == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order; swapping two TextViews would
      // still compile but would bind them to the wrong ids.
      return new ItemDailyTaskBinding((LinearLayout) rootView, progressTask, tvTaskAction,
          tvTaskProgress, tvTaskReward, tvTaskTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception ends bind, so no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
