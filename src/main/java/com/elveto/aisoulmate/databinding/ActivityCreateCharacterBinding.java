/*
 * Holds typed references to the views of the activity_create_character layout so callers need no
 * repeated lookups. Both inflate overloads build the view tree from that layout and pass its root
 * to bind. bind can also be called directly on a tree inflated elsewhere. bind finds each of the
 * 37 required views by id and only then calls the private constructor, so every public field of a
 * returned binding is non-null. If any id is absent, bind stops at that view and throws a
 * NullPointerException naming it. The root itself must be a LinearLayout, or the final cast fails.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActivityCreateCharacterBinding implements ViewBinding {
  /**
   * The layout's root, kept private and exposed only through getRoot; it is the same object passed
   * to bind, after being cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and is set once in the constructor from a successful lookup
   * in bind. None is null after construction. The binding only holds these references and never
   * reads or changes any view's state.
   */
  @NonNull
  public final FrameLayout backgroundPreviewBox;

  @NonNull
  public final TextView btnAutofillPrompt;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnClearBackground;

  @NonNull
  public final Button btnCreate;

  @NonNull
  public final TextView btnPickAvatar;

  @NonNull
  public final TextView btnPickBackground;

  @NonNull
  public final TextView btnPickScreenshots;

  @NonNull
  public final CheckBox cbMomentsEnabled;

  @NonNull
  public final CheckBox cbStyleConsent;

  @NonNull
  public final EditText etCharName;

  @NonNull
  public final EditText etDescription;

  @NonNull
  public final EditText etGreeting;

  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final EditText etStyleSample;

  @NonNull
  public final EditText etTags;

  /**
   * Declared as CircleImageView rather than ImageView, so the view with id iv_avatar must be that
   * class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final ImageView ivBackgroundPreview;

  /**
   * The RadioButton fields are bound by their own ids, separately from the RadioGroup fields
   * below; the binding sets up no link between a button and any group.
   */
  @NonNull
  public final RadioButton rbAiRole;

  @NonNull
  public final RadioButton rbGenderFemale;

  @NonNull
  public final RadioButton rbGenderMale;

  @NonNull
  public final RadioButton rbGenderSecret;

  @NonNull
  public final RadioButton rbPrivate;

  @NonNull
  public final RadioButton rbPublic;

  @NonNull
  public final RadioButton rbStyleReference;

  @NonNull
  public final RadioGroup rgGender;

  @NonNull
  public final RadioGroup rgRoleType;

  @NonNull
  public final RadioGroup rgVisibility;

  /**
   * The section fields are LinearLayout containers bound the same way as the widgets; a missing
   * container aborts bind just as a missing widget does.
   */
  @NonNull
  public final LinearLayout sectionStyleReference;

  @NonNull
  public final LinearLayout sectionVipFeatures;

  @NonNull
  public final TextView tvBackgroundPreviewBadge;

  @NonNull
  public final TextView tvBackgroundState;

  @NonNull
  public final TextView tvCreateProgress;

  @NonNull
  public final TextView tvScreenshotCount;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVipFeatureHint;

  @NonNull
  public final TextView tvVisibilityHint;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; the arguments
   * arrive in the same order as the fields are declared.
   */
  private ActivityCreateCharacterBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout backgroundPreviewBox, @NonNull TextView btnAutofillPrompt,
      @NonNull ImageView btnBack, @NonNull TextView btnClearBackground, @NonNull Button btnCreate,
      @NonNull TextView btnPickAvatar, @NonNull TextView btnPickBackground,
      @NonNull TextView btnPickScreenshots, @NonNull CheckBox cbMomentsEnabled,
      @NonNull CheckBox cbStyleConsent, @NonNull EditText etCharName,
      @NonNull EditText etDescription, @NonNull EditText etGreeting, @NonNull EditText etPrompt,
      @NonNull EditText etStyleSample, @NonNull EditText etTags, @NonNull CircleImageView ivAvatar,
      @NonNull ImageView ivBackgroundPreview, @NonNull RadioButton rbAiRole,
      @NonNull RadioButton rbGenderFemale, @NonNull RadioButton rbGenderMale,
      @NonNull RadioButton rbGenderSecret, @NonNull RadioButton rbPrivate,
      @NonNull RadioButton rbPublic, @NonNull RadioButton rbStyleReference,
      @NonNull RadioGroup rgGender, @NonNull RadioGroup rgRoleType, @NonNull RadioGroup rgVisibility,
      @NonNull LinearLayout sectionStyleReference, @NonNull LinearLayout sectionVipFeatures,
      @NonNull TextView tvBackgroundPreviewBadge, @NonNull TextView tvBackgroundState,
      @NonNull TextView tvCreateProgress, @NonNull TextView tvScreenshotCount,
      @NonNull TextView tvTitle, @NonNull TextView tvVipFeatureHint,
      @NonNull TextView tvVisibilityHint) {
    // Plain assignments with no checks; the non-null guarantee rests entirely on bind having
    // rejected missing views first.
    this.rootView = rootView;
    this.backgroundPreviewBox = backgroundPreviewBox;
    this.btnAutofillPrompt = btnAutofillPrompt;
    this.btnBack = btnBack;
    this.btnClearBackground = btnClearBackground;
    this.btnCreate = btnCreate;
    this.btnPickAvatar = btnPickAvatar;
    this.btnPickBackground = btnPickBackground;
    this.btnPickScreenshots = btnPickScreenshots;
    this.cbMomentsEnabled = cbMomentsEnabled;
    this.cbStyleConsent = cbStyleConsent;
    this.etCharName = etCharName;
    this.etDescription = etDescription;
    this.etGreeting = etGreeting;
    this.etPrompt = etPrompt;
    this.etStyleSample = etStyleSample;
    this.etTags = etTags;
    this.ivAvatar = ivAvatar;
    this.ivBackgroundPreview = ivBackgroundPreview;
    this.rbAiRole = rbAiRole;
    this.rbGenderFemale = rbGenderFemale;
    this.rbGenderMale = rbGenderMale;
    this.rbGenderSecret = rbGenderSecret;
    this.rbPrivate = rbPrivate;
    this.rbPublic = rbPublic;
    this.rbStyleReference = rbStyleReference;
    this.rgGender = rgGender;
    this.rgRoleType = rgRoleType;
    this.rgVisibility = rgVisibility;
    this.sectionStyleReference = sectionStyleReference;
    this.sectionVipFeatures = sectionVipFeatures;
    this.tvBackgroundPreviewBadge = tvBackgroundPreviewBadge;
    this.tvBackgroundState = tvBackgroundState;
    this.tvCreateProgress = tvCreateProgress;
    this.tvScreenshotCount = tvScreenshotCount;
    this.tvTitle = tvTitle;
    this.tvVipFeatureHint = tvVipFeatureHint;
    this.tvVisibilityHint = tvVisibilityHint;
  }

  /**
   * Returns the root passed to bind, typed as LinearLayout instead of View, so callers can use
   * LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container and the result is returned detached.
   */
  @NonNull
  public static ActivityCreateCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to the inflater only so the root gets layout params generated by that parent.
   * Attaching is done separately by addView when attachToParent is true. A null parent combined
   * with attachToParent true makes parent.addView throw NullPointerException.
   */
  @NonNull
  public static ActivityCreateCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because with true the inflater would return parent instead of the
    // layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_create_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a lookup fails the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Finds each id among rootView's descendants with ViewBindings.findChildViewById, which does not
   * match rootView itself. Each result is assigned into its declared type, so a view whose class
   * does not fit throws ClassCastException at that step. This works on any tree containing these
   * ids, not only one inflated by this class.
   */
  @NonNull
  public static ActivityCreateCharacterBinding bind(@NonNull View rootView) {
    // Set before every lookup so that, once the labeled block is left by a break, it holds the id
    // of the first view that was not found.
    int id;
    // Each null check breaks out of this labeled block to the shared error path below. The success
    // path returns from inside the block, so code after it runs only on failure.
    missingId: {
      // Lookups run in field-declaration order. If both btn_back and et_tags are missing, only
      // btn_back is reported, because the block exits at the first null.
      id = R.id.background_preview_box;
      FrameLayout backgroundPreviewBox = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreviewBox == null) {
        break missingId;
      }

      id = R.id.btn_autofill_prompt;
      TextView btnAutofillPrompt = ViewBindings.findChildViewById(rootView, id);
      if (btnAutofillPrompt == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear_background;
      TextView btnClearBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnClearBackground == null) {
        break missingId;
      }

      id = R.id.btn_create;
      Button btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btn_pick_avatar;
      TextView btnPickAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAvatar == null) {
        break missingId;
      }

      id = R.id.btn_pick_background;
      TextView btnPickBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnPickBackground == null) {
        break missingId;
      }

      id = R.id.btn_pick_screenshots;
      TextView btnPickScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (btnPickScreenshots == null) {
        break missingId;
      }

      id = R.id.cb_moments_enabled;
      CheckBox cbMomentsEnabled = ViewBindings.findChildViewById(rootView, id);
      if (cbMomentsEnabled == null) {
        break missingId;
      }

      id = R.id.cb_style_consent;
      CheckBox cbStyleConsent = ViewBindings.findChildViewById(rootView, id);
      if (cbStyleConsent == null) {
        break missingId;
      }

      id = R.id.et_char_name;
      EditText etCharName = ViewBindings.findChildViewById(rootView, id);
      if (etCharName == null) {
        break missingId;
      }

      id = R.id.et_description;
      EditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.et_greeting;
      EditText etGreeting = ViewBindings.findChildViewById(rootView, id);
      if (etGreeting == null) {
        break missingId;
      }

      id = R.id.et_prompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.et_style_sample;
      EditText etStyleSample = ViewBindings.findChildViewById(rootView, id);
      if (etStyleSample == null) {
        break missingId;
      }

      id = R.id.et_tags;
      EditText etTags = ViewBindings.findChildViewById(rootView, id);
      if (etTags == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_background_preview;
      ImageView ivBackgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivBackgroundPreview == null) {
        break missingId;
      }

      id = R.id.rb_ai_role;
      RadioButton rbAiRole = ViewBindings.findChildViewById(rootView, id);
      if (rbAiRole == null) {
        break missingId;
      }

      id = R.id.rb_gender_female;
      RadioButton rbGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (rbGenderFemale == null) {
        break missingId;
      }

      id = R.id.rb_gender_male;
      RadioButton rbGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (rbGenderMale == null) {
        break missingId;
      }

      id = R.id.rb_gender_secret;
      RadioButton rbGenderSecret = ViewBindings.findChildViewById(rootView, id);
      if (rbGenderSecret == null) {
        break missingId;
      }

      id = R.id.rb_private;
      RadioButton rbPrivate = ViewBindings.findChildViewById(rootView, id);
      if (rbPrivate == null) {
        break missingId;
      }

      id = R.id.rb_public;
      RadioButton rbPublic = ViewBindings.findChildViewById(rootView, id);
      if (rbPublic == null) {
        break missingId;
      }

      id = R.id.rb_style_reference;
      RadioButton rbStyleReference = ViewBindings.findChildViewById(rootView, id);
      if (rbStyleReference == null) {
        break missingId;
      }

      id = R.id.rg_gender;
      RadioGroup rgGender = ViewBindings.findChildViewById(rootView, id);
      if (rgGender == null) {
        break missingId;
      }

      id = R.id.rg_role_type;
      RadioGroup rgRoleType = ViewBindings.findChildViewById(rootView, id);
      if (rgRoleType == null) {
        break missingId;
      }

      id = R.id.rg_visibility;
      RadioGroup rgVisibility = ViewBindings.findChildViewById(rootView, id);
      if (rgVisibility == null) {
        break missingId;
      }

      id = R.id.section_style_reference;
      LinearLayout sectionStyleReference = ViewBindings.findChildViewById(rootView, id);
      if (sectionStyleReference == null) {
        break missingId;
      }

      id = R.id.section_vip_features;
      LinearLayout sectionVipFeatures = ViewBindings.findChildViewById(rootView, id);
      if (sectionVipFeatures == null) {
        break missingId;
      }

      id = R.id.tv_background_preview_badge;
      TextView tvBackgroundPreviewBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundPreviewBadge == null) {
        break missingId;
      }

      id = R.id.tv_background_state;
      TextView tvBackgroundState = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundState == null) {
        break missingId;
      }

      id = R.id.tv_create_progress;
      TextView tvCreateProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvCreateProgress == null) {
        break missingId;
      }

      id = R.id.tv_screenshot_count;
      TextView tvScreenshotCount = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenshotCount == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_vip_feature_hint;
      TextView tvVipFeatureHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVipFeatureHint == null) {
        break missingId;
      }

      id = R.id.tv_visibility_hint;
      TextView tvVisibilityHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVisibilityHint == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here even after all 37 children were found.
      return new ActivityCreateCharacterBinding((LinearLayout) rootView, backgroundPreviewBox,
          btnAutofillPrompt, btnBack, btnClearBackground, btnCreate, btnPickAvatar,
          btnPickBackground, btnPickScreenshots, cbMomentsEnabled, cbStyleConsent, etCharName,
          etDescription, etGreeting, etPrompt, etStyleSample, etTags, ivAvatar,
          ivBackgroundPreview, rbAiRole, rbGenderFemale, rbGenderMale, rbGenderSecret, rbPrivate,
          rbPublic, rbStyleReference, rgGender, rgRoleType, rgVisibility, sectionStyleReference,
          sectionVipFeatures, tvBackgroundPreviewBadge, tvBackgroundState, tvCreateProgress,
          tvScreenshotCount, tvTitle, tvVipFeatureHint, tvVisibilityHint);
    }
    // Reached only through a break. The numeric id becomes its resource name, e.g.
    // "com.elveto.aisoulmate:id/btn_create", so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull return of bind, and of both inflate
    // overloads that return its result, true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
