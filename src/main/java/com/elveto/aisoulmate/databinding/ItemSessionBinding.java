/*
 * Wraps the item_session layout, a LinearLayout row with a delete control, a circular avatar and
 * four text views: last message, proactive badge, time and title. Both inflate overloads inflate
 * the row without attaching it, add it to parent only when asked, and then call bind. bind
 * searches for the six children in a fixed order and only builds the instance when all of them
 * exist.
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

public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as an ImageView, so the layout may use an ImageView or a subclass such as ImageButton
   * under btn_delete_session.
   */
  @NonNull
  public final ImageView btnDeleteSession;

  @NonNull
  public final CircleImageView ivSessionAvatar;

  @NonNull
  public final TextView tvLastMsg;

  @NonNull
  public final TextView tvProactiveBadge;

  @NonNull
  public final TextView tvSessionTime;

  @NonNull
  public final TextView tvSessionTitle;

  /**
   * Private and only stores its arguments; the lookups and null checks in bind come first.
   */
  private ItemSessionBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDeleteSession,
      @NonNull CircleImageView ivSessionAvatar, @NonNull TextView tvLastMsg,
      @NonNull TextView tvProactiveBadge, @NonNull TextView tvSessionTime,
      @NonNull TextView tvSessionTitle) {
    this.rootView = rootView;
    this.btnDeleteSession = btnDeleteSession;
    this.ivSessionAvatar = ivSessionAvatar;
    this.tvLastMsg = tvLastMsg;
    this.tvProactiveBadge = tvProactiveBadge;
    this.tvSessionTime = tvSessionTime;
    this.tvSessionTitle = tvSessionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated row as the return value even when parent is given; parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.item_session, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which requires parent to be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups start with btn_delete_session and end with tv_session_title; a missing view stops
    // the search there.
    missingId: {
      id = R.id.btn_delete_session;
      ImageView btnDeleteSession = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSession == null) {
        break missingId;
      }

      id = R.id.iv_session_avatar;
      CircleImageView ivSessionAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivSessionAvatar == null) {
        break missingId;
      }

      id = R.id.tv_last_msg;
      TextView tvLastMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMsg == null) {
        break missingId;
      }

      id = R.id.tv_proactive_badge;
      TextView tvProactiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvProactiveBadge == null) {
        break missingId;
      }

      id = R.id.tv_session_time;
      TextView tvSessionTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionTime == null) {
        break missingId;
      }

      id = R.id.tv_session_title;
      TextView tvSessionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionTitle == null) {
        break missingId;
      }

      // The cast needs the view given to bind to be a LinearLayout, because the root field and
      // getRoot are typed that way.
      return new ItemSessionBinding((LinearLayout) rootView, btnDeleteSession, ivSessionAvatar,
          tvLastMsg, tvProactiveBadge, tvSessionTime, tvSessionTitle);
    }
    // Example: if only tv_proactive_badge is missing, the first three lookups pass, id stays
    // R.id.tv_proactive_badge, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
