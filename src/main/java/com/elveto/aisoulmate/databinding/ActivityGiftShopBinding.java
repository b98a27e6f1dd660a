/*
 * Gives typed access to the gift-shop layout: the back and history buttons, the gift list, its
 * swipe-refresh container, and the title, subtitle, summary, points and empty-state texts. A
 * caller either inflates through one of the two inflate overloads or passes an existing root to
 * bind. Both paths finish in bind, which is the only caller of the private constructor. Every
 * field is final and set once there, so after a successful bind each reference is non-null.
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

public final class ActivityGiftShopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnGiftHistory;

  @NonNull
  public final RecyclerView rvGifts;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshGiftShop;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvGiftShopSubtitle;

  @NonNull
  public final TextView tvGiftShopTitle;

  @NonNull
  public final TextView tvGiftSummary;

  @NonNull
  public final TextView tvMyPoints;

  private ActivityGiftShopBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnGiftHistory, @NonNull RecyclerView rvGifts,
      @NonNull SwipeRefreshLayout swipeRefreshGiftShop, @NonNull TextView tvEmpty,
      @NonNull TextView tvGiftShopSubtitle, @NonNull TextView tvGiftShopTitle,
      @NonNull TextView tvGiftSummary, @NonNull TextView tvMyPoints) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGiftHistory = btnGiftHistory;
    this.rvGifts = rvGifts;
    this.swipeRefreshGiftShop = swipeRefreshGiftShop;
    this.tvEmpty = tvEmpty;
    this.tvGiftShopSubtitle = tvGiftShopSubtitle;
    this.tvGiftShopTitle = tvGiftShopTitle;
    this.tvGiftSummary = tvGiftSummary;
    this.tvMyPoints = tvMyPoints;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching, so the root gets no layout params
   * derived from a parent.
   */
  @NonNull
  public static ActivityGiftShopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGiftShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is never passed to the inflater. Attaching is done by hand below, so bind
    // always receives the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.activity_gift_shop, parent, false);
    // A null parent with attachToParent true throws here on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGiftShopBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Each failed lookup breaks to the code after this block, with id still set to that lookup's
    // resource id.
    missingId: {
      id = R.id.btn_back;
      // The lookup result is cast to the declared type on assignment. A view with this id but of
      // another class therefore throws ClassCastException instead of breaking out.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_gift_history;
      TextView btnGiftHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnGiftHistory == null) {
        break missingId;
      }

      id = R.id.rv_gifts;
      RecyclerView rvGifts = ViewBindings.findChildViewById(rootView, id);
      if (rvGifts == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_gift_shop;
      SwipeRefreshLayout swipeRefreshGiftShop = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshGiftShop == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_gift_shop_subtitle;
      TextView tvGiftShopSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftShopSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_gift_shop_title;
      TextView tvGiftShopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftShopTitle == null) {
        break missingId;
      }

      id = R.id.tv_gift_summary;
      TextView tvGiftSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvGiftSummary == null) {
        break missingId;
      }

      id = R.id.tv_my_points;
      TextView tvMyPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvMyPoints == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The root itself must be a LinearLayout, or
      // this cast throws.
      return new ActivityGiftShopBinding((LinearLayout) rootView, btnBack, btnGiftHistory, rvGifts,
          swipeRefreshGiftShop, tvEmpty, tvGiftShopSubtitle, tvGiftShopTitle, tvGiftSummary,
          tvMyPoints);
    }
    // Lookups run in alphabetical id order, so when several children are missing only the first is
    // named; for example, btn_gift_history is reported before tv_my_points.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
