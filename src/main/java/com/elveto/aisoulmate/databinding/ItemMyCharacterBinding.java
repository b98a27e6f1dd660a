/*
 * Gives typed access to the views of the item_my_character layout, whose root is a CardView: a
 * background preview container and its image, an avatar, chat, edit and delete controls, and six
 * text fields. Instances come only from bind, which both inflate overloads call on the freshly
 * inflated root; a caller holding a recycled view can call bind directly instead. bind resolves
 * the twelve children in one fixed pass and fails on the first id it cannot find, so a layout edit
 * that drops or renames one of these ids breaks every caller at bind time, not when the field is
 * used.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ItemMyCharacterBinding implements ViewBinding {
  /**
   * The CardView itself, returned by getRoot; it is never looked up by id, so it needs no id in
   * the layout.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout backgroundPreviewContainer;

  /**
   * Looked up as a TextView, so the layout may declare a TextView or any subclass of it, such as a
   * Button, under this id.
   */
  @NonNull
  public final TextView btnChat;

  /**
   * Both edit and delete controls must be ImageButton or a subclass; a plain ImageView under
   * either id fails at the cast in bind.
   */
  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final ImageView ivBackgroundPreview;

  @NonNull
  public final ImageView ivCharAvatar;

  @NonNull
  public final TextView tvBackgroundBadge;

  @NonNull
  public final TextView tvCharGreeting;

  @NonNull
  public final TextView tvCharName;

  @NonNull
  public final TextView tvImmersionStatus;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvVisibility;

  /**
   * Private constructor that only stores the references; it is reached solely from bind, after all
   * twelve lookups have succeeded.
   */
  private ItemMyCharacterBinding(@NonNull CardView rootView,
      @NonNull FrameLayout backgroundPreviewContainer, @NonNull TextView btnChat,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnEdit,
      @NonNull ImageView ivBackgroundPreview, @NonNull ImageView ivCharAvatar,
      @NonNull TextView tvBackgroundBadge, @NonNull TextView tvCharGreeting,
      @NonNull TextView tvCharName, @NonNull TextView tvImmersionStatus, @NonNull TextView tvTags,
      @NonNull TextView tvVisibility) {
    this.rootView = rootView;
    this.backgroundPreviewContainer = backgroundPreviewContainer;
    this.btnChat = btnChat;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.ivBackgroundPreview = ivBackgroundPreview;
    this.ivCharAvatar = ivCharAvatar;
    this.tvBackgroundBadge = tvBackgroundBadge;
    this.tvCharGreeting = tvCharGreeting;
    this.tvCharName = tvCharName;
    this.tvImmersionStatus = tvImmersionStatus;
    this.tvTags = tvTags;
    this.tvVisibility = tvVisibility;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_width and layout_height cannot be turned into layout
    // params, and the view is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the inflated CardView, not parent, is returned and handed
    // to bind; attaching, when wanted, is done by addView just below.
    View root = inflater.inflate(R.layout.item_my_character, parent, false);
    // A true flag needs a non-null parent; the view is added as parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyCharacterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in field order, from background_preview_container to tv_visibility, and each
    // found view is held in a local until the constructor call.
    missingId: {
      id = R.id.background_preview_container;
      FrameLayout backgroundPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreviewContainer == null) {
        break missingId;
      }

      id = R.id.btn_chat;
      TextView btnChat = ViewBindings.findChildViewById(rootView, id);
      if (btnChat == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.iv_background_preview;
      ImageView ivBackgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivBackgroundPreview == null) {
        break missingId;
      }

      id = R.id.iv_char_avatar;
      ImageView ivCharAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCharAvatar == null) {
        break missingId;
      }

      id = R.id.tv_background_badge;
      TextView tvBackgroundBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundBadge == null) {
        break missingId;
      }

      id = R.id.tv_char_greeting;
      TextView tvCharGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvCharGreeting == null) {
        break missingId;
      }

      id = R.id.tv_char_name;
      TextView tvCharName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharName == null) {
        break missingId;
      }

      id = R.id.tv_immersion_status;
      TextView tvImmersionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvImmersionStatus == null) {
        break missingId;
      }

      id = R.id.tv_tags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      id = R.id.tv_visibility;
      TextView tvVisibility = ViewBindings.findChildViewById(rootView, id);
      if (tvVisibility == null) {
        break missingId;
      }

      // The cast requires the view given to bind to be a CardView; any other type throws
      // ClassCastException even though every child was found.
      return new ItemMyCharacterBinding((CardView) rootView, backgroundPreviewContainer, btnChat,
          btnDelete, btnEdit, ivBackgroundPreview, ivCharAvatar, tvBackgroundBadge,
          tvCharGreeting, tvCharName, tvImmersionStatus, tvTags, tvVisibility);
    }
    // getResourceName turns the int id into a readable name, so the message names the view the
    // layout is missing instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
