// Stand-in for the backend's AI voice call (speech recognition, the character's reply and its
// voice), which cannot be had: one websocket per call, JSON text frames, billing on hangup.
package com.elveto.aisoulmate.stub;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Runs one call socket. On open it looks up the token's user and session under the store lock and
 * sends the ready frame. Each audio frame returns the store's turn frames. Hangup, closing or
 * failure bill the elapsed time through callEnd at most once, and never if opening failed. Errors
 * send an error frame and close with 1008.
 */
final class AiCall extends WebSocketListener {
    private final Store store;
    private final String token;
    private final String sessionId;
    private JSONObject user;
    private JSONObject session;
    private long openedAt;
    private boolean ended;

    AiCall(Store store, String token, String sessionId) {
        this.store = store;
        this.token = token;
        this.sessionId = sessionId;
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        try {
            JSONObject ready;
            synchronized (store) {
                user = store.userByToken(token);
                if (user == null) throw new Store.Fail(401, "未登录");
                session = store.ownSession(user, sessionId);
                ready = store.callReady(user, session);
            }
            openedAt = System.currentTimeMillis();
            socket.send(ready.toString());
        } catch (Exception e) {
            refuse(socket, e);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            if ("audio".equals(frame.optString("type"))) {
                JSONObject[] answer;
                synchronized (store) {
                    answer = store.callTurn(user, session, frame.optLong("durationMs", 1000));
                }
                for (JSONObject a : answer) socket.send(a.toString());
            } else if ("hangup".equals(frame.optString("type"))) {
                end();
                socket.close(1000, "hangup");
            }
        } catch (Exception e) {
            refuse(socket, e);
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        end();
        socket.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        end();
    }

    private void end() {
        synchronized (store) {
            if (ended || openedAt == 0) return;
            ended = true;
            try {
                store.callEnd(user, session, System.currentTimeMillis() - openedAt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void refuse(WebSocket socket, Exception e) {
        String error = e instanceof Store.Fail ? e.getMessage() : "通话服务异常";
        try {
            socket.send(new JSONObject().put("type", "error").put("error", error).toString());
        } catch (Exception ignored) {
        }
        socket.close(1008, "refused");
    }
}
