// Stand-in for the backend's AI model and speech services, which cannot be had: replies, proactive
// messages, moment comments and call transcripts are composed from the character's persona,
// greeting and saved settings and from the user's own words. No model is involved.
package com.elveto.aisoulmate.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Composes replies from fixed templates. mood takes a saved emotion or matches keywords in the
 * user's words, and lead and moodLine turn that mood into a bracketed action and a sentence. topic
 * trims the user's text to twelve characters. The turn number rotates four openings, adds the
 * persona trait on even turns and adds the plot note every third turn. The other builders reuse
 * these helpers, and voiceLine strips the fullwidth-bracketed actions from a spoken line. A saved
 * value that is not one of the listed emotions, such as "auto", falls through to keyword matching.
 */
final class Chat {
    private static final String[] EMOTIONS = {"开心", "想念", "撒娇", "平静", "认真", "害羞", "吃醋", "担心", "兴奋", "疲惫"};
    private static final String[] LEADS = {"（笑着）", "（轻声）", "（拉拉你的袖子）", "", "（想了想）", "（脸红）", "（小声嘀咕）", "（皱起眉）", "（眼睛一亮）", "（打了个哈欠）"};

    private Chat() {
    }

    /** The mood of a reply: the saved emotion, or for "auto" one read from the user's words. */
    static String mood(JSONObject settings, String userText, int intimacy) {
        String saved = settings == null ? "auto" : settings.optString("emotion", "auto");
        for (String e : EMOTIONS) if (e.equals(saved)) return e;
        String t = userText == null ? "" : userText;
        if (t.contains("想你") || t.contains("喜欢") || t.contains("爱")) return "撒娇";
        if (t.contains("累") || t.contains("困") || t.contains("难过") || t.contains("烦")) return "担心";
        if (t.contains("哈") || t.contains("开心") || t.contains("好耶")) return "开心";
        if (t.contains("?") || t.contains("？") || t.contains("吗") || t.contains("怎么")) return "认真";
        return intimacy >= 50 ? "开心" : "平静";
    }

    static String reply(JSONObject character, JSONObject settings, String userText, int intimacy, int turn) {
        String mood = mood(settings, userText, intimacy);
        String topic = topic(userText);
        String name = character.optString("name", "我");
        StringBuilder sb = new StringBuilder(lead(mood));
        boolean question = mood.equals("认真");
        switch (turn % 4) {
            case 0:
                sb.append(question ? "你问「" + topic + "」，我认真想了想，" : "你说「" + topic + "」，我都记下了，");
                break;
            case 1:
                sb.append("关于「").append(topic).append("」，").append(question ? "我的答案是：" : "");
                break;
            case 2:
                sb.append("嗯嗯，「").append(topic).append("」这件事，");
                break;
            default:
                sb.append(name).append("在听哦，「").append(topic).append("」");
                sb.append(question ? "这个问题，" : "，");
                break;
        }
        sb.append(moodLine(mood));
        String trait = trait(character);
        if (!trait.isEmpty() && turn % 2 == 0) sb.append("作为").append(trait).append("，").append(traitLine(mood));
        String custom = settings == null ? "" : settings.optString("customSystemPrompt", "").trim();
        if (!custom.isEmpty()) sb.append("我会记得你的嘱咐：「").append(cut(custom, 16)).append("」。");
        String plot = settings == null ? "" : settings.optString("plotSystem", "").trim();
        if (!plot.isEmpty() && turn % 3 == 0) sb.append("（").append(cut(plot, 20)).append("）");
        return sb.toString();
    }

    static String voiceLine(String text) {
        return text.replaceAll("（[^）]*）", "");
    }

    static String proactive(JSONObject character, JSONObject settings, String lastUserText, int intimacy) {
        String mood = mood(settings, "", intimacy);
        String topic = topic(lastUserText);
        String greeting = character.optString("greeting", "");
        StringBuilder sb = new StringBuilder(lead(mood));
        sb.append("刚才你说「").append(topic).append("」，我一直在想这件事。");
        if (!greeting.isEmpty()) sb.append("还记得我们第一次聊天吗？我说：").append(cut(greeting, 18)).append(" ");
        sb.append("你现在在做什么呢？");
        return sb.toString();
    }

