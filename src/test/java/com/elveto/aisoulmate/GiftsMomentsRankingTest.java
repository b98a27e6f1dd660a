/*
 * Drives the gift shop, gift history, moments feed, ranking and another user's profile through the
 * real screens of a signed-in user, checking both what each screen shows and what the server then
 * holds, read back through api and server(). Each test begins on the inherited main screen with
 * its phone and token. New screens are taken up with fromMe or follow, and waits such as waitFor,
 * waitForToast and idleUntil let background replies land before anything is asserted. The image
 * helper serves picture bytes through the shadow content resolver and sets a shared static flag if
 * any read ran on the main thread.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.api;
import static com.elveto.aisoulmate.AppTestSupport.assertShows;
import static com.elveto.aisoulmate.AppTestSupport.chat;
import static com.elveto.aisoulmate.AppTestSupport.dialog;
import static com.elveto.aisoulmate.AppTestSupport.editText;
import static com.elveto.aisoulmate.AppTestSupport.follow;
import static com.elveto.aisoulmate.AppTestSupport.fromMe;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.newPhone;
import static com.elveto.aisoulmate.AppTestSupport.row;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.shown;
import static com.elveto.aisoulmate.AppTestSupport.tap;
import static com.elveto.aisoulmate.AppTestSupport.tapFirstRecommendedRole;
import static com.elveto.aisoulmate.AppTestSupport.texts;
import static com.elveto.aisoulmate.AppTestSupport.waitFor;
import static com.elveto.aisoulmate.AppTestSupport.waitForDialog;
import static com.elveto.aisoulmate.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elveto.aisoulmate.ui.ChatActivity;
import com.elveto.aisoulmate.ui.DailyTasksActivity;
import com.elveto.aisoulmate.ui.GiftHistoryActivity;
import com.elveto.aisoulmate.ui.GiftShopActivity;
import com.elveto.aisoulmate.ui.MomentsActivity;
import com.elveto.aisoulmate.ui.RankingActivity;
import com.elveto.aisoulmate.ui.UserProfileActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25 gift shop and history, J22 moments, J23 ranking, J24 another user's profile, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class GiftsMomentsRankingTest extends AppTestSupport.SignedInOnMain {

    @Test
    public void giftsAreBoughtWithPointsAndSentToACharacterFromTheChat() {
        // A fresh user starts at 100 points, as the shop's first wait shows, and the rose costs
        // 10.
        GiftShopActivity shop = fromMe(main, R.id.menu_gift_shop);
        waitFor(shop, "100 积分", "玫瑰");
        tap(row(shop, R.id.rv_gifts, "玫瑰"), "兑换");
        assertShows(texts(dialog()), "确认兑换", "消耗：10 积分", "赠送后亲密度 +2");
        tap(dialog(), "确认兑换");
        waitForDialog("兑换成功", "已放入礼物背包");
        tap(dialog(), "知道了");
        // 100 − 10 = 90: the buy is charged at once, and the rose waits in the backpack as one
        // unsent item.
        waitFor(shop, "90 积分", "背包 x1", "背包未赠送 1 件");
        assertEquals(90, server().points(phone));

        // Home › a recommended character › chat › gift button: the backpack rose goes to the character.
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_home);
        // Home must be the selected tab so its recommended roles are on screen to tap.
        tapFirstRecommendedRole(main);
        ChatActivity chat = follow(main);
        // The chat's title is kept so the history row can later be matched by its "赠送给" line.
        String name = chat.getIntent().getStringExtra("title");
        chat.findViewById(R.id.btn_gift).performClick();
        // Opened from a chat, the shop acts as a sender: the rose's button reads 赠送, not 兑换, and
        // sending uses the backpack rather than points.
        GiftShopActivity sendShop = follow(chat);
        waitFor(sendShop, "挑一份礼物送给TA", "背包 x1");
        tap(row(sendShop, R.id.rv_gifts, "玫瑰"), "赠送");
        tap(dialog(), "立即赠送");
        waitForToast("礼物已送出，亲密度已提升");
        waitFor(sendShop, "背包未赠送 0 件");

        // The history row carries the cost and intimacy of the original buy together with its sent
        // state.
        GiftHistoryActivity history = fromMe(main, R.id.menu_gift_history);
        waitFor(history, "赠送给 " + name);
        assertShows(texts(row(history, R.id.rv_gift_history, "玫瑰")), "10积分 · 亲密+2", "已赠送");
    }

    @Test
    public void tooFewPointsLeadToTheTasksInsteadOfABuy() {
        // 15 points cover the rose at 10 but not the coffee, so the coffee's button reads 积分不足
        // while the rose's still reads 兑换.
        server().setPoints(phone, 15);
        GiftShopActivity shop = fromMe(main, R.id.menu_gift_shop);
        waitFor(shop, "15 积分", "咖啡");
        tap(row(shop, R.id.rv_gifts, "咖啡"), "积分不足");
        assertShows(texts(dialog()), "积分不足", "完成每日任务");
        tap(dialog(), "去做任务");
        assertTrue(follow(shop) instanceof DailyTasksActivity);

        // Spent elsewhere while the shop still shows 15: the server refuses the buy.
        server().setPoints(phone, 5);
        // The shop is not refreshed, so it still offers the buy; the refusal has to come from the
        // server, which checks its own balance of 5.
        tap(row(shop, R.id.rv_gifts, "玫瑰"), "兑换");
        tap(dialog(), "确认兑换");
        waitForToast("积分不足，请先充值");
        // A refused buy neither charges points nor adds anything to the backpack.
        assertEquals(5, server().points(phone));
        assertEquals("[]", api("GET", "/api/me/gifts", null));
    }

    @Test
    public void momentsPublishWithUpToThreeImagesAndTheUsersCharactersReact() throws Exception {
        // A private character with moments enabled is created first; it is the one expected to
        // like and comment on the new post as 小雨.
        api("POST", "/api/my/characters", new JSONObject().put("name", "小雨").put("greeting", "嗨，我在")
                .put("description", "安静的陪伴").put("gender", "female").put("systemPrompt", "温柔体贴")
                .put("tags", new JSONArray()).put("isPrivate", true).put("isPublic", false)
                .put("momentsEnabled", true).put("roleKind", "ai"));
        MomentsActivity moments = fromMe(main, R.id.menu_daily_moments);
        // The list only becomes visible once the feed has loaded.
        idleUntil(() -> moments.findViewById(R.id.rv_moments).getVisibility() == View.VISIBLE);

        moments.findViewById(R.id.btn_publish_moment).performClick();
        editText(dialog(), 0).setText("周末去看海");
        tap(dialog(), "选择图片（最多3张）");
        // The picker request must be captured so the result can be delivered back against it.
        Intent pick = shadowOf(moments).getNextStartedActivityForResult().intent;
        ClipData picked = ClipData.newRawUri("images", image(moments, 1));
        // Items 2 to 4 join item 1, so four pictures come back, one more than the limit of three.
        for (int i = 2; i <= 4; i++) picked.addItem(new ClipData.Item(image(moments, i)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(moments).receiveResult(pick, Activity.RESULT_OK, result);
        // The screen keeps three of the four and says so with a toast.
        waitForToast("最多选择3张图片");
        assertShows(texts(dialog()), "已选择 3 张，点图片可移除");
        tap(dialog(), "发布");
        waitForToast("发布成功");
        // The pictures are read off the main thread, so the screen does not freeze meanwhile.
        assertFalse(imageReadOnMainThread);
        waitFor(moments, "周末去看海", "AI好友：小雨 觉得很赞", "小雨：");
        // Exactly three images reach the server, so the dropped fourth is never uploaded.
        assertEquals(3, new JSONArray(api("GET", "/api/community/posts", null)).getJSONObject(0).getJSONArray("images").length());
        View mine = row(moments, R.id.rv_moments, "周末去看海");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_moment_image).getVisibility());

        // The count starts at 1 from 小雨's like, so the user's own like makes 2.
        tap(mine, "♡ 点赞 1");
        waitFor(moments, "♥ 已赞 2");
        // Likewise the comment count starts at 1 from 小雨's comment.
        tap(row(moments, R.id.rv_moments, "周末去看海"), "💬 评论 1");
        editText(dialog(), 0).setText("下次一起去");
        tap(dialog(), "发送");
        waitForToast("评论成功");
        waitFor(moments, "💬 评论 2", "：下次一起去");
    }

    @Test
    public void rankingShowsMyRankAndOpensAnotherUsersProfile() throws Exception {
        // Another user chats once with 林深.
        String other = newPhone();
        // The token is switched to the other user so chat() counts toward them.
        App.getInstance().setToken(server().createUser(other, "secret123"));
        chat("sys_m1", 1);
        String otherId = server().user(other).getString("id");
        // This user chats once with 苏晚 and gives her a cake: intimacy 1 + 10.
        App.getInstance().setToken(token);
        chat("sys_f1", 1);
        // Buying returns a record id, which names the exact backpack item to send.
        String record = new JSONObject(api("POST", "/api/gifts/purchase", new JSONObject().put("giftId", "g_cake"))).getString("recordId");
        api("POST", "/api/gifts/send", new JSONObject().put("giftId", "g_cake").put("recordId", record).put("characterId", "sys_f1"));

        main.findViewById(R.id.btn_invite).performClick(); // Home's ranking button
        RankingActivity ranking = follow(main);
        waitFor(ranking, "我的排名：第");
        // One chat with 苏晚 gives 1 and the cake gives 10, so the user's total is 11.0.
        assertShows(shown(ranking), "11.0 亲密度");
        // Rows label a user as "用户" followed by the phone number from its eighth character on.
        assertShows(texts(row(ranking, R.id.rv_ranking, "用户" + phone.substring(7))), "最亲密：苏晚", "11.0 亲密度");

        // The other user's position is taken from the server's ranking, on the assumption that the
        // list shows rows in that same order.
        JSONArray rows = new JSONArray(api("GET", "/api/ranking", null));
        int at = 0;
        while (!rows.getJSONObject(at).getString("userId").equals(otherId)) at++;
        RecyclerView list = ranking.findViewById(R.id.rv_ranking);
        // A holder only exists for a row that has been laid out, so the list is scrolled there
        // first.
        list.scrollToPosition(at);
        shown(ranking);
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        UserProfileActivity profile = follow(ranking);
        assertEquals(otherId, profile.getIntent().getStringExtra("user_id"));
        // Ranks are shown from 1, hence at + 1; the other user's single chat with 林深 gives 1.0.
        waitFor(profile, "用户" + other.substring(7), "亲密度排行 第 " + (at + 1) + " 名 · 累计 1.0", "林深", "1.0 亲密度", "💬 初次相遇");
    }

    /**
     * Volatile because the supplier may run on a background thread; it is OR-ed in, so a single
     * main-thread read keeps it true.
     */
    private static volatile boolean imageReadOnMainThread;

    /** A content Uri for a small PNG picture, as a gallery app hands it out. */
    private static Uri image(Activity activity, int n) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // The colour depends on n, so each picture's bytes differ; for n = 2 the pixel at (0, 0)
        // is 0x406080.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x203040 * n + x * 3 + y);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Uri uri = Uri.parse("content://com.example.gallery/pictures/" + n);
        // Each open gets a fresh stream over the same PNG bytes and records whether it was opened
        // on the main thread.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            imageReadOnMainThread |= Looper.getMainLooper().isCurrentThread();
            return new ByteArrayInputStream(png.toByteArray());
        });
        return uri;
    }
}
