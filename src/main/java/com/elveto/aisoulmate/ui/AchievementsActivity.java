/*
 * Shows the user's achievements as a grid, reloading from /api/achievements on every resume and on
 * pull-to-refresh. loadAchievements fetches and parses the list, sortAchievements orders it, and
 * the result replaces the achievements and unlockedCount fields that both the header text and
 * AchievementAdapter read. showState switches between the one message view and the grid, so
 * loading, empty, parse-failure and network-failure states all reuse that message view.
 */
package com.elveto.aisoulmate.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成就列表页
 */
public class AchievementsActivity extends AppCompatActivity {

    private RecyclerView rvAchievements;
    private TextView tvProgress;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts empty so the count is zero before the first load; each load replaces it as a whole
     * instead of editing it.
     */
    private JSONArray achievements = new JSONArray();
    private int unlockedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        rvAchievements = findViewById(R.id.rv_achievements);
        tvProgress = findViewById(R.id.tv_progress);
        tvEmpty = findViewById(R.id.tv_empty);
        swipeRefresh = findViewById(R.id.swipe_refresh_achievements);

        // The column count is fixed once here from the screen width; see achievementColumns.
        rvAchievements.setLayoutManager(new GridLayoutManager(this, achievementColumns()));
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        swipeRefresh.setOnRefreshListener(this::loadAchievements);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // onResume runs right after this and starts the actual load.
        showState(true, "成就加载中...");
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAchievements();
    }

    private void loadAchievements() {
        // During a pull-to-refresh the current grid stays visible under the spinner; only other
        // loads switch to the loading message.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            showState(true, "成就加载中...");
        }
        ApiClient.get("/api/achievements", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // ApiClient already delivers this on the main thread, so the runOnUiThread
                    // blocks below run at once; a body that is not valid JSON goes to the catch
                    // and shows the parse-failure message.
                    JSONObject json = new JSONObject(responseBody);
                    finishRefresh();
                    // A missing "achievements" array yields an empty list, which leads to the
                    // no-achievements message below.
                    achievements = sortAchievements(json.optJSONArray("achievements"));
                    unlockedCount = 0;
                    for (int i = 0; i < achievements.length(); i++) {
                        // Entries without an "unlocked" flag count as locked.
                        if (achievements.getJSONObject(i).optBoolean("unlocked", false)) unlockedCount++;
                    }
                    runOnUiThread(() -> {
                        tvProgress.setText("已解锁 " + unlockedCount + "/" + achievements.length() + " 个成就");
                        showState(achievements.length() == 0, "暂无成就配置");
                        // For example 3 unlocked out of 10 reads 3/10 with 7 locked; Math.max
                        // keeps the locked count from going negative.
                        tvProgress.setText("已解锁 " + unlockedCount + "/" + achievements.length() + " 个成就 · 未解锁 " + Math.max(0, achievements.length() - unlockedCount) + " 个");
                        // A fresh adapter is installed instead of notifying the old one, since the
                        // backing array was replaced.
                        rvAchievements.setAdapter(new AchievementAdapter());
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        finishRefresh();
                        showState(true, "成就数据解析失败，请稍后重试");
                    });
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    finishRefresh();
                    showState(true, "成就加载失败，请稍后重试");
                    Toast.makeText(AchievementsActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void showState(boolean empty, String message) {
        // Does nothing if called before the views are bound.
        if (tvEmpty == null || rvAchievements == null) return;
        tvEmpty.setText(message);
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvAchievements.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns a new array with unlocked entries first and each group ordered by name ignoring
     * case; non-object elements are dropped and a null source gives an empty array. For example
     * locked "b" with unlocked "C" and "a" comes out as a, C, b.
     */
    private JSONArray sortAchievements(JSONArray source) {
        JSONArray sorted = new JSONArray();
        if (source == null) return sorted;
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) items.add(item);
        }
        Collections.sort(items, (a, b) -> {
            boolean aUnlocked = a.optBoolean("unlocked", false);
            boolean bUnlocked = b.optBoolean("unlocked", false);
            if (aUnlocked != bUnlocked) return aUnlocked ? -1 : 1;
            return a.optString("name", "").compareToIgnoreCase(b.optString("name", ""));
        });
        for (JSONObject item : items) sorted.put(item);
        return sorted;
    }

    private GradientDrawable achievementCardBg(boolean unlocked) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                unlocked ? new int[]{Color.WHITE, Color.parseColor("#FFF3F6")}
                        : new int[]{Color.parseColor("#F8F5FB"), Color.parseColor("#EFEAF5")});
        // Both card styles get 14dp corners and a 1dp border; only the gradient and stroke colours
        // depend on the unlock state.
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), unlocked ? 0x33FF6B8A : 0x1A8E7A9D);
        return bg;
    }

    /**
     * Trims the value and keeps at most its first 16 characters; shorter text is shown as is and
     * null gives "".
     */
    private String compactAchievementTime(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() >= 16) return text.substring(0, 16);
        return text;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, 14dp is 38.5 and rounds to 39 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private int achievementColumns() {
        // A screen at least 430dp wide gets three columns, so 411dp gives two and 480dp gives
        // three.
        return getResources().getConfiguration().screenWidthDp >= 430 ? 3 : 2;
    }

    private class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_achievement, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            try {
                // Every position holds a JSON object, because sortAchievements dropped anything
                // else.
                JSONObject achievement = achievements.getJSONObject(pos);
                h.tvIcon.setText(achievement.optString("icon", "🏆"));
                h.tvName.setText(achievement.optString("name", ""));
                h.tvReward.setText("+" + achievement.optInt("reward", 0));

                boolean unlocked = achievement.optBoolean("unlocked", false);
                h.itemView.setAlpha(unlocked ? 1.0f : 0.4f);

                if (unlocked) {
                    h.tvStatus.setText("已解锁");
                    h.tvStatus.setTextColor(0xFF4CAF50);
                } else {
                    h.tvStatus.setText(achievement.optString("description", ""));
                    h.tvStatus.setTextColor(0xFF999999);
                }
                h.tvReward.setText("奖励 +" + achievement.optInt("reward", 0) + " 积分");
                h.itemView.setAlpha(unlocked ? 1.0f : 0.88f);
                h.tvIcon.setAlpha(unlocked ? 1.0f : 0.45f);
                h.itemView.setBackground(achievementCardBg(unlocked));
                // Unlocked rows show the unlock time when present, read from unlockedAt or else
                // unlocked_at; locked rows show the description or a default prompt.
                if (unlocked) {
                    String unlockedAt = achievement.optString("unlockedAt", achievement.optString("unlocked_at", ""));
                    h.tvStatus.setText(unlockedAt.isEmpty() ? "已解锁" : "已解锁 · " + compactAchievementTime(unlockedAt));
                    h.tvStatus.setTextColor(0xFF4CAF50);
                } else {
                    h.tvStatus.setText("未解锁 · " + achievement.optString("description", "继续互动可解锁"));
                    h.tvStatus.setTextColor(0xFF8E7A9D);
                }
            } catch (Exception ignored) {}
        }

        /**
         * Reads the activity's current array, which stays in step with this adapter because a new
         * adapter is set whenever the array is replaced.
         */
        @Override public int getItemCount() { return achievements.length(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvIcon, tvName, tvReward, tvStatus;
            VH(View v) {
                super(v);
                tvIcon = v.findViewById(R.id.tv_ach_icon);
                tvName = v.findViewById(R.id.tv_ach_name);
                tvReward = v.findViewById(R.id.tv_ach_reward);
                tvStatus = v.findViewById(R.id.tv_ach_status);
            }
        }
    }
}
