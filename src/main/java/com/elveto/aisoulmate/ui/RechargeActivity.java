/*
 * Lists the membership and points plans fetched from /api/plans, creates an Alipay order for the
 * card the user taps and reports the payment SDK's result. loadPlans merges members and then
 * points into the shared plans array, which PlanAdapter reads by position, and stores the cost
 * rules that updateSummary reads. Tapping a card calls createOrder, which sets creatingOrder and
 * rebinds every card so each one renders dimmed and disabled until the /api/pay/create callback
 * clears the flag. The response either starts Alipay app payment on a background thread, whose
 * result returns to handleAlipayResult on the UI thread, or opens a dialog that leads to
 * OrdersActivity.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity {
    private RecyclerView rvPlans;
    private TextView tvEmpty;
    private TextView tvSummary;
    /**
     * Holds member plans first, then points plans. The array is replaced as a whole on each
     * successful load, and the adapter indexes it by position, so every replacement must be
     * followed by notifyDataSetChanged.
     */
    private JSONArray plans = new JSONArray();
    /**
     * After any successful parse this is never null, because a missing "rules" object is replaced
     * with an empty one; updateSummary then falls back to its own defaults.
     */
    private JSONObject costRules = new JSONObject();
    private PlanAdapter adapter;
    /**
     * Stays true from the start of createOrder until its success callback, error callback or catch
     * block. While set, a second order is refused and every card binds dimmed and disabled with
     * the in-progress label.
     */
    private boolean creatingOrder = false;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        rvPlans = findViewById(R.id.rv_plans);
        tvEmpty = findViewById(R.id.tv_empty);
        tvSummary = findViewById(R.id.tv_recharge_summary);
        swipeRefresh = findViewById(R.id.swipe_refresh_recharge);
        rvPlans.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlanAdapter();
        rvPlans.setAdapter(adapter);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // A pull-to-refresh passes true, so the current list stays visible while the request runs
        // instead of being swapped for the message view.
        swipeRefresh.setOnRefreshListener(() -> loadPlans(true));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_orders).setOnClickListener(v -> startActivity(new Intent(this, OrdersActivity.class)));
        // The first load passes false, so the message view covers the empty list until data
        // arrives.
        loadPlans(false);
    }

    private void loadPlans(boolean refreshing) {
        // tvEmpty serves as the loading indicator on a first load. On a refresh this step is
        // skipped, and the swipe spinner shows progress instead.
        if (!refreshing) showPlanState(true, "\u5957\u9910\u52a0\u8f7d\u4e2d...");
        if (tvSummary != null) tvSummary.setText("\u6b63\u5728\u540c\u6b65\u4f1a\u5458\u548c\u79ef\u5206\u5957\u9910...");
        if (refreshing && swipeRefresh != null) swipeRefresh.setRefreshing(true);
        ApiClient.get("/api/plans", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject resp = new JSONObject(responseBody);
                    // Members are appended before points, so member cards always appear above
                    // points cards in the list.
                    JSONArray merged = new JSONArray();
                    JSONArray members = resp.optJSONArray("members");
                    JSONArray points = resp.optJSONArray("points");
                    costRules = resp.optJSONObject("rules");
                    // Without this reset, a response that lacks "rules" would leave costRules
                    // null, and updateSummary's optInt calls would throw.
                    if (costRules == null) costRules = new JSONObject();
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) merged.put(members.getJSONObject(i));
                    }
                    if (points != null) {
                        for (int i = 0; i < points.length(); i++) merged.put(points.getJSONObject(i));
                    }
                    // plans is assigned only after both loops finish, so a malformed entry leaves
                    // the previous list in place. costRules, however, has already been replaced by
                    // then.
                    plans = merged;
                    updateSummary(members == null ? 0 : members.length(), points == null ? 0 : points.length());
                    // The text is set in both cases, but it is only visible when the merged list
                    // is empty.
                    showPlanState(plans.length() == 0, "\u6682\u65e0\u53ef\u8d2d\u4e70\u5957\u9910\uff0c\u8bf7\u7a0d\u540e\u518d\u6765");
                    adapter.notifyDataSetChanged();
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                } catch (Exception e) {
                    // A parse failure shows the message view and stops the spinner, so the user
                    // can pull to retry.
                    if (tvSummary != null) tvSummary.setText("\u5957\u9910\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u4e0b\u62c9\u91cd\u8bd5\u6216\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u540e\u53f0\u5957\u9910\u914d\u7f6e\u3002");
                    showPlanState(true, "\u5957\u9910\u6570\u636e\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    Toast.makeText(RechargeActivity.this, "\u5957\u9910\u6570\u636e\u89e3\u6790\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // A network failure mirrors the parse-failure path and also shows the error string
                // from ApiClient in a toast.
                if (tvSummary != null) tvSummary.setText("\u5957\u9910\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u4e0b\u62c9\u91cd\u8bd5\u3002");
                showPlanState(true, "\u5957\u9910\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                Toast.makeText(RechargeActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateSummary(int memberCount, int pointCount) {
        if (tvSummary == null) return;
        // Each value is read from the rules with a fallback and clamped at zero. For example,
        // {"aiCallCostPerMinute": -5} displays 0, and an empty rules object displays 0, 0, 100 and
        // 3.
        int text = Math.max(0, costRules.optInt("messageCostPoints", 0));
        int voice = Math.max(0, costRules.optInt("voicePlaybackCostPoints", 0));
        int call = Math.max(0, costRules.optInt("aiCallCostPerMinute", 100));
        int free = Math.max(0, costRules.optInt("aiCallVipFreeMinutes", 3));
        StringBuilder sb = new StringBuilder();
        sb.append("\u4f1a\u5458\u5957\u9910 ").append(memberCount).append(" \u4e2a \u00b7 ")
          .append("\u79ef\u5206\u5957\u9910 ").append(pointCount).append(" \u4e2a\n")
          .append("\u6bcf\u6b21\u56de\u590d ").append(text).append(" \u79ef\u5206 \u00b7 ")
          .append("AI\u8bed\u97f3 ").append(voice).append(" \u79ef\u5206/\u6b21 \u00b7 ")
          .append("AI\u7535\u8bdd ").append(call).append(" \u79ef\u5206/\u5206\u949f");
        // This clause is added only when the free-minutes value is positive, so a rule of 0 drops
        // it completely.
        if (free > 0) sb.append("\uff08VIP\u6bcf\u65e5\u514d").append(free).append("\u5206\u949f\uff09");
        sb.append("\n\u9009\u62e9\u5957\u9910\u540e\u6253\u5f00\u652f\u4ed8\u5b9dAPP\u6536\u94f6\u53f0\uff0c\u652f\u4ed8\u6210\u529f\u81ea\u52a8\u5230\u8d26");
        tvSummary.setText(sb.toString());
    }

    /**
     * The list and the message view are mutually exclusive: whenever showEmpty is true, the
     * RecyclerView is GONE.
     */
    private void showPlanState(boolean showEmpty, String message) {
        tvEmpty.setText(message);
        tvEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        rvPlans.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
    }

    private void createOrder(JSONObject plan) {
        // This rejects a second tap while a request is in flight. Disabled cards alone do not
        // block a call that was already queued.
        if (creatingOrder) return;
        try {
            creatingOrder = true;
            // The rebind happens before the request, so the cards show their disabled state right
            // away.
            adapter.notifyDataSetChanged();
            // When "type" is absent, a positive "days" value makes the plan "member", and anything
            // else makes it "points". For example, {days: 30} gives "member" and {points: 100}
            // gives "points".
            String planType = plan.optString("type", plan.optInt("days", 0) > 0 ? "member" : "points");
            JSONObject body = new JSONObject();
            // A plan without an id is sent with an empty planId instead of failing on the client.
            body.put("planId", plan.optString("id", ""));
            body.put("planType", planType);
            body.put("channel", "alipay");
            ApiClient.post("/api/pay/create", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(String responseBody) {
                    // The flag is cleared before parsing, so the cards re-enable even when the
                    // response cannot be parsed.
                    creatingOrder = false;
                    adapter.notifyDataSetChanged();
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        JSONObject order = resp.optJSONObject("order");
                        String orderId = order != null ? order.optString("id", "") : "";
                        boolean paymentEnabled = resp.optBoolean("paymentEnabled", false);
                        String paymentType = resp.optString("paymentType", "");
                        // The field "alipayOrderInfo" is used first, with "orderInfo" as a
                        // fallback. The first non-missing key in each chain wins.
                        String alipayOrderInfo = resp.optString("alipayOrderInfo", resp.optString("orderInfo", ""));
                        // Three keys are tried in order: "paymentUrl", then "payPageUrl", then
                        // "payUrl".
                        String paymentUrl = resp.optString("paymentUrl", resp.optString("payPageUrl", resp.optString("payUrl", "")));
                        String message = resp.optString("message", "");
                        String summary = plan.optString("title", "\u5957\u9910")
                                + "\n\u91d1\u989d\uff1a\u00a5" + formatMoney(plan.optDouble("amount", 0))
                                + "\n\u8ba2\u5355\u53f7\uff1a" + shortId(orderId);
                        // Only an enabled "alipay_app" response that carries order info launches
                        // the SDK. An enabled response with only a URL takes the next branch,
                        // which never opens that URL and offers only the orders page.
                        if (paymentEnabled && "alipay_app".equals(paymentType) && !alipayOrderInfo.isEmpty()) {
                            BeautifulDialog.show(RechargeActivity.this, "\u652f\u4ed8\u5b9dAPP\u652f\u4ed8", summary + "\n\n\u5c06\u6253\u5f00\u652f\u4ed8\u5b9dAPP\u6536\u94f6\u53f0\uff0c\u652f\u4ed8\u6210\u529f\u540e\u4f1a\u81ea\u52a8\u540c\u6b65\u5230\u8d26\u3002", "\u53bb\u652f\u4ed8", "\u7a0d\u540e", () -> {
                                startAlipayAppPay(alipayOrderInfo);
                            });
                        } else if (paymentEnabled && !paymentUrl.isEmpty()) {
                            BeautifulDialog.show(RechargeActivity.this, "\u652f\u4ed8\u65b9\u5f0f\u4e0d\u5339\u914d", summary + "\n\n当前返回的是网页支付链接，但APP已切换为支付宝APP支付。请联系管理员检查支付宝签约产品与后台配置。", "查看订单", "知道了", () -> {
                                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
                            });
                        } else {
                            // The server's "message" is shown when present. Otherwise a fixed text
                            // is used.
                            BeautifulDialog.show(RechargeActivity.this, "\u8ba2\u5355\u5df2\u521b\u5efa", summary + "\n\n" + (message.isEmpty() ? "\u652f\u4ed8\u901a\u9053\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u68c0\u67e5\u540e\u53f0\u652f\u4ed8\u5b9d\u914d\u7f6e\u3002" : message), "查看订单", "知道了", () -> {
                                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
                            });
                        }
                    } catch (Exception e) {
                        // Any parsing or dialog failure falls back to a short toast. The flag was
                        // already reset above.
                        Toast.makeText(RechargeActivity.this, "\u8ba2\u5355\u5df2\u521b\u5efa", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onError(String error) {
                    creatingOrder = false;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(RechargeActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // This reached when building the body or issuing the post throws; the flag is reset
            // here too so the cards do not stay disabled.
            creatingOrder = false;
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "创建订单失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void startAlipayAppPay(String orderInfo) {
        // A null or whitespace-only argument becomes empty and is rejected before any SDK call.
        final String info = orderInfo == null ? "" : orderInfo.trim();
        if (info.isEmpty()) {
            Toast.makeText(this, "支付宝订单信息为空，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // PayTask.payV2 blocks until the Alipay flow returns, so it must run off the main thread.
        // The result map is posted back with runOnUiThread before any dialog is shown.
        new Thread(() -> {
            PayTask task = new PayTask(RechargeActivity.this);
            Map<String, String> result = task.payV2(info, true);
            runOnUiThread(() -> handleAlipayResult(result));
        }).start();
    }

    private void handleAlipayResult(Map<String, String> result) {
        // String.valueOf turns a missing key into the text "null", so only a null map yields an
        // empty status. A map without resultStatus falls to the final branch and shows "null".
        String status = result == null ? "" : String.valueOf(result.get("resultStatus"));
        // The four recognised resultStatus codes each get their own dialog or toast. Any other
        // value ends in the detailed fallback dialog.
        if ("9000".equals(status)) {
            BeautifulDialog.show(RechargeActivity.this, "支付提交成功", "支付宝已返回支付成功。到账以服务器异步通知为准，请进入订单页查看最新状态。", "查看订单", null, () -> {
                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
            });
        } else if ("8000".equals(status)) {
            BeautifulDialog.show(RechargeActivity.this, "支付处理中", "支付宝正在处理中，请稍后进入订单页刷新查看到账状态。", "查看订单", "知道了", () -> {
                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
            });
        } else if ("6001".equals(status)) {
            Toast.makeText(this, "已取消支付，可在订单页重新查看状态", Toast.LENGTH_SHORT).show();
        } else if ("6002".equals(status)) {
            BeautifulDialog.show(RechargeActivity.this, "网络连接异常", "支付宝支付结果同步失败，请检查网络后到订单页刷新查看。", "查看订单", "知道了", () -> {
                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
            });
        } else {
            String memo = result == null ? "" : String.valueOf(result.get("memo"));
            String payResult = result == null ? "" : String.valueOf(result.get("result"));
            String detail = "";
            // The comparison against "null" filters the text String.valueOf produces for missing
            // keys.
            if (memo != null && !memo.trim().isEmpty() && !"null".equals(memo)) detail += "\n支付宝提示：" + memo;
            // The raw result is appended only when it is shorter than 180 characters, which keeps
            // the dialog short.
            if (payResult != null && !payResult.trim().isEmpty() && !"null".equals(payResult) && payResult.length() < 180) detail += "\n返回摘要：" + payResult;
            // An empty status, which only happens when the map is null, is shown with a fixed
            // placeholder instead of a blank.
            BeautifulDialog.show(RechargeActivity.this, "支付未完成", "支付宝返回状态：" + (status.isEmpty() ? "未知" : status) + detail + "\n请在订单页查看状态，或重新选择套餐发起支付。", "查看订单", "知道了", () -> {
                startActivity(new Intent(RechargeActivity.this, OrdersActivity.class));
            });
        }
    }

    private String planMeta(JSONObject plan) {
        // This uses the same type inference as createOrder and onBindViewHolder, so a card's tag,
        // label and meta text always agree with the planType that gets sent.
        String type = plan.optString("type", plan.optInt("days", 0) > 0 ? "member" : "points");
        // The value comes from "bonusPoints", with "bonus_points" as a fallback. Member plans
        // likewise read "days", then "memberDays".
        int bonus = plan.optInt("bonusPoints", plan.optInt("bonus_points", 0));
        if ("member".equals(type) || "vip".equals(type)) {
            int days = plan.optInt("days", plan.optInt("memberDays", 0));
            return days + " \u5929\u4f1a\u5458" + (bonus > 0 ? " \u00b7 \u8d60 " + bonus + " \u79ef\u5206" : "");
        }
        int points = plan.optInt("points", 0);
        // Points plans show the total credited. For example, points 100 with bonus 20 shows 120,
        // followed by a note about the 20 bonus.
        return (points + bonus) + " \u79ef\u5206\u5230\u8d26" + (bonus > 0 ? "\uff08\u542b\u8d60\u9001 " + bonus + "\uff09" : "");
    }

    /**
     * Whole amounts drop their decimals, and all other amounts get two decimal places. For
     * example, 30.0 becomes "30" and 29.9 becomes "29.90".
     */
    private String formatMoney(double amount) { return amount == Math.rint(amount) ? String.valueOf((int) amount) : String.format("%.2f", amount); }
    /**
     * IDs are cut to their first 8 characters. For example, "abcdef123456" becomes "abcdef12", and
     * a null or empty ID becomes "-".
     */
    private String shortId(String id) { return id == null || id.isEmpty() ? "-" : (id.length() > 8 ? id.substring(0, 8) : id); }

    private class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.VH> {
        /**
         * The holder keeps only the card container. Its children are rebuilt on every bind.
         */
        class VH extends RecyclerView.ViewHolder { LinearLayout container; VH(LinearLayout c) { super(c); container = c; } }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = new LinearLayout(parent.getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card);
            card.setPadding(dp(18), dp(16), dp(18), dp(16));
            card.setClickable(true);
            // This adds the theme's touch-feedback drawable as a foreground, so the card
            // background from bg_card stays intact.
            card.setForeground(getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground}).getDrawable(0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(12);
            card.setLayoutParams(lp);
            return new VH(card);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            try {
                JSONObject plan = plans.getJSONObject(position);
                // Holders are recycled, so the previous plan's child views must be cleared before
                // new ones are added. Otherwise the views would pile up.
                holder.container.removeAllViews();
                String type = plan.optString("type", plan.optInt("days", 0) > 0 ? "member" : "points");

                LinearLayout header = new LinearLayout(holder.container.getContext());
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                holder.container.addView(header);

                TextView title = new TextView(holder.container.getContext());
                title.setText(plan.optString("title", "\u5957\u9910"));
                title.setTextSize(16);
                title.setTextColor(getResources().getColor(R.color.text_primary));
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                // A width of 0 with weight 1 lets the title fill the remaining space, which pushes
                // the tag to the right edge.
                header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView tag = new TextView(holder.container.getContext());
                tag.setText("member".equals(type) || "vip".equals(type) ? "\u4f1a\u5458" : "\u79ef\u5206");
                tag.setTextSize(12);
                tag.setTextColor(getResources().getColor(R.color.primary));
                tag.setGravity(Gravity.CENTER);
                tag.setPadding(dp(10), dp(4), dp(10), dp(4));
                tag.setBackgroundResource(R.drawable.bg_tag);
                header.addView(tag);

                TextView price = new TextView(holder.container.getContext());
                price.setText("\u00a5" + formatMoney(plan.optDouble("amount", 0)));
                price.setTextSize(24);
                price.setTextColor(getResources().getColor(R.color.primary));
                price.setPadding(0, dp(8), 0, dp(4));
                holder.container.addView(price);

                TextView meta = new TextView(holder.container.getContext());
                meta.setText(planMeta(plan));
                meta.setTextSize(13);
                meta.setTextColor(getResources().getColor(R.color.text_secondary));
                holder.container.addView(meta);

                String badge = plan.optString("badge", "");
                if (!badge.isEmpty()) {
                    TextView badgeView = new TextView(holder.container.getContext());
                    badgeView.setText(badge);
                    badgeView.setTextSize(12);
                    badgeView.setTextColor(getResources().getColor(R.color.primary));
                    badgeView.setPadding(0, dp(6), 0, 0);
                    holder.container.addView(badgeView);
                }

                JSONArray benefits = plan.optJSONArray("benefits");
                if (benefits != null && benefits.length() > 0) {
                    TextView benefitsView = new TextView(holder.container.getContext());
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < benefits.length(); i++) {
                        String item = benefits.optString(i, "");
                        if (!item.isEmpty()) {
                            if (sb.length() > 0) sb.append("  \u00b7  ");
                            sb.append(item);
                        }
                    }
                    benefitsView.setText(sb.toString());
                    benefitsView.setTextSize(12);
                    benefitsView.setTextColor(getResources().getColor(R.color.text_hint));
                    benefitsView.setPadding(0, dp(8), 0, 0);
                    holder.container.addView(benefitsView);
                }

                TextView action = new TextView(holder.container.getContext());
                // While an order is pending, every card shows the same in-progress label, not only
                // the card that was tapped.
                action.setText(creatingOrder ? "\u4e0b\u5355\u4e2d..." : ("member".equals(type) || "vip".equals(type) ? "\u5f00\u901a\u4f1a\u5458" : "\u5145\u503c\u79ef\u5206"));
                action.setTextSize(14);
                action.setGravity(Gravity.CENTER);
                action.setTextColor(getResources().getColor(R.color.white));
                action.setBackgroundResource(R.drawable.bg_gradient_primary);
                LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
                actionLp.topMargin = dp(12);
                holder.container.addView(action, actionLp);
                // Alpha and enabled state follow creatingOrder, and each notifyDataSetChanged call
                // in createOrder reapplies them.
                holder.container.setAlpha(creatingOrder ? 0.7f : 1f);
                holder.container.setEnabled(!creatingOrder);

                // The listener captures this bind's plan object, so a tap orders the plan that was
                // bound here, not one looked up again by position.
                holder.container.setOnClickListener(v -> createOrder(plan));
            } catch (Exception ignored) { holder.container.removeAllViews(); }
        }

        /**
         * The count reads the current plans array, so it changes only when the array is replaced.
         */
        @Override public int getItemCount() { return plans.length(); }
    }

    /**
     * The result is truncated, not rounded. For example, with a density of 2.75, dp(18) gives 49.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
}
