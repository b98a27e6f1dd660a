// Stand-in for the backend's database and business rules, which cannot be had: an in-memory store
// of accounts, tokens, SMS codes, sessions and messages, points, intimacy, gifts, tasks,
// achievements, moments, shares, orders and invites. Callers hold the store's lock.
package com.elveto.aisoulmate.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** An error answered as a non-2xx status with {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final JSONObject seed;
    final JSONObject rules;
    final byte[] apk = Media.apk();
    final String apkSha256 = Media.sha256(apk);
    final String startedAt = now();
    int proactiveIdleSeconds = 600;

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;
    private final Map<String, JSONObject> roles = new LinkedHashMap<>();
    private final Map<String, JSONObject> usersById = new LinkedHashMap<>();
    private final Map<String, JSONObject> usersByPhone = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeExpiry = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, Integer> intimacy = new LinkedHashMap<>();
    private final Map<String, int[]> giftStats = new HashMap<>();
    private final List<JSONObject> giftRecords = new ArrayList<>();
    private final Map<String, Integer> taskProgress = new HashMap<>();
    private final Set<String> claimedTasks = new HashSet<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, JSONObject> characters = new LinkedHashMap<>();
    private final Map<String, Set<String>> shareLikes = new HashMap<>();
    private final Map<String, JSONArray> shareComments = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, JSONObject> settings = new HashMap<>();
    private final List<JSONObject> inviteRecords = new ArrayList<>();
    private final Map<String, Integer> callMinutesUsed = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    Store(JSONObject seed) throws Exception {
        this.seed = seed;
        this.rules = seed.getJSONObject("plans").getJSONObject("rules");
        JSONArray list = seed.getJSONArray("roles");
        for (int i = 0; i < list.length(); i++) roles.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        JSONArray seedPosts = seed.getJSONArray("moments");
        for (int i = 0; i < seedPosts.length(); i++) {
            JSONObject role = roles.get(seedPosts.getJSONObject(i).getString("roleId"));
            JSONObject post = newPost(new JSONObject().put("id", role.getString("id")).put("nickname", role.getString("name"))
                    .put("avatarUrl", role.getString("avatar")), seedPosts.getJSONObject(i).getString("content"), new JSONArray());
            posts.add(post);
        }
    }

    // ---------- time and ids ----------

    static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    static String today() {
        return LocalDate.now(ZONE).toString();
    }

    private String id(String prefix) {
        return prefix + (++nextId);
    }

    private static boolean isVip(JSONObject u) {
        String until = u.optString("vipExpireAt", "");
        return !until.isEmpty() && LocalDateTime.parse(until, TIME).isAfter(LocalDateTime.now(ZONE));
    }

    // ---------- accounts ----------

    JSONObject userByToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : usersById.get(userId);
    }

    JSONObject userByPhone(String phone) {
        return usersByPhone.get(phone);
    }

    Object sendCode(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        // No text message is sent in this stub: the six-digit code is only stored in memory and
        // printed to standard output, unlike an SMS service, which delivers it to the phone.
        if (!phone.matches("^1\\d{10}$")) throw new Fail(400, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
        codeExpiry.put(phone, System.currentTimeMillis() + 5 * 60_000L);
        System.out.println("[StubServer] SMS code for " + phone + ": " + code);
        return new JSONObject().put("success", true).put("message", "验证码已发送");
    }

    private void useCode(String phone, String code) {
        String expected = codes.get(phone);
        if (expected == null || !expected.equals(code)) throw new Fail(400, "验证码错误");
        if (codeExpiry.get(phone) < System.currentTimeMillis()) throw new Fail(400, "验证码已过期，请重新获取");
        codes.remove(phone);
    }

    Object login(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        JSONObject u = usersByPhone.get(phone);
        if (u == null) throw new Fail(400, "该手机号未注册，请先注册");
        if (!body.has("password")) {
            useCode(phone, body.optString("code", ""));
        } else if (!hash(u.getString("salt"), body.optString("password")).equals(u.getString("passwordHash"))) {
            throw new Fail(400, "密码错误");
        }
        return authResult(u, false);
    }

    Object register(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        if (!phone.matches("^1\\d{10}$")) throw new Fail(400, "手机号格式不正确");
        if (usersByPhone.containsKey(phone)) throw new Fail(400, "手机号已注册");
        if (body.optString("password", "").length() < 6) throw new Fail(400, "密码至少6位");
        String inviteCode = body.optString("inviteCode", "").trim();
        inviter(inviteCode); // checked first, so a refused invite code leaves the SMS code usable
        useCode(phone, body.optString("code", ""));
        return createUser(phone, body.optString("password"), inviteCode);
    }

    /** The user whose invite code this is; null for no code, refused for an unknown one. */
    private JSONObject inviter(String inviteCode) throws Exception {
        JSONObject inviter = null;
        if (!inviteCode.isEmpty()) {
            for (JSONObject other : usersById.values()) {
                if (other.getString("inviteCode").equalsIgnoreCase(inviteCode)) inviter = other;
            }
            if (inviter == null) throw new Fail(400, "邀请码无效");
        }
        return inviter;
    }

    JSONObject createUser(String phone, String password, String inviteCode) throws Exception {
        if (usersByPhone.containsKey(phone)) throw new Fail(400, "手机号已注册");
        JSONObject inviter = inviter(inviteCode);
        String salt = Long.toHexString(random.nextLong());
        JSONObject u = new JSONObject()
                .put("id", id("u")).put("phone", phone).put("salt", salt).put("passwordHash", hash(salt, password))
                .put("nickname", "用户" + phone.substring(phone.length() - 4)).put("gender", "").put("bio", "")
                .put("avatarUrl", "").put("points", seed.getInt("newUserPoints")).put("vipExpireAt", "")
                .put("inviteCode", newInviteCode()).put("invitedBy", "").put("createdAt", now())
                .put("consecutiveSignDays", 0).put("lastSignDate", "").put("signRecords", new JSONArray())
                .put("counters", new JSONObject()).put("unlocked", new JSONObject()).put("status", "active");
        usersById.put(u.getString("id"), u);
        usersByPhone.put(phone, u);
        if (inviter != null) {
            JSONObject invite = seed.getJSONObject("invite");
            u.put("invitedBy", inviter.getString("id"));
            addPoints(u, invite.getInt("inviteeReward"));
            int reward = invite.getInt("inviterReward");
            int count = inviteCount(inviter) + 1;
            JSONArray tiers = invite.getJSONArray("tiers");
            for (int i = 0; i < tiers.length(); i++) {
                if (tiers.getJSONObject(i).getInt("count") == count) reward += tiers.getJSONObject(i).getInt("reward");
            }
            addPoints(inviter, reward);
            inviteRecords.add(new JSONObject().put("inviterId", inviter.getString("id"))
                    .put("nickname", u.getString("nickname")).put("reward", reward).put("createdAt", now()));
            count(inviter, "invites");
        }
        return authResult(u, true);
    }

    private JSONObject authResult(JSONObject u, boolean isNew) throws Exception {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, u.getString("id"));
        return new JSONObject().put("token", token).put("user", view(u)).put("isNewUser", isNew)
                .put("needsGenderSelection", u.getString("gender").isEmpty());
    }

    Object forgotPassword(JSONObject body) throws Exception {
        String phone = body.optString("phone", "");
        JSONObject u = usersByPhone.get(phone);
        if (u == null) throw new Fail(400, "该手机号未注册");
        if (body.optString("newPassword", "").length() < 6) throw new Fail(400, "密码至少6位");
        useCode(phone, body.optString("code", ""));
        setPassword(u, body.getString("newPassword"));
        return new JSONObject().put("success", true).put("message", "密码已重置");
    }

    Object changePassword(JSONObject u, JSONObject body) throws Exception {
        if (!hash(u.getString("salt"), body.optString("oldPassword", "")).equals(u.getString("passwordHash"))) {
            throw new Fail(400, "原密码错误");
        }
        if (body.optString("newPassword", "").length() < 6) throw new Fail(400, "新密码至少6位");
        setPassword(u, body.getString("newPassword"));
        return new JSONObject().put("success", true);
    }

    private void setPassword(JSONObject u, String password) throws Exception {
        String salt = Long.toHexString(random.nextLong());
        u.put("salt", salt).put("passwordHash", hash(salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newInviteCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** The user as the app reads it: no password fields, derived counts and flags. */
    JSONObject view(JSONObject u) throws Exception {
        JSONObject v = new JSONObject(u.toString());
        v.remove("salt");
        v.remove("passwordHash");
        v.remove("counters");
        v.remove("unlocked");
        v.remove("signRecords");
        v.remove("lastSignDate");
        v.put("isVip", isVip(u)).put("avatar", u.getString("avatarUrl"))
                .put("consecutiveSignDays", currentStreak(u))
                .put("totalMessages", u.getJSONObject("counters").optInt("messages"))
                .put("customCharCount", characters.values().stream().filter(c -> c.optString("ownerId").equals(u.optString("id"))).count())
                .put("achievements", unlockedAchievements(u)).put("title", title(u));
        return v;
    }

    private String title(JSONObject u) {
        if (isVip(u)) return "星光会员";
        int n = u.optJSONObject("unlocked").length();
        return n >= 3 ? "灵魂知己" : n >= 1 ? "心动旅人" : "初来乍到";
    }

    Object updateMe(JSONObject u, JSONObject body) throws Exception {
        if (body.has("nickname") && !body.getString("nickname").trim().isEmpty()) u.put("nickname", body.getString("nickname").trim());
        if (body.has("gender")) u.put("gender", gender(body.getString("gender")));
        if (body.has("bio")) u.put("bio", body.getString("bio"));
        return view(u);
    }

    private static String gender(String value) {
        return "male".equals(value) || "female".equals(value) ? value : "secret";
    }

    Object uploadAvatar(JSONObject u, JSONObject body) throws Exception {
        String url = storeDataUrl(body.optString("image", ""));
        if (url == null) throw new Fail(400, "图片格式不正确");
        u.put("avatarUrl", url);
        return new JSONObject().put("avatarUrl", url).put("user", view(u));
    }

    /** Keeps the bytes of a data URL and gives the path they are served at, or null. */
    String storeDataUrl(String dataUrl) {
        Object[] decoded = Media.decodeDataUrl(dataUrl);
        if (decoded == null) return null;
        String path = "/media/upload/" + id("f") + "." + Media.extension((String) decoded[0]);
        files.put(path, (byte[]) decoded[1]);
        return path;
    }

    void addPoints(JSONObject u, int delta) throws Exception {
        u.put("points", Math.max(0, u.getInt("points") + delta));
    }

    void setVip(JSONObject u, boolean vip) throws Exception {
        u.put("vipExpireAt", vip ? LocalDateTime.now(ZONE).plusDays(30).format(TIME) : "");
    }

    // ---------- counters, tasks, achievements ----------

    void count(JSONObject u, String counter) throws Exception {
        JSONObject counters = u.getJSONObject("counters");
        counters.put(counter, counters.optInt(counter) + 1);
        JSONArray list = seed.getJSONArray("achievements");
        JSONObject unlocked = u.getJSONObject("unlocked");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (!unlocked.has(a.getString("id")) && counters.optInt(a.getString("counter")) >= a.getInt("threshold")) {
                unlocked.put(a.getString("id"), now());
                addPoints(u, a.getInt("reward"));
            }
        }
    }

    private JSONArray unlockedAchievements(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = seed.getJSONArray("achievements");
        JSONObject unlocked = u.getJSONObject("unlocked");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (unlocked.has(a.getString("id"))) {
                out.put(new JSONObject().put("id", a.getString("id")).put("icon", a.getString("icon"))
                        .put("name", a.getString("name")).put("unlockedAt", unlocked.getString(a.getString("id"))));
            }
        }
        return out;
    }

    Object achievements(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = seed.getJSONArray("achievements");
        JSONObject unlocked = u.getJSONObject("unlocked");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = new JSONObject(list.getJSONObject(i).toString());
            boolean done = unlocked.has(a.getString("id"));
            a.put("unlocked", done).put("unlockedAt", done ? unlocked.getString(a.getString("id")) : "")
                    .put("progress", Math.min(a.getInt("threshold"), u.getJSONObject("counters").optInt(a.getString("counter"))));
            out.put(a);
        }
        return new JSONObject().put("achievements", out);
    }

    void task(JSONObject u, String taskType) throws Exception {
        String key = u.getString("id") + "|" + today() + "|" + taskType;
        taskProgress.merge(key, 1, Integer::sum);
    }

    private JSONArray taskList(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = seed.getJSONArray("dailyTasks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = new JSONObject(list.getJSONObject(i).toString());
            int progress = taskProgress.getOrDefault(u.getString("id") + "|" + today() + "|" + t.getString("taskType"), 0);
            int need = t.getInt("conditionValue");
            t.put("progress", Math.min(progress, need)).put("completed", progress >= need)
                    .put("claimed", claimedTasks.contains(u.getString("id") + "|" + today() + "|" + t.getString("id")));
            out.put(t);
        }
        return out;
    }

    Object dailyTasks(JSONObject u) throws Exception {
        return new JSONObject().put("tasks", taskList(u)).put("date", today());
    }

    Object claimTask(JSONObject u, JSONObject body) throws Exception {
        JSONArray list = taskList(u);
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            if (!t.getString("id").equals(body.optString("taskId"))) continue;
            if (t.getBoolean("claimed")) throw new Fail(400, "奖励已领取");
            if (!t.getBoolean("completed")) throw new Fail(400, "任务尚未完成");
            claimedTasks.add(u.getString("id") + "|" + today() + "|" + t.getString("id"));
            addPoints(u, t.getInt("reward"));
            return new JSONObject().put("reward", t.getInt("reward")).put("points", u.getInt("points"));
        }
        throw new Fail(404, "任务不存在");
    }

    Object claimAll(JSONObject u) throws Exception {
        JSONArray list = taskList(u);
        int count = 0;
        int reward = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            if (t.getBoolean("completed") && !t.getBoolean("claimed")) {
                claimedTasks.add(u.getString("id") + "|" + today() + "|" + t.getString("id"));
                count++;
                reward += t.getInt("reward");
            }
        }
        addPoints(u, reward);
        return new JSONObject().put("count", count).put("reward", reward).put("points", u.getInt("points"));
    }

    // ---------- sign-in ----------

    private int currentStreak(JSONObject u) {
        String last = u.optString("lastSignDate", "");
        boolean alive = last.equals(today()) || last.equals(LocalDate.now(ZONE).minusDays(1).toString());
        return alive ? u.optInt("consecutiveSignDays") : 0;
    }

    Object signInStatus(JSONObject u) throws Exception {
        JSONArray rewards = seed.getJSONArray("signInRewards");
        boolean signed = u.getString("lastSignDate").equals(today());
        int streak = currentStreak(u);
        int cycleDay = signed ? (streak - 1) % 7 + 1 : streak % 7 + 1;
        JSONArray calendar = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            calendar.put(new JSONObject().put("day", day).put("today", day == cycleDay)
                    .put("checked", day < cycleDay || (day == cycleDay && signed)).put("points", rewards.getInt(day - 1)));
        }
        return new JSONObject().put("consecutive", streak).put("signed", signed).put("cycleDay", cycleDay)
                .put("todayReward", rewards.getInt(cycleDay - 1)).put("tomorrowReward", rewards.getInt(cycleDay % 7))
                .put("rewards", rewards).put("calendar", calendar).put("records", u.getJSONArray("signRecords"))
                .put("user", view(u)).put("date", today());
    }

    Object signIn(JSONObject u) throws Exception {
        if (u.getString("lastSignDate").equals(today())) throw new Fail(400, "今天已经签到过了");
        int streak = currentStreak(u) + 1;
        int reward = seed.getJSONArray("signInRewards").getInt((streak - 1) % 7);
        u.put("consecutiveSignDays", streak).put("lastSignDate", today());
        u.getJSONArray("signRecords").put(new JSONObject().put("date", today()).put("points", reward));
        addPoints(u, reward);
        task(u, "sign_in");
        count(u, "signIns");
        JSONObject status = (JSONObject) signInStatus(u);
        return status.put("message", "签到成功").put("rewardPoints", reward).put("points", u.getInt("points"));
    }

    // ---------- characters ----------

    JSONObject character(String id) {
        JSONObject role = roles.get(id);
        return role != null ? role : characters.get(id);
    }

    private JSONObject roleView(JSONObject c) throws Exception {
        JSONObject v = new JSONObject(c.toString());
        if (!v.has("chatBackgroundUrl")) v.put("chatBackgroundUrl", "").put("chatBackgroundType", "");
        v.remove("styleScreenshots");
        return v;
    }

    Object recommended(String viewerGender) throws Exception {
        String wanted = "male".equals(viewerGender) ? "female" : "female".equals(viewerGender) ? "male" : "secret";
        JSONArray out = new JSONArray();
        for (JSONObject r : roles.values()) if (r.getString("gender").equals(wanted)) out.put(roleView(r));
        for (JSONObject r : roles.values()) if (!r.getString("gender").equals(wanted)) out.put(roleView(r));
        return out;
    }

    Object bootstrap(JSONObject u) throws Exception {
        return new JSONObject().put("characters", recommended(u.getString("gender"))).put("user", view(u));
    }

    Object systemRoles() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject r : roles.values()) out.put(roleView(r));
        return out;
    }

    private static boolean isShared(JSONObject c) {
        return !c.optBoolean("isPrivate") && !"style_reference".equals(c.optString("roleKind"));
    }

    Object userShares(JSONObject viewer) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : characters.values()) {
            if (!isShared(c)) continue;
            JSONObject owner = usersById.get(c.getString("ownerId"));
            Set<String> likes = shareLikes.getOrDefault(c.getString("id"), new HashSet<>());
            out.put(roleView(c).put("sharer", new JSONObject().put("id", owner.getString("id"))
                            .put("nickname", owner.getString("nickname")).put("isVip", isVip(owner)))
                    .put("likes", likes.size()).put("liked", likes.contains(viewer.getString("id")))
                    .put("comments", shareComments.getOrDefault(c.getString("id"), new JSONArray()).length()));
        }
        return out;
    }

    private JSONObject share(String id) {
        JSONObject c = characters.get(id);
        if (c == null || !isShared(c)) throw new Fail(404, "分享的角色不存在");
        return c;
    }

    Object likeShare(JSONObject u, String id) throws Exception {
        share(id);
        Set<String> likes = shareLikes.computeIfAbsent(id, k -> new HashSet<>());
        boolean liked = likes.add(u.getString("id"));
        if (!liked) likes.remove(u.getString("id"));
        return new JSONObject().put("likes", likes.size()).put("liked", liked);
    }

    Object commentShare(JSONObject u, String id, JSONObject body) throws Exception {
        share(id);
        String content = body.optString("content", "").trim();
        if (content.isEmpty()) throw new Fail(400, "评论内容不能为空");
        JSONArray list = shareComments.computeIfAbsent(id, k -> new JSONArray());
        list.put(new JSONObject().put("nickname", u.getString("nickname")).put("content", content).put("createdAt", now()));
        return new JSONObject().put("comments", list.length());
    }

    Object shareComments(String id) {
        share(id);
        return shareComments.getOrDefault(id, new JSONArray());
    }

    Object giftRanking() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : roles.values()) list.add(rankedRole(r));
        for (JSONObject c : characters.values()) if (isShared(c)) list.add(rankedRole(c));
        list.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("giftValue")).thenComparingInt(o -> -o.optInt("intimacyValue")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size(); i++) out.put(list.get(i).put("rank", i + 1));
        return out;
    }

    private JSONObject rankedRole(JSONObject c) throws Exception {
        int[] stats = giftStats.getOrDefault(c.getString("id"), new int[2]);
        int total = 0;
        for (Map.Entry<String, Integer> e : intimacy.entrySet()) {
            if (e.getKey().endsWith("|" + c.getString("id"))) total += e.getValue();
        }
        return roleView(c).put("giftValue", stats[0]).put("giftCount", stats[1]).put("intimacyValue", total);
    }

    Object myCharacters(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : characters.values()) if (c.getString("ownerId").equals(u.getString("id"))) out.put(roleView(c));
        return out;
    }

    private JSONObject ownCharacter(JSONObject u, String id) {
        JSONObject c = characters.get(id);
        if (c == null || !c.optString("ownerId").equals(u.optString("id"))) throw new Fail(404, "角色不存在");
        return c;
    }

    Object saveCharacter(JSONObject u, String id, JSONObject body) throws Exception {
        JSONObject c = id == null ? new JSONObject() : new JSONObject(ownCharacter(u, id).toString());
        for (String key : new String[]{"name", "description", "greeting", "systemPrompt", "roleKind", "styleReferenceText"}) {
            if (body.has(key)) c.put(key, body.optString(key, "").trim());
        }
        if (body.has("gender")) c.put("gender", gender(body.optString("gender")));
        if (body.has("isPrivate")) c.put("isPrivate", body.optBoolean("isPrivate"));
        else if (body.has("isPublic")) c.put("isPrivate", !body.optBoolean("isPublic"));
        if (body.has("momentsEnabled")) c.put("momentsEnabled", body.optBoolean("momentsEnabled"));
        if (body.has("tags")) {
            JSONArray tags = body.optJSONArray("tags");
            if (tags == null) {
                tags = new JSONArray();
                for (String tag : body.optString("tags").split("[,，、]")) if (!tag.trim().isEmpty()) tags.put(tag.trim());
            }
            c.put("tags", tags);
        }
        String name = c.optString("name", "");
        if (name.isEmpty() || name.length() > 24) throw new Fail(400, "角色名称需为1-24个字");
        if (c.optString("greeting", "").isEmpty()) throw new Fail(400, "请填写开场白");
        String text = name + c.optString("description") + c.optString("greeting") + c.optString("systemPrompt")
                + c.optJSONArray("tags") + c.optString("styleReferenceText");
        JSONArray banned = seed.getJSONArray("bannedWords");
        for (int i = 0; i < banned.length(); i++) {
            if (text.contains(banned.getString(i))) throw new Fail(400, "CONTENT_POLICY_VIOLATION");
        }
        if (!c.has("roleKind") || c.getString("roleKind").isEmpty()) c.put("roleKind", "ai");
        if ("style_reference".equals(c.getString("roleKind"))) {
            if (!isVip(u)) throw new Fail(403, "风格参考角色仅限VIP会员创建");
            if (id == null && !body.optBoolean("consentConfirmed")) throw new Fail(400, "请先确认授权声明");
            JSONArray shots = body.optJSONArray("styleScreenshots");
            if (id == null && (shots == null || shots.length() < 1 || shots.length() > 6)) throw new Fail(400, "请上传1-6张聊天截图");
            if (shots != null) {
                JSONArray urls = new JSONArray();
                for (int i = 0; i < shots.length(); i++) urls.put(storeDataUrl(shots.optString(i)));
                c.put("styleScreenshots", urls);
            }
            c.put("isPrivate", true).put("momentsEnabled", false);
        }
        if (id == null) {
            id = id("uc");
            c.put("id", id).put("ownerId", u.getString("id")).put("category", "用户创作").put("createdAt", now())
                    .put("avatar", "/media/avatar/" + id + ".png").put("chatBackgroundUrl", "").put("chatBackgroundType", "");
            if (!c.has("gender")) c.put("gender", "secret");
            if (!c.has("tags")) c.put("tags", new JSONArray());
        }
        c.put("isPublic", !c.optBoolean("isPrivate")).put("persona", c.optString("systemPrompt"));
        String avatar = storeDataUrl(body.optString("avatar", ""));
        if (avatar != null) c.put("avatar", avatar);
        String background = storeDataUrl(body.optString("chatBackground", ""));
        if (background != null) {
            String type = body.optString("chatBackgroundType", "");
            if (type.isEmpty()) type = background.endsWith(".mp4") ? "video" : background.endsWith(".gif") ? "gif" : "image";
            c.put("chatBackgroundUrl", background).put("chatBackgroundType", type);
        } else if (body.optBoolean("clearChatBackground")) {
            c.put("chatBackgroundUrl", "").put("chatBackgroundType", "");
        }
        boolean created = !characters.containsKey(id);
        characters.put(id, c);
        for (JSONObject s : sessions.values()) {
            if (s.getString("characterId").equals(id)) {
                s.put("title", c.getString("name")).put("characterAvatar", c.getString("avatar"))
                        .put("chatBackgroundUrl", c.getString("chatBackgroundUrl")).put("chatBackgroundType", c.getString("chatBackgroundType"));
            }
        }
        if (created) {
            task(u, "create_character");
            count(u, "charactersCreated");
        }
        return roleView(c);
    }

    Object deleteCharacter(JSONObject u, String id) throws Exception {
        ownCharacter(u, id);
        characters.remove(id);
        sessions.values().removeIf(s -> s.optString("characterId").equals(id) && s.optString("userId").equals(u.optString("id")));
        return new JSONObject().put("success", true);
    }

    // ---------- character settings ----------

    private JSONObject settingsOf(JSONObject u, String characterId) throws Exception {
        JSONObject s = settings.get(u.getString("id") + "|" + characterId);
        return s != null ? s : new JSONObject().put("emotion", "auto").put("plotSystem", "").put("customSystemPrompt", "");
    }

    Object getSettings(JSONObject u, String characterId) throws Exception {
        return new JSONObject(settingsOf(u, characterId).toString()).put("characterId", characterId).put("canEdit", isVip(u));
    }

    Object saveSettings(JSONObject u, String characterId, JSONObject body) throws Exception {
        if (!isVip(u)) throw new Fail(403, "开通VIP后才能编辑角色设定");
        JSONObject s = new JSONObject().put("emotion", body.optString("emotion", "auto").trim())
                .put("plotSystem", body.optString("plotSystem", "").trim())
                .put("customSystemPrompt", body.optString("customSystemPrompt", "").trim());
        settings.put(u.getString("id") + "|" + characterId, s);
        return getSettings(u, characterId);
    }

    Object resetSettings(JSONObject u, String characterId) throws Exception {
        settings.remove(u.getString("id") + "|" + characterId);
        return getSettings(u, characterId);
    }

    // ---------- sessions and messages ----------

    JSONObject ownSession(JSONObject u, String id) {
        JSONObject s = sessions.get(id);
        if (s == null || !s.optString("userId").equals(u.optString("id"))) throw new Fail(404, "会话不存在");
        return s;
    }

    private int intimacyOf(String userId, String characterId) {
        return intimacy.getOrDefault(userId + "|" + characterId, 0);
    }

    private JSONObject sessionView(JSONObject s) throws Exception {
        List<JSONObject> list = messages.get(s.getString("id"));
        JSONObject last = list.isEmpty() ? null : list.get(list.size() - 1);
        JSONObject v = new JSONObject(s.toString());
        v.remove("awaitingProactive");
        v.remove("lastActivity");
        v.put("characterName", s.getString("title"))
                .put("lastMessage", last == null ? "" : preview(last))
                .put("latestRole", last == null ? "" : last.getString("role"))
                .put("latestIsProactive", last != null && last.optBoolean("proactive"))
                .put("latestCreatedAt", last == null ? s.getString("updatedAt") : last.getString("createdAt"))
                .put("intimacy", intimacyOf(s.getString("userId"), s.getString("characterId")));
        return v;
    }

    private static String preview(JSONObject m) {
        switch (m.optString("type")) {
            case "sticker": return "[表情]";
            case "voice": return "[语音] " + m.optString("content");
            case "transfer": return "[转账] " + m.optString("transferTitle");
            default: return m.optString("content");
        }
    }

    Object sessions(JSONObject u) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : sessions.values()) if (s.getString("userId").equals(u.getString("id"))) list.add(sessionView(s));
        list.sort((a, b) -> b.optString("updatedAt").compareTo(a.optString("updatedAt")));
        return new JSONArray(list);
    }

    Object createSession(JSONObject u, JSONObject body) throws Exception {
        String characterId = body.optString("characterId", "");
        JSONObject c = character(characterId);
        if (c == null || (characters.containsKey(characterId) && !isShared(c) && !c.getString("ownerId").equals(u.getString("id")))) {
            throw new Fail(404, "角色不存在");
        }
        for (JSONObject s : sessions.values()) {
            if (s.getString("userId").equals(u.getString("id")) && s.getString("characterId").equals(characterId)) return sessionView(s);
        }
        JSONObject s = new JSONObject().put("id", id("s")).put("userId", u.getString("id")).put("characterId", characterId)
                .put("title", c.getString("name")).put("characterAvatar", c.optString("avatar"))
                .put("chatBackgroundUrl", c.optString("chatBackgroundUrl", "")).put("chatBackgroundType", c.optString("chatBackgroundType", ""))
                .put("createdAt", now()).put("updatedAt", now()).put("hasProactiveUpdate", false)
                .put("awaitingProactive", false).put("lastActivity", System.currentTimeMillis());
        sessions.put(s.getString("id"), s);
        messages.put(s.getString("id"), new ArrayList<>());
        addMessage(s, message("assistant", "text", c.optString("greeting", "你好呀")));
        return sessionView(s);
    }

    Object deleteSession(JSONObject u, String id) throws Exception {
        ownSession(u, id);
        sessions.remove(id);
        messages.remove(id);
        return new JSONObject().put("success", true);
    }

    private JSONObject message(String role, String type, String content) throws Exception {
        return new JSONObject().put("id", id("m")).put("role", role).put("type", type).put("content", content)
                .put("stickerUrl", "").put("audioUrl", "").put("durationSec", 0).put("transferTitle", "")
                .put("transferAmount", "").put("transferNote", "").put("status", role.equals("user") ? "read" : "")
                .put("createdAt", now());
    }

    private void addMessage(JSONObject s, JSONObject m) throws Exception {
        messages.get(s.getString("id")).add(m);
        s.put("updatedAt", m.getString("createdAt"));
    }

    private JSONObject characterOf(JSONObject s) throws Exception {
        JSONObject c = character(s.getString("characterId"));
        return c != null ? c : new JSONObject().put("name", s.getString("title"));
    }

    private String lastUserText(JSONObject s) {
        List<JSONObject> list = messages.get(s.optString("id"));
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).optString("role").equals("user") && list.get(i).optString("type").equals("text")) return list.get(i).optString("content");
        }
        return "";
    }

    private JSONArray quickReplies(JSONObject u, JSONObject s) throws Exception {
        String text = lastUserText(s);
        JSONObject settings = settingsOf(u, s.getString("characterId"));
        return new JSONArray(Chat.quickReplies(characterOf(s), text, Chat.mood(settings, text, intimacyOf(u.getString("id"), s.getString("characterId")))));
    }

    Object messages(JSONObject u, String id) throws Exception {
        JSONObject s = ownSession(u, id);
        s.put("hasProactiveUpdate", false);
        return new JSONObject().put("messages", new JSONArray(messages.get(id)))
                .put("intimacy", intimacyOf(u.getString("id"), s.getString("characterId"))).put("quickReplies", quickReplies(u, s));
    }

    Object postMessage(JSONObject u, String id, JSONObject body) throws Exception {
        JSONObject s = ownSession(u, id);
        String type = "sticker".equals(body.optString("type")) ? "sticker" : "text";
        String content = body.optString("content", "").trim();
        if (type.equals("text") && content.isEmpty()) throw new Fail(400, "消息不能为空");
        boolean transfer = type.equals("text") && (content.contains("红包") || content.contains("转账"));
        boolean voice = body.optBoolean("voiceReply") && type.equals("text") && !transfer;
        int cost = rules.getInt("messageCostPoints") + (voice ? rules.getInt("voicePlaybackCostPoints") : 0);
        if (u.getInt("points") < cost) throw new Fail(402, "积分不足，请先充值");
        addPoints(u, -cost);

        JSONObject userMessage = message("user", type, type.equals("sticker") && content.isEmpty() ? "[表情]" : content);
        userMessage.put("stickerUrl", body.optString("stickerUrl", ""));
        addMessage(s, userMessage);
        String key = u.getString("id") + "|" + s.getString("characterId");
        intimacy.merge(key, 1, Integer::sum);
        task(u, "chat");
        count(u, "messages");

        JSONObject c = characterOf(s);
        JSONObject settings = settingsOf(u, s.getString("characterId"));
        int turn = 0;
        for (JSONObject m : messages.get(id)) if (m.optString("role").equals("assistant")) turn++;
        JSONArray replies = new JSONArray();
        if (type.equals("sticker")) {
            JSONArray stickers = seed.getJSONArray("stickers");
            String sticker = stickers.getString(turn % stickers.length());
            if (sticker.equals(userMessage.getString("stickerUrl"))) sticker = stickers.getString((turn + 1) % stickers.length());
            replies.put(message("assistant", "sticker", "[表情]").put("stickerUrl", sticker));
        } else {
            String text = Chat.reply(c, settings, content, intimacy.get(key), turn);
            if (transfer) {
                replies.put(message("assistant", "text", Chat.transferReply(settings, content, intimacy.get(key))));
                String amount = String.format("%.2f", intimacy.get(key) >= 50 ? 13.14 : 5.20);
                replies.put(message("assistant", "transfer", "[转账]").put("transferTitle", content.contains("红包") ? "红包" : "转账")
                        .put("transferAmount", amount).put("transferNote", Chat.transferNote(c, content)));
            } else if (voice) {
                JSONObject m = message("assistant", "voice", text);
                int seconds = Math.max(1, Math.min(30, Chat.voiceLine(text).length() / 5));
                replies.put(m.put("durationSec", seconds).put("voiceId", body.optString("voiceId", ""))
                        .put("audioUrl", "/media/voice/" + m.getString("id") + "_" + seconds + "s.wav"));
            } else {
                replies.put(message("assistant", "text", text));
            }
        }
        for (int i = 0; i < replies.length(); i++) addMessage(s, replies.getJSONObject(i));
        s.put("awaitingProactive", true).put("lastActivity", System.currentTimeMillis());
        return new JSONObject().put("message", userMessage).put("replies", replies).put("intimacy", intimacy.get(key))
                .put("quickReplies", quickReplies(u, s)).put("points", u.getInt("points"));
    }

    /** Posts a proactive message in every session idle long enough since the user's last word. */
    void proactiveTick() throws Exception {
        long now = System.currentTimeMillis();
        for (JSONObject s : sessions.values()) {
            if (!s.optBoolean("awaitingProactive") || now - s.getLong("lastActivity") < proactiveIdleSeconds * 1000L) continue;
            JSONObject u = usersById.get(s.getString("userId"));
            String text = Chat.proactive(characterOf(s), settingsOf(u, s.getString("characterId")), lastUserText(s),
                    intimacyOf(u.getString("id"), s.getString("characterId")));
            addMessage(s, message("assistant", "text", text).put("proactive", true));
            s.put("awaitingProactive", false).put("hasProactiveUpdate", true);
            System.out.println("[StubServer] proactive message in session " + s.getString("id"));
        }
    }

    // ---------- AI call ----------

    private String callKey(JSONObject u) {
        return u.optString("id") + "|" + today();
    }

    private int freeMinutesLeft(JSONObject u) throws Exception {
        if (!isVip(u)) return 0;
        return Math.max(0, rules.getInt("aiCallVipFreeMinutes") - callMinutesUsed.getOrDefault(callKey(u), 0));
    }

    JSONObject callReady(JSONObject u, JSONObject s) throws Exception {
        int cost = rules.getInt("aiCallCostPerMinute");
        if (!isVip(u) && u.getInt("points") < cost) throw new Fail(402, "积分不足，AI通话每分钟需要" + cost + "积分");
        if (isVip(u) && freeMinutesLeft(u) == 0 && u.getInt("points") < cost) throw new Fail(402, "今日免费时长已用完，积分不足");
        JSONObject c = characterOf(s);
        return new JSONObject().put("type", "ready").put("voice", "female".equals(c.optString("gender")) ? "soft_female" : "male".equals(c.optString("gender")) ? "warm_male" : "neutral")
                .put("freeMinutesLeft", freeMinutesLeft(u)).put("costPerMinute", cost).put("points", u.getInt("points"));
    }

    JSONObject[] callTurn(JSONObject u, JSONObject s, long durationMs) throws Exception {
        String heard = Chat.transcript(durationMs);
        int turn = s.optInt("callTurns");
        s.put("callTurns", turn + 1);
        String text = Chat.voiceLine(Chat.reply(characterOf(s), settingsOf(u, s.getString("characterId")), heard, intimacyOf(u.getString("id"), s.getString("characterId")), turn));
        int seconds = Math.max(1, Math.min(30, text.length() / 5));
        return new JSONObject[]{
                new JSONObject().put("type", "transcript").put("text", heard),
                new JSONObject().put("type", "reply").put("text", text).put("audioUrl", "/media/voice/call" + id("v") + "_" + seconds + "s.wav")};
    }

    /** Charges each started minute past the free ones and notes the call in the session. */
    void callEnd(JSONObject u, JSONObject s, long millis) throws Exception {
        int minutes = (int) ((millis + 59_999) / 60_000);
        int free = Math.min(minutes, freeMinutesLeft(u));
        if (free > 0) callMinutesUsed.merge(callKey(u), free, Integer::sum);
        int charge = (minutes - free) * rules.getInt("aiCallCostPerMinute");
        addPoints(u, -charge);
        count(u, "calls");
        long sec = millis / 1000;
        addMessage(s, message("system", "text", "AI通话结束，时长" + sec / 60 + "分" + sec % 60 + "秒"
                + (charge > 0 ? "，消耗" + charge + "积分" : "")));
    }

    // ---------- gifts ----------

    private JSONObject gift(String id) throws Exception {
        JSONArray gifts = seed.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) if (gifts.getJSONObject(i).getString("id").equals(id)) return gifts.getJSONObject(i);
        throw new Fail(404, "礼物不存在");
    }

    Object appInit(JSONObject u) throws Exception {
        return new JSONObject().put("gifts", seed.getJSONArray("gifts")).put("user", view(u));
    }

    Object backpack(JSONObject u) throws Exception {
        Map<String, JSONObject> byGift = new LinkedHashMap<>();
        for (JSONObject r : giftRecords) {
            if (!r.getString("userId").equals(u.getString("id")) || r.getBoolean("used")) continue;
            JSONObject item = byGift.get(r.getString("giftId"));
            if (item == null) {
                JSONObject g = gift(r.getString("giftId"));
                item = new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")).put("icon", g.getString("icon"))
                        .put("quantity", 0).put("recordId", r.getString("recordId"));
                byGift.put(g.getString("id"), item);
            }
            item.put("quantity", item.getInt("quantity") + 1);
        }
        return new JSONArray(byGift.values());
    }

    Object purchaseGift(JSONObject u, JSONObject body) throws Exception {
        JSONObject g = gift(body.optString("giftId"));
        if (u.getInt("points") < g.getInt("points")) throw new Fail(400, "积分不足，请先充值");
        addPoints(u, -g.getInt("points"));
        JSONObject r = new JSONObject().put("recordId", id("r")).put("userId", u.getString("id")).put("giftId", g.getString("id"))
                .put("used", false).put("characterName", "").put("createdAt", now());
        giftRecords.add(r);
        return new JSONObject().put("recordId", r.getString("recordId")).put("remainingPoints", u.getInt("points"))
                .put("points", u.getInt("points"));
    }

    Object sendGift(JSONObject u, JSONObject body) throws Exception {
        JSONObject g = gift(body.optString("giftId"));
        JSONObject c = character(body.optString("characterId"));
        if (c == null) throw new Fail(404, "角色不存在");
        JSONObject record = null;
        for (JSONObject r : giftRecords) {
            if (r.getString("userId").equals(u.getString("id")) && !r.getBoolean("used") && r.getString("giftId").equals(g.getString("id"))
                    && (record == null || r.getString("recordId").equals(body.optString("recordId")))) record = r;
        }
        if (record == null) throw new Fail(400, "背包里没有这个礼物");
        record.put("used", true).put("characterId", c.getString("id")).put("characterName", c.getString("name")).put("usedAt", now());
        String key = u.getString("id") + "|" + c.getString("id");
        intimacy.merge(key, g.getInt("intimacyBonus"), Integer::sum);
        int[] stats = giftStats.computeIfAbsent(c.getString("id"), k -> new int[2]);
        stats[0] += g.getInt("points");
        stats[1]++;
        for (JSONObject s : sessions.values()) {
            if (s.getString("userId").equals(u.getString("id")) && s.getString("characterId").equals(c.getString("id"))) {
                addMessage(s, message("system", "text", "你送给" + c.getString("name") + "一个" + g.getString("icon")
                        + g.getString("name") + "，亲密度+" + g.getInt("intimacyBonus")));
            }
        }
        task(u, "send_gift");
        count(u, "giftsSent");
        return new JSONObject().put("success", true).put("intimacy", intimacy.get(key));
    }

    Object giftHistory(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = giftRecords.size() - 1; i >= 0; i--) {
            JSONObject r = giftRecords.get(i);
            if (!r.getString("userId").equals(u.getString("id"))) continue;
            JSONObject g = gift(r.getString("giftId"));
            out.put(new JSONObject().put("id", r.getString("recordId")).put("used", r.getBoolean("used"))
                    .put("characterName", r.getString("characterName")).put("giftIcon", g.getString("icon"))
                    .put("giftName", g.getString("name")).put("points", g.getInt("points"))
                    .put("intimacyBonus", g.getInt("intimacyBonus")).put("createdAt", r.getString("createdAt")));
        }
        return out;
    }

    // ---------- moments ----------

    private JSONObject newPost(JSONObject author, String content, JSONArray images) throws Exception {
        return new JSONObject().put("id", id("p")).put("author", author).put("content", content).put("images", images)
                .put("createdAt", now()).put("likedBy", new JSONObject()).put("commentList", new JSONArray());
    }

    Object posts(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            JSONObject p = new JSONObject(posts.get(i).toString());
            JSONObject likedBy = (JSONObject) p.remove("likedBy");
            JSONArray names = new JSONArray();
            for (Iterator<String> it = likedBy.keys(); it.hasNext(); ) names.put(likedBy.getString(it.next()));
            p.put("likeNames", names).put("likes", names.length()).put("liked", likedBy.has("u:" + u.getString("id")))
                    .put("comments", p.getJSONArray("commentList").length());
            out.put(p);
        }
        return out;
    }

    Object createPost(JSONObject u, JSONObject body) throws Exception {
        String content = body.optString("content", "").trim();
        JSONArray images = body.optJSONArray("images");
        if (images != null && images.length() > 3) throw new Fail(400, "最多只能上传3张图片");
        JSONArray urls = new JSONArray();
        for (int i = 0; images != null && i < images.length(); i++) {
            String url = storeDataUrl(images.optString(i));
            if (url == null) throw new Fail(400, "图片格式不正确");
            urls.put(url);
        }
        if (content.isEmpty() && urls.length() == 0) throw new Fail(400, "说点什么或选一张图片吧");
        JSONObject post = newPost(new JSONObject().put("id", u.getString("id")).put("nickname", u.getString("nickname"))
                .put("avatarUrl", u.getString("avatarUrl")), content, urls);
        posts.add(post);
        for (JSONObject c : characters.values()) {
            if (c.getString("ownerId").equals(u.getString("id")) && c.optBoolean("momentsEnabled")) {
                post.getJSONObject("likedBy").put("c:" + c.getString("id"), c.getString("name"));
                post.getJSONArray("commentList").put(new JSONObject().put("nickname", c.getString("name"))
                        .put("content", Chat.momentComment(c, content)).put("createdAt", now()));
            }
        }
        count(u, "posts");
        return new JSONObject().put("id", post.getString("id")).put("success", true);
    }

    private JSONObject post(String id) {
        for (JSONObject p : posts) if (p.optString("id").equals(id)) return p;
        throw new Fail(404, "动态不存在");
    }

    Object likePost(JSONObject u, String id) throws Exception {
        JSONObject likedBy = post(id).getJSONObject("likedBy");
        String key = "u:" + u.getString("id");
        boolean liked = !likedBy.has(key);
        if (liked) {
            likedBy.put(key, u.getString("nickname"));
            task(u, "moment_like");
        } else {
            likedBy.remove(key);
        }
        return new JSONObject().put("liked", liked).put("likes", likedBy.length());
    }

    Object commentPost(JSONObject u, String id, JSONObject body) throws Exception {
        String content = body.optString("content", "").trim();
        if (content.isEmpty()) throw new Fail(400, "评论内容不能为空");
        JSONArray list = post(id).getJSONArray("commentList");
        list.put(new JSONObject().put("nickname", u.getString("nickname")).put("content", content).put("createdAt", now()));
        return new JSONObject().put("comments", list.length());
    }

    // ---------- ranking and profiles ----------

    private List<JSONObject> rankingRows() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : usersById.values()) {
            int total = 0;
            int best = -1;
            String bestName = "";
            for (Map.Entry<String, Integer> e : intimacy.entrySet()) {
                if (!e.getKey().startsWith(u.getString("id") + "|")) continue;
                total += e.getValue();
                JSONObject c = character(e.getKey().substring(e.getKey().indexOf('|') + 1));
                if (e.getValue() > best && c != null) {
                    best = e.getValue();
                    bestName = c.getString("name");
                }
            }
            if (total > 0) {
                rows.add(new JSONObject().put("userId", u.getString("id")).put("nickname", u.getString("nickname"))
                        .put("totalIntimacy", total).put("value", total).put("characterName", bestName)
                        .put("topCharacterName", bestName).put("avatarUrl", u.getString("avatarUrl")));
            }
        }
        rows.sort(Comparator.comparingInt(o -> -o.optInt("totalIntimacy")));
        for (int i = 0; i < rows.size(); i++) rows.get(i).put("rank", i + 1);
        return rows;
    }

    Object ranking(JSONObject u) throws Exception {
        task(u, "view_ranking");
        return new JSONArray(rankingRows());
    }

    Object profile(String userId) throws Exception {
        JSONObject u = usersById.get(userId);
        if (u == null) throw new Fail(404, "用户不存在");
        int rank = 0;
        int total = 0;
        for (JSONObject row : rankingRows()) {
            if (row.getString("userId").equals(userId)) {
                rank = row.getInt("rank");
                total = row.getInt("totalIntimacy");
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : intimacy.entrySet()) {
            JSONObject c = character(e.getKey().substring(e.getKey().indexOf('|') + 1));
            if (e.getKey().startsWith(userId + "|") && c != null) {
                list.put(new JSONObject().put("characterName", c.getString("name")).put("value", e.getValue()));
            }
        }
        return new JSONObject().put("id", userId).put("nickname", u.getString("nickname")).put("gender", u.getString("gender"))
                .put("isVip", isVip(u)).put("avatarUrl", u.getString("avatarUrl")).put("title", title(u)).put("bio", u.getString("bio"))
                .put("totalIntimacy", total).put("intimacyRank", rank).put("achievements", unlockedAchievements(u))
                .put("intimacyList", list);
    }

    // ---------- plans, orders, invites, config ----------

    Object createOrder(JSONObject u, JSONObject body) throws Exception {
        JSONObject plans = seed.getJSONObject("plans");
        JSONObject plan = null;
        for (String group : new String[]{"members", "points"}) {
            JSONArray list = plans.getJSONArray(group);
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(body.optString("planId"))) plan = list.getJSONObject(i);
        }
        if (plan == null) throw new Fail(404, "套餐不存在");
        for (JSONObject o : orders) {
            if (o.getString("userId").equals(u.getString("id")) && o.getString("status").equals("pending")) o.put("status", "cancelled");
        }
        String orderId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        JSONObject order = new JSONObject().put("id", orderId).put("userId", u.getString("id")).put("planId", plan.getString("id"))
                .put("planType", plan.getString("type")).put("planTitle", plan.getString("title")).put("amount", plan.getDouble("amount"))
                .put("memberDays", plan.optInt("days")).put("points", plan.optInt("points")).put("bonusPoints", plan.optInt("bonusPoints"))
                .put("status", "pending").put("createdAt", now()).put("paidAt", "");
        orders.add(order);
        // This order string carries no signature, and its trade fields sit as plain parameters.
        // Alipay app payment expects a signed string with these fields inside a biz_content
        // parameter. The PayTask stub's payV2 never reads the string it is given.
        String info = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + orderId
                + "&total_amount=" + String.format("%.2f", plan.getDouble("amount")) + "&subject=" + plan.getString("title");
        return new JSONObject().put("order", order).put("paymentEnabled", true).put("paymentType", "alipay_app")
                .put("alipayOrderInfo", info).put("message", "订单已创建，请在支付宝完成支付");
    }

    Object orders(JSONObject u) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).getString("userId").equals(u.getString("id"))) out.put(orders.get(i));
        return out;
    }

    void markOrderPaid(String orderId) throws Exception {
        for (JSONObject o : orders) {
            if (!o.getString("id").equals(orderId) || o.getString("status").equals("paid")) continue;
            JSONObject u = usersById.get(o.getString("userId"));
            o.put("status", "paid").put("paidAt", now());
            if (o.getString("planType").equals("member")) {
                LocalDateTime from = isVip(u) ? LocalDateTime.parse(u.getString("vipExpireAt"), TIME) : LocalDateTime.now(ZONE);
                u.put("vipExpireAt", from.plusDays(o.getInt("memberDays")).format(TIME));
            } else {
                addPoints(u, o.getInt("points") + o.getInt("bonusPoints"));
            }
        }
    }

    private int inviteCount(JSONObject u) {
        int n = 0;
        for (JSONObject r : inviteRecords) if (r.optString("inviterId").equals(u.optString("id"))) n++;
        return n;
    }

    Object invite(JSONObject u) throws Exception {
        JSONObject invite = seed.getJSONObject("invite");
        int count = inviteCount(u);
        JSONArray tiers = new JSONArray();
        Object next = JSONObject.NULL;
        JSONArray seedTiers = invite.getJSONArray("tiers");
        for (int i = 0; i < seedTiers.length(); i++) {
            JSONObject t = new JSONObject(seedTiers.getJSONObject(i).toString());
            t.put("reached", count >= t.getInt("count"));
            tiers.put(t);
            if (next == JSONObject.NULL && count < t.getInt("count")) {
                next = new JSONObject(t.toString()).put("remaining", t.getInt("count") - count);
            }
        }
        JSONArray records = new JSONArray();
        for (int i = inviteRecords.size() - 1; i >= 0; i--) {
            JSONObject r = inviteRecords.get(i);
            if (r.getString("inviterId").equals(u.getString("id"))) {
                records.put(new JSONObject().put("nickname", r.getString("nickname")).put("reward", r.getInt("reward"))
                        .put("createdAt", r.getString("createdAt")));
            }
        }
        return new JSONObject().put("inviteCode", u.getString("inviteCode")).put("inviteCount", count)
                .put("inviterReward", invite.getInt("inviterReward")).put("inviteeReward", invite.getInt("inviteeReward"))
                .put("nextTier", next).put("tiers", tiers).put("records", records);
    }

    Object config() throws Exception {
        JSONObject c = new JSONObject(seed.getJSONObject("config").toString()).put("serverTime", now());
        // An "apk" set by a test (StubServer.setConfig) is served as set.
        return c.has("apk") ? c : c.put("apk", new JSONObject().put("exists", true).put("sizeMb", String.format("%.2f", apk.length / 1048576.0))
                        .put("updatedAt", startedAt).put("sha256", apkSha256));
    }
}
