/*
 * End-to-end tests of the points features as a signed-in user meets them: the invite screen, daily
 * sign-in, daily tasks and achievements. Each test drives real activities from the main screen or
 * the login screen under Robolectric, then checks both the text shown and the balance the test
 * server holds. The starting balance is 100 points, as the untouched user in
 * aTaskCannotBeClaimedBeforeItIsDone shows, so each expected total is 100 plus or minus what the
 * steps earned or spent. The fields phone, main and token come from SignedInOnMain.
 */
package com.elveto.aisoulmate;

import static com.elveto.aisoulmate.AppTestSupport.api;
import static com.elveto.aisoulmate.AppTestSupport.assertShows;
import static com.elveto.aisoulmate.AppTestSupport.chat;
import static com.elveto.aisoulmate.AppTestSupport.dialog;
import static com.elveto.aisoulmate.AppTestSupport.follow;
import static com.elveto.aisoulmate.AppTestSupport.fromMe;
import static com.elveto.aisoulmate.AppTestSupport.fromMeController;
import static com.elveto.aisoulmate.AppTestSupport.idleUntil;
import static com.elveto.aisoulmate.AppTestSupport.newPhone;
import static com.elveto.aisoulmate.AppTestSupport.row;
import static com.elveto.aisoulmate.AppTestSupport.server;
import static com.elveto.aisoulmate.AppTestSupport.shown;
import static com.elveto.aisoulmate.AppTestSupport.tap;
import static com.elveto.aisoulmate.AppTestSupport.texts;
import static com.elveto.aisoulmate.AppTestSupport.type;
import static com.elveto.aisoulmate.AppTestSupport.waitFor;
import static com.elveto.aisoulmate.AppTestSupport.waitForDialog;
import static com.elveto.aisoulmate.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;

import com.elveto.aisoulmate.ui.AchievementsActivity;
import com.elveto.aisoulmate.ui.DailyTasksActivity;
import com.elveto.aisoulmate.ui.GiftShopActivity;
import com.elveto.aisoulmate.ui.InviteActivity;
import com.elveto.aisoulmate.ui.LoginActivity;
import com.elveto.aisoulmate.ui.RankingActivity;
import com.elveto.aisoulmate.ui.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J18 invite, J19 daily sign-in, J20 daily tasks, J21 achievements, and the rules they keep. */
@RunWith(RobolectricTestRunner.class)
public class PointsSocialTest extends AppTestSupport.SignedInOnMain {

    // ---------- jobs ----------

