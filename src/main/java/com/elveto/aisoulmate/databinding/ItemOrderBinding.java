/*
 * Binds the item_order layout, whose root is a LinearLayout, to five text views for one order row:
 * amount, meta, status, time and title. inflate builds the view detached and attaches it only on
 * request, then bind looks up each child once and hands all of them to the private constructor.
 * bind can also be called alone on an existing row view.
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

public final class ItemOrderBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, so callers need no cast to use LinearLayout methods on
   * the row.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvOrderAmount;

  @NonNull
  public final TextView tvOrderMeta;

  @NonNull
  public final TextView tvOrderStatus;

  @NonNull
  public final TextView tvOrderTime;

  @NonNull
  public final TextView tvOrderTitle;

  private ItemOrderBinding(@NonNull LinearLayout rootView, @NonNull TextView tvOrderAmount,
      @NonNull TextView tvOrderMeta, @NonNull TextView tvOrderStatus,
      @NonNull TextView tvOrderTime, @NonNull TextView tvOrderTitle) {
    this.rootView = rootView;
    this.tvOrderAmount = tvOrderAmount;
    this.tvOrderMeta = tvOrderMeta;
    this.tvOrderStatus = tvOrderStatus;
    this.tvOrderTime = tvOrderTime;
    this.tvOrderTitle = tvOrderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; passing false keeps the returned view equal
    // to the inflated root, which is what bind must receive.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // All five views must exist; the search stops at the first absent one, and the later lookups
    // are skipped.
    missingId: {
      id = R.id.tv_order_amount;
      TextView tvOrderAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderAmount == null) {
        break missingId;
      }

      id = R.id.tv_order_meta;
      TextView tvOrderMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderMeta == null) {
        break missingId;
      }

      id = R.id.tv_order_status;
      TextView tvOrderStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderStatus == null) {
        break missingId;
      }

      id = R.id.tv_order_time;
      TextView tvOrderTime = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderTime == null) {
        break missingId;
      }

      id = R.id.tv_order_title;
      TextView tvOrderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's order, amount first and title last, which is
      // alphabetical by id, not the order the views take on screen.
      return new ItemOrderBinding((LinearLayout) rootView, tvOrderAmount, tvOrderMeta, tvOrderStatus,
          tvOrderTime, tvOrderTitle);
    }
    // If tv_order_status is absent, id still equals R.id.tv_order_status at this point, and its
    // resource name is added to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
