/*
 * Binds the fragment_home layout, whose root is a ScrollView rather than a LinearLayout, so
 * getRoot and the bind cast use ScrollView. Either inflate overload builds the tree and calls
 * bind. bind finds nine child views by ID and passes them to the private constructor, or throws
 * naming the first one it cannot find. Three of those views are LinearLayout containers and one is
 * a CircleImageView.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * getRoot returns this field typed as ScrollView, matching the layout's root element.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnAllRoles;

  @NonNull
  public final LinearLayout btnInvite;

  @NonNull
  public final LinearLayout btnRecharge;

  @NonNull
  public final LinearLayout btnSignIn;

  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final RecyclerView rvCharacters;

  @NonNull
  public final TextView tvGreeting;

  @NonNull
  public final TextView tvHomeEmpty;

  @NonNull
  public final TextView tvPoints;

  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull TextView btnAllRoles,
      @NonNull LinearLayout btnInvite, @NonNull LinearLayout btnRecharge,
      @NonNull LinearLayout btnSignIn, @NonNull CircleImageView ivAvatar,
      @NonNull RecyclerView rvCharacters, @NonNull TextView tvGreeting,
      @NonNull TextView tvHomeEmpty, @NonNull TextView tvPoints) {
    this.rootView = rootView;
    this.btnAllRoles = btnAllRoles;
    this.btnInvite = btnInvite;
    this.btnRecharge = btnRecharge;
    this.btnSignIn = btnSignIn;
    this.ivAvatar = ivAvatar;
    this.rvCharacters = rvCharacters;
    this.tvGreeting = tvGreeting;
    this.tvHomeEmpty = tvHomeEmpty;
    this.tvPoints = tvPoints;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment; the caller places the returned ScrollView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout parameters only; attachment happens below and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks to the code after the block, with id holding the ID of the missing
    // view.
    missingId: {
      id = R.id.btn_all_roles;
      TextView btnAllRoles = ViewBindings.findChildViewById(rootView, id);
      if (btnAllRoles == null) {
        break missingId;
      }

      id = R.id.btn_invite;
      // The view under this ID must be a LinearLayout; the generic lookup casts to that type here
      // and throws ClassCastException if it is not.
      LinearLayout btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btn_recharge;
      LinearLayout btnRecharge = ViewBindings.findChildViewById(rootView, id);
      if (btnRecharge == null) {
        break missingId;
      }

      id = R.id.btn_sign_in;
      LinearLayout btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rv_characters;
      RecyclerView rvCharacters = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacters == null) {
        break missingId;
      }

      id = R.id.tv_greeting;
      TextView tvGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvGreeting == null) {
        break missingId;
      }

      id = R.id.tv_home_empty;
      TextView tvHomeEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeEmpty == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      // Throws ClassCastException if bind is given a root that is not a ScrollView.
      return new FragmentHomeBinding((ScrollView) rootView, btnAllRoles, btnInvite, btnRecharge,
          btnSignIn, ivAvatar, rvCharacters, tvGreeting, tvHomeEmpty, tvPoints);
    }
    // Turns the failing ID into its resource name, for example com.elveto.aisoulmate:id/tv_points,
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
