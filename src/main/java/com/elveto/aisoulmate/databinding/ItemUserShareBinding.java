/*
 * Binds the item_user_share layout, a LinearLayout row with a circular role avatar and eight text
 * views: comments, gift, likes, role description, role meta, role name, sharer and a VIP badge.
 * inflate creates the row, optionally adds it to a parent, and hands it to bind. bind resolves
 * each child once, in field order, and builds the instance through the private constructor. The
 * same bind works on a row view that was inflated elsewhere, as long as it carries all nine ids.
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

import de.hdodenhof.circleimageview.CircleImageView;

public final class ItemUserShareBinding implements ViewBinding {
  /**
   * The LinearLayout passed to bind, exposed through getRoot so callers can add the row to a list
   * or set its listeners.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Must be CircleImageView or a subclass in the layout, since bind assigns the looked-up view to
   * this type.
   */
  @NonNull
  public final CircleImageView ivRoleAvatar;

  @NonNull
  public final TextView tvComments;

  @NonNull
  public final TextView tvGift;

  @NonNull
  public final TextView tvLikes;

  @NonNull
  public final TextView tvRoleDesc;

  @NonNull
  public final TextView tvRoleMeta;

  @NonNull
  public final TextView tvRoleName;

  @NonNull
  public final TextView tvSharer;

  @NonNull
  public final TextView tvVipBadge;

  /**
   * Private, so every instance comes from bind with all nine children already found and non-null.
   */
  private ItemUserShareBinding(@NonNull LinearLayout rootView,
      @NonNull CircleImageView ivRoleAvatar, @NonNull TextView tvComments, @NonNull TextView tvGift,
      @NonNull TextView tvLikes, @NonNull TextView tvRoleDesc, @NonNull TextView tvRoleMeta,
      @NonNull TextView tvRoleName, @NonNull TextView tvSharer, @NonNull TextView tvVipBadge) {
    this.rootView = rootView;
    this.ivRoleAvatar = ivRoleAvatar;
    this.tvComments = tvComments;
    this.tvGift = tvGift;
    this.tvLikes = tvLikes;
    this.tvRoleDesc = tvRoleDesc;
    this.tvRoleMeta = tvRoleMeta;
    this.tvRoleName = tvRoleName;
    this.tvSharer = tvSharer;
    this.tvVipBadge = tvVipBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the row without a parent, so layout params from its root attributes are not applied
    // until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated row, not parent, comes back; addView below does the
    // attaching, and bind always gets the row.
    View root = inflater.inflate(R.layout.item_user_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserShareBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Nine lookups run in a fixed order, and each assigns id first so a failure leaves the right
    // id behind.
    missingId: {
      id = R.id.iv_role_avatar;
      CircleImageView ivRoleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivRoleAvatar == null) {
        break missingId;
      }

      id = R.id.tv_comments;
      TextView tvComments = ViewBindings.findChildViewById(rootView, id);
      if (tvComments == null) {
        break missingId;
      }

      id = R.id.tv_gift;
      TextView tvGift = ViewBindings.findChildViewById(rootView, id);
      if (tvGift == null) {
        break missingId;
      }

      id = R.id.tv_likes;
      TextView tvLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvLikes == null) {
        break missingId;
      }

      id = R.id.tv_role_desc;
      TextView tvRoleDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleDesc == null) {
        break missingId;
      }

      id = R.id.tv_role_meta;
      TextView tvRoleMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleMeta == null) {
        break missingId;
      }

      id = R.id.tv_role_name;
      TextView tvRoleName = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleName == null) {
        break missingId;
      }

      id = R.id.tv_sharer;
      TextView tvSharer = ViewBindings.findChildViewById(rootView, id);
      if (tvSharer == null) {
        break missingId;
      }

      id = R.id.tv_vip_badge;
      TextView tvVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVipBadge == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; a row with a different root type throws
      // ClassCastException after all children were found.
      return new ItemUserShareBinding((LinearLayout) rootView, ivRoleAvatar, tvComments, tvGift,
          tvLikes, tvRoleDesc, tvRoleMeta, tvRoleName, tvSharer, tvVipBadge);
    }
    // Only the first missing id is reported, so a layout without both tv_gift and tv_sharer names
    // only tv_gift, because it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
