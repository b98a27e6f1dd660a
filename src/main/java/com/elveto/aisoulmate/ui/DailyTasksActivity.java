/*
 * Shows the user's daily tasks, lets them claim each finished task's points or all of them at
 * once, and opens the matching screen for tasks not yet done. Every refresh goes through
 * loadTasks: onResume, pull-to-refresh and each successful claim call it. It fetches the list,
 * replaces the shared tasks array, recounts what can be claimed, updates the header and claim-all
 * button, and binds a fresh TaskAdapter. TaskAdapter reads tasks by position. The claimable totals
 * kept from the last load guard claimAllTasks and supply fallback numbers for its dialog.
 */
package com.elveto.aisoulmate.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.network.ApiClient;
import com.elveto.aisoulmate.ui.dialog.BeautifulDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每日任务：变量tasks为JSON数组。
 */
public class DailyTasksActivity extends AppCompatActivity {

    private RecyclerView rvTasks;
    private TextView tvCompleted, btnClaimAll;

    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Replaced as a whole on each successful load and read by TaskAdapter by position; a missing
     * "tasks" key becomes an empty array, so it is never left null.
     */
    private JSONArray tasks = new JSONArray();
    /**
     * Set only on the UI thread after a load; claimAllTasks uses the count to refuse an empty
     * claim, and both values as fallbacks when the server reply lacks "count" or "reward".
     */
    private int claimableCount = 0;
    private int claimableReward = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_tasks);

        rvTasks      = findViewById(R.id.rv_tasks);
        tvCompleted  = findViewById(R.id.tv_completed);
        btnClaimAll  = findViewById(R.id.btn_claim_all);
        tvEmpty = findViewById(R.id.tv_empty);
        swipeRefresh = findViewById(R.id.swipe_refresh_tasks);

        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent);
        // During a pull the spinner is the loading indicator, so loadTasks skips the loading text
        // and keeps the list visible.
        swipeRefresh.setOnRefreshListener(this::loadTasks);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnClaimAll.setOnClickListener(v -> claimAllTasks());
        // Only sets the initial loading state; the first fetch happens in onResume, which also
        // refetches on every return to this screen, for example after a task screen opened by
        // openTaskTarget.
        showState(true, "任务加载中...");
    }

    @Override protected void onResume() {
        super.onResume();
        loadTasks();
    }

    private void loadTasks() {
        // The loading text hides the list, so it is shown only when the load did not come from a
        // pull.
        if (swipeRefresh == null || !swipeRefresh.isRefreshing()) {
            showState(true, "任务加载中...");
        }
        ApiClient.get("/api/daily-tasks", new ApiClient.ApiCallback() {
            @Override public void onSuccess(String resp) {
                try {
                    JSONObject json = new JSONObject(resp);
                    // The spinner is stopped before parsing, so it also stops if parsing then
                    // fails.
                    finishRefresh();
                    tasks = json.optJSONArray("tasks");
                    if (tasks == null) tasks = new JSONArray();

                    // Example: [{completed:true, claimed:false, reward:10}, {completed:true,
                    // claimed:true, reward:5}, {completed:false}] gives completed 2, claimable 1,
                    // reward 10, so the header reads 2/3 and the button shows +10; only completed
                    // and unclaimed tasks add to the reward.
                    int completed = 0, claimable = 0, reward = 0;
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.getJSONObject(i);
                        if (task.optBoolean("completed", false)) completed++;
                        if (task.optBoolean("completed", false) && !task.optBoolean("claimed", false)) {
                            claimable++;
                            reward += task.optInt("reward", 0);
                        }
                    }
                    // Final copies so the UI-thread lambda can capture the loop results.
                    final int claimableTasks = claimable, claimableTotal = reward, completedCount = completed;
                    runOnUiThread(() -> {
                        claimableCount = claimableTasks;
                        claimableReward = claimableTotal;
                        tvCompleted.setText("已完成 " + completedCount + "/" + tasks.length() + " 个任务");
                        btnClaimAll.setVisibility(claimableTasks > 0 ? View.VISIBLE : View.GONE);
                        btnClaimAll.setText("领取全部 +" + claimableTotal + "积分");

                        showState(tasks.length() == 0, "暂无任务");
                        // A new adapter on each load rebinds every row from the current tasks
                        // array.
                        rvTasks.setAdapter(new TaskAdapter());
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        finishRefresh();
                        showState(true, "任务数据解析失败，请稍后重试");
                    });
                }
            }
            @Override public void onError(String error) { runOnUiThread(() -> {
                finishRefresh();
                showState(true, "任务加载失败，请稍后重试");
                Toast.makeText(DailyTasksActivity.this, error, Toast.LENGTH_SHORT).show();
            }); }
        });
    }

    private void finishRefresh() {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * When empty is true the message shows and the list hides; when false the list shows. The null
     * check covers calls made before the views are found.
     */
    private void showState(boolean empty, String message) {
        if (tvEmpty == null || rvTasks == null) return;
        tvEmpty.setText(message);
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvTasks.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Posts the task id and, on success, shows the reward from the reply (0 if absent), then
     * reloads so the row turns to claimed. An empty id, which onBindViewHolder passes when the
     * task has no "id", is rejected before any request.
     */
    private void claimTask(String taskId, int position) {
        if (taskId == null || taskId.isEmpty()) {
            Toast.makeText(this, "任务信息异常，请刷新后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("taskId", taskId);

            ApiClient.post("/api/daily-tasks/claim", body, new ApiClient.ApiCallback() {
                @Override public void onSuccess(String response) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject res = new JSONObject(response);
                            int reward = res.optInt("reward", 0);
                            BeautifulDialog.show(DailyTasksActivity.this, "任务完成",
                                    "🎉 获得 " + reward + " 积分", "太棒了", null);
                            loadTasks();
                        } catch (Exception e) {
                            Toast.makeText(DailyTasksActivity.this, "奖励结果解析失败，请刷新查看积分", Toast.LENGTH_SHORT).show();
                            loadTasks();
                        }
                    });
                }
                @Override public void onError(String error) { runOnUiThread(() ->
                        Toast.makeText(DailyTasksActivity.this, error, Toast.LENGTH_SHORT).show()); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * "chat" is matched as a substring, so any type containing it goes to the main screen. The
     * other types need an exact match, some with two accepted spellings. Unknown or null types
     * only show a hint to pull to refresh.
     */
    private void openTaskTarget(String taskType) {
        if (taskType == null) taskType = "";
        if (taskType.contains("chat")) {
            Toast.makeText(this, "选择一个AI角色开始聊天即可完成任务", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
        } else if ("send_gift".equals(taskType)) {
            startActivity(new Intent(this, GiftShopActivity.class));
        } else if ("moment_like".equals(taskType)) {
            startActivity(new Intent(this, MomentsActivity.class));
        } else if ("view_ranking".equals(taskType) || "view_rank".equals(taskType)) {
            startActivity(new Intent(this, RankingActivity.class));
        } else if ("sign_in".equals(taskType) || "signin".equals(taskType)) {
            startActivity(new Intent(this, SignInActivity.class));
        } else if ("create_character".equals(taskType)) {
            startActivity(new Intent(this, CreateCharacterActivity.class));
        } else {
            Toast.makeText(this, "完成对应操作后下拉刷新任务进度", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The guard relies on counts from the last load. The button is disabled while the request runs
     * so repeated taps cannot send duplicate claims, and both callbacks enable it again.
     */
    private void claimAllTasks() {
        if (claimableCount <= 0) {
            Toast.makeText(this, "暂无可领取奖励", Toast.LENGTH_SHORT).show();
            return;
        }
        btnClaimAll.setEnabled(false);
        ApiClient.post("/api/daily-tasks/claim-all", new JSONObject(), new ApiClient.ApiCallback() {
            @Override public void onSuccess(String response) { runOnUiThread(() -> {
                btnClaimAll.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    BeautifulDialog.show(DailyTasksActivity.this, "领取成功",
                            "已领取 " + json.optInt("count", claimableCount) + " 个任务奖励\n获得 " + json.optInt("reward", claimableReward) + " 积分",
                            "太棒了", null);
                    loadTasks();
                } catch (Exception e) {
                    loadTasks();
                }
            }); }
            @Override public void onError(String error) { runOnUiThread(() -> {
                btnClaimAll.setEnabled(true);
                Toast.makeText(DailyTasksActivity.this, error, Toast.LENGTH_SHORT).show();
            }); }
        });
    }

    /**
     * Binds each entry of tasks to a row; the item count follows tasks.length().
     */
    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_task, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            try {
                JSONObject task = tasks.getJSONObject(pos);
                h.tvTitle.setText(task.optString("title", ""));
                h.tvReward.setText("+" + task.optInt("reward", 0) + " 积分");
                int progress  = task.optInt("progress", 0);
                // The target defaults to 1 and the shown progress is capped at the target:
                // progress 5 with target 3 shows 3/3 and a full bar.
                int conditionValue  = task.optInt("conditionValue", 1);
                int displayProgress = Math.min(progress, conditionValue);
                boolean completed = task.optBoolean("completed", false);
                boolean claimed   = task.optBoolean("claimed", false);

                h.progressBar.setMax(conditionValue);
                h.progressBar.setProgress(displayProgress);
                h.tvProgress.setText(displayProgress + "/" + conditionValue);

                // The claimed state is checked before completed, so a completed and claimed task
                // shows the disabled label. The listener is removed because a recycled row may
                // still carry a claim or navigation listener.
                if (claimed) {
                    h.tvAction.setText("已领取");
                    h.tvAction.setAlpha(0.5f);
                    h.tvAction.setEnabled(false);
                    h.tvAction.setOnClickListener(null);
                } else if (completed) {
                    h.tvAction.setText("领取");
                    // Alpha and enabled are reset because a recycled row may have been dimmed and
                    // disabled as claimed.
                    h.tvAction.setAlpha(1f);
                    h.tvAction.setEnabled(true);
                    final String taskId = task.optString("id", "");
                    h.tvAction.setOnClickListener(v -> claimTask(taskId, pos));
                } else {
                    h.tvAction.setText("去完成");
                    h.tvAction.setAlpha(1f);
                    h.tvAction.setEnabled(true);
                    final String taskType = task.optString("taskType", "");
                    h.tvAction.setOnClickListener(v -> openTaskTarget(taskType));
                }
            } catch (Exception ignored) {}
        }
        @Override public int getItemCount() { return tasks.length(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvReward, tvProgress, tvAction;
            ProgressBar progressBar;
            VH(@NonNull View v) {
                super(v);
                tvTitle    = v.findViewById(R.id.tv_task_title);
                tvReward   = v.findViewById(R.id.tv_task_reward);
                tvProgress = v.findViewById(R.id.tv_task_progress);
                tvAction   = v.findViewById(R.id.tv_task_action);
                progressBar = v.findViewById(R.id.progress_task);
            }
        }
    }
}
