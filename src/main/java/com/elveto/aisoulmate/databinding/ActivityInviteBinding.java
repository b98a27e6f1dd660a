/*
 * Binds the invite layout: the back and copy-code buttons, two lists for invite records and tiers,
 * a swipe-refresh container, and texts for the code, count, rewards, next tier and the two empty
 * states. Instances come only from bind, which is reached directly or through either inflate
 * overload. bind resolves all twelve children before calling the private constructor. Each of the
 * two lists has its own empty-state text field.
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

public final class ActivityInviteBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is never looked up by id, since bind receives it directly and only
   * casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnCopyCode;

  @NonNull
  public final RecyclerView rvInviteRecords;

  @NonNull
  public final RecyclerView rvTiers;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshInvite;

  @NonNull
  public final TextView tvInviteCode;

  @NonNull
  public final TextView tvInviteCount;

  @NonNull
  public final TextView tvInviteRecordsEmpty;

  /**
   * tvInviteeReward and tvInviterReward differ by one letter and map to tv_invitee_reward and
   * tv_inviter_reward. Both are TextView, so mixing them up still compiles.
   */
  @NonNull
  public final TextView tvInviteeReward;

  @NonNull
  public final TextView tvInviterReward;

  @NonNull
  public final TextView tvNextTier;

  @NonNull
  public final TextView tvTiersEmpty;

  /**
   * Private, so that only bind can create a binding, and only after every null check.
   */
  private ActivityInviteBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnCopyCode, @NonNull RecyclerView rvInviteRecords,
      @NonNull RecyclerView rvTiers, @NonNull SwipeRefreshLayout swipeRefreshInvite,
      @NonNull TextView tvInviteCode, @NonNull TextView tvInviteCount,
      @NonNull TextView tvInviteRecordsEmpty, @NonNull TextView tvInviteeReward,
      @NonNull TextView tvInviterReward, @NonNull TextView tvNextTier,
      @NonNull TextView tvTiersEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopyCode = btnCopyCode;
    this.rvInviteRecords = rvInviteRecords;
    this.rvTiers = rvTiers;
    this.swipeRefreshInvite = swipeRefreshInvite;
    this.tvInviteCode = tvInviteCode;
    this.tvInviteCount = tvInviteCount;
    this.tvInviteRecordsEmpty = tvInviteRecordsEmpty;
    this.tvInviteeReward = tvInviteeReward;
    this.tvInviterReward = tvInviterReward;
    this.tvNextTier = tvNextTier;
    this.tvTiersEmpty = tvTiersEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but never attaches during inflation, so root is always the layout's own top
    // view and can be handed to bind.
    View root = inflater.inflate(R.layout.activity_invite, parent, false);
    // Attaching requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // A break from inside this block jumps past the return to the error path, with id naming the
    // child just searched.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_copy_code;
      TextView btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.rv_invite_records;
      RecyclerView rvInviteRecords = ViewBindings.findChildViewById(rootView, id);
      if (rvInviteRecords == null) {
        break missingId;
      }

      id = R.id.rv_tiers;
      RecyclerView rvTiers = ViewBindings.findChildViewById(rootView, id);
      if (rvTiers == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_invite;
      SwipeRefreshLayout swipeRefreshInvite = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshInvite == null) {
        break missingId;
      }

      id = R.id.tv_invite_code;
      TextView tvInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteCode == null) {
        break missingId;
      }

      id = R.id.tv_invite_count;
      TextView tvInviteCount = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteCount == null) {
        break missingId;
      }

      id = R.id.tv_invite_records_empty;
      TextView tvInviteRecordsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteRecordsEmpty == null) {
        break missingId;
      }

      id = R.id.tv_invitee_reward;
      TextView tvInviteeReward = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteeReward == null) {
        break missingId;
      }

      id = R.id.tv_inviter_reward;
      TextView tvInviterReward = ViewBindings.findChildViewById(rootView, id);
      if (tvInviterReward == null) {
        break missingId;
      }

      id = R.id.tv_next_tier;
      TextView tvNextTier = ViewBindings.findChildViewById(rootView, id);
      if (tvNextTier == null) {
        break missingId;
      }

      id = R.id.tv_tiers_empty;
      TextView tvTiersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvTiersEmpty == null) {
        break missingId;
      }

      // All twelve children were found. The cast makes bind throw ClassCastException if the root
      // is not a LinearLayout.
      return new ActivityInviteBinding((LinearLayout) rootView, btnBack, btnCopyCode,
          rvInviteRecords, rvTiers, swipeRefreshInvite, tvInviteCode, tvInviteCount,
          tvInviteRecordsEmpty, tvInviteeReward, tvInviterReward, tvNextTier, tvTiersEmpty);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a missing
    // tv_next_tier is reported as a name ending in id/tv_next_tier. If tv_invite_code were also
    // missing, it would be reported instead, because it is looked up earlier.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
