/*
 * Shows the user's gift redemption history, fetched from /api/gifts/history each time the activity
 * resumes and each time the user pulls to refresh. The response array replaces the shared records
 * field, which the inner adapter reads for both its item count and each row's content. A
 * successful load ends with notifyDataSetChanged. tvEmpty acts as the loading, empty and error
 * message, and rvHistory is shown only when records holds at least one element.
 */
package com.elveto.aisoulmate.ui;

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

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.util.BeijingTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftHistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts as an empty array, so the adapter reports zero rows before the first response; each
     * successful load replaces it with a new array rather than changing it in place.
     */
    private JSONArray records = new JSONArray();
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_history);

        rvHistory = findViewById(R.id.rv_gift_history);
        tvEmpty = findViewById(R.id.tv_empty);
        swipeRefresh = findViewById(R.id.swipe_refresh_gift_history);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        rvHistory.setAdapter(adapter);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // Pull-to-refresh reuses loadHistory; the spinner it starts is stopped by finishRefresh on
        // every callback path.
        swipeRefresh.setOnRefreshListener(this::loadHistory);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refetches each time the activity comes back to the
        // foreground; first launch is covered too, because onResume follows onCreate.
        loadHistory();
    }

    private void loadHistory() {
        // Show the loading placeholder only when not triggered by pull-to-refresh
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            tvEmpty.setText("兑换记录加载中...");
            tvEmpty.setVisibility(View.VISIBLE);
            rvHistory.setVisibility(View.GONE);
        }

        ApiClient.get("/api/gifts/history", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    // The body must be a top-level JSON array; otherwise the constructor throws
                    // before the assignment, so records keeps the previous data while the catch
                    // hides the list.
                    records = new JSONArray(responseBody);
                    finishRefresh();
                    tvEmpty.setText("暂无兑换记录");
                    // For example, an empty array shows "暂无兑换记录" with the list hidden, and a
                    // three-element array hides the message and shows three rows.
                    tvEmpty.setVisibility(records.length() == 0 ? View.VISIBLE : View.GONE);
                    rvHistory.setVisibility(records.length() == 0 ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    finishRefresh();
                    tvEmpty.setText("兑换记录解析失败，请稍后重试");
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvHistory.setVisibility(View.GONE);
                    Toast.makeText(GiftHistoryActivity.this, "兑换记录解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                finishRefresh();
                tvEmpty.setText("兑换记录加载失败，请稍后重试");
                tvEmpty.setVisibility(View.VISIBLE);
                rvHistory.setVisibility(View.GONE);
                // The error text from ApiClient is shown to the user as given.
                Toast.makeText(GiftHistoryActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Called from success, parse failure and network error alike, so the spinner never stays on
     * after a response.
     */
    private void finishRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private String formatTime(String raw) {
        return BeijingTime.formatMinute(raw);
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_history, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            try {
                // getJSONObject throws if the element is not an object; the catch below then fills
                // placeholder text, so one bad record does not break the rest of the list.
                JSONObject record = records.getJSONObject(position);
                boolean used = record.optBoolean("used", false);
                String characterName = record.optString("characterName", "");

                // The opt defaults keep a row readable when fields are absent; for example,
                // {"points":50} shows "50积分 · 亲密+0" under the name "礼物".
                holder.tvIcon.setText(record.optString("giftIcon", "🎁"));
                holder.tvName.setText(record.optString("giftName", "礼物"));
                holder.tvMeta.setText(record.optInt("points", 0)
                        + "积分 · 亲密+" + record.optInt("intimacyBonus", 0));
                holder.tvStatus.setText(used ? "已赠送" : "背包中");
                holder.tvStatus.setTextColor(used ? 0xFF26A65B : 0xFFFF9800);

                // used and characterName combine into four cases: given to a named character,
                // given with no name, pending for a named character, or still in the backpack.
                if (used) {
                    holder.tvTarget.setText(characterName.isEmpty()
                            ? "已赠送给AI角色"
                            : "赠送给 " + characterName);
                } else if (!characterName.isEmpty()) {
                    holder.tvTarget.setText("准备赠送给 " + characterName);
                } else {
                    holder.tvTarget.setText("还在礼物背包中");
                }
                // A missing createdAt passes an empty string to BeijingTime.formatMinute.
                holder.tvTime.setText(formatTime(record.optString("createdAt", "")));
            } catch (Exception e) {
                // Every text field is overwritten so a recycled holder shows no text left over
                // from an earlier row.
                holder.tvIcon.setText("🎁");
                holder.tvName.setText("礼物");
                holder.tvMeta.setText("记录暂不可用");
                holder.tvStatus.setText("未知");
                holder.tvTarget.setText("");
                holder.tvTime.setText("");
            }
        }

        @Override
        public int getItemCount() {
            // Reads the current records array, so the count always matches the last array stored
            // by a successful load.
            return records.length();
        }

        /**
         * Looks up the six row TextViews once per inflated view, so binding only sets text and
         * colour.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvIcon, tvName, tvMeta, tvStatus, tvTarget, tvTime;

            VH(View v) {
                super(v);
                tvIcon = v.findViewById(R.id.tv_gift_icon);
                tvName = v.findViewById(R.id.tv_gift_name);
                tvMeta = v.findViewById(R.id.tv_gift_meta);
                tvStatus = v.findViewById(R.id.tv_gift_status);
                tvTarget = v.findViewById(R.id.tv_gift_target);
                tvTime = v.findViewById(R.id.tv_gift_time);
            }
        }
    }
}
