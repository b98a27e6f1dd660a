/*
 * Binds the fragment_discover layout to typed references: twelve child views below a LinearLayout
 * root, including an EditText, a RecyclerView, a SwipeRefreshLayout and a LinearLayout container.
 * The inflate overloads build the tree and route it through bind. bind checks each view in
 * declaration order, and either builds the instance through the private constructor or throws for
 * the first view it cannot find. Once built, the fields are final and point into that one tree.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class FragmentDiscoverBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, whose narrowed return type saves callers a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnGenderFemale;

  @NonNull
  public final TextView btnGenderMale;

  @NonNull
  public final TextView btnGenderSecret;

  @NonNull
  public final EditText etDiscoverSearch;

  @NonNull
  public final LinearLayout genderFilterBar;

  @NonNull
  public final RecyclerView rvDiscoverList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshDiscover;

  @NonNull
  public final TextView tabGiftRank;

  @NonNull
  public final TextView tabSystem;

  @NonNull
  public final TextView tabUserShare;

  @NonNull
  public final TextView tvDiscoverEmpty;

  @NonNull
  public final TextView tvDiscoverSummary;

  /**
   * Private, so the only way to obtain an instance is through bind, which rules out null
   * arguments.
   */
  private FragmentDiscoverBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnGenderFemale, @NonNull TextView btnGenderMale,
      @NonNull TextView btnGenderSecret, @NonNull EditText etDiscoverSearch,
      @NonNull LinearLayout genderFilterBar, @NonNull RecyclerView rvDiscoverList,
      @NonNull SwipeRefreshLayout swipeRefreshDiscover, @NonNull TextView tabGiftRank,
      @NonNull TextView tabSystem, @NonNull TextView tabUserShare, @NonNull TextView tvDiscoverEmpty,
      @NonNull TextView tvDiscoverSummary) {
    this.rootView = rootView;
    this.btnGenderFemale = btnGenderFemale;
    this.btnGenderMale = btnGenderMale;
    this.btnGenderSecret = btnGenderSecret;
    this.etDiscoverSearch = etDiscoverSearch;
    this.genderFilterBar = genderFilterBar;
    this.rvDiscoverList = rvDiscoverList;
    this.swipeRefreshDiscover = swipeRefreshDiscover;
    this.tabGiftRank = tabGiftRank;
    this.tabSystem = tabSystem;
    this.tabUserShare = tabUserShare;
    this.tvDiscoverEmpty = tvDiscoverEmpty;
    this.tvDiscoverSummary = tvDiscoverSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated without a parent and not attached, so it has no parent-specific layout
   * parameters until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the attach step calls
   * parent.addView.
   */
  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's root itself, which bind requires;
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block runs twelve lookups in the same order as the fields; any null result breaks out
    // with id naming that view.
    missingId: {
      id = R.id.btn_gender_female;
      TextView btnGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (btnGenderFemale == null) {
        break missingId;
      }

      id = R.id.btn_gender_male;
      TextView btnGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (btnGenderMale == null) {
        break missingId;
      }

      id = R.id.btn_gender_secret;
      TextView btnGenderSecret = ViewBindings.findChildViewById(rootView, id);
      if (btnGenderSecret == null) {
        break missingId;
      }

      id = R.id.et_discover_search;
      // The generic lookup casts its result to EditText at this assignment, so a different view
      // type under this ID would throw ClassCastException here.
      EditText etDiscoverSearch = ViewBindings.findChildViewById(rootView, id);
      if (etDiscoverSearch == null) {
        break missingId;
      }

      id = R.id.gender_filter_bar;
      LinearLayout genderFilterBar = ViewBindings.findChildViewById(rootView, id);
      if (genderFilterBar == null) {
        break missingId;
      }

      id = R.id.rv_discover_list;
      RecyclerView rvDiscoverList = ViewBindings.findChildViewById(rootView, id);
      if (rvDiscoverList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_discover;
      SwipeRefreshLayout swipeRefreshDiscover = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshDiscover == null) {
        break missingId;
      }

      id = R.id.tab_gift_rank;
      TextView tabGiftRank = ViewBindings.findChildViewById(rootView, id);
      if (tabGiftRank == null) {
        break missingId;
      }

      id = R.id.tab_system;
      TextView tabSystem = ViewBindings.findChildViewById(rootView, id);
      if (tabSystem == null) {
        break missingId;
      }

      id = R.id.tab_user_share;
      TextView tabUserShare = ViewBindings.findChildViewById(rootView, id);
      if (tabUserShare == null) {
        break missingId;
      }

      id = R.id.tv_discover_empty;
      TextView tvDiscoverEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscoverEmpty == null) {
        break missingId;
      }

      id = R.id.tv_discover_summary;
      TextView tvDiscoverSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscoverSummary == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FragmentDiscoverBinding((LinearLayout) rootView, btnGenderFemale, btnGenderMale,
          btnGenderSecret, etDiscoverSearch, genderFilterBar, rvDiscoverList, swipeRefreshDiscover,
          tabGiftRank, tabSystem, tabUserShare, tvDiscoverEmpty, tvDiscoverSummary);
    }
    // Reached only by a break; getResourceName turns, for example, a missing tab_system into
    // com.elveto.aisoulmate:id/tab_system.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException; views after the first missing one are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
