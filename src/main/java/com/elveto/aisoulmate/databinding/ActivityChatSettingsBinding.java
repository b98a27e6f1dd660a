/*
 * Binds the views of the activity_chat_settings layout to typed fields, with a LinearLayout root
 * returned by getRoot. inflate inflates the layout and calls bind, which looks up the five child
 * views in a fixed order. The binding is built only if all five are found; otherwise a
 * NullPointerException names the first ID that is missing.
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

public final class ActivityChatSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnCustomBg;

  @NonNull
  public final RecyclerView rvBackgrounds;

  @NonNull
  public final RecyclerView rvBubbles;

  @NonNull
  public final LinearLayout vipNotice;

  /**
   * Reached only from bind, after all five lookups have succeeded.
   */
  private ActivityChatSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnCustomBg, @NonNull RecyclerView rvBackgrounds,
      @NonNull RecyclerView rvBubbles, @NonNull LinearLayout vipNotice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCustomBg = btnCustomBg;
    this.rvBackgrounds = rvBackgrounds;
    this.rvBubbles = rvBubbles;
    this.vipNotice = vipNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the chat binding, the parent only supplies layout parameters, and the root is added by
    // hand when attachToParent is true; that case needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_chat_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, so if both rv_backgrounds and vip_notice are missing, the error
    // names rv_backgrounds.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_custom_bg;
      TextView btnCustomBg = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomBg == null) {
        break missingId;
      }

      id = R.id.rv_backgrounds;
      RecyclerView rvBackgrounds = ViewBindings.findChildViewById(rootView, id);
      if (rvBackgrounds == null) {
        break missingId;
      }

      id = R.id.rv_bubbles;
      RecyclerView rvBubbles = ViewBindings.findChildViewById(rootView, id);
      if (rvBubbles == null) {
        break missingId;
      }

      id = R.id.vip_notice;
      LinearLayout vipNotice = ViewBindings.findChildViewById(rootView, id);
      if (vipNotice == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even after every
      // child was found.
      return new ActivityChatSettingsBinding((LinearLayout) rootView, btnBack, btnCustomBg,
          rvBackgrounds, rvBubbles, vipNotice);
    }
    // id still holds the failed lookup's ID, for example R.id.btn_custom_bg, which is reported by
    // its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
