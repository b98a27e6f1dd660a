/*
 * Holds direct references to the views of the activity_update layout, so callers can reach them
 * without repeated lookups. Either inflate overload builds the view tree and passes its root to
 * bind. bind resolves fourteen child views by ID and hands them, with the root cast to
 * LinearLayout, to the private constructor. bind can also wrap a tree that was inflated elsewhere.
 * Every reference is final and set once, so an instance stays tied to the single view tree it was
 * built from.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class ActivityUpdateBinding implements ViewBinding {
  /**
   * Kept private; callers reach it only through getRoot, which narrows the ViewBinding return type
   * to LinearLayout so they need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnDownload;

  @NonNull
  public final TextView btnOpenBrowser;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvDownloadProgress;

  @NonNull
  public final TextView tvDownloadState;

  @NonNull
  public final TextView tvDownloadUrl;

  @NonNull
  public final TextView tvLatestVersion;

  @NonNull
  public final TextView tvServerTime;

  @NonNull
  public final TextView tvUpdateNotice;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final TextView tvUpdateTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found non-null in the same tree.
   */
  private ActivityUpdateBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnDownload, @NonNull TextView btnOpenBrowser, @NonNull TextView btnRefresh,
      @NonNull ProgressBar progressDownload, @NonNull TextView tvCurrentVersion,
      @NonNull TextView tvDownloadProgress, @NonNull TextView tvDownloadState,
      @NonNull TextView tvDownloadUrl, @NonNull TextView tvLatestVersion,
      @NonNull TextView tvServerTime, @NonNull TextView tvUpdateNotice,
      @NonNull TextView tvUpdateStatus, @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDownload = btnDownload;
    this.btnOpenBrowser = btnOpenBrowser;
    this.btnRefresh = btnRefresh;
    this.progressDownload = progressDownload;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvDownloadProgress = tvDownloadProgress;
    this.tvDownloadState = tvDownloadState;
    this.tvDownloadUrl = tvDownloadUrl;
    this.tvLatestVersion = tvLatestVersion;
    this.tvServerTime = tvServerTime;
    this.tvUpdateNotice = tvUpdateNotice;
    this.tvUpdateStatus = tvUpdateStatus;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is supplied, so the returned root is left detached, and the caller must place
   * getRoot() into a container itself.
   */
  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the view is added with
   * parent.addView and a null parent throws there.
   */
  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though attachToRoot is false so that LayoutInflater can build
    // layout parameters for that parent. Attaching happens separately, so the value bound below is
    // the inflated layout itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind then throws for a missing view, the
      // inflated view has already joined parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the views one at a time in a fixed order and stops at the first one that cannot be
   * found. id is set before each lookup, so after a break it holds the ID of the view that was
   * missing.
   */
  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labelled block skips the return and falls through to the error path
    // below; the block ends normally only through the return.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_download;
      TextView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btn_open_browser;
      TextView btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.progress_download;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.tv_current_version;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tv_download_progress;
      TextView tvDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadProgress == null) {
        break missingId;
      }

      id = R.id.tv_download_state;
      TextView tvDownloadState = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadState == null) {
        break missingId;
      }

      id = R.id.tv_download_url;
      TextView tvDownloadUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadUrl == null) {
        break missingId;
      }

      id = R.id.tv_latest_version;
      TextView tvLatestVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvLatestVersion == null) {
        break missingId;
      }

      id = R.id.tv_server_time;
      TextView tvServerTime = ViewBindings.findChildViewById(rootView, id);
      if (tvServerTime == null) {
        break missingId;
      }

      id = R.id.tv_update_notice;
      TextView tvUpdateNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateNotice == null) {
        break missingId;
      }

      id = R.id.tv_update_status;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a LinearLayout, for example
      // when bind is given the root of a different layout.
      return new ActivityUpdateBinding((LinearLayout) rootView, btnBack, btnDownload,
          btnOpenBrowser, btnRefresh, progressDownload, tvCurrentVersion, tvDownloadProgress,
          tvDownloadState, tvDownloadUrl, tvLatestVersion, tvServerTime, tvUpdateNotice,
          tvUpdateStatus, tvUpdateTitle);
    }
    // getResourceName turns the numeric ID into its readable name, so a missing tv_server_time
    // gives a message ending in com.elveto.aisoulmate:id/tv_server_time.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
