/*
 * Binds one character item: a round avatar image, a container for tags and three text fields, all
 * under a LinearLayout root. Both inflate methods route through bind, which finds each child of
 * R.layout.item_character by id. bind stops at the first child that is absent and only then calls
 * the private constructor. llTags is bound as a LinearLayout, so its children can be managed
 * through that type.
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

public final class ItemCharacterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * CircleImageView comes from the de.hdodenhof library; the assignment in bind casts to it, so a
   * plain ImageView under iv_avatar throws ClassCastException.
   */
  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final LinearLayout llTags;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvGreeting;

  @NonNull
  public final TextView tvName;

  private ItemCharacterBinding(@NonNull LinearLayout rootView, @NonNull CircleImageView ivAvatar,
      @NonNull LinearLayout llTags, @NonNull TextView tvGender, @NonNull TextView tvGreeting,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.llTags = llTags;
    this.tvGender = tvGender;
    this.tvGreeting = tvGreeting;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment: the root gets no container layout params until a caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // First in the lookup order, so a layout missing both the avatar and a text view reports
      // iv_avatar.
      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ll_tags;
      LinearLayout llTags = ViewBindings.findChildViewById(rootView, id);
      if (llTags == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_greeting;
      TextView tvGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvGreeting == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Every lookup has succeeded by this point; the root is cast to LinearLayout so getRoot can
      // return that type.
      return new ItemCharacterBinding((LinearLayout) rootView, ivAvatar, llTags, tvGender,
          tvGreeting, tvName);
    }
    // The message uses the resource name, e.g. "com.elveto.aisoulmate:id/ll_tags".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
