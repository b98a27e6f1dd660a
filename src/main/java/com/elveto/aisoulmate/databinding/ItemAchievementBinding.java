/*
 * Gives typed access to the four text views of one achievement item, whose root is a LinearLayout.
 * inflate builds R.layout.item_achievement and passes the root to bind. bind looks up each child
 * by id in a fixed order and builds the binding only when every one is found; a miss ends in an
 * exception naming the first absent id. bind can also be used alone on an item view that already
 * exists.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ItemAchievementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAchIcon;

  @NonNull
  public final TextView tvAchName;

  @NonNull
  public final TextView tvAchReward;

  @NonNull
  public final TextView tvAchStatus;

  private ItemAchievementBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAchIcon,
      @NonNull TextView tvAchName, @NonNull TextView tvAchReward, @NonNull TextView tvAchStatus) {
    this.rootView = rootView;
    this.tvAchIcon = tvAchIcon;
    this.tvAchName = tvAchName;
    this.tvAchReward = tvAchReward;
    this.tvAchStatus = tvAchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAchievementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAchievementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater, so the result is always the item root;
    // the parent only shapes its layout params.
    View root = inflater.inflate(R.layout.item_achievement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAchievementBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup so the error below reports the one that failed.
      id = R.id.tv_ach_icon;
      TextView tvAchIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvAchIcon == null) {
        break missingId;
      }

      id = R.id.tv_ach_name;
      TextView tvAchName = ViewBindings.findChildViewById(rootView, id);
      if (tvAchName == null) {
        break missingId;
      }

      id = R.id.tv_ach_reward;
      TextView tvAchReward = ViewBindings.findChildViewById(rootView, id);
      if (tvAchReward == null) {
        break missingId;
      }

      id = R.id.tv_ach_status;
      TextView tvAchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAchStatus == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemAchievementBinding((LinearLayout) rootView, tvAchIcon, tvAchName, tvAchReward,
          tvAchStatus);
    }
    // Reported as, e.g., "com.elveto.aisoulmate:id/tv_ach_reward".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
