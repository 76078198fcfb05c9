// Stand-in for the app's backend (replaces the real server behind BaseUrl.BASE_START_URL): HTTP + WebSocket on 127.0.0.1, state in memory.
package tikustub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves every path of the app's BaseUrl under /tiku/ in the JSON shapes its beans read: "code" "0"
 * on success (with "msg", and "data" / "rows" / top-level fields as each caller reads them),
 * "500" on a refusal, "4001" for a token that a later login replaced, "4000" for a paper to resume.
 * Pictures named "img/..." in the seed and uploaded files are served back by GET.
 */
public final class TikuServer {

    private static final String[] TYPE_NAMES = {"", "单选题", "多选题", "判断题", "填空题", "问答题"};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final Push push;
    private final String baseUrl;

    // seed data
    private final JsonArray types, navigations, banners, news, agreements, banks;
    private final Map<String, JsonObject> questions = new LinkedHashMap<>(); // question id -> question
    private final Map<String, JsonObject> bankOf = new HashMap<>();          // question id -> its bank
    private final Map<String, JsonObject> leaves = new LinkedHashMap<>();    // leaf type id -> leaf

    // state
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();            // phone -> last code sent
    private final Map<String, byte[]> files = new HashMap<>();               // path under /tiku/ -> bytes
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private int nextId = 1000;

    private static final class User {
        String id, phone, password, userName, userPhoto, token;
        final Set<String> tids = new LinkedHashSet<>();               // bought leaf type ids
        final Map<String, String> results = new HashMap<>();          // question id -> last "1" right / "2" wrong
        final Set<String> wrong = new LinkedHashSet<>(), favourites = new LinkedHashSet<>();
        final Map<String, String> notes = new LinkedHashMap<>();      // question id -> note
        final Map<String, Paper> papers = new HashMap<>();            // bank id -> current attempt
    }

    private static final class Paper {
        final Map<String, JsonObject> records = new LinkedHashMap<>(); // question id -> {titleId, complete, remarks}
        int number;
        boolean handedIn;
    }

