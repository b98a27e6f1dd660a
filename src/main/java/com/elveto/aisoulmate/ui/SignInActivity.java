/*
 * Runs a seven-day check-in screen. loadSignInStatus fetches the status, applyStatus copies the
 * JSON into fields, and updateUI with buildCalendar redraws the texts, the button and a grid of
 * day cells from those fields. doSignIn posts a check-in, applies the reply the same way, forces
 * signedToday to true, redraws, shows a dialog and then reloads the status. Each network callback
 * calls applyStatus before it moves to the UI thread for view work. The submitting flag blocks a
 * second post while one is in flight.
 */
package com.elveto.aisoulmate.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefresh;
    private GridLayout gridCalendar;
    private TextView tvStreak;
    private TextView tvTodayReward;
    private TextView tvTomorrowReward;
    private TextView tvSignInBtn;
    private TextView tvHint;
    /**
     * Points per cycle day, where index 0 is day 1. It falls back to defaultRewards when the
     * server sends none.
     */
    private JSONArray rewards = new JSONArray();
    /**
     * Server day objects, read by their day, today, checked and points keys. An empty array makes
     * the checked days derive from cycleDay and signedToday.
     */
    private JSONArray calendarDays = new JSONArray();
    private JSONArray signRecords = new JSONArray();
    private int consecutiveDays = 0;
    /**
     * Position in the current cycle, from 1 to 7. It is kept in that range by normalizeCycleDay.
     */
    private int cycleDay = 1;
    private int signInCycleDays = 7;
    private int todayRewardPoints = 0;
    private int tomorrowRewardPoints = 0;
    private boolean signedToday = false;
    /**
     * True from the tap until the post callback runs, so doSignIn ignores repeat taps.
     */
    private boolean submitting = false;

    private static final int SIGN_IN_CYCLE_DAYS = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        swipeRefresh = findViewById(R.id.swipe_refresh_sign_in);
        gridCalendar = findViewById(R.id.grid_calendar);
        tvStreak = findViewById(R.id.tv_streak);
        tvTodayReward = findViewById(R.id.tv_today_reward);
        tvTomorrowReward = findViewById(R.id.tv_tomorrow_reward);
        tvSignInBtn = findViewById(R.id.btn_sign_in);
        tvHint = findViewById(R.id.tv_sign_hint);

        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // Pull-to-refresh reuses the same load path. finishRefresh stops the spinner on every
        // outcome.
        swipeRefresh.setOnRefreshListener(this::loadSignInStatus);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvSignInBtn.setOnClickListener(v -> doSignIn());

        loadSignInStatus();
    }

    private void loadSignInStatus() {
        // The syncing hint is only shown for the first load or a button load. During a pull the
        // spinner already shows progress.
        if (!swipeRefresh.isRefreshing()) {
            tvHint.setText("正在同步北京时间签到状态...");
        }
        ApiClient.get("/api/sign-in/status", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    // JSON parsing happens inside the try, so a bad body lands in the catch and
                    // the old view stays as it was.
                    applyStatus(new JSONObject(body));
                    runOnUiThread(() -> {
                        finishRefresh();
                        updateUI();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        finishRefresh();
                        tvHint.setText("签到数据解析失败，请稍后重试");
                        Toast.makeText(SignInActivity.this, "签到数据解析失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    finishRefresh();
                    tvHint.setText("签到状态加载失败，下拉可重新同步");
                    Toast.makeText(SignInActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void applyStatus(JSONObject data) {
        // Each read tries the primary key, then an alternate key, and otherwise keeps the current
        // value. A missing key therefore leaves the earlier state untouched.
        consecutiveDays = data.optInt("consecutive", data.optInt("consecutiveDays", consecutiveDays));
        signedToday = data.optBoolean("signed", data.optBoolean("signedToday", signedToday));
        cycleDay = normalizeCycleDay(data.optInt("cycleDay", data.optInt("dayInCycle", cycleDay)));
        todayRewardPoints = data.optInt("todayReward", data.optInt("rewardPoints", todayRewardPoints));
        tomorrowRewardPoints = data.optInt("tomorrowReward", tomorrowRewardPoints);
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            App.getInstance().setUserJson(user.toString());
        }

        JSONArray serverRewards = data.optJSONArray("rewards");
        // A missing or empty rewards array uses the built-in table, so getReward always has seven
        // entries to index.
        rewards = serverRewards == null || serverRewards.length() == 0 ? defaultRewards() : serverRewards;
        // The cycle length is always fixed, regardless of the server response.
        signInCycleDays = SIGN_IN_CYCLE_DAYS;

        JSONArray serverCalendar = data.optJSONArray("calendar");
        // A missing calendar becomes empty rather than null, which switches checkedRewardDays to
        // its derived path.
        calendarDays = serverCalendar == null ? new JSONArray() : serverCalendar;
        JSONArray serverRecords = data.optJSONArray("records");
        signRecords = serverRecords == null ? new JSONArray() : serverRecords;
    }

    private JSONArray defaultRewards() {
        JSONArray fallback = new JSONArray();
        // One value per cycle day, in day order.
        int[] rewardValues = {10, 15, 20, 25, 30, 40, 60};
        for (int i = 0; i < SIGN_IN_CYCLE_DAYS; i++) {
            fallback.put(rewardValues[i]);
        }
        return fallback;
    }

    private void finishRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void updateUI() {
        int cycleDays = SIGN_IN_CYCLE_DAYS;
        int displayDay = normalizeCycleDay(cycleDay);
        int todayIdx = displayDay - 1;
        // Wraps to the first day after the last. For example, day 7 gives todayIdx 6 and
        // tomorrowIdx 0, which is day 1, while day 3 gives tomorrowIdx 3, which is day 4.
        int tomorrowIdx = displayDay % cycleDays;

        // A positive server value wins, and zero or less falls back to the rewards table.
        int displayedTodayReward = todayRewardPoints > 0 ? todayRewardPoints : getReward(todayIdx);
        int displayedTomorrowReward = tomorrowRewardPoints > 0 ? tomorrowRewardPoints : getReward(tomorrowIdx);
        // Counts today only once it is signed. Day 3 signed gives 3, and day 3 unsigned gives 2,
        // clamped to the range 0 to 7.
        int completedDays = Math.max(0, Math.min(cycleDays, signedToday ? displayDay : todayIdx));

        tvStreak.setText((signedToday ? "本轮已签到第 " : "本轮待签到第 ") + displayDay + " 天");
        StringBuilder hint = new StringBuilder();
        if (signedToday) {
            hint.append("今天已按北京时间完成签到；");
        } else {
            hint.append("今天可领取本轮第 ").append(displayDay).append(" 天奖励；");
        }
        if (consecutiveDays > 0) {
            hint.append("已连续签到 ").append(consecutiveDays).append(" 天；");
        }
        hint.append("当前轮次已领取 ").append(completedDays).append("/").append(cycleDays).append("。");
        if (signedToday) {
            // Tells the user that the day after the seventh starts a new cycle.
            hint.append("第 ").append(cycleDays + 1).append(" 天会回到本轮第 1 天。");
        }
        tvHint.setText(hint.toString());

        // Button state follows signedToday alone. This is why the error paths in doSignIn can call
        // updateUI to restore it.
        if (signedToday) {
            tvSignInBtn.setText("今日已签到");
            tvSignInBtn.setAlpha(0.62f);
            tvSignInBtn.setEnabled(false);
        } else {
            tvSignInBtn.setText("立即签到");
            tvSignInBtn.setAlpha(1.0f);
            tvSignInBtn.setEnabled(true);
        }

        if (signedToday) {
            tvTodayReward.setText("本轮第 " + displayDay + " 天已领取 +" + displayedTodayReward + " 积分");
            tvTomorrowReward.setText("明天签到第 " + (tomorrowIdx + 1) + " 天 +" + displayedTomorrowReward + " 积分，连续天数继续累加");
        } else {
            tvTodayReward.setText("今日签到 +" + displayedTodayReward + " 积分");
            tvTomorrowReward.setText("明天签到第 " + (tomorrowIdx + 1) + " 天 +" + displayedTomorrowReward + " 积分，奖励周期会轮换");
        }

        buildCalendar(cycleDays, todayIdx);
    }

    private int getReward(int dayIdx) {
        try {
            // An index out of range, or an entry that is not an int, gives 10 points instead of
            // throwing.
            if (dayIdx < 0 || dayIdx >= rewards.length()) return 10;
            return rewards.getInt(dayIdx);
        } catch (Exception e) {
            return 10;
        }
    }

    private int normalizeCycleDay(int value) {
        // Values below 1 clamp to 1, then the value wraps into the range 1 to 7. For example, 0
        // gives 1, 7 gives 7 and 9 gives (8 % 7) + 1 = 2.
        int safeValue = Math.max(1, value);
        return (safeValue - 1) % SIGN_IN_CYCLE_DAYS + 1;
    }

    private void buildCalendar(int cycleDays, int todayIdx) {
        // The grid is rebuilt from scratch on each redraw, so old cells never pile up.
        gridCalendar.removeAllViews();
        gridCalendar.setColumnCount(7);
        Set<Integer> checkedDays = checkedRewardDays(cycleDays, todayIdx);

        for (int i = 0; i < cycleDays; i++) {
            int day = i + 1;
            JSONObject dayItem = calendarDay(day);
            // A matching server day object overrides the derived today flag, checked flag and
            // points for that cell. Any key it lacks keeps the derived value.
            boolean isToday = dayItem != null ? dayItem.optBoolean("today", i == todayIdx) : i == todayIdx;
            boolean isChecked = checkedDays.contains(day);
            if (dayItem != null) {
                isChecked = dayItem.optBoolean("checked", isChecked);
            }
            int reward = dayItem != null ? dayItem.optInt("points", getReward(i)) : getReward(i);

            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(dp(6), dp(10), dp(6), dp(10));
            cell.setGravity(Gravity.CENTER);

            // Row i / 7 and column i % 7 with weight 1. With width 0, the seven cells split the
            // row width equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 7),
                    GridLayout.spec(i % 7, 1f)
            );
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setMargins(dp(3), dp(4), dp(3), dp(4));
            cell.setLayoutParams(params);

            TextView dayText = new TextView(this);
            dayText.setText("第" + day + "天");
            dayText.setTextSize(11);
            dayText.setGravity(Gravity.CENTER);

            TextView rewardText = new TextView(this);
            rewardText.setText(isChecked ? "已领" : "+" + reward);
            rewardText.setTextSize(13);
            rewardText.setGravity(Gravity.CENTER);
            rewardText.setTypeface(Typeface.DEFAULT_BOLD);

            // Checked takes precedence over today, so a signed current day is drawn green, not
            // pink.
            if (isChecked) {
                dayText.setTextColor(0xFF1F9D62);
                rewardText.setTextColor(0xFF1F9D62);
                cell.setBackground(dayBackground(0xFFEAF9F0, 0xFFBDE8CC, 1));
            } else if (isToday) {
                dayText.setTextColor(0xFFFF5A7D);
                rewardText.setTextColor(0xFFFF5A7D);
                cell.setBackground(dayBackground(0xFFFFF0F5, 0xFFFFA9BC, 1));
            } else {
                dayText.setTextColor(0xFF888888);
                rewardText.setTextColor(0xFF666666);
                cell.setBackground(dayBackground(Color.WHITE, 0xFFEFEFF5, 1));
            }

            cell.addView(dayText);
            cell.addView(rewardText);
            gridCalendar.addView(cell);
        }
    }

    private JSONObject calendarDay(int day) {
        // A linear scan that returns the first object whose day matches. Later duplicates are
        // ignored, and null is returned when nothing matches.
        for (int i = 0; i < calendarDays.length(); i++) {
            JSONObject item = calendarDays.optJSONObject(i);
            if (item != null && item.optInt("day", -1) == day) return item;
        }
        return null;
    }

    private Set<Integer> checkedRewardDays(int cycleDays, int todayIdx) {
        // Holds day numbers from 1 to 7, not indexes.
        Set<Integer> result = new HashSet<>();
        boolean hasExplicitCalendar = calendarDays != null && calendarDays.length() > 0;

        // A server calendar, when present, alone decides which days are checked.
        for (int i = 0; hasExplicitCalendar && i < calendarDays.length() && result.size() < cycleDays; i++) {
            JSONObject item = calendarDays.optJSONObject(i);
            if (item == null || !item.optBoolean("checked", false)) continue;
            int day = item.optInt("day", 0);
            if (day >= 1 && day <= cycleDays) result.add(day);
        }
        if (hasExplicitCalendar) return result;

        // Fallback when no calendar is sent: days 1 up to the completed count are checked. For
        // example, signed on day 4 marks days 1 to 4.
        int completedDays = Math.max(0, Math.min(cycleDays, signedToday ? todayIdx + 1 : todayIdx));
        for (int day = 1; day <= completedDays; day++) result.add(day);
        return result;
    }

    private GradientDrawable dayBackground(int color, int stroke, int strokeDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(12));
        // Stroke width is given in dp and converted here, as is the 12dp corner radius.
        bg.setStroke(dp(strokeDp), stroke);
        return bg;
    }

    private void doSignIn() {
        // Repeat taps during a post, or a tap after signing, do nothing.
        if (submitting || signedToday) return;
        submitting = true;
        tvSignInBtn.setEnabled(false);
        tvSignInBtn.setAlpha(0.65f);
        tvSignInBtn.setText("签到中...");

        ApiClient.post("/api/sign-in", new JSONObject(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject data = new JSONObject(body);
                    applyStatus(data);
                    // Forced after applyStatus, so the screen shows the day as signed even if the
                    // reply carries no signed flag.
                    signedToday = true;
                    runOnUiThread(() -> {
                        submitting = false;
                        updateUI();
                        // The points shown come from rewardPoints, then reward, then 10.
                        BeautifulDialog.show(
                                SignInActivity.this,
                                "签到成功",
                                data.optString("message", "签到成功") + "\n" +
                                        "获得 " + data.optInt("rewardPoints", data.optInt("reward", 10)) + " 积分",
                                "太棒了",
                                null
                        );
                        // Reloads after the local update so the calendar and streak match the
                        // server's view.
                        loadSignInStatus();
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        // The flag is cleared on the UI thread before updateUI, so the button
                        // comes back enabled when signedToday is still false.
                        submitting = false;
                        updateUI();
                        Toast.makeText(SignInActivity.this, "签到结果解析失败，请刷新查看积分", Toast.LENGTH_SHORT).show();
                    });
                }
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // A failed post keeps signedToday false, so updateUI re-enables the button for
                    // a retry.
                    submitting = false;
                    updateUI();
                    Toast.makeText(SignInActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private int dp(int value) {
        // Scales by screen density and rounds. For example, at density 2.75, 6dp becomes 16.5,
        // which rounds to 17 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
