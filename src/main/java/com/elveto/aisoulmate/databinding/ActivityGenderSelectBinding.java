/*
 * Wraps the activity_gender_select layout, exposing its LinearLayout root and three child views as
 * non-null fields. inflate builds the layout, optionally adds it to a parent, and calls bind. bind
 * finds btn_female, btn_male and btn_skip in that order before constructing the binding. If any is
 * absent, it throws a NullPointerException naming the first missing id.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityGenderSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnFemale and btnMale are LinearLayout containers, not Button widgets; bind assigns them into
   * LinearLayout, so those ids must belong to LinearLayouts or a ClassCastException follows.
   */
  @NonNull
  public final LinearLayout btnFemale;

  @NonNull
  public final LinearLayout btnMale;

  @NonNull
  public final TextView btnSkip;

  private ActivityGenderSelectBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnFemale, @NonNull LinearLayout btnMale, @NonNull TextView btnSkip) {
    this.rootView = rootView;
    this.btnFemale = btnFemale;
    this.btnMale = btnMale;
    this.btnSkip = btnSkip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGenderSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGenderSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the root of this layout is returned for bind; any attaching is
    // done by addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_gender_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGenderSelectBinding bind(@NonNull View rootView) {
    int id;
    // If btn_male is missing, btn_female is found first, id then holds R.id.btn_male, and the
    // break skips the btn_skip lookup.
    missingId: {
      id = R.id.btn_female;
      LinearLayout btnFemale = ViewBindings.findChildViewById(rootView, id);
      if (btnFemale == null) {
        break missingId;
      }

      id = R.id.btn_male;
      LinearLayout btnMale = ViewBindings.findChildViewById(rootView, id);
      if (btnMale == null) {
        break missingId;
      }

      id = R.id.btn_skip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast; a different root type throws
      // ClassCastException even when all three children exist.
      return new ActivityGenderSelectBinding((LinearLayout) rootView, btnFemale, btnMale, btnSkip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