    static String momentComment(JSONObject character, String postContent) {
        String topic = postContent == null || postContent.trim().isEmpty() ? "你的照片" : "「" + topic(postContent) + "」";
        return "看到" + topic + "了，" + traitLine("开心") + "——" + character.optString("name", "我");
    }

    static String transferReply(JSONObject settings, String userText, int intimacy) {
        String mood = mood(settings, userText, intimacy);
        return lead(mood) + "你想要" + (userText.contains("红包") ? "红包" : "转账") + "呀？好，"
                + (intimacy >= 50 ? "我们这么熟了，多给你一点。" : "这是我的一点心意，收下吧。");
    }

    static String transferNote(JSONObject character, String userText) {
        return "给你的小心意，" + (userText.contains("奶茶") ? "去买杯奶茶吧" : "别舍不得花") + "～ " + character.optString("name", "");
    }

    /** A stand-in recognition: the call audio carries no words, so its length is told back. */
    static String transcript(long durationMs) {
        long seconds = Math.max(1, Math.round(durationMs / 1000.0));
        if (seconds <= 2) return "喂，你在吗？";
        if (seconds <= 5) return "我想跟你说说话（" + seconds + "秒）";
        return "今天发生了好多事，我说了" + seconds + "秒，你都听到了吗？";
    }

    static List<String> quickReplies(JSONObject character, String lastUserText, String mood) {
        List<String> list = new ArrayList<>();
        String topic = topic(lastUserText);
        if (!topic.isEmpty() && !topic.equals("……")) list.add("再多聊聊「" + cut(topic, 8) + "」吧");
        if (mood.equals("担心")) list.add("我没事，别担心");
        else list.add("你今天过得怎么样？");
        String tag = character.optJSONArray("tags") == null ? "" : character.optJSONArray("tags").optString(0, "");
        list.add(tag.isEmpty() ? "给我讲个故事吧" : "说说你" + tag + "的一面吧");
        list.add("给我发个红包吧");
        return list;
    }

    private static String lead(String mood) {
        for (int i = 0; i < EMOTIONS.length; i++) if (EMOTIONS[i].equals(mood)) return LEADS[i];
        return "";
    }

    private static String moodLine(String mood) {
        switch (mood) {
            case "开心": return "听你这么说我也开心起来了！";
            case "想念": return "好想现在就见到你。";
            case "撒娇": return "你要多陪陪我嘛。";
            case "认真": return "我们一起把它弄清楚。";
            case "害羞": return "被你这么一说，我都不好意思了。";
            case "吃醋": return "哼，你是不是也这样跟别人说？";
            case "担心": return "别太勉强自己，累了就休息一下。";
            case "兴奋": return "这也太棒了吧！";
            case "疲惫": return "虽然有点累，但和你聊天就很放松。";
            default: return "慢慢说，我一直都在。";
        }
    }

    private static String traitLine(String mood) {
        return mood.equals("担心") ? "我会一直陪着你。" : "我最喜欢听你分享这些了。";
    }

    /** The first clause of the persona (or of the user's system prompt / description). */
    private static String trait(JSONObject character) {
        String persona = character.optString("persona", "");
        if (persona.isEmpty()) persona = character.optString("systemPrompt", "");
        if (persona.isEmpty()) persona = character.optString("description", "");
        String first = persona.split("[，。,.;；！!\\n]")[0].trim();
        if (first.startsWith("你是")) first = first.substring(2);
        return cut(first, 14);
    }

    private static String topic(String text) {
        String t = text == null ? "" : text.replaceAll("[\\s。！？!?，,～~]+$", "").trim();
        return t.isEmpty() ? "……" : cut(t, 12);
    }

    static String cut(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "…";
    }
}
