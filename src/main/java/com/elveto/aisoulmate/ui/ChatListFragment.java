/*
 * Shows the user's chat sessions from the server's /api/sessions endpoint as a scrolling list,
 * with one panel reused for the loading, empty and error states. onResume loads once with the
 * loading panel and starts a main-thread timer that reloads quietly every 20 seconds until onPause
 * stops it; a pull-to-refresh gesture also reloads. Each row shows a title, a shortened last
 * message, a relative time and an avatar. Tapping a row opens ChatActivity with the session's
 * details, and a long press or the delete button asks for confirmation, deletes the session on the
 * server and reloads. Network callbacks post their view work back through the hosting activity's
 * UI thread.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;
import com.elveto.aisoulmate.util.BeijingTime;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListFragment extends Fragment {

    /**
     * Delay in milliseconds between quiet reloads: 20000 ms is 20 seconds.
     */
    private static final long SESSION_REFRESH_INTERVAL = 20000L;
    private RecyclerView rvSessions;
    private LinearLayout emptyState;
    private TextView tvEmptyTitle;
    private TextView tvEmptyDesc;
    private TextView btnExploreRoles;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Bound to the main looper, so the timer's runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startAutoRefresh and cleared by stopAutoRefresh; the runnable checks it, so once
     * stopped it neither reloads nor posts itself again.
     */
    private boolean autoRefreshActive = false;
    /**
     * Reschedules itself: each run reloads without the loading panel, then posts itself again 20
     * seconds later, forming a chain that lasts until stopAutoRefresh.
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoRefreshActive) return;
            loadSessions(false);
            refreshHandler.postDelayed(this, SESSION_REFRESH_INTERVAL);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        rvSessions = view.findViewById(R.id.rv_sessions);
        emptyState = view.findViewById(R.id.empty_state);
        tvEmptyTitle = view.findViewById(R.id.tv_empty_title);
        tvEmptyDesc = view.findViewById(R.id.tv_empty_desc);
        btnExploreRoles = view.findViewById(R.id.btn_explore_roles);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_sessions);
        rvSessions.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, a full reload through notifyDataSetChanged redraws rows without
        // the default change animation.
        rvSessions.setItemAnimator(null);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // The method reference resolves to the no-argument loadSessions, so a pull is treated as a
        // user load with the loading and error panels enabled.
        swipeRefresh.setOnRefreshListener(this::loadSessions);
        if (btnExploreRoles != null) {
            btnExploreRoles.setOnClickListener(v -> {
                // Only a MainActivity host can switch to the discover tab; in any other host the
                // click does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToDiscover();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads at once; the timer's first tick then comes 20 seconds later, because
        // startAutoRefresh posts with a delay.
        loadSessions();
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here means no polling requests run while the fragment is not resumed.
        stopAutoRefresh();
    }

    /**
     * Entry point for user-driven loads: resume, pull-to-refresh and the reload after a delete.
     */
    private void loadSessions() {
        loadSessions(true);
    }

    /**
     * showLoading is false only for timer ticks, which suppresses both the loading panel and the
     * error panel and toast, so a failed background poll leaves the current list untouched.
     */
    private void loadSessions(boolean showLoading) {
        // The list is hidden only while it has no rows; with rows present, the old rows stay
        // visible during the request.
        if (rvSessions.getAdapter() == null || rvSessions.getAdapter().getItemCount() == 0) {
            if (showLoading) showState("正在同步对话...", "会从 MySQL 拉取最新会话记录", false);
            rvSessions.setVisibility(View.GONE);
        }

        ApiClient.get("/api/sessions", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The body must be a JSON array; anything else throws and lands in the catch
                    // below.
                    JSONArray sessions = new JSONArray(response);
                    // The fragment may have been detached while the request ran; the result is
                    // then dropped.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        finishRefresh();
                        // An empty array shows the empty panel, the only state in which the
                        // explore button appears.
                        if (sessions.length() == 0) {
                            showState("还没有对话", "去发现页选择一个AI角色开始聊天吧", true);
                            rvSessions.setVisibility(View.GONE);
                        } else {
                            emptyState.setVisibility(View.GONE);
                            rvSessions.setVisibility(View.VISIBLE);
                            // The first load installs the adapter; later loads hand it the new
                            // array, so the list keeps its scroll position.
                            SessionAdapter adapter = (SessionAdapter) rvSessions.getAdapter();
                            if (adapter == null) {
                                rvSessions.setAdapter(new SessionAdapter(sessions));
                            } else {
                                // The array is swapped in place, and the adapter keeps its
                                // animatedUpTo, so reloaded rows at positions already reached do
                                // not replay their entrance.
                                adapter.sessions = sessions;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Parse failures take this path whatever showLoading is, so even a quiet poll
                    // can replace the list with the failure panel.
                    finishRefresh();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            showState("对话解析失败", "下拉刷新后可重新同步", false);
                            rvSessions.setVisibility(View.GONE);
                        });
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        finishRefresh();
                        // Only user-driven loads report errors; a failed timer tick merely stops
                        // the spinner.
                        if (showLoading) {
                            showState("对话加载失败", "请检查网络后下拉刷新", false);
                            rvSessions.setVisibility(View.GONE);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Removing pending callbacks before posting keeps repeated resumes from queuing two chains of
     * ticks.
     */
    private void startAutoRefresh() {
        autoRefreshActive = true;
        refreshHandler.removeCallbacks(autoRefreshRunnable);
        refreshHandler.postDelayed(autoRefreshRunnable, SESSION_REFRESH_INTERVAL);
    }

    private void stopAutoRefresh() {
        autoRefreshActive = false;
        refreshHandler.removeCallbacks(autoRefreshRunnable);
    }

    /**
     * Called on every outcome, so the pull-to-refresh spinner stops after success, empty result or
     * error alike.
     */
    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Shared by the loading, empty, parse-failure and network-failure states; each view is
     * null-checked because lookups can return null.
     */
    private void showState(String title, String desc, boolean showExplore) {
        if (emptyState != null) emptyState.setVisibility(View.VISIBLE);
        if (tvEmptyTitle != null) tvEmptyTitle.setText(title);
        if (tvEmptyDesc != null) tvEmptyDesc.setText(desc);
        if (btnExploreRoles != null) btnExploreRoles.setVisibility(showExplore ? View.VISIBLE : View.GONE);
    }

    /**
     * The id is appended to the path as is; success reloads with the loading panel enabled, while
     * an error only shows a toast and leaves the list as it was.
     */
    private void deleteSession(String sessionId) {
        ApiClient.delete("/api/sessions/" + sessionId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "对话已删除", Toast.LENGTH_SHORT).show();
                        loadSessions();
                    });
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Reads rows straight from the JSON array on each bind; the fragment replaces sessions on
     * later reloads instead of creating a new adapter.
     */
    private class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.VH> {
        private JSONArray sessions;
        /** Rows up to this position have played their entrance animation. */
        private int animatedUpTo = -1;

        SessionAdapter(JSONArray sessions) { this.sessions = sessions; }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_session, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            try {
                JSONObject session = sessions.getJSONObject(position);
                String title = session.optString("title", "对话");
                holder.tvTitle.setText(title);

                // hasProactiveUpdate wins when present; otherwise latestIsProactive is used, and
                // false when neither key exists.
                boolean proactive = session.optBoolean("hasProactiveUpdate",
                        session.optBoolean("latestIsProactive", false));
                if (holder.tvProactiveBadge != null) {
                    holder.tvProactiveBadge.setVisibility(proactive ? View.VISIBLE : View.GONE);
                }

                String lastMsg = session.optString("lastMessage", "");
                if (!lastMsg.isEmpty()) {
                    // Limits the preview to 40 characters: a 50-character message becomes its
                    // first 40 plus "...", 43 in all, before any proactive prefix is added.
                    if (lastMsg.length() > 40) lastMsg = lastMsg.substring(0, 40) + "...";
                    holder.tvLastMsg.setVisibility(View.VISIBLE);
                    holder.tvLastMsg.setText(proactive ? "TA主动找你 · " + lastMsg : lastMsg);
                    holder.tvLastMsg.setTextColor(holder.itemView.getContext().getColor(
                            proactive ? R.color.primary : R.color.text_secondary));
                } else {
                    // Holders are recycled, so the colour is reset here; otherwise a holder that
                    // last showed a proactive row would keep the primary colour.
                    holder.tvLastMsg.setTextColor(holder.itemView.getContext().getColor(R.color.text_secondary));
                    holder.tvLastMsg.setVisibility(View.GONE);
                }

                String updatedAt = session.optString("updatedAt", "");
                // A missing updatedAt passes an empty string to BeijingTime.relative.
                holder.tvTime.setText(BeijingTime.relative(updatedAt));

                // 头像
                String avatarUrl = session.optString("characterAvatar",
                        session.optString("character_avatar", ""));
                if (!avatarUrl.isEmpty()) {
                    Glide.with(holder.itemView.getContext())
                            .load(ApiClient.absoluteUrl(avatarUrl))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(holder.ivAvatar);
                } else {
                    // Clearing cancels any Glide load still pending on the recycled view, so an
                    // earlier row's avatar cannot arrive after the launcher icon is set.
                    Glide.with(holder.itemView.getContext()).clear(holder.ivAvatar);
                    holder.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                }

                // getString throws when id is absent, which sends control to the catch and leaves
                // the rest of this row unbound.
                String sessionId = session.getString("id");
                String sessionTitle = title;
                String characterId = session.optString("characterId",
                        session.optString("character_id", ""));

                // 点击打开聊天
                holder.itemView.setOnClickListener(v -> {
                    // Press feedback: the row shrinks to 97% over 80 ms, and only when that ends
                    // does it scale back and launch ChatActivity.
                    v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80)
                            .withEndAction(() -> {
                                v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                                Intent intent = new Intent(getContext(), ChatActivity.class);
                                intent.putExtra("session_id", sessionId);
                                intent.putExtra("title", sessionTitle);
                                intent.putExtra("character_id", characterId);
                                intent.putExtra("character_avatar", avatarUrl);
                                // Background URL and type each try the chatBackground key first,
                                // then the backgroundMedia key, then an empty string.
                                intent.putExtra("chat_background_url",
                                        session.optString("chatBackgroundUrl",
                                                session.optString("backgroundMediaUrl", "")));
                                intent.putExtra("chat_background_type",
                                        session.optString("chatBackgroundType",
                                                session.optString("backgroundMediaType", "")));
                                startActivity(intent);
                            }).start();
                });

                // 长按删除
                holder.itemView.setOnLongClickListener(v -> {
                    // Returning true consumes the long press, so no ordinary click follows it.
                    BeautifulDialog.show(getActivity(), "删除对话",
                            "确定删除与「" + sessionTitle + "」的聊天记录吗？删除后不可恢复。",
                            "删除", "取消", () -> deleteSession(sessionId));
                    return true;
                });

                // 删除按钮点击
                holder.btnDelete.setOnClickListener(v -> {
                    BeautifulDialog.show(getActivity(), "删除对话",
                            "确定删除与「" + sessionTitle + "」的聊天记录吗？删除后不可恢复。",
                            "删除", "取消", () -> deleteSession(sessionId));
                });

                // 入场动画: once per row, so a reload does not replay it
                if (position > animatedUpTo) {
                    // animatedUpTo only grows: a first bind of positions 0 to 4 animates all five,
                    // while binding them again after a reload animates none.
                    animatedUpTo = position;
                    // Each entering row starts fully transparent and 20 pixels to the left, then
                    // slides in as it fades to full opacity over 250 ms.
                    holder.itemView.setAlpha(0f);
                    // Rows enter one after another: with 60 ms per position, row 5 starts after
                    // 300 ms. Later rows wait no longer, so rows bound while scrolling show soon.
                    holder.itemView.setTranslationX(-20f);
                    holder.itemView.animate()
                            .alpha(1f)
                            .translationX(0f)
                            .setDuration(250)
                            .setStartDelay(Math.min(position * 60L, 300L))
                            .start();
                }

            } catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * The count follows whichever array is current, so it changes as soon as the fragment
         * swaps sessions.
         */
        @Override
        public int getItemCount() { return sessions.length(); }

        /**
         * Finds each row's views once when the row is inflated, so binds reuse them instead of
         * searching again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvTime, tvLastMsg, tvProactiveBadge;
            ImageView btnDelete;
            CircleImageView ivAvatar;

            VH(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_session_avatar);
                tvTitle = itemView.findViewById(R.id.tv_session_title);
                tvTime = itemView.findViewById(R.id.tv_session_time);
                tvLastMsg = itemView.findViewById(R.id.tv_last_msg);
                // The layout may not contain this badge; onBindViewHolder null-checks it before
                // use.
                tvProactiveBadge = itemView.findViewById(R.id.tv_proactive_badge);
                btnDelete = itemView.findViewById(R.id.btn_delete_session);
            }
        }
    }
}
