/*
 * Binds the views of a background preview item: a plain View for the preview area and two text
 * views, all inside a LinearLayout root. inflate builds R.layout.item_bg_preview and hands the
 * root to bind. bind looks up each required child by id and stops at the first one it cannot find.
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

public final class ItemBgPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Kept as a plain View, so callers get no widget-specific methods on it without a cast of their
   * own.
   */
  @NonNull
  public final View bgPreview;

  @NonNull
  public final TextView tvBgName;

  @NonNull
  public final TextView tvBgVip;

  private ItemBgPreviewBinding(@NonNull LinearLayout rootView, @NonNull View bgPreview,
      @NonNull TextView tvBgName, @NonNull TextView tvBgVip) {
    this.rootView = rootView;
    this.bgPreview = bgPreview;
    this.tvBgName = tvBgName;
    this.tvBgVip = tvBgVip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBgPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBgPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bg_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBgPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bg_preview;
      // Typed as View, so any view type under bg_preview passes; only its absence makes bind fail.
      View bgPreview = ViewBindings.findChildViewById(rootView, id);
      if (bgPreview == null) {
        break missingId;
      }

      id = R.id.tv_bg_name;
      TextView tvBgName = ViewBindings.findChildViewById(rootView, id);
      if (tvBgName == null) {
        break missingId;
      }

      id = R.id.tv_bg_vip;
      TextView tvBgVip = ViewBindings.findChildViewById(rootView, id);
      if (tvBgVip == null) {
        break missingId;
      }

      return new ItemBgPreviewBinding((LinearLayout) rootView, bgPreview, tvBgName, tvBgVip);
    }
    // Holds the id of the first missing child, because id was set just before the lookup that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
