/*
 * Shows the signed-in user's recharge orders in a list and a detail dialog for each one.
 * loadOrders fetches the order array on every resume and on pull-to-refresh, and replaces the
 * shared orders field. It then toggles between the list and a status text, and tells OrderAdapter
 * to rebind rows from that same field. When any order is paid, it also fetches the user profile
 * into App so balances reflect the payment.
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

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;
import com.elveto.aisoulmate.util.BeijingTime;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends AppCompatActivity {

    /**
     * Single source for the adapter, detail dialogs and the paid check. It starts empty so the
     * list has zero rows before the first response, and each successful parse replaces it whole.
     */
    private JSONArray orders = new JSONArray();
    private RecyclerView rvOrders;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    private OrderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        rvOrders = findViewById(R.id.rv_orders);
        tvEmpty = findViewById(R.id.tv_empty);
        swipeRefresh = findViewById(R.id.swipe_refresh_orders);

        rvOrders.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderAdapter();
        rvOrders.setAdapter(adapter);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // A pull gesture reuses loadOrders; because isRefreshing is then true, the loading
        // placeholder is skipped and the current list stays on screen during the fetch.
        swipeRefresh.setOnRefreshListener(this::loadOrders);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_recharge).setOnClickListener(v ->
            startActivity(new Intent(this, RechargeActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return, including back from RechargeActivity, so a newly
        // created order shows without a manual refresh.
        loadOrders();
    }

    private void loadOrders() {
        // Only a non-pull load hides the list behind the loading text; the spinner already signals
        // a pull refresh.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            tvEmpty.setText("订单加载中...");
            tvEmpty.setVisibility(View.VISIBLE);
            rvOrders.setVisibility(View.GONE);
        }
        ApiClient.get("/api/me/orders", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // If this parse throws, orders keeps its previous contents but the list is
                    // hidden and the catch shows the parse-failure text instead.
                    orders = new JSONArray(result);
                    finishRefresh();
                    tvEmpty.setText("暂无订单\n充值后可在这里查看支付状态");
                    // An empty array shows the hint text in place of the list, so the two views
                    // are always opposite.
                    tvEmpty.setVisibility(orders.length() == 0 ? View.VISIBLE : View.GONE);
                    rvOrders.setVisibility(orders.length() == 0 ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    // Runs only after a successful parse, on the array just stored.
                    refreshUserSnapshotIfPaid();
                } catch (Exception e) {
                    finishRefresh();
                    tvEmpty.setText("订单数据解析失败，请稍后重试");
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvOrders.setVisibility(View.GONE);
                    Toast.makeText(OrdersActivity.this, "订单数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                finishRefresh();
                tvEmpty.setText("订单加载失败，请稍后重试");
                tvEmpty.setVisibility(View.VISIBLE);
                rvOrders.setVisibility(View.GONE);
                Toast.makeText(OrdersActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    // Reloads the cached user profile once if any order has been paid.
    private void refreshUserSnapshotIfPaid() {
        // The loop stops at the first paid order, so one load sends at most one profile request.
        // Every successful load with a paid order sends it, not just the first.
        boolean hasPaid = false;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && "paid".equals(order.optString("status", ""))) {
                hasPaid = true;
                break;
            }
        }
        if (hasPaid) {
            ApiClient.get("/api/me", new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String result) {
                    App.getInstance().setUserJson(result);
                }

                @Override
                public void onError(String error) {
                }
            });
        }
    }

    private void showOrderDetail(JSONObject order) {
        // A missing status counts as pending, which also adds the admin-confirmation note below.
        String status = order.optString("status", "pending");
        String message = order.optString("planTitle", "订单") + "\n"
                + "金额：¥" + formatMoney(order.optDouble("amount", 0)) + "\n"
                + "权益：" + formatBenefit(order) + "\n"
                + "状态：" + statusText(status) + "\n"
                + "订单号：" + order.optString("id", "") + "\n"
                + "创建时间：" + formatTime(order.optString("createdAt", ""));
        // Cancelled and failed orders get neither the paid time nor the pending note.
        if ("paid".equals(status)) {
            message += "\n到账时间：" + formatTime(order.optString("paidAt", ""));
        } else if ("pending".equals(status)) {
            message += "\n\n该订单已同步到管理后台，管理员确认支付后自动到账。";
        }
        BeautifulDialog.show(this, "订单详情", message, "知道了", null);
    }

    private String formatBenefit(JSONObject order) {
        String planType = order.optString("planType", "");
        int bonusPoints = order.optInt("bonusPoints", 0);
        // Member and vip plans show days plus optional bonus, e.g. memberDays 30 and bonusPoints
        // 100 give "30 天会员 + 100 积分"; other plans sum points, e.g. 500 + 50 gives "550 积分".
        if ("member".equals(planType) || "vip".equals(planType)) {
            int memberDays = order.optInt("memberDays", 0);
            return memberDays + " 天会员" + (bonusPoints > 0 ? " + " + bonusPoints + " 积分" : "");
        }
        int points = order.optInt("points", 0);
        return (points + bonusPoints) + " 积分";
    }

    private String statusText(String status) {
        if ("paid".equals(status)) return "已支付";
        if ("cancelled".equals(status)) return "已取消";
        if ("failed".equals(status)) return "支付失败";
        // Any status not matched above, including unknown values, reads as pending.
        return "待支付";
    }

    private int statusColor(String status) {
        if ("paid".equals(status)) return 0xFF26A65B;
        // Failed and cancelled share one color; every other status falls through to the last
        // color.
        if ("failed".equals(status) || "cancelled".equals(status)) return 0xFFE85577;
        return 0xFFFF9800;
    }

    private String shortId(String id) {
        // Ids longer than 8 characters are cut to their first 8; an empty id leaves just the label
        // and a space.
        if (id == null) return "订单号 -";
        return "订单号 " + (id.length() > 8 ? id.substring(0, 8) : id);
    }

    private String orderTime(JSONObject order) {
        String status = order.optString("status", "pending");
        // A paid order with no paidAt falls back to its creation time.
        if ("paid".equals(status) && !order.optString("paidAt", "").isEmpty()) {
            return "支付时间 " + formatTime(order.optString("paidAt", ""));
        }
        return "创建时间 " + formatTime(order.optString("createdAt", ""));
    }

    private String formatTime(String value) {
        return BeijingTime.formatMinute(value);
    }

    private String formatMoney(double value) {
        // Whole amounts drop the decimals and others keep two, e.g. 30.0 gives "30" and 29.9 gives
        // "29.90".
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format("%.2f", value);
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            try {
                // getJSONObject throws for a non-object entry; the catch then fills a placeholder
                // row.
                JSONObject item = orders.getJSONObject(position);
                String status = item.optString("status", "pending");
                holder.tvTitle.setText(item.optString("planTitle", "订单"));
                holder.tvAmount.setText("¥" + formatMoney(item.optDouble("amount", 0)));
                holder.tvMeta.setText(formatBenefit(item) + " · " + shortId(item.optString("id", "")));
                holder.tvTime.setText(orderTime(item));
                holder.tvStatus.setText(statusText(status));
                holder.tvStatus.setTextColor(statusColor(status));
                // The listener captures this row's object, so the dialog shows the order bound
                // here even if orders is replaced later.
                holder.itemView.setOnClickListener(v -> showOrderDetail(item));
            } catch (Exception e) {
                holder.tvTitle.setText("订单");
                holder.tvAmount.setText("¥0");
                holder.tvMeta.setText("详情暂不可用");
                holder.tvTime.setText("");
                holder.tvStatus.setText("未知");
                holder.tvStatus.setTextColor(0xFF999999);
                // Clearing the listener stops a recycled holder from opening the order it showed
                // before.
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() { return orders.length(); }

        /**
         * Looks up the five text views once per inflated row so binding does not search the layout
         * again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvAmount, tvMeta, tvTime, tvStatus;

            VH(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_order_title);
                tvAmount = itemView.findViewById(R.id.tv_order_amount);
                tvMeta = itemView.findViewById(R.id.tv_order_meta);
                tvTime = itemView.findViewById(R.id.tv_order_time);
                tvStatus = itemView.findViewById(R.id.tv_order_status);
            }
        }
    }
}
