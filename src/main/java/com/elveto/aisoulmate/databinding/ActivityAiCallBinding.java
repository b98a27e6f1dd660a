/*
 * Binds the call screen layout to typed references for its thirteen child views. inflate builds
 * the tree from R.layout.activity_ai_call and hands its root to bind. bind looks up each ID and
 * packs the results, with the FrameLayout root, into one instance. The fields are final and set
 * only by the private constructor, so a binding comes only from bind and holds every view. The
 * first ID that is absent stops the lookup with a NullPointerException.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActivityAiCallBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnRecord;

  /**
   * Declared as the circular image view from the CircleImageView library. The ID lookup returns an
   * unchecked generic type, so a view of any other class under iv_avatar fails with
   * ClassCastException where it is assigned in bind.
   */
  @NonNull
  public final CircleImageView ivAvatar;

  /**
   * The SeekBar under seek_volume; only its presence is checked here, and no range or listener is
   * set.
   */
  @NonNull
  public final SeekBar seekVolume;

  @NonNull
  public final TextView tvAiText;

  @NonNull
  public final TextView tvAudioPlay;

  @NonNull
  public final TextView tvCallState;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvLimit;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRecordTip;

  @NonNull
  public final TextView tvUserText;

  @NonNull
  public final TextView tvVoice;

  private ActivityAiCallBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnRecord, @NonNull CircleImageView ivAvatar, @NonNull SeekBar seekVolume,
      @NonNull TextView tvAiText, @NonNull TextView tvAudioPlay, @NonNull TextView tvCallState,
      @NonNull TextView tvHint, @NonNull TextView tvLimit, @NonNull TextView tvName,
      @NonNull TextView tvRecordTip, @NonNull TextView tvUserText, @NonNull TextView tvVoice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRecord = btnRecord;
    this.ivAvatar = ivAvatar;
    this.seekVolume = seekVolume;
    this.tvAiText = tvAiText;
    this.tvAudioPlay = tvAudioPlay;
    this.tvCallState = tvCallState;
    this.tvHint = tvHint;
    this.tvLimit = tvLimit;
    this.tvName = tvName;
    this.tvRecordTip = tvRecordTip;
    this.tvUserText = tvUserText;
    this.tvVoice = tvVoice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must place the returned root, for
    // example as an activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when a parent is given; the parent only supplies layout params, and
    // attaching is left to the step below.
    View root = inflater.inflate(R.layout.activity_ai_call, parent, false);
    // A true flag with a null parent ends in a NullPointerException from addView before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiCallBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Each null result breaks out of this block with id left at the ID just tried, skipping the
    // constructor call. For example, if btn_back and btn_record are found but iv_avatar and
    // seek_volume are both missing, id is R.id.iv_avatar when the break happens, so the message
    // names iv_avatar.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_record;
      ImageView btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.seek_volume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      id = R.id.tv_ai_text;
      TextView tvAiText = ViewBindings.findChildViewById(rootView, id);
      if (tvAiText == null) {
        break missingId;
      }

      id = R.id.tv_audio_play;
      TextView tvAudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioPlay == null) {
        break missingId;
      }

      id = R.id.tv_call_state;
      TextView tvCallState = ViewBindings.findChildViewById(rootView, id);
      if (tvCallState == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tv_limit;
      TextView tvLimit = ViewBindings.findChildViewById(rootView, id);
      if (tvLimit == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_record_tip;
      TextView tvRecordTip = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTip == null) {
        break missingId;
      }

      id = R.id.tv_user_text;
      TextView tvUserText = ViewBindings.findChildViewById(rootView, id);
      if (tvUserText == null) {
        break missingId;
      }

      id = R.id.tv_voice;
      TextView tvVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvVoice == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups returned non-null, so each @NonNull field of the
      // new instance holds a found view.
      return new ActivityAiCallBinding((FrameLayout) rootView, btnBack, btnRecord, ivAvatar,
          seekVolume, tvAiText, tvAudioPlay, tvCallState, tvHint, tvLimit, tvName, tvRecordTip,
          tvUserText, tvVoice);
    }
    // Turns the int ID into its resource name so the message says which view is absent, not just a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
