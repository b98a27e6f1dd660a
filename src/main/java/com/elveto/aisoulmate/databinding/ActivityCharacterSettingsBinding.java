/*
 * Binds the character settings screen to typed references for eight child views: three controls,
 * two text inputs, a nested LinearLayout and two labels. inflate builds the tree from
 * R.layout.activity_character_settings and feeds its root to bind. bind finds each view by ID
 * before constructing the binding. A missing ID ends bind with a NullPointerException naming it,
 * so no instance is made with a view left unset.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityCharacterSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the supplied root view to LinearLayout when it builds the
   * instance.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etCustomSystemPrompt;

  @NonNull
  public final EditText etPlotSystem;

  /**
   * A second LinearLayout, found by ID beneath the root and separate from rootView; it must be a
   * LinearLayout or subclass to be assigned.
   */
  @NonNull
  public final LinearLayout llEmotions;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVipHint;

  private ActivityCharacterSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnBack, @NonNull TextView btnReset, @NonNull TextView btnSave,
      @NonNull EditText etCustomSystemPrompt, @NonNull EditText etPlotSystem,
      @NonNull LinearLayout llEmotions, @NonNull TextView tvTitle, @NonNull TextView tvVipHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.etCustomSystemPrompt = etCustomSystemPrompt;
    this.etPlotSystem = etPlotSystem;
    this.llEmotions = llEmotions;
    this.tvTitle = tvTitle;
    this.tvVipHint = tvVipHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCharacterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving the root unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCharacterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, even with a parent; the parent is used only for layout params. A
    // true attachToParent with a null parent throws from addView below.
    View root = inflater.inflate(R.layout.activity_character_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCharacterSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // A null lookup breaks out with id still set to that ID, jumping past the constructor to the
    // throw. IDs are tried in field-name order, so if only tv_title and tv_vip_hint were absent,
    // the exception would name tv_title.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_custom_system_prompt;
      EditText etCustomSystemPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etCustomSystemPrompt == null) {
        break missingId;
      }

      id = R.id.et_plot_system;
      EditText etPlotSystem = ViewBindings.findChildViewById(rootView, id);
      if (etPlotSystem == null) {
        break missingId;
      }

      id = R.id.ll_emotions;
      LinearLayout llEmotions = ViewBindings.findChildViewById(rootView, id);
      if (llEmotions == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_vip_hint;
      TextView tvVipHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVipHint == null) {
        break missingId;
      }

      // Only reached after all eight views were found; if the root is not a LinearLayout, the cast
      // throws ClassCastException here instead of the NullPointerException below.
      return new ActivityCharacterSettingsBinding((LinearLayout) rootView, btnBack, btnReset,
          btnSave, etCustomSystemPrompt, etPlotSystem, llEmotions, tvTitle, tvVipHint);
    }
    // Resolves the last ID tried into its resource name so the exception identifies the absent
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
