/*
 * Shows a leaderboard of users ranked by intimacy score and works out where the current user
 * stands. Each resume and each swipe-to-refresh calls loadRanking. That replaces the shared
 * ranking array, redraws the list through the inner adapter and then chains to loadMyRank.
 * loadMyRank searches the same array for the user's row and, if there is none, falls back to a
 * profile request. Server text passes through safeText, which swaps in a fallback for blank,
 * placeholder-only or garbled values.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends AppCompatActivity {
    private RecyclerView rvRanking;
    private TextView tvEmpty;
    private TextView tvMyRank;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts as an empty array, so getItemCount returns 0 before the first response arrives
     * instead of dereferencing null.
     */
    private JSONArray ranking = new JSONArray();
    private RankingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        rvRanking = findViewById(R.id.rv_ranking);
        tvEmpty = findViewById(R.id.tv_empty);
        tvMyRank = findViewById(R.id.tv_my_rank);
        swipeRefresh = findViewById(R.id.swipe_refresh_ranking);
        rvRanking.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RankingAdapter();
        rvRanking.setAdapter(adapter);

        // The swipe layout is null-checked so the screen still works with a layout that lacks it;
        // finishRefresh applies the same guard.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
            swipeRefresh.setOnRefreshListener(() -> loadRanking(true));
        }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refetches every time the screen returns to the
        // foreground, for example after coming back from a profile opened by tapping a row.
        loadRanking(false);
    }

    private void loadRanking(boolean fromRefresh) {
        // A pull refresh keeps the current list visible while its spinner runs; only a non-refresh
        // load hides the list behind the loading text.
        if (!fromRefresh) {
            tvEmpty.setText("排行榜加载中...");
            tvEmpty.setVisibility(View.VISIBLE);
            rvRanking.setVisibility(View.GONE);
        }
        tvMyRank.setText("我的排名计算中...");
        ApiClient.get("/api/ranking", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    // The body must be a JSON array at top level; an object or malformed body
                    // throws, and the catch branch hides the list and shows a parse-failure
                    // message.
                    ranking = new JSONArray(json);
                    // The empty-state text is always set here, but it is only visible when the
                    // array has zero entries, in which case the list is hidden.
                    tvEmpty.setText("暂无排行榜数据，先和AI角色互动试试");
                    tvEmpty.setVisibility(ranking.length() == 0 ? View.VISIBLE : View.GONE);
                    rvRanking.setVisibility(ranking.length() == 0 ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    finishRefresh();
                    // The my-rank lookup runs only after the array is parsed, because it searches
                    // these entries.
                    loadMyRank();
                } catch (Exception e) {
                    finishRefresh();
                    tvEmpty.setText("排行榜数据解析失败，请稍后重试");
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvRanking.setVisibility(View.GONE);
                    tvMyRank.setText("我的排名暂时无法计算");
                    Toast.makeText(RankingActivity.this, "排行榜数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String message) {
                finishRefresh();
                tvEmpty.setText("排行榜加载失败，请稍后重试");
                tvEmpty.setVisibility(View.VISIBLE);
                rvRanking.setVisibility(View.GONE);
                tvMyRank.setText("我的排名暂时无法计算");
                Toast.makeText(RankingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void loadMyRank() {
        ApiClient.get("/api/me", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject me = new JSONObject(json);
                    String myId = me.optString("id", "");
                    // myRank stays -1 unless a row's userId equals the id from /api/me; the first
                    // match wins and stops the scan.
                    int myRank = -1;
                    double myIntimacy = 0;
                    for (int i = 0; i < ranking.length(); i++) {
                        JSONObject item = ranking.getJSONObject(i);
                        if (myId.equals(item.optString("userId", ""))) {
                            // A missing rank falls back to the 1-based position, so a match at
                            // index 4 reports 5. Intimacy prefers totalIntimacy, then value, then
                            // 0.
                            myRank = item.optInt("rank", i + 1);
                            myIntimacy = item.optDouble("totalIntimacy", item.optDouble("value", 0));
                            break;
                        }
                    }
                    // Only a positive rank counts as found; a matched row whose rank field is 0 or
                    // negative also goes to the profile lookup.
                    if (myRank > 0) {
                        tvMyRank.setText("我的排名：第 " + myRank + " 名 · " + String.format("%.1f", myIntimacy) + " 亲密度");
                    } else {
                        loadMyRankFromProfile(myId);
                    }
                } catch (Exception e) {
                    tvMyRank.setText("我的排名暂时无法计算");
                }
            }
            @Override public void onError(String message) {
                // Any failure of the /api/me call is shown as the log-in prompt, whatever the
                // message.
                tvMyRank.setText("登录后可查看我的排名");
            }
        });
    }

    private void loadMyRankFromProfile(String myId) {
        // Without an id no request is made and the not-yet-ranked text is shown directly.
        if (myId == null || myId.isEmpty()) {
            tvMyRank.setText("你还未上榜，聊天或赠送礼物可以提升亲密度");
            return;
        }
        ApiClient.get("/api/users/" + myId + "/profile", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject profile = new JSONObject(json);
                    // Rank comes from intimacyRank, else rankPosition, else 0. A position is shown
                    // only when both rank and intimacy are positive, so rank 7 with intimacy 0
                    // still shows the not-yet-ranked text.
                    int rank = profile.optInt("intimacyRank", profile.optInt("rankPosition", 0));
                    double intimacy = profile.optDouble("totalIntimacy", 0);
                    if (rank > 0 && intimacy > 0) {
                        tvMyRank.setText("我的排名：第 " + rank + " 名 · " + String.format("%.1f", intimacy) + " 亲密度");
                    } else {
                        tvMyRank.setText("你还未上榜，聊天或赠送礼物可以提升亲密度");
                    }
                } catch (Exception e) {
                    tvMyRank.setText("我的排名暂时无法计算");
                }
            }

            @Override
            public void onError(String message) {
                tvMyRank.setText("我的排名暂时无法计算");
            }
        });
    }

    /**
     * Uses the last four characters of the id, so "abc12345" gives a name ending in "2345". A null
     * id or one shorter than four characters uses position + 1 instead, so index 0 gives 1.
     */
    private String fallbackUserName(String userId, int position) {
        if (userId != null && userId.length() >= 4) {
            return "用户" + userId.substring(userId.length() - 4);
        }
        return "用户" + (position + 1);
    }

    private String safeText(String value, String fallback) {
        String text = value == null ? "" : value.trim();
        // Returns the fallback when the trimmed text is empty or made only of ASCII or full-width
        // question marks, U+FFFD and whitespace; "???" therefore falls back. It also falls back
        // when looksGarbled flags the text.
        if (text.isEmpty() || text.matches("[?？\ufffd\\s]+") || looksGarbled(text)) return fallback;
        return text;
    }

    // Heuristic: text containing two or more of these characters is treated as mis-decoded
    private boolean looksGarbled(String text) {
        String[] markers = {"\u9422", "\u3126", "\u57db", "\u6d7c", "\u6b02", "\u6b0e", "\u93b4", "\u6220", "\u74a7",
                "\u52ec", "\u67a1", "\u935a", "\u5c7e", "\ue11e", "\u7ef1", "\ue21d", "\u6769", "\u70b5", "\u7edb",
                "\u60e7", "\u95ad", "\u7487", "\u98ce", "\u721c", "\u93c6", "\u509b", "\u68e4", "\u7039", "\u590e"};
        // Each entry is a single character, so each marker found adds 1. Two different markers
        // must appear to reach the threshold, and repeats of one marker count once, since contains
        // is tested once per marker.
        int score = 0;
        for (String marker : markers) {
            if (text.contains(marker)) score += marker.length() > 1 ? 2 : 1;
        }
        return score >= 2;
    }

    /**
     * Called only for ranks of 3 or below; anything other than 1 or 2, including 0 or negative
     * ranks, gets the third-place medal.
     */
    private String medal(int rank) {
        if (rank == 1) return "🏆";
        if (rank == 2) return "🥈";
        return "🥉";
    }

    private class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.VH> {
        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            try {
                // An exception anywhere in binding, such as an entry that is not an object, fills
                // the row with generic placeholder values instead of crashing the list.
                JSONObject item = ranking.getJSONObject(pos);
                int rank = item.optInt("rank", pos + 1);
                String userId = item.optString("userId", "");
                // Ranks 1 to 3 show a medal; all other ranks show the number.
                h.tvRank.setText(rank <= 3 ? medal(rank) : String.valueOf(rank));
                h.tvName.setText(safeText(item.optString("nickname", ""), fallbackUserName(userId, pos)));
                double intimacy = item.optDouble("totalIntimacy", item.optDouble("value", 0));
                h.tvValue.setText(String.format("%.1f", intimacy) + " 亲密度");
                // The top-character name is read from characterName, else topCharacterName, else
                // empty, which safeText turns into a generic label.
                String topCharacterName = item.optString("characterName", item.optString("topCharacterName", ""));
                h.tvTitle.setText("最亲密：" + safeText(topCharacterName, "AI角色"));
                String avatar = item.optString("avatarUrl", "");
                if (avatar.isEmpty()) {
                    // Clearing Glide first cancels any load still pending from this recycled row's
                    // previous item, which could otherwise replace the launcher icon later.
                    Glide.with(h.itemView.getContext()).clear(h.ivAvatar);
                    h.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                } else {
                    // The avatar path goes through ApiClient.absoluteUrl before loading, and the
                    // launcher icon is shown while loading and if the load fails.
                    Glide.with(h.itemView.getContext())
                            .load(ApiClient.absoluteUrl(avatar))
                            .placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher)
                            .circleCrop()
                            .into(h.ivAvatar);
                }
                // The listener is set again on every bind and captures this bind's userId, so a
                // recycled row opens the user it now shows; rows without a userId ignore taps.
                h.itemView.setOnClickListener(v -> {
                    if (userId.isEmpty()) return;
                    Intent intent = new Intent(RankingActivity.this, UserProfileActivity.class);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                });
            } catch (Exception e) {
                h.ivAvatar.setImageResource(R.mipmap.ic_launcher);
                h.tvName.setText("用户");
                h.tvTitle.setText("资料暂不可用");
                h.tvValue.setText("0.0 亲密度");
            }
        }
        /**
         * The count reads the shared array on each call, so replacing ranking and then notifying
         * the adapter is what changes the list size.
         */
        @Override public int getItemCount() { return ranking.length(); }
        /**
         * Holds the five child views found once per inflated row, so binding does not search the
         * view tree again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvRank, tvName, tvTitle, tvValue;
            CircleImageView ivAvatar;
            VH(View v) {
                super(v);
                tvRank = v.findViewById(R.id.tv_rank);
                ivAvatar = v.findViewById(R.id.iv_avatar);
                tvName = v.findViewById(R.id.tv_name);
                tvTitle = v.findViewById(R.id.tv_title);
                tvValue = v.findViewById(R.id.tv_value);
            }
        }
    }
}
