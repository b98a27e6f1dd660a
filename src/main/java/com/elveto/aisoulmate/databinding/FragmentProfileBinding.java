/*
 * Holds typed references to the views of the profile screen layout, so callers reach them without
 * repeated lookups. The two inflate methods build R.layout.fragment_profile and pass the new root
 * to bind. bind finds each required child by id and hands them all to the private constructor, and
 * it can also be called alone on a view inflated elsewhere. The layout's root is itself a
 * SwipeRefreshLayout, so getRoot and swipeProfile return the same object. All fields are final and
 * set once, so a binding keeps pointing at the views it was built with.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind fills it with the very view it was given, cast to
   * SwipeRefreshLayout.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView btnEditProfile;

  @NonNull
  public final TextView btnLogout;

  /**
   * Found with the same generic lookup as the others; the declared type CircleImageView decides
   * the cast in bind, so a view of another type under iv_profile_avatar throws ClassCastException
   * there.
   */
  @NonNull
  public final CircleImageView ivProfileAvatar;

  @NonNull
  public final LinearLayout menuDailyInvite;

  @NonNull
  public final LinearLayout menuDailyMoments;

  @NonNull
  public final LinearLayout menuDailyTasks;

  @NonNull
  public final LinearLayout menuGiftHistory;

  @NonNull
  public final LinearLayout menuGiftShop;

  @NonNull
  public final LinearLayout menuOrders;

  @NonNull
  public final LinearLayout menuRecharge;

  @NonNull
  public final LinearLayout menuSettings;

  @NonNull
  public final LinearLayout menuSignIn;

  @NonNull
  public final LinearLayout sectionProfileStats;

  @NonNull
  public final LinearLayout statAchievements;

  @NonNull
  public final LinearLayout statCharacters;

  @NonNull
  public final LinearLayout statPoints;

  /**
   * Not looked up by id: bind casts the root view itself to fill it, so it always equals rootView.
   */
  @NonNull
  public final SwipeRefreshLayout swipeProfile;

  @NonNull
  public final TextView tvAchievementCount;

  @NonNull
  public final TextView tvBio;

  @NonNull
  public final TextView tvCustomCount;

  @NonNull
  public final TextView tvGender;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvUserTitle;

  @NonNull
  public final TextView tvVipBadge;

  private FragmentProfileBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull TextView btnEditProfile, @NonNull TextView btnLogout,
      @NonNull CircleImageView ivProfileAvatar, @NonNull LinearLayout menuDailyInvite,
      @NonNull LinearLayout menuDailyMoments, @NonNull LinearLayout menuDailyTasks,
      @NonNull LinearLayout menuGiftHistory, @NonNull LinearLayout menuGiftShop,
      @NonNull LinearLayout menuOrders, @NonNull LinearLayout menuRecharge,
      @NonNull LinearLayout menuSettings, @NonNull LinearLayout menuSignIn,
      @NonNull LinearLayout sectionProfileStats, @NonNull LinearLayout statAchievements,
      @NonNull LinearLayout statCharacters, @NonNull LinearLayout statPoints,
      @NonNull SwipeRefreshLayout swipeProfile, @NonNull TextView tvAchievementCount,
      @NonNull TextView tvBio, @NonNull TextView tvCustomCount, @NonNull TextView tvGender,
      @NonNull TextView tvNickname, @NonNull TextView tvPoints, @NonNull TextView tvUserTitle,
      @NonNull TextView tvVipBadge) {
    this.rootView = rootView;
    this.btnEditProfile = btnEditProfile;
    this.btnLogout = btnLogout;
    this.ivProfileAvatar = ivProfileAvatar;
    this.menuDailyInvite = menuDailyInvite;
    this.menuDailyMoments = menuDailyMoments;
    this.menuDailyTasks = menuDailyTasks;
    this.menuGiftHistory = menuGiftHistory;
    this.menuGiftShop = menuGiftShop;
    this.menuOrders = menuOrders;
    this.menuRecharge = menuRecharge;
    this.menuSettings = menuSettings;
    this.menuSignIn = menuSignIn;
    this.sectionProfileStats = sectionProfileStats;
    this.statAchievements = statAchievements;
    this.statCharacters = statCharacters;
    this.statPoints = statPoints;
    this.swipeProfile = swipeProfile;
    this.tvAchievementCount = tvAchievementCount;
    this.tvBio = tvBio;
    this.tvCustomCount = tvCustomCount;
    this.tvGender = tvGender;
    this.tvNickname = tvNickname;
    this.tvPoints = tvPoints;
    this.tvUserTitle = tvUserTitle;
    this.tvVipBadge = tvVipBadge;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached view: with no parent the root gets no layout params from a container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent is passed only so the root's layout
    // attributes become LayoutParams for that container type. Attaching is done by hand below, so
    // the returned view is always the layout root, never the parent.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Set before every lookup so that, when a lookup fails and control breaks out of the block, it
    // still holds the id of the view that was missing.
    int id;
    // Lookups run in a fixed order and stop at the first miss, so only one missing id is reported
    // even if several are absent; if both btn_logout and tv_bio were missing, the error would name
    // btn_logout.
    missingId: {
      id = R.id.btn_edit_profile;
      // Searches the views under rootView for this id; a null result means the inflated layout has
      // no such view.
      TextView btnEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfile == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.iv_profile_avatar;
      CircleImageView ivProfileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivProfileAvatar == null) {
        break missingId;
      }

      id = R.id.menu_daily_invite;
      LinearLayout menuDailyInvite = ViewBindings.findChildViewById(rootView, id);
      if (menuDailyInvite == null) {
        break missingId;
      }

      id = R.id.menu_daily_moments;
      LinearLayout menuDailyMoments = ViewBindings.findChildViewById(rootView, id);
      if (menuDailyMoments == null) {
        break missingId;
      }

      id = R.id.menu_daily_tasks;
      LinearLayout menuDailyTasks = ViewBindings.findChildViewById(rootView, id);
      if (menuDailyTasks == null) {
        break missingId;
      }

      id = R.id.menu_gift_history;
      LinearLayout menuGiftHistory = ViewBindings.findChildViewById(rootView, id);
      if (menuGiftHistory == null) {
        break missingId;
      }

      id = R.id.menu_gift_shop;
      LinearLayout menuGiftShop = ViewBindings.findChildViewById(rootView, id);
      if (menuGiftShop == null) {
        break missingId;
      }

      id = R.id.menu_orders;
      LinearLayout menuOrders = ViewBindings.findChildViewById(rootView, id);
      if (menuOrders == null) {
        break missingId;
      }

      id = R.id.menu_recharge;
      LinearLayout menuRecharge = ViewBindings.findChildViewById(rootView, id);
      if (menuRecharge == null) {
        break missingId;
      }

      id = R.id.menu_settings;
      LinearLayout menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menu_sign_in;
      LinearLayout menuSignIn = ViewBindings.findChildViewById(rootView, id);
      if (menuSignIn == null) {
        break missingId;
      }

      id = R.id.section_profile_stats;
      LinearLayout sectionProfileStats = ViewBindings.findChildViewById(rootView, id);
      if (sectionProfileStats == null) {
        break missingId;
      }

      id = R.id.stat_achievements;
      LinearLayout statAchievements = ViewBindings.findChildViewById(rootView, id);
      if (statAchievements == null) {
        break missingId;
      }

      id = R.id.stat_characters;
      LinearLayout statCharacters = ViewBindings.findChildViewById(rootView, id);
      if (statCharacters == null) {
        break missingId;
      }

      id = R.id.stat_points;
      LinearLayout statPoints = ViewBindings.findChildViewById(rootView, id);
      if (statPoints == null) {
        break missingId;
      }

      // No lookup here: the profile layout's root is the swipe container itself, so the root is
      // cast directly, and a root of any other type fails with ClassCastException instead of the
      // missing-view error.
      SwipeRefreshLayout swipeProfile = (SwipeRefreshLayout) rootView;

      id = R.id.tv_achievement_count;
      TextView tvAchievementCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAchievementCount == null) {
        break missingId;
      }

      id = R.id.tv_bio;
      TextView tvBio = ViewBindings.findChildViewById(rootView, id);
      if (tvBio == null) {
        break missingId;
      }

      id = R.id.tv_custom_count;
      TextView tvCustomCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomCount == null) {
        break missingId;
      }

      id = R.id.tv_gender;
      TextView tvGender = ViewBindings.findChildViewById(rootView, id);
      if (tvGender == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_user_title;
      TextView tvUserTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTitle == null) {
        break missingId;
      }

      id = R.id.tv_vip_badge;
      TextView tvVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvVipBadge == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root is cast again for the rootView field,
      // giving the same object as swipeProfile.
      return new FragmentProfileBinding((SwipeRefreshLayout) rootView, btnEditProfile, btnLogout,
          ivProfileAvatar, menuDailyInvite, menuDailyMoments, menuDailyTasks, menuGiftHistory,
          menuGiftShop, menuOrders, menuRecharge, menuSettings, menuSignIn, sectionProfileStats,
          statAchievements, statCharacters, statPoints, swipeProfile, tvAchievementCount, tvBio,
          tvCustomCount, tvGender, tvNickname, tvPoints, tvUserTitle, tvVipBadge);
    }
    // getResourceName gives the full name, e.g. "com.elveto.aisoulmate:id/tv_bio" when tv_bio
    // is absent, which is clearer than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers need no try block; it surfaces as a crash
    // whenever the layout lacks a view listed here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
