/*
 * Binds the login form layout, whose root is a ScrollView. It covers action texts for login,
 * sending a code, forgot password and two switches; edit fields for phone, password, code and
 * invite code; and the three LinearLayout containers around the password, code and invite-code
 * inputs. bind resolves all twelve children before the private constructor runs, and both inflate
 * overloads return through bind. Every container and input is required here, so removing any one
 * of them from the layout makes bind throw.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so getRoot returns a ScrollView and bind casts the root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The btn-prefixed children are held as TextView, so each matching layout element must be a
   * TextView or a subclass, or the typed assignment in bind throws.
   */
  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final TextView btnLogin;

  @NonNull
  public final TextView btnSendCode;

  @NonNull
  public final TextView btnSwitchLoginType;

  @NonNull
  public final TextView btnSwitchMode;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etInviteCode;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final LinearLayout layoutCode;

  @NonNull
  public final LinearLayout layoutInviteCode;

  @NonNull
  public final LinearLayout layoutPassword;

  /**
   * Private; only bind calls it, once every lookup has returned non-null.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull TextView btnForgotPassword, @NonNull TextView btnLogin,
      @NonNull TextView btnSendCode, @NonNull TextView btnSwitchLoginType,
      @NonNull TextView btnSwitchMode, @NonNull EditText etCode, @NonNull EditText etInviteCode,
      @NonNull EditText etPassword, @NonNull EditText etPhone, @NonNull LinearLayout layoutCode,
      @NonNull LinearLayout layoutInviteCode, @NonNull LinearLayout layoutPassword) {
    this.rootView = rootView;
    this.btnForgotPassword = btnForgotPassword;
    this.btnLogin = btnLogin;
    this.btnSendCode = btnSendCode;
    this.btnSwitchLoginType = btnSwitchLoginType;
    this.btnSwitchMode = btnSwitchMode;
    this.etCode = etCode;
    this.etInviteCode = etInviteCode;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.layoutCode = layoutCode;
    this.layoutInviteCode = layoutInviteCode;
    this.layoutPassword = layoutPassword;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even when attachToParent is true. Attaching happens in the next step, so
    // bind is always given this root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true flag with a null parent throws from addView, so attaching needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Breaking from this labeled block abandons the children found so far and leaves id at the
    // failed lookup.
    missingId: {
      // Lookups go in alphabetical id order, from btn_forgot_password to layout_password.
      id = R.id.btn_forgot_password;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btn_login;
      TextView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btn_send_code;
      TextView btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btn_switch_login_type;
      TextView btnSwitchLoginType = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchLoginType == null) {
        break missingId;
      }

      id = R.id.btn_switch_mode;
      TextView btnSwitchMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchMode == null) {
        break missingId;
      }

      id = R.id.et_code;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_invite_code;
      EditText etInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (etInviteCode == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.layout_code;
      LinearLayout layoutCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutCode == null) {
        break missingId;
      }

      id = R.id.layout_invite_code;
      LinearLayout layoutInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutInviteCode == null) {
        break missingId;
      }

      id = R.id.layout_password;
      LinearLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      // Reached only when all twelve lookups are non-null. The cast requires the root to be a
      // ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, btnForgotPassword, btnLogin,
          btnSendCode, btnSwitchLoginType, btnSwitchMode, etCode, etInviteCode, etPassword, etPhone,
          layoutCode, layoutInviteCode, layoutPassword);
    }
    // For example, if every btn and et view is present but layout_code is absent, id is
    // R.id.layout_code. Its resource name, ending in id/layout_code, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so both inflate overloads pass it on and never return a
    // binding with gaps.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