    @Test
    public void inviteShowsCodeTiersAndCreditsBothSidesWhenAFriendRegisters() throws Exception {
        // The inviter's code is read from the server's user record, so the screen and clipboard
        // checks compare against the code the backend issued.
        String code = server().user(phone).getString("inviteCode");
        InviteActivity invite = fromMe(main, R.id.menu_daily_invite);
        // Before any friend registers, the count is zero and the first tier still needs one
        // invite.
        waitFor(invite, code, "已邀请 0 人");
        assertShows(shown(invite), "每邀请1人 +100 积分", "好友注册得 +50 积分",
                "下一档：邀请 1 人，奖励 50 积分（还差 1 人）", "邀请 3 人", "+200 积分", "0/10", "未达成", "还没有邀请记录");
        invite.findViewById(R.id.btn_copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must put exactly the code on the clipboard as the first item of the
        // primary clip.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A friend registers with the code on the login screen.
        String friend = newPhone();
        // A separate LoginActivity acts as the friend's device; the mode switch puts the screen in
        // the mode where the verification code and invite code fields are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_switch_mode).performClick();
        type(login, R.id.et_phone, friend);
        type(login, R.id.et_password, "secret123");
        login.findViewById(R.id.btn_send_code).performClick();
        // The verification code is sent asynchronously, so the test waits until the server has
        // recorded one for this phone before reading it.
        idleUntil(() -> server().lastCode(friend) != null);
        type(login, R.id.et_code, server().lastCode(friend));
        type(login, R.id.et_invite_code, code);
        login.findViewById(R.id.btn_login).performClick();
        // Registration is done once the login screen starts its next activity; only then are both
        // balances settled.
        idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Friend: 100 starting points plus 50 for registering with a code gives 150.
        assertEquals(150, server().points(friend));
        // Inviter: 100 per friend, 50 for the first tier, 50 for the "invite 1" achievement.
        assertEquals(300, server().points(phone));

        // The friend's registration went through the same App instance, so the inviter's token is
        // set again before the invite screen is reopened as the inviter.
        App.getInstance().setToken(token);
        invite = fromMe(main, R.id.menu_daily_invite);
        // The invite record names the friend by the default nickname, 用户 followed by the friend's
        // phone from index 7 onward.
        waitFor(invite, "已邀请 1 人", "用户" + friend.substring(7));
        // With one invite, the one-friend tier reads 1/1 and reached, and the next tier wants 2
        // more to reach 3.
        assertShows(shown(invite), "下一档：邀请 3 人，奖励 200 积分（还差 2 人）", "1/1", "已达成", "1/3", "+150 积分");
    }

    @Test
    public void dailySignInShowsTheWeekAndCreditsTheDaysReward() {
        // Before signing, day 1 of the round is due, and the week grid lists seven days with
        // rewards rising from 10 to 60.
        SignInActivity signIn = fromMe(main, R.id.menu_sign_in);
        waitFor(signIn, "今日签到 +10 积分", "本轮待签到第 1 天");
        GridLayout week = signIn.findViewById(R.id.grid_calendar);
        assertEquals("第1天\n+10\n第2天\n+15\n第3天\n+20\n第4天\n+25\n第5天\n+30\n第6天\n+40\n第7天\n+60\n", texts(week));

        // Signing credits day 1's 10 points in a dialog; after it is dismissed, the screen shows
        // today as signed and a streak of 1.
        signIn.findViewById(R.id.btn_sign_in).performClick();
        waitForDialog("签到成功", "获得 10 积分");
        tap(dialog(), "太棒了");
        waitFor(signIn, "今日已签到", "本轮第 1 天已领取 +10 积分", "已连续签到 1 天");
        // Once signed, the button is disabled and day 1 in the grid reads as claimed while day 2
        // keeps its reward.
        assertFalse(signIn.findViewById(R.id.btn_sign_in).isEnabled());
        assertTrue(texts(week).startsWith("第1天\n已领\n第2天\n+15\n"));
        // 100 starting points plus 10 for day 1 gives 110.
        assertEquals(110, server().points(phone));
    }

    @Test
    public void signingTwiceOnTheSameDayIsRefused() {
        // Two SignInActivity instances are opened, one from Home's quick button and one from the
        // Me menu, and both finish loading before either signs in.
        main.findViewById(R.id.btn_sign_in).performClick(); // Home's quick button
        SignInActivity fromHome = follow(main);
        SignInActivity fromMe = fromMe(main, R.id.menu_sign_in);
        waitFor(fromHome, "立即签到");
        waitFor(fromMe, "立即签到");

        // The second screen loaded before the first one signed, so it still offers the button; the
        // refusal toast and the unchanged 110 points show that only one sign-in counted.
        fromHome.findViewById(R.id.btn_sign_in).performClick();
        waitFor(fromHome, "今日已签到");
        fromMe.findViewById(R.id.btn_sign_in).performClick();
        waitForToast("今天已经签到过了");
        assertEquals(110, server().points(phone));
    }

    @Test
    public void dailyTasksFollowWhatTheUserDidAndPayOnClaim() throws Exception {
        // Five chat messages and one sign-in finish two of the six tasks before the screen opens.
        chat("sys_f1", 5);
        api("POST", "/api/sign-in", new JSONObject());
        int points = server().points(phone); // 100 - 5*2 + 10 (first message) + 10 (sign-in)
        // The controller is kept so the screen can later be paused and resumed to reload.
        ActivityController<DailyTasksActivity> screen = fromMeController(main, R.id.menu_daily_tasks);
        DailyTasksActivity tasks = screen.get();
        // Claim-all offers 15 points: 10 for the chat task plus 5 for the sign-in task, as the
        // single claims below confirm.
        waitFor(tasks, "已完成 2/6 个任务", "领取全部 +15积分");
        assertShows(texts(row(tasks, R.id.rv_tasks, "和AI角色聊天5次")), "5/5", "+10 积分");

        // Claiming the chat task alone pays 10 and drops the claim-all sum from 15 to 5.
        tap(row(tasks, R.id.rv_tasks, "和AI角色聊天5次"), "领取");
        waitForDialog("任务完成", "获得 10 积分");
        tap(dialog(), "太棒了");
        waitFor(tasks, "领取全部 +5积分");
        assertShows(texts(row(tasks, R.id.rv_tasks, "和AI角色聊天5次")), "已领取");
        assertEquals(points + 10, server().points(phone));

        // Claim-all then pays the one task left, 5 points, for points + 15 in all, and its button
        // goes away once nothing is left to claim.
        tasks.findViewById(R.id.btn_claim_all).performClick();
        waitForDialog("领取成功", "已领取 1 个任务奖励\n获得 5 积分");
        tap(dialog(), "太棒了");
        assertEquals(points + 15, server().points(phone));
        idleUntil(() -> tasks.findViewById(R.id.btn_claim_all).getVisibility() == View.GONE);

        // "Go" on the ranking task opens the ranking; viewing it completes the task.
        tap(row(tasks, R.id.rv_tasks, "查看亲密度排行榜"), "去完成");
        RankingActivity ranking = follow(tasks);
        waitFor(ranking, "我的排名：第");
        // Pausing and resuming the tasks screen after the ranking visit makes it reload, so the
        // ranking task now shows as done and claimable.
        screen.pause().resume();
        waitFor(tasks, "已完成 3/6 个任务");
        assertShows(texts(row(tasks, R.id.rv_tasks, "查看亲密度排行榜")), "1/1", "领取");
    }

    @Test
    public void aTaskCannotBeClaimedBeforeItIsDone() throws Exception {
        // A fresh user has no finished tasks, so the claim-all button is hidden.
        DailyTasksActivity tasks = fromMe(main, R.id.menu_daily_tasks);
        waitFor(tasks, "已完成 0/6 个任务");
        assertEquals(View.GONE, tasks.findViewById(R.id.btn_claim_all).getVisibility());
        View giftTask = row(tasks, R.id.rv_tasks, "赠送1次礼物");
        assertShows(texts(giftTask), "0/1", "去完成");
        tap(giftTask, "去完成");
        assertTrue(follow(tasks) instanceof GiftShopActivity);
        // Claiming an unfinished task straight through the API is refused with the server's
        // message, and the balance stays at the starting 100.
        assertEquals("error: 任务尚未完成", api("POST", "/api/daily-tasks/claim", new JSONObject().put("taskId", "t_gift")));
        assertEquals(100, server().points(phone));
    }

    @Test
    public void achievementsUnlockFromRealActionsWithTheirReward() throws Exception {
        // One message costs 2 points and unlocks the first achievement, worth 10, so the balance
        // is 108.
        chat("sys_m1", 1);
        assertEquals(100 - 2 + 10, server().points(phone));
        AchievementsActivity achievements = fromMe(main, R.id.stat_achievements);
        waitFor(achievements, "已解锁 1/8 个成就");
        // The expected unlock date is today's date in the Asia/Shanghai zone, the zone this row's
        // date is checked against.
        String today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).toString();
        assertShows(texts(row(achievements, R.id.rv_achievements, "初次相遇")), "已解锁 · " + today, "奖励 +10 积分");
        assertShows(texts(row(achievements, R.id.rv_achievements, "分享生活")), "未解锁 · 发布第一条动态", "奖励 +10 积分");
    }
}
