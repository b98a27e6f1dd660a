/*
 * Binds the fragment_chat_list layout, whose root is a LinearLayout. The inflate overloads create
 * the tree and call bind, which looks up six child views by ID and passes them to the private
 * constructor. These include a SwipeRefreshLayout, a RecyclerView and a LinearLayout container,
 * each held in a public final field.
 */
package com.elveto.aisoulmate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elveto.aisoulmate.R;

public final class FragmentChatListBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout; a fragment would return this from its view-creation
   * callback.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnExploreRoles;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final RecyclerView rvSessions;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshSessions;

  @NonNull
  public final TextView tvEmptyDesc;

  @NonNull
  public final TextView tvEmptyTitle;

  private FragmentChatListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnExploreRoles, @NonNull LinearLayout emptyState,
      @NonNull RecyclerView rvSessions, @NonNull SwipeRefreshLayout swipeRefreshSessions,
      @NonNull TextView tvEmptyDesc, @NonNull TextView tvEmptyTitle) {
    this.rootView = rootView;
    this.btnExploreRoles = btnExploreRoles;
    this.emptyState = emptyState;
    this.rvSessions = rvSessions;
    this.swipeRefreshSessions = swipeRefreshSessions;
    this.tvEmptyDesc = tvEmptyDesc;
    this.tvEmptyTitle = tvEmptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Setting attachToParent with a null parent throws NullPointerException at parent.addView.
   */
  @NonNull
  public static FragmentChatListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater apply that parent's layout
    // parameters without attaching the view yet.
    View root = inflater.inflate(R.layout.fragment_chat_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup breaks out with id still set to that view's ID, which the error path
    // after the block uses.
    missingId: {
      id = R.id.btn_explore_roles;
      TextView btnExploreRoles = ViewBindings.findChildViewById(rootView, id);
      if (btnExploreRoles == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.rv_sessions;
      RecyclerView rvSessions = ViewBindings.findChildViewById(rootView, id);
      if (rvSessions == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_sessions;
      // The lookup searches below rootView, so it finds views nested inside other containers, not
      // just direct children of the root.
      SwipeRefreshLayout swipeRefreshSessions = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshSessions == null) {
        break missingId;
      }

      id = R.id.tv_empty_desc;
      TextView tvEmptyDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyDesc == null) {
        break missingId;
      }

      id = R.id.tv_empty_title;
      TextView tvEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTitle == null) {
        break missingId;
      }

      // The cast assumes the bound root is a LinearLayout and throws ClassCastException otherwise.
      return new FragmentChatListBinding((LinearLayout) rootView, btnExploreRoles, emptyState,
          rvSessions, swipeRefreshSessions, tvEmptyDesc, tvEmptyTitle);
    }
    // Converts the failing numeric ID into a name such as com.elveto.aisoulmate:id/rv_sessions for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
