/*
 * Binds the activity_user_profile layout. bind looks up eleven child views below a LinearLayout
 * root and passes them to the private constructor; the inflate overloads create the tree first and
 * then call bind. Callers use the public final fields for direct access and getRoot for the
 * container to install. Besides standard widgets, the layout includes a RecyclerView and a
 * CircleImageView from the circleimageview library.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActivityUserProfileBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, whose return type is narrowed to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final RecyclerView rvIntimacy;

  @NonNull
  public final TextView tvAchievements;

  @NonNull
  public final TextView tvBio;

  @NonNull
  public final TextView tvEmptyIntimacy;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvRank;

  @NonNull
  public final TextView tvUserTitle;

  @NonNull
  public final TextView tvVipBadge;

  private ActivityUserProfileBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull CircleImageView ivAvatar, @NonNull RecyclerView rvIntimacy,
      @NonNull TextView tvAchievements, @NonNull TextView tvBio, @NonNull TextView tvEmptyIntimacy,
      @NonNull TextView tvGender, @NonNull TextView tvNickname, @NonNull TextView tvRank,
      @NonNull TextView tvUserTitle, @NonNull TextView tvVipBadge) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivAvatar = ivAvatar;
    this.rvIntimacy = rvIntimacy;
    this.tvAchievements = tvAchievements;
    this.tvBio = tvBio;
    this.tvEmptyIntimacy = tvEmptyIntimacy;
    this.tvGender = tvGender;
    this.tvNickname = tvNickname;
    this.tvRank = tvRank;
    this.tvUserTitle = tvUserTitle;
    this.tvVipBadge = tvVipBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the caller is responsible for placing the
    // returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root; when
    // attachToParent is requested, the view is added by hand on the next line, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks to the code after this block, carrying the failing ID in id;
    // reaching the end of the block without a break means all eleven views were found.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      // findChildViewById is generic, so the result is cast to CircleImageView at this assignment.
      // A view with this ID but of another type would throw ClassCastException here instead of
      // reaching the missing-ID message.
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rv_intimacy;
      RecyclerView rvIntimacy = ViewBindings.findChildViewById(rootView, id);
      if (rvIntimacy == null) {
        break missingId;
      }

      id = R.id.tv_achievements;
      TextView tvAchievements = ViewBindings.findChildViewById(rootView, id);
      if (tvAchievements == null) {
        break missingId;
      }

      id = R.id.tv_bio;
      TextView tvBio = ViewBindings.findChildViewById(rootView, id);
      if (tvBio == null) {
        break missingId;
      }

      id = R.id.tv_empty_intimacy;
      TextView tvEmptyIntimacy = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyIntimacy == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_rank;
      TextView tvRank = ViewBindings.findChildViewById(rootView, id);
      if (tvRank == null) {
        break missingId;
      }

      id = R.id.tv_user_title;
      TextView tvUserTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTitle == null) {
        break missingId;
      }

      id = R.id.tv_vip_badge;
      TextView tvVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVipBadge == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new ActivityUserProfileBinding((LinearLayout) rootView, btnBack, ivAvatar, rvIntimacy,
          tvAchievements, tvBio, tvEmptyIntimacy, tvGender, tvNickname, tvRank, tvUserTitle,
          tvVipBadge);
    }
    // For example, if tv_bio is absent, the message names com.elveto.aisoulmate:id/tv_bio; any
    // views checked after it are not examined.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
