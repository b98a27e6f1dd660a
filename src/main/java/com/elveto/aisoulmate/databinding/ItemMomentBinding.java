/*
 * Inflates or wraps the item_moment layout and keeps typed references to its avatar, its image and
 * seven text views, so a caller can fill one moment row without searching the tree again. Both
 * inflate overloads end in bind, which resolves every child id once, in a fixed order, and builds
 * the object through the private constructor. bind can also be used alone on a view that was
 * already inflated from this layout. All references are final, so one instance stays tied to the
 * view tree it was built from.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ItemMomentBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; this is the view passed to bind, not a child
   * found by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircleImageView ivMomentAvatar;

  @NonNull
  public final ImageView ivMomentImage;

  @NonNull
  public final TextView tvMomentAuthor;

  @NonNull
  public final TextView tvMomentCommentPreview;

  @NonNull
  public final TextView tvMomentComments;

  @NonNull
  public final TextView tvMomentContent;

  @NonNull
  public final TextView tvMomentLikeNames;

  @NonNull
  public final TextView tvMomentLikes;

  @NonNull
  public final TextView tvMomentTime;

  /**
   * Private, so bind is the only way to build an instance and every reference stored here has
   * passed a null check.
   */
  private ItemMomentBinding(@NonNull LinearLayout rootView, @NonNull CircleImageView ivMomentAvatar,
      @NonNull ImageView ivMomentImage, @NonNull TextView tvMomentAuthor,
      @NonNull TextView tvMomentCommentPreview, @NonNull TextView tvMomentComments,
      @NonNull TextView tvMomentContent, @NonNull TextView tvMomentLikeNames,
      @NonNull TextView tvMomentLikes, @NonNull TextView tvMomentTime) {
    this.rootView = rootView;
    this.ivMomentAvatar = ivMomentAvatar;
    this.ivMomentImage = ivMomentImage;
    this.tvMomentAuthor = tvMomentAuthor;
    this.tvMomentCommentPreview = tvMomentCommentPreview;
    this.tvMomentComments = tvMomentComments;
    this.tvMomentContent = tvMomentContent;
    this.tvMomentLikeNames = tvMomentLikeNames;
    this.tvMomentLikes = tvMomentLikes;
    this.tvMomentTime = tvMomentTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMomentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so layout attributes on the root are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMomentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so the inflater uses parent only for layout params and
    // returns the inflated root; with true it would return parent, and bind would get the wrong
    // view.
    View root = inflater.inflate(R.layout.item_moment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMomentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // id is overwritten before each lookup, and the return inside the block is reached only when
    // all nine children exist.
    missingId: {
      id = R.id.iv_moment_avatar;
      CircleImageView ivMomentAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMomentAvatar == null) {
        break missingId;
      }

      id = R.id.iv_moment_image;
      ImageView ivMomentImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMomentImage == null) {
        break missingId;
      }

      id = R.id.tv_moment_author;
      TextView tvMomentAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentAuthor == null) {
        break missingId;
      }

      id = R.id.tv_moment_comment_preview;
      TextView tvMomentCommentPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentCommentPreview == null) {
        break missingId;
      }

      id = R.id.tv_moment_comments;
      TextView tvMomentComments = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentComments == null) {
        break missingId;
      }

      id = R.id.tv_moment_content;
      TextView tvMomentContent = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentContent == null) {
        break missingId;
      }

      id = R.id.tv_moment_like_names;
      TextView tvMomentLikeNames = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentLikeNames == null) {
        break missingId;
      }

      id = R.id.tv_moment_likes;
      TextView tvMomentLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentLikes == null) {
        break missingId;
      }

      id = R.id.tv_moment_time;
      TextView tvMomentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMomentTime == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other type throws ClassCastException,
      // and only after every lookup has passed.
      return new ItemMomentBinding((LinearLayout) rootView, ivMomentAvatar, ivMomentImage,
          tvMomentAuthor, tvMomentCommentPreview, tvMomentComments, tvMomentContent,
          tvMomentLikeNames, tvMomentLikes, tvMomentTime);
    }
    // Example: the avatar and the image are found but tv_moment_author is not, so id still equals
    // R.id.tv_moment_author and the message ends with its full resource name in package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
