/*
 * Binds a bubble preview item whose LinearLayout root holds three text views, one of them the
 * preview itself. inflate creates R.layout.item_bubble_preview, optionally adds it to the parent,
 * and calls bind. bind resolves each child by id in declaration order and throws on the first
 * missing one.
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

public final class ItemBubblePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The preview is itself a TextView, unlike the plain View used for background previews; a
   * non-TextView under bubble_preview fails with ClassCastException at the assignment in bind.
   */
  @NonNull
  public final TextView bubblePreview;

  @NonNull
  public final TextView tvBubbleName;

  @NonNull
  public final TextView tvBubbleVip;

  private ItemBubblePreviewBinding(@NonNull LinearLayout rootView, @NonNull TextView bubblePreview,
      @NonNull TextView tvBubbleName, @NonNull TextView tvBubbleVip) {
    this.rootView = rootView;
    this.bubblePreview = bubblePreview;
    this.tvBubbleName = tvBubbleName;
    this.tvBubbleVip = tvBubbleVip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBubblePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBubblePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bubble_preview, parent, false);
    // Added by hand only when asked, and parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBubblePreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bubble_preview;
      TextView bubblePreview = ViewBindings.findChildViewById(rootView, id);
      if (bubblePreview == null) {
        break missingId;
      }

      id = R.id.tv_bubble_name;
      TextView tvBubbleName = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleName == null) {
        break missingId;
      }

      id = R.id.tv_bubble_vip;
      TextView tvBubbleVip = ViewBindings.findChildViewById(rootView, id);
      if (tvBubbleVip == null) {
        break missingId;
      }

      // Reached only after all three lookups returned views, so no field of the result is null.
      return new ItemBubblePreviewBinding((LinearLayout) rootView, bubblePreview, tvBubbleName,
          tvBubbleVip);
    }
    // The root's Resources turn the failing integer id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
