/*
 * Holds typed references to the back button, list, swipe-refresh container and empty-state text of
 * the gift-history layout. Both inflate overloads end in bind, which finds every required child
 * and only then calls the private constructor, so no instance exists with a missing view.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityGiftHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final RecyclerView rvGiftHistory;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshGiftHistory;

  @NonNull
  public final TextView tvEmpty;

  private ActivityGiftHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull RecyclerView rvGiftHistory, @NonNull SwipeRefreshLayout swipeRefreshGiftHistory,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.rvGiftHistory = rvGiftHistory;
    this.swipeRefreshGiftHistory = swipeRefreshGiftHistory;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGiftHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent to true needs a non-null parent, since addView is called on that
   * parent.
   */
  @NonNull
  public static ActivityGiftHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches afterwards, so the returned root is the layout's own
    // top view. Passing parent still lets the inflater derive fitting layout params.
    View root = inflater.inflate(R.layout.activity_gift_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGiftHistoryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Breaking out of this labeled block skips the return and leaves id naming the child that was
    // not found.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.rv_gift_history;
      RecyclerView rvGiftHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvGiftHistory == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_gift_history;
      SwipeRefreshLayout swipeRefreshGiftHistory = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshGiftHistory == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Casts the root to LinearLayout, so calling bind on a view of another type throws
      // ClassCastException.
      return new ActivityGiftHistoryBinding((LinearLayout) rootView, btnBack, rvGiftHistory,
          swipeRefreshGiftHistory, tvEmpty);
    }
    // If btn_back is found but rv_gift_history is not, id still holds R.id.rv_gift_history, and
    // the message ends with a name like id/rv_gift_history.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
