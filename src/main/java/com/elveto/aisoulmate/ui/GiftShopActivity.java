/*
 * Gift shop screen that lists redeemable gifts, shows the user's points and backpack counts, and
 * lets the user redeem a gift or send one to a character. Each resume runs a chain of requests:
 * loadGifts reads /api/app/init, then loadOwnedGifts reads /api/me/gifts, then loadUserPoints
 * reads /api/me, and each step re-renders through updateGiftList. The gift array, the two backpack
 * maps keyed by gift id, the points and the two in-flight flags are shared state. The adapter
 * reads them to label buttons, and the action handlers read them to route taps and block repeats.
 * Passing a character id turns on send mode, where owned gifts are sent directly and freshly
 * bought ones can be sent right away.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftShopActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView rvGifts;
    private GiftAdapter adapter;
    private JSONArray gifts = new JSONArray();
    /**
     * Backpack quantity per gift id, filled from /api/me/gifts and adjusted locally after a
     * purchase or a send so the grid updates before the next reload.
     */
    private Map<String, Integer> ownedQuantities = new HashMap<>();
    /**
     * Backpack record id per gift id, passed as recordId when sending; it holds one id per gift,
     * so the last item with a given id wins.
     */
    private Map<String, String> ownedRecordIds = new HashMap<>();
    /**
     * An empty string means there is no target character; every check uses isEmpty(), which is why
     * onCreate turns a missing extra into "".
     */
    private String targetCharacterId = "";
    private TextView tvPoints, tvEmpty, tvSummary, tvShopTitle, tvShopSubtitle;
    private int userPoints = 0;
    /**
     * In-flight flags: while either is set, new taps are ignored and every button reads "处理中".
     */
    private boolean purchasing = false;
    private boolean sendingGift = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_shop);
        // A null extra is replaced so that later isEmpty() calls cannot throw.
        targetCharacterId = getIntent().getStringExtra("character_id");
        if (targetCharacterId == null) targetCharacterId = "";

        swipeRefresh = findViewById(R.id.swipe_refresh_gift_shop);
        tvPoints = findViewById(R.id.tv_my_points);
        tvEmpty = findViewById(R.id.tv_empty);
        tvSummary = findViewById(R.id.tv_gift_summary);
        tvShopTitle = findViewById(R.id.tv_gift_shop_title);
        tvShopSubtitle = findViewById(R.id.tv_gift_shop_subtitle);
        rvGifts = findViewById(R.id.rv_gifts);
        // The column count is computed once here from the screen width.
        rvGifts.setLayoutManager(new GridLayoutManager(this, giftColumns()));
        adapter = new GiftAdapter();
        rvGifts.setAdapter(adapter);
        if (!targetCharacterId.isEmpty()) {
            tvShopTitle.setText("挑一份礼物送给TA");
            tvShopSubtitle.setText("兑换后可立即赠送，亲密度会同步提升");
        }
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // Pull-to-refresh reuses loadGifts; because the spinner is already showing, loadGifts
        // keeps the current grid instead of swapping in the loading placeholder.
        swipeRefresh.setOnRefreshListener(this::loadGifts);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The history button is null-checked because the layout may not contain it.
        View history = findViewById(R.id.btn_gift_history);
        if (history != null) {
            history.setOnClickListener(v -> startActivity(new Intent(this, GiftHistoryActivity.class)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, for example coming back from DailyTasksActivity,
        // so the points and backpack shown are current.
        loadGifts();
    }

    private void loadGifts() {
        // The loading placeholder is shown only for non-swipe loads; during a pull-refresh the
        // existing list stays visible.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            tvEmpty.setText("礼物加载中...");
            tvEmpty.setVisibility(View.VISIBLE);
            rvGifts.setVisibility(View.GONE);
            if (tvSummary != null) tvSummary.setText("正在同步礼物列表和你的背包...");
        }
        ApiClient.get("/api/app/init", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    gifts = json.optJSONArray("gifts");
                    if (gifts == null) gifts = new JSONArray();
                    JSONObject user = json.optJSONObject("user"); // ✅ 拿积分
                    // Defaulting to the current userPoints keeps the previous value when the
                    // response has no points.
                    if (user != null) userPoints = user.optInt("points", userPoints);
                    // The catalogue is rendered first, then the backpack request continues the
                    // chain; the refresh spinner stops in loadUserPoints, or in the failure
                    // branches here.
                    updateGiftList();
                    loadOwnedGifts();
                } catch (Exception e) {
                    finishRefresh();
                    if (tvSummary != null) tvSummary.setText("礼物数据解析失败，请稍后重试。");
                    tvEmpty.setText("礼物数据解析失败，请稍后重试");
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvGifts.setVisibility(View.GONE);
                    Toast.makeText(GiftShopActivity.this, "礼物数据解析失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                finishRefresh();
                if (tvSummary != null) tvSummary.setText("礼物同步失败，请检查网络后下拉重试。");
                tvEmpty.setText("礼物加载失败，下拉可重试");
                tvEmpty.setVisibility(View.VISIBLE);
                rvGifts.setVisibility(View.GONE);
                Toast.makeText(GiftShopActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadOwnedGifts() {
        ApiClient.get("/api/me/gifts", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String response) {
                try {
                    // The response must be a top-level array. If parsing throws here, the maps are
                    // not cleared and the previous counts remain; either way the list re-renders
                    // and the points step still runs.
                    JSONArray ownedItems = new JSONArray(response);
                    ownedQuantities.clear();
                    ownedRecordIds.clear();
                    for (int i = 0; i < ownedItems.length(); i++) {
                        JSONObject item = ownedItems.optJSONObject(i);
                        if (item == null) continue;
                        // Items without an id are stored under the "" key, and a repeated id
                        // overwrites the earlier quantity instead of adding to it.
                        ownedQuantities.put(item.optString("id", ""), item.optInt("quantity", 0));
                        ownedRecordIds.put(item.optString("id", ""), item.optString("recordId", ""));
                    }
                } catch (Exception ignored) {}
                updateGiftList();
                loadUserPoints();
            }

            @Override public void onError(String error) {
                // A failed backpack request clears the counts, so every gift shows as unowned
                // until the next load.
                ownedQuantities.clear();
                ownedRecordIds.clear();
                updateGiftList();
                loadUserPoints();
            }
        });
    }

    private void loadUserPoints() {
        ApiClient.get("/api/me", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String response) {
                try {
                    JSONObject me = new JSONObject(response);
                    // Unlike loadGifts, a missing points field here resets the points to 0.
                    userPoints = me.optInt("points", 0);
                } catch (Exception ignored) {}
                // This is the end of the load chain, so the refresh spinner stops here.
                finishRefresh();
                updateGiftList();
            }

            @Override public void onError(String error) {
                finishRefresh();
                // On error, the points value obtained from /api/app/init is kept and redisplayed.
                tvPoints.setText(userPoints + " 积分");
            }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void updateGiftList() {
        tvPoints.setText(userPoints + " 积分");
        tvEmpty.setText("暂无可兑换礼物");
        tvEmpty.setVisibility(gifts.length() == 0 ? View.VISIBLE : View.GONE);
        rvGifts.setVisibility(gifts.length() == 0 ? View.GONE : View.VISIBLE);
        if (tvSummary != null) {
            int ownedCount = 0;
            // Null-safe total of backpack items; for example {a:2, b:1} gives 3.
            for (Integer quantity : ownedQuantities.values()) ownedCount += quantity == null ? 0 : quantity;
            tvSummary.setText("可兑换礼物 " + gifts.length() + " 个 · 背包未赠送 " + ownedCount + " 件" +
                    (targetCharacterId.isEmpty() ? "，兑换后可在聊天页赠送" : "，可直接送给当前AI角色"));
        }
        // A full rebind is needed because button labels depend on points, counts and the in-flight
        // flags, not just on the gift array.
        adapter.notifyDataSetChanged();
    }

    private void handleGiftAction(JSONObject gift) {
        if (purchasing || sendingGift) return;
        String giftId = gift.optString("id", "");
        int owned = ownedQuantities.getOrDefault(giftId, 0);
        // A gift is sent only in send mode with at least one in the backpack; otherwise even an
        // owned gift goes to purchase, shown as "再兑换".
        if (!targetCharacterId.isEmpty() && owned > 0) {
            // recordId can be null when the map lacks the gift; doSendGift then leaves it out of
            // the request body.
            confirmSendOwnedGift(gift, ownedRecordIds.get(giftId));
            return;
        }
        purchaseGift(gift);
    }

    private void confirmSendOwnedGift(JSONObject gift, String recordId) {
        BeautifulDialog.show(this,
                "赠送礼物",
                gift.optString("icon", "🎁") + " " + gift.optString("name", "礼物") + "\n将从你的背包中扣除 1 件，并同步提升亲密度。",
                "立即赠送",
                "取消",
                () -> doSendGift(gift, recordId, false));
    }

    private void purchaseGift(JSONObject gift) {
        if (purchasing || sendingGift) return;
        // A gift with no points field costs 0 and passes the check below whenever userPoints is
        // not negative.
        int cost = gift.optInt("points", 0);
        // Insufficient points opens a dialog that leads to DailyTasksActivity instead of the
        // purchase confirmation.
        if (userPoints < cost) {
            BeautifulDialog.show(this,
                    "积分不足",
                    "当前积分不足以兑换这个礼物。\n完成每日任务、签到或参与互动可以获得更多积分。",
                    "去做任务",
                    "取消",
                    () -> startActivity(new Intent(this, DailyTasksActivity.class)));
            return;
        }

        String giftName = gift.optString("name", "礼物");
        String icon = gift.optString("icon", "🎁");
        BeautifulDialog.show(this,
                "确认兑换",
                icon + " " + giftName + "\n消耗：" + cost + " 积分" + (gift.optInt("intimacyBonus", 0) > 0 ? "\n赠送后亲密度 +" + gift.optInt("intimacyBonus", 0) : ""),
                "确认兑换",
                "取消",
                () -> doGiftPurchase(gift));
    }

    private void doGiftPurchase(JSONObject gift) {
        try {
            // The flag is set and the grid rebound before posting, so every card shows "处理中" while
            // the request runs.
            purchasing = true;
            adapter.notifyDataSetChanged();
            JSONObject body = new JSONObject();
            body.put("giftId", gift.optString("id", ""));
            if (!targetCharacterId.isEmpty()) body.put("characterId", targetCharacterId);

            ApiClient.post("/api/gifts/purchase", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    purchasing = false;
                    String recordId = "";
                    try {
                        JSONObject result = new JSONObject(response);
                        // If remainingPoints is missing, the cost is subtracted locally and
                        // clamped at zero; for example 50 points and cost 80 gives 0.
                        userPoints = result.optInt("remainingPoints", Math.max(0, userPoints - gift.optInt("points", 0)));
                        recordId = result.optString("recordId", "");
                    } catch (Exception ignored) {}
                    String giftId = gift.optString("id", "");
                    // The backpack count is incremented locally; the new recordId is not stored in
                    // ownedRecordIds but is handed straight to showPurchaseSuccess.
                    ownedQuantities.put(giftId, ownedQuantities.getOrDefault(giftId, 0) + 1);
                    // updateGiftList rebinds the adapter, which clears the "处理中" labels now that
                    // purchasing is false.
                    updateGiftList();
                    showPurchaseSuccess(gift, recordId);
                }

                @Override
                public void onError(String error) {
                    purchasing = false;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(GiftShopActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            purchasing = false;
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "兑换失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPurchaseSuccess(JSONObject gift, String recordId) {
        String giftText = gift.optString("icon", "🎁") + " " + gift.optString("name", "礼物");
        // In send mode the success dialog offers an immediate send of the just-bought record;
        // otherwise it only points to the chat page.
        if (!targetCharacterId.isEmpty()) {
            BeautifulDialog.show(this,
                    "兑换成功",
                    giftText + " 已放入礼物背包。\n现在可以直接送给当前AI角色。",
                    "立即赠送",
                    "稍后",
                    () -> sendPurchasedGift(gift, recordId));
        } else {
            BeautifulDialog.show(this,
                    "兑换成功",
                    giftText + " 已放入礼物背包。\n进入聊天页点右上角礼物按钮即可赠送。",
                    "知道了",
                    null);
        }
    }

    private void sendPurchasedGift(JSONObject gift, String recordId) {
        // After sending a just-bought gift, the screen closes on success.
        doSendGift(gift, recordId, true);
    }

    private void doSendGift(JSONObject gift, String recordId, boolean finishAfterSuccess) {
        // Sending needs a target character and no send already running; otherwise the call does
        // nothing.
        if (targetCharacterId.isEmpty() || sendingGift) return;
        try {
            sendingGift = true;
            adapter.notifyDataSetChanged();
            JSONObject body = new JSONObject();
            body.put("giftId", gift.optString("id", ""));
            // recordId is included only when it is non-empty.
            if (recordId != null && !recordId.isEmpty()) body.put("recordId", recordId);
            body.put("characterId", targetCharacterId);
            ApiClient.post("/api/gifts/send", body, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    sendingGift = false;
                    String giftId = gift.optString("id", "");
                    // Local decrement: with 3 owned the count becomes 2 and the record id stays;
                    // with 1 owned it becomes 0 and the record id is removed.
                    int remaining = ownedQuantities.getOrDefault(giftId, 0);
                    if (remaining > 0) ownedQuantities.put(giftId, remaining - 1);
                    if (remaining <= 1) ownedRecordIds.remove(giftId);
                    updateGiftList();
                    Toast.makeText(GiftShopActivity.this, "礼物已送出，亲密度已提升", Toast.LENGTH_SHORT).show();
                    // Either the screen closes, or the backpack is reloaded so counts and record
                    // ids match the server.
                    if (finishAfterSuccess) finish();
                    else loadOwnedGifts();
                }

                @Override
                public void onError(String error) {
                    sendingGift = false;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(GiftShopActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            sendingGift = false;
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "赠送失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    private int giftColumns() {
        // Screens 420dp or wider get 3 columns, narrower ones get 2.
        return getResources().getConfiguration().screenWidthDp >= 420 ? 3 : 2;
    }

    private class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            try {
                // getJSONObject throws if an entry is not an object; the catch below then binds
                // placeholder text for that card.
                JSONObject gift = gifts.getJSONObject(position);
                int cost = gift.optInt("points", 0);
                String giftId = gift.optString("id", "");
                int owned = ownedQuantities.getOrDefault(giftId, 0);
                boolean affordable = userPoints >= cost;
                boolean canSend = !targetCharacterId.isEmpty() && owned > 0;

                holder.tvIcon.setText(gift.optString("icon", "🎁"));
                holder.tvName.setText(gift.optString("name", "礼物"));
                holder.tvCost.setText(cost + "积分");
                if (owned > 0) {
                    holder.tvOwned.setVisibility(View.VISIBLE);
                    holder.tvOwned.setText("背包 x" + owned);
                } else {
                    holder.tvOwned.setVisibility(View.GONE);
                }
                if (gift.optInt("intimacyBonus", 0) > 0) {
                    holder.tvBonus.setVisibility(View.VISIBLE);
                    holder.tvBonus.setText("亲密+" + gift.optInt("intimacyBonus", 0));
                } else {
                    holder.tvBonus.setVisibility(View.GONE);
                }

                // Label precedence: in-flight first, then send, then affordability, then whether
                // it is already owned; with a target set and 2 owned, the card shows "赠送" even
                // when unaffordable.
                holder.btnBuy.setText(purchasing || sendingGift ? "处理中" : (canSend ? "赠送" : (affordable ? (owned > 0 ? "再兑换" : "兑换") : "积分不足")));
                holder.btnBuy.setAlpha(affordable || canSend ? 1f : 0.72f);
                // Cards are dimmed only when the gift can be neither bought nor sent.
                holder.itemView.setAlpha(affordable || canSend ? 1f : 0.58f);

                // The listener captures this position's gift object; handleGiftAction decides
                // between sending and purchasing at tap time.
                View.OnClickListener action = v -> handleGiftAction(gift);
                holder.itemView.setOnClickListener(action);
                holder.btnBuy.setOnClickListener(action);
            } catch (Exception e) {
                holder.tvIcon.setText("🎁");
                holder.tvName.setText("礼物");
                holder.tvCost.setText("0积分");
                holder.tvOwned.setVisibility(View.GONE);
                holder.tvBonus.setVisibility(View.GONE);
                holder.btnBuy.setText("兑换");
            }
        }

        @Override
        public int getItemCount() { return gifts.length(); }

        /**
         * Caches the item_gift views; btnBuy is a TextView used as the card's action button.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvIcon, tvName, tvCost, tvOwned, tvBonus, btnBuy;
            VH(View v) {
                super(v);
                tvIcon = v.findViewById(R.id.tv_gift_icon);
                tvName = v.findViewById(R.id.tv_gift_name);
                tvCost = v.findViewById(R.id.tv_gift_cost);
                tvOwned = v.findViewById(R.id.tv_gift_owned);
                tvBonus = v.findViewById(R.id.tv_gift_bonus);
                btnBuy = v.findViewById(R.id.btn_buy_gift);
            }
        }
    }
}