    private TikuServer(int httpPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/tiku/";
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(
                TikuServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = absolutize(JsonParser.parseReader(in)).getAsJsonObject();
        }
        types = seed.getAsJsonArray("types");
        navigations = seed.getAsJsonArray("navigations");
        banners = seed.getAsJsonArray("banners");
        news = seed.getAsJsonArray("news");
        agreements = seed.getAsJsonArray("agreements");
        banks = seed.getAsJsonArray("banks");
        for (JsonElement l1 : types)
            for (JsonElement l2 : l1.getAsJsonObject().getAsJsonArray("tkTypes"))
                for (JsonElement l3 : l2.getAsJsonObject().getAsJsonArray("tkTypes"))
                    leaves.put(str(l3, "id"), l3.getAsJsonObject());
        for (JsonElement b : banks)
            for (JsonElement q : b.getAsJsonObject().getAsJsonArray("questions")) {
                JsonObject o = q.getAsJsonObject();
                o.addProperty("titleTypeName", TYPE_NAMES[Integer.parseInt(str(o, "titleTypeId"))]);
                questions.put(str(o, "id"), o);
                bankOf.put(str(o, "id"), b.getAsJsonObject());
            }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            User user = new User();
            user.id = str(u, "id");
            user.phone = str(u, "phone");
            user.password = str(u, "password");
            user.userName = str(u, "userName");
            user.userPhoto = str(u, "userPhoto");
            users.put(user.id, user);
        }
        http.createContext("/tiku/", this::handle);
        push = new Push();
        push.start();
        push.started.await();
        http.start();
    }

    // ============================== public API ==============================

    public static TikuServer start(int httpPort) {
        try {
            return new TikuServer(httpPort);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The app appends the user id. */
    public String wsUrl() {
        return "ws://127.0.0.1:" + push.getPort() + "/tiku/websocket/";
    }

    public void stop() {
        http.stop(0);
        try {
            push.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Test-only purchase: marks a subject (a leaf of the type tree) as bought for a user. */
    public synchronized void buyForTest(String phone, String typeId) {
        User u = byPhone(phone);
        if (u == null || !leaves.containsKey(typeId)) throw new IllegalArgumentException(phone + " / " + typeId);
        u.tids.add(typeId);
    }

    /** Test-only: the SMS code last sent to a phone, as its owner reads it there. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Test-only: the error reports received, as the staff would read them (userId, titleId, type, content). */
    public synchronized List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public static void main(String[] args) {
        TikuServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HTTP      " + s.baseUrl());
        System.out.println("WebSocket " + s.wsUrl() + "<userId>");
    }

    // ============================== HTTP ==============================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/tiku/".length());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("GET")) {
                byte[] file = file(path);
                if (file == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
                    ex.sendResponseHeaders(200, file.length);
                    ex.getResponseBody().write(file);
                }
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            Object answer;
            synchronized (this) {
                answer = route(path, p, ex.getRequestHeaders().getFirst("token"), type, body);
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Map<String, String> p, String token, String contentType, byte[] body) {
        if (path.equals("api/tkType/list")) return types; // a bare array: no envelope to carry 4001
        User byToken = null;
        boolean open = path.equals("api/tkUser/login") || path.equals("api/tkUser/register")
                || path.equals("api/tkUser/sendmessage") || path.equals("api/tkUser/passwordBack");
        if (token != null && !token.isEmpty() && !open) {
            for (User u : users.values()) if (token.equals(u.token)) byToken = u;
            if (byToken == null) return fail("4001", "登录已失效，请重新登录");
        }
        // Without a token (e.g. after the forgot-password login) the user is named by userId / id.
        User me = byToken != null ? byToken
                : users.get(p.getOrDefault("userId", path.startsWith("api/tkUser/") ? p.get("id") : null));
        switch (path) {
            // ---------------- account ----------------
            case "api/tkUser/sendmessage": {
                if (blank(p.get("phone"))) return fail("500", "请输入手机号");
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(p.get("phone"), code); // goes to the phone by SMS (smsCode), not back to the app
                return ok("验证码已发送");
            }
            case "api/tkUser/register": {
                String phone = p.get("phone");
                if (blank(phone) || blank(p.get("password"))) return fail("500", "请输入手机号和密码");
                if (byPhone(phone) != null) return fail("500", "该手机号已注册");
                if (!smsCodes.containsKey(phone)) return fail("500", "请先获取验证码");
                if (!smsCodes.get(phone).equals(p.get("code"))) return fail("500", "验证码不正确");
                smsCodes.remove(phone);
                User u = new User();
                u.id = String.valueOf(nextId++);
                u.phone = phone;
                u.password = p.get("password");
                u.userPhoto = ""; // no picture yet
                users.put(u.id, u);
                return with(ok("注册成功"), "data", userData(u));
            }
            case "api/tkUser/login": {
                User u = byPhone(p.get("phone"));
                if (u == null || !u.password.equals(p.get("password"))) return fail("500", "手机号或密码错误");
                push.kick(u.id); // earlier connections of this user hear of the new login
                u.token = UUID.randomUUID().toString().replace("-", "");
                JsonObject data = userData(u);
                data.addProperty("token", u.token);
                return with(ok("登录成功"), "data", data);
            }
            case "api/tkUser/passwordBack": {
                User u = byPhone(p.get("phone"));
                if (u == null) return fail("500", "该手机号未注册");
                if (blank(p.get("password"))) return fail("500", "请输入密码");
                if (!p.getOrDefault("code", "").equals(smsCodes.get(u.phone))) return fail("500", "验证码不正确");
                smsCodes.remove(u.phone);
                u.password = p.get("password");
                return ok("密码修改成功");
            }
            case "api/tkUser/logout": // closes the account
                if (me == null) return fail("500", "用户不存在");
                users.remove(me.id);
                messages.removeIf(m -> me.id.equals(str(m, "userId")));
                return ok("注销成功");
            case "api/tkUser/userInfo":
                return me == null ? fail("500", "用户不存在") : with(ok("操作成功"), "data", userData(me));
            case "api/tkUser/userEdit":
                if (me == null) return fail("500", "用户不存在");
                if (p.containsKey("userName")) me.userName = p.get("userName");
                if (p.containsKey("userPhoto")) me.userPhoto = p.get("userPhoto");
                return ok("修改成功");
            case "api/upload":
                return upload(contentType, body);

            // ---------------- plain content ----------------
            case "api/tkPt/list":
                for (JsonElement a : agreements)
                    if (str(a, "title").equals(p.get("title"))) return with(ok("操作成功"), "data", a);
                return fail("500", "暂无该协议");
            case "api/tkNavigation/list":
                return rows(navigations);
            case "api/tkBanner/list":
                return rows(banners);
            case "api/tkZixun/list": {
                JsonArray all = new JsonArray();
                for (JsonElement n : news)
                    if (blank(p.get("tuijian")) || p.get("tuijian").equals(str(n, "tuijian"))) all.add(n);
                int size = Math.max(1, parseInt(p.get("pageSize"), 10)), from = (Math.max(1, parseInt(p.get("pageNum"), 1)) - 1) * size;
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(all.size(), from + size); i++) page.add(all.get(i));
                JsonObject r = rows(page);
                r.addProperty("total", all.size());
                return r;
            }
            case "api/tkZixun/info":
                for (JsonElement n : news)
                    if (str(n, "id").equals(p.get("id"))) {
                        n.getAsJsonObject().addProperty("nums", String.valueOf(parseInt(str(n, "nums"), 0) + 1));
                        return with(ok("操作成功"), "data", n);
                    }
                return fail("500", "资讯不存在");

            // ---------------- purchase ----------------
            case "api/tkCode/activate": // the purchase check stays in force: no code passes
                return fail("500", "激活码无效");
            case "api/tkCode/list": {
                JsonArray r = new JsonArray();
                if (me != null)
                    for (String tid : me.tids) {
                        JsonObject o = new JsonObject();
                        o.addProperty("tId", tid);
                        o.addProperty("tName", str(leaves.get(tid), "name"));
                        o.addProperty("pName", str(leaves.get(tid), "parentName"));
                        r.add(o);
                    }
                return rows(r);
            }

            // ---------------- question banks ----------------
            case "api/tkTiku/list": {
                if (!bought(me, p.get("typeId"))) return fail("500", "该题库未激活");
                return rows(bankRows(b -> str(b, "typeId").equals(p.get("typeId"))
                        && (blank(p.get("navId")) || str(b, "navigationId").equals(p.get("navId")))));
            }
            case "api/tkTiku/searchlist": {
                String title = p.getOrDefault("title", "");
                return rows(bankRows(b -> bought(me, str(b, "typeId")) && str(b, "title").contains(title)));
            }
            case "api/tkTiku/index":
                return score(me, p.getOrDefault("typeId", ""));
            case "api/tkTiku/titleslist": {
                JsonObject bank = bank(p.get("id"));
                if (bank == null || !bought(me, str(bank, "typeId"))) return fail("500", "该题库未激活");
                me.papers.remove(str(bank, "id")); // fetching the paper afresh starts a new attempt
                JsonArray r = new JsonArray();
                for (JsonElement q : bank.getAsJsonArray("questions")) r.add(question(me, str(q, "id"), ""));
                return rows(r);
            }
            case "api/tkTiku/add":
                return answer(me, p);
            case "api/tkTiku/getTikuByUser": {
                JsonObject bank = bank(p.get("tkId"));
                if (bank == null || !bought(me, str(bank, "typeId"))) return fail("500", "该题库未激活");
                Paper paper = me.papers.get(str(bank, "id"));
                JsonArray qs = bank.getAsJsonArray("questions");
                int answered = paper == null || paper.handedIn ? 0 : answered(paper.records.values());
                if (answered == 0 || answered == qs.size()) return ok("没有未完成的试卷");
                JsonArray data = new JsonArray();
                for (JsonElement q : qs) {
                    JsonObject rec = paper.records.get(str(q, "id"));
                    data.add(question(me, str(q, "id"), rec == null || "0".equals(str(rec, "complete")) ? "" : str(rec, "remarks")));
                }
                JsonObject r = with(fail("4000", "有未完成的试卷"), "data", data);
                r.addProperty("number", Math.min(paper.number, qs.size() - 1));
                return r;
            }

            // ---------------- notes, wrong answers, favourites ----------------
            case "api/tkUserNotes/addNotes":
                if (me == null || !questions.containsKey(p.get("titleId"))) return fail("500", "题目不存在");
                me.notes.put(p.get("titleId"), p.getOrDefault("content", ""));
                return ok("保存成功");
            case "api/tkUserNotes/notesInfo": {
                JsonObject r = ok("操作成功");
                if (me != null && me.notes.containsKey(p.get("titleId"))) {
                    JsonObject d = new JsonObject();
                    d.addProperty("titleId", p.get("titleId"));
                    d.addProperty("content", me.notes.get(p.get("titleId")));
                    r.add("data", d);
                }
                return r;
            }
            case "api/tkUserNotes/myNotes":
                return me == null ? rows(new JsonArray()) : groups(me, me.notes.keySet());
            case "api/tkUserNotes/notesList":
                return me == null ? rows(new JsonArray()) : byTitle(me, me.notes.keySet(), p.get("tktitle"));
            case "api/tkUserNotes/delect":
                return me == null ? fail("500", "用户不存在") : delete(me.notes.keySet(), p);
            case "api/tkUserError/myError":
                return me == null ? rows(new JsonArray()) : groups(me, me.wrong);
            case "api/tkUserError/errorList":
                return me == null ? rows(new JsonArray()) : byTitle(me, me.wrong, p.get("tktitle"));
            case "api/tkUserError/delect":
                return me == null ? fail("500", "用户不存在") : delete(me.wrong, p);
            case "api/tkUserCollection/addCollection":
                if (me == null || !questions.containsKey(p.get("titleId"))) return fail("500", "题目不存在");
                me.favourites.add(p.get("titleId"));
                return ok("收藏成功");
            case "api/tkUserCollection/myCollection":
                return me == null ? rows(new JsonArray()) : groups(me, me.favourites);
            case "api/tkUserCollection/delect":
                return me == null ? fail("500", "用户不存在") : delete(me.favourites, p);
            case "api/tkUserWrongFeedback/add": {
                if (me == null || !questions.containsKey(p.get("titleId"))) return fail("500", "题目不存在");
                JsonObject f = new JsonObject();
                for (String k : new String[]{"userId", "titleId", "type", "content"}) f.addProperty(k, p.get(k));
                f.addProperty("createTime", now());
                feedbacks.add(f);
                return ok("反馈成功");
            }

            // ---------------- messages ----------------
            case "api/tkUserMes/add": {
                if (me == null) return fail("500", "用户不存在");
                if (blank(p.get("content"))) return fail("500", "请输入留言内容");
                JsonObject m = new JsonObject();
                m.addProperty("id", String.valueOf(nextId++));
                m.addProperty("userId", me.id);
                m.addProperty("userPhoto", me.userPhoto);
                m.addProperty("content", p.get("content"));
                m.addProperty("photos", p.get("photos"));
                m.addProperty("status", "0"); // awaiting a reply
                m.addProperty("createTime", now());
                messages.add(m);
                return ok("留言成功");
            }
            case "api/tkUserMes/list": {
                JsonArray r = new JsonArray();
                for (int i = messages.size() - 1; i >= 0; i--)
                    if (me != null && me.id.equals(str(messages.get(i), "userId"))) r.add(messages.get(i));
                return rows(r);
            }
            case "api/tkUserMes/remove": {
                List<String> ids = List.of(p.getOrDefault("ids", "").split(","));
                messages.removeIf(m -> ids.contains(str(m, "id")) && (me == null || me.id.equals(str(m, "userId"))));
                return ok("删除成功");
            }
            default:
                return null;
        }
    }

    // ============================== answers and scores ==============================

    /** tkTiku/add: status "0" saves into the current attempt, "1" hands it in; answers drive the score. */
    private Object answer(User me, Map<String, String> p) {
        JsonObject bank = bank(p.get("tKId"));
        if (me == null || bank == null) return fail("500", "题库不存在");
        String bankId = str(bank, "id");
        Paper paper = me.papers.get(bankId);
        if (paper == null || paper.handedIn) me.papers.put(bankId, paper = new Paper());
        JsonArray records = blank(p.get("ykAnswerRecords")) ? new JsonArray()
                : JsonParser.parseString(p.get("ykAnswerRecords")).getAsJsonArray();
        for (JsonElement e : records) {
            JsonObject rec = e.getAsJsonObject();
            String qid = str(rec, "titleId"), complete = str(rec, "complete");
            if (!questions.containsKey(qid) || bankOf.get(qid) != bank) continue;
            paper.records.put(qid, rec);
            if (complete.equals("1") || complete.equals("2")) me.results.put(qid, complete);
            if (complete.equals("2")) me.wrong.add(qid);
        }
        if (p.containsKey("number")) paper.number = parseInt(p.get("number"), 0);
        paper.handedIn = "1".equals(p.get("status"));
        int total = bank.getAsJsonArray("questions").size(), answered = answered(paper.records.values()), right = 0;
        for (JsonObject rec : paper.records.values()) if ("1".equals(str(rec, "complete"))) right++;
        JsonObject s = new JsonObject();
        s.addProperty("tkId", bankId);
        s.addProperty("userId", me.id);
        s.addProperty("score", String.valueOf(percent(right, total)));     // points out of 100
        s.addProperty("complete", String.valueOf(percent(right, answered))); // accuracy, %
        s.addProperty("time", String.valueOf(parseInt(p.get("time"), 0)));   // seconds
        s.addProperty("remarks", answered + "/" + total);                     // answered / total
        return with(ok("提交成功"), "ykScore", s);
    }

    /** tkTiku/index: pass rate = questions of the subject last answered right, out of all its questions. */
    private JsonObject score(User me, String typeId) {
        int zong = 0, yizuo = 0, right = 0;
        for (Map.Entry<String, JsonObject> q : questions.entrySet()) {
            if (!str(bankOf.get(q.getKey()), "typeId").equals(typeId)) continue;
            zong++;
            String r = me == null ? null : me.results.get(q.getKey());
            if (r != null) yizuo++;
            if ("1".equals(r)) right++;
        }
        JsonObject o = ok("操作成功");
        o.addProperty("tongguolv", String.valueOf(percent(right, zong)));
        o.addProperty("zong", String.valueOf(zong));
        o.addProperty("yizuo", String.valueOf(yizuo));
        return o;
    }

    private static int answered(Iterable<JsonObject> records) {
        int n = 0;
        for (JsonObject r : records) if ("1".equals(str(r, "complete")) || "2".equals(str(r, "complete"))) n++;
        return n;
    }

    private static int percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 100f / whole);
    }

    private JsonObject userData(User u) {
        int right = 0;
        for (String r : u.results.values()) if (r.equals("1")) right++;
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("phone", u.phone);
        o.addProperty("userName", u.userName);
        o.addProperty("userPhoto", u.userPhoto);
        o.addProperty("zhengquelv", String.valueOf(percent(right, u.results.size())));
        o.addProperty("tids", String.join(",", u.tids));
        return o;
    }

    // ============================== questions ==============================

    private boolean bought(User me, String typeId) {
        return me != null && me.tids.contains(typeId);
    }

    private JsonObject bank(String id) {
        for (JsonElement b : banks) if (str(b, "id").equals(id)) return b.getAsJsonObject();
        return null;
    }

    private JsonArray bankRows(Predicate<JsonObject> filter) {
        JsonArray r = new JsonArray();
        for (JsonElement e : banks) {
            JsonObject b = e.getAsJsonObject();
            if (!filter.test(b)) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "title", "typeId", "navigationId"}) o.add(k, b.get(k));
            o.addProperty("zong", String.valueOf(b.getAsJsonArray("questions").size()));
            o.addProperty("type", str(navigations.get(parseInt(str(b, "navigationId"), 1) - 1), "name"));
            r.add(o);
        }
        return r;
    }

    /** A question as the user sees it: with its favourite flag and the answer to show again. */
    private JsonObject question(User me, String id, String lastData) {
        JsonObject q = questions.get(id).deepCopy();
        q.addProperty("colStutas", me != null && me.favourites.contains(id) ? "1" : "0");
        q.addProperty("lastData", lastData);
        return q;
    }

    /** My notes / wrong answers / favourites, grouped by bank title as MyCollectListM reads them. */
    private JsonObject groups(User me, Set<String> ids) {
        JsonArray r = new JsonArray();
        for (JsonElement b : banks) {
            JsonArray qs = new JsonArray();
            for (String id : ids) if (bankOf.get(id) == b) qs.add(question(me, id, ""));
            if (qs.size() == 0) continue;
            JsonObject g = new JsonObject();
            g.addProperty("titleId", str(b, "id"));
            g.addProperty("tktitle", str(b, "title"));
            g.addProperty("nums", String.valueOf(qs.size()));
            g.add("tkTitles", qs);
            r.add(g);
        }
        return rows(r);
    }

    /** The questions of one bank title, each row carrying its question as tkTitle. */
    private JsonObject byTitle(User me, Set<String> ids, String tktitle) {
        JsonArray r = new JsonArray();
        for (String id : ids)
            if (str(bankOf.get(id), "title").equals(tktitle)) {
                JsonObject row = new JsonObject();
                row.addProperty("titleId", id);
                row.add("tkTitle", question(me, id, ""));
                r.add(row);
            }
        return rows(r);
    }

    /** Deletes one question (titleId) or every question of a bank title (tktitle). */
    private JsonObject delete(Set<String> ids, Map<String, String> p) {
        if (!blank(p.get("titleId"))) ids.remove(p.get("titleId"));
        else ids.removeIf(id -> str(bankOf.get(id), "title").equals(p.get("tktitle")));
        return ok("删除成功");
    }

    // ============================== files ==============================

    /** api/upload: the multipart part named "file" is kept and served back at the url answered. */
    private Object upload(String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return fail("500", "没有文件");
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String path = "files/" + nextId++ + (part.substring(0, head).toLowerCase().contains(".png") ? ".png" : ".jpg");
            files.put(path, content.getBytes(StandardCharsets.ISO_8859_1));
            JsonObject r = ok("上传成功");
            r.addProperty("url", baseUrl + path);
            return r;
        }
        return fail("500", "没有文件");
    }

    /** An uploaded file, or a small picture drawn for an "img/..." name of the seed. */
    private synchronized byte[] file(String path) throws IOException {
        if (!files.containsKey(path) && path.startsWith("img/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Color c = new Color(path.hashCode() & 0xFFFFFF);
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            files.put(path, out.toByteArray());
        }
        return files.get(path);
    }

    /** Seed strings "img/..." become absolute urls on this server. */
    private JsonElement absolutize(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(absolutize(m.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, absolutize(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsString().startsWith("img/")) {
            return new com.google.gson.JsonPrimitive(baseUrl + e.getAsString());
        }
        return e;
    }

    // ============================== helpers ==============================

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    private static JsonObject ok(String msg) {
        return fail("0", msg);
    }

    private static JsonObject fail(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject rows(JsonArray rows) {
        return with(ok("操作成功"), "rows", rows);
    }

    private static JsonObject with(JsonObject o, String key, JsonElement value) {
        o.add(key, value);
        return o;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o == null ? null : o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s, int orElse) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return orElse;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (blank(s)) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ============================== WebSocket ==============================

    /** Clients connect to wsUrl() + userId; a later login of that user pushes them a text message. */
    private static final class Push extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Push() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        void kick(String userId) {
            for (WebSocket c : getConnections())
                if (userId.equals(c.getAttachment()) && c.isOpen())
                    c.send("{\"type\":\"login\",\"userId\":\"" + userId + "\",\"msg\":\"您的账号已在其他设备登录\"}");
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String d = handshake.getResourceDescriptor();
            conn.setAttachment(d.substring(d.lastIndexOf('/') + 1));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) started.countDown(); // failed to bind: let start() go on and fail loudly
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
