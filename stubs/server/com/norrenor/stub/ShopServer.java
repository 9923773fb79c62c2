/*
 * Stand-in for the shop server (and for the SMS gateway that sends its verification codes).
 * The app posts multipart forms to norreNorUser.php, mobile_interface.php, game.php, reward.php
 * and free_reward.php; this small HTTP server answers every act from stubs/server/seed.json and
 * its own in-memory state (accounts, sessions, codes, uploads, games, reward tries), and serves
 * the image files, upload files, download files and web pages that its replies name.
 */
package com.norrenor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {
    static final File DIR = new File("stubs/server");

    private final HttpServer http;
    private final JSONObject seed;
    private final Random random = new Random();
    private String xmppHost = "127.0.0.1", xmppDomain = "norrenor.local";
    private int xmppPort = 5222;

    private final Map<String, JSONObject> users = new LinkedHashMap<>(); // phone -> account
    private final Map<String, String> sessions = new HashMap<>();        // session id -> phone
    private final Map<String, String> codes = new HashMap<>();           // phone -> last code
    private final Map<String, byte[]> uploads = new HashMap<>();         // file name -> bytes
    private final Map<String, JSONObject> games = new HashMap<>();       // tk -> game state
    private final Map<String, Integer> triesToday = new HashMap<>();     // user_id + day -> tries used
    private final Map<String, Integer> triesTotal = new HashMap<>();     // user_id or order -> tries ever
    private final Map<String, Integer> orderTries = new HashMap<>();     // order + act_sn -> tries used
    private final Set<String> wonOrders = new HashSet<>();
    private int nextUserId = 10001, nextGame = 1, nextUpload = 1, nextTn = 1;

    public static ShopServer start(int port) throws Exception {
        return new ShopServer(port);
    }

    private ShopServer(int port) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        JSONArray seeded = seed.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject u = seeded.getJSONObject(i);
            newUser(u.getString("phone"), u.getString("password")).put("nickname", u.optString("nickname"));
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * No message ever reaches the phone here, unlike the real SMS gateway, so this method is the
     * way a test gets the last verification code for a phone. It gives null when no code was sent
     * to that phone, or once register or find_password has used the code and removed it.
     */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized void setXmpp(String host, int port, String domain) {
        xmppHost = host;
        xmppPort = port;
        xmppDomain = domain;
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server stand-in at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String file = path.substring(path.lastIndexOf('/') + 1);
            if ("POST".equals(ex.getRequestMethod()) && file.endsWith(".php")) {
                Map<String, String> f = new HashMap<>();
                List<byte[]> files = new ArrayList<>();
                parseForm(ex, f, files);
                JSONObject reply = api(file, f.containsKey("act") ? f.get("act") : "", f, files, ex);
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/") && new File(DIR, "img/" + file).isFile()) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(DIR, "img/" + file).toPath()));
            } else if (path.startsWith("/upload/") && uploads.containsKey(file)) {
                send(ex, 200, "image/jpeg", uploads.get(file));
            } else if (path.startsWith("/download/")) {
                // Any name under /download/ gets a short text body, "placeholder " followed by the
                // file name, under the package-archive content type. The update_version reply
                // points its version_address here, so an update downloaded from this stub is never
                // an installable app package, unlike the real server.
                send(ex, 200, "application/vnd.android.package-archive", ("placeholder " + file).getBytes(StandardCharsets.UTF_8));
            } else {
                String html = page(path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Cookie"));
                if (html == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fields of a multipart or urlencoded body; file parts (the app's file[]) go to files. */
    private static void parseForm(HttpExchange ex, Map<String, String> fields, List<byte[]> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        fields.putAll(query(ex.getRequestURI().getRawQuery()));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !b.find()) {
            fields.putAll(query(new String(body, StandardCharsets.ISO_8859_1)));
            return;
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (head.contains("filename=")) files.add(value);
            else if (name.find()) fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private String abs(String path) {
        return path.startsWith("/") ? baseUrl() + path : path;
    }

    private String msg(String key, Object... args) throws Exception {
        return String.format(seed.getJSONObject("messages").optString(key, key), args);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("flag", 1);
    }

    private JSONObject fail(String key) throws Exception {
        return new JSONObject().put("flag", 0).put("message", msg(key));
    }

    private JSONObject expired() throws Exception {
        return fail("session_expired").put("errorno", "110");
    }

    private String hex(int chars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < chars) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    private JSONObject newUser(String phone, String password) throws Exception {
        JSONObject u = new JSONObject().put("user_id", String.valueOf(nextUserId++)).put("user_name", phone)
                .put("password", password).put("nickname", "").put("head_image", abs("/img/head.png"))
                .put("open_psd", hex(12)).put("is_open", "0").put("last_ip", "").put("last_time", "");
        users.put(phone, u);
        return u;
    }

    private JSONObject userById(String id) {
        for (JSONObject u : users.values()) if (u.optString("user_id").equals(id)) return u;
        return null;
    }

    /** The userinfo object (UserConfig) of this user under this session id. */
    private JSONObject userinfo(JSONObject u, String sid) throws Exception {
        JSONObject info = new JSONObject().put("user_sessionid", sid);
        for (String k : new String[] {"head_image", "user_id", "user_name", "last_ip", "last_time", "open_psd", "is_open"})
            info.put(k, u.getString(k));
        JSONObject urls = seed.getJSONObject("user_urls");
        for (Iterator<String> it = urls.keys(); it.hasNext(); ) {
            String k = it.next();
            info.put(k, abs(urls.getString(k)));
        }
        return ok().put("userinfo", info);
    }

    /** Issues a new session for this user; the reply shows the previous login's address and time. */
    private JSONObject signIn(JSONObject u, HttpExchange ex) throws Exception {
        String sid = hex(32);
        sessions.put(sid, u.getString("user_name"));
        JSONObject reply = userinfo(u, sid);
        u.put("last_ip", ex.getRemoteAddress().getAddress().getHostAddress()).put("last_time", now("yyyy-MM-dd HH:mm:ss"));
        return reply;
    }

    private JSONObject goodsItem(JSONObject g) throws Exception {
        JSONObject shop = find(seed.getJSONArray("shops"), "id", g.getString("shop_id"));
        return new JSONObject().put("goods_id", g.getString("id")).put("goods_name", g.getString("name"))
                .put("goods_price", g.getString("price")).put("goods_market_price", g.getString("market_price"))
                .put("goods_stock", g.getString("stock")).put("goods_image", abs("/img/" + g.getString("image")))
                .put("goods_img", abs("/img/" + g.getString("image"))).put("goods_url", abs("/goods?id=" + g.getString("id")))
                .put("supplier_name", shop.getString("name"));
    }

    private JSONObject shopItem(JSONObject s) throws Exception {
        int count = 0;
        JSONArray goods = seed.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) if (goods.getJSONObject(i).getString("shop_id").equals(s.getString("id"))) count++;
        return new JSONObject().put("shop_name", s.getString("name")).put("shop_image", abs("/img/" + s.getString("image")))
                .put("shop_goods_count", String.valueOf(count)).put("shop_address", s.getString("address"))
                .put("shop_url", abs("/shop?id=" + s.getString("id")));
    }

    private JSONObject communityItem(JSONObject c) throws Exception {
        JSONArray ids = c.getJSONArray("shop_ids"), shops = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject s = find(seed.getJSONArray("shops"), "id", ids.getString(i));
            shops.put(new JSONObject().put("community_shop_name", s.getString("name"))
                    .put("community_shop_image", abs("/img/" + s.getString("image"))).put("community_shop_url", abs("/shop?id=" + s.getString("id"))));
        }
        return new JSONObject().put("community_name", c.getString("name")).put("community_url", abs("/community?id=" + c.getString("id")))
                .put("community_shop_count", String.valueOf(ids.length())).put("community_shop_info", shops);
    }

    // ---------------------------------------------------------------- the acts

    private JSONObject api(String file, String act, Map<String, String> f, List<byte[]> files, HttpExchange ex) throws Exception {
        if (file.equals("game.php")) return game(act, f);
        if (file.equals("reward.php")) return reward(act, f);
        if (file.equals("free_reward.php")) return freeReward(act, f);
        JSONObject u = users.get(f.containsKey("phone") ? f.get("phone") : "");
        String code = codes.get(f.get("phone"));
        switch (act) {
        case "login": {
            JSONObject user = users.get(f.get("username"));
            if (user == null || !user.getString("password").equals(f.get("password"))) return fail("bad_login");
            return signIn(user, ex);
        }
        case "send_vote": {
            String phone = f.get("phone");
            if (phone == null || phone.isEmpty()) return fail("need_phone");
            if ("register".equals(f.get("tag")) && u != null) return fail("phone_taken");
            if ("find_password".equals(f.get("tag")) && u == null) return fail("no_user");
            String sms = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, sms);
            // The SMS gateway that the real shop server uses sends this six-digit code to the
            // phone as a text message, but this stub only prints it to standard output and keeps
            // it in codes, so a tester has to read it from the console or through lastCode.
            System.out.println("[SMS to " + phone + "] verification code " + sms);
            return ok().put("message", msg("code_sent"));
        }
        case "register": {
            String phone = f.get("phone");
            if (phone == null || phone.isEmpty()) return fail("need_phone");
            if (u != null) return fail("phone_taken");
            if (code == null || !code.equals(f.get("vote"))) return fail("bad_code");
            if (f.get("password") == null || f.get("password").isEmpty()) return fail("need_password");
            codes.remove(phone);
            return signIn(newUser(phone, f.get("password")), ex);
        }
        case "check_vote":
            if (code == null || !code.equals(f.get("vote"))) return fail("bad_code");
            return ok().put("message", msg("code_ok"));
        case "find_password":
            if (u == null) return fail("no_user");
            if (code == null || !code.equals(f.get("vote"))) return fail("bad_code");
            if (f.get("password") == null || f.get("password").isEmpty()) return fail("need_password");
            codes.remove(f.get("phone"));
            u.put("password", f.get("password"));
            return ok().put("message", msg("password_reset"));
        case "register_protocol":
            return ok().put("protocol", seed.getString("protocol").replace("<", "&lt;").replace(">", "&gt;"));
        case "update_version": {
            JSONObject v = seed.getJSONObject("version");
            int installed = f.containsKey("id") ? Integer.parseInt(f.get("id").trim()) : 0;
            if (!"1".equals(f.get("platform")) || v.getInt("id") <= installed) return fail("no_version");
            JSONObject version = new JSONObject().put("id", String.valueOf(v.getInt("id"))).put("version_name", v.getString("version_name"))
                    .put("version_content", v.getString("version_content")).put("version_address", abs("/download/" + v.getString("file")));
            return ok().put("version", version.toString());
        }
        case "user_config": {
            JSONObject user = users.get(sessions.get(f.get("user_sessionid")));
            if (user == null) return expired();
            return userinfo(user, f.get("user_sessionid"));
        }
        case "change_status": {
            JSONObject user = users.get(sessions.get(f.get("user_sessionid")));
            if (user == null) return expired();
            user.put("is_open", "1");
            return ok();
        }
        case "mejust_config": {
            JSONObject r = ok(), urls = seed.getJSONObject("config");
            for (Iterator<String> it = urls.keys(); it.hasNext(); ) {
                String k = it.next();
                r.put(k, abs(urls.getString(k)));
            }
            r.put("cookie_url", baseUrl()).put("xmpp_host", xmppHost).put("xmpp_port", String.valueOf(xmppPort)).put("xmpp_service_name", xmppDomain);
            JSONArray banners = seed.getJSONArray("banners"), ads = new JSONArray(), goods = new JSONArray(), shops = new JSONArray(), comms = new JSONArray();
            for (int i = 0; i < banners.length(); i++)
                ads.put(new JSONObject().put("image_url", abs("/img/" + banners.getJSONObject(i).getString("image")))
                        .put("jump_url", abs("/goods?id=" + banners.getJSONObject(i).getString("goods_id"))));
            for (int i = 0; i < seed.getJSONArray("goods").length(); i++) goods.put(goodsItem(seed.getJSONArray("goods").getJSONObject(i)));
            for (int i = 0; i < seed.getJSONArray("shops").length(); i++) shops.put(shopItem(seed.getJSONArray("shops").getJSONObject(i)));
            for (int i = 0; i < seed.getJSONArray("communities").length(); i++) comms.put(communityItem(seed.getJSONArray("communities").getJSONObject(i)));
            return r.put("advertise_info", ads).put("goods_info", goods).put("shop_info", shops).put("community_info", comms);
        }
        case "goods_search": {
            String value = String.valueOf(f.get("value")).trim();
            JSONArray all = seed.getJSONArray("goods");
            JSONObject g = find(all, "sn", value);
            if (g == null) g = find(all, "id", value);
            for (int i = 0; g == null && !value.isEmpty() && i < all.length(); i++)
                if (all.getJSONObject(i).getString("name").contains(value)) g = all.getJSONObject(i);
            return g == null ? fail("no_goods") : ok().put("goods_info", goodsItem(g));
        }
        case "order_info": {
            boolean meal = f.containsKey("meal_order_id");
            JSONObject o = find(seed.getJSONArray("orders"), "id", String.valueOf(meal ? f.get("meal_order_id") : f.get("order_id")));
            if (o == null || o.optBoolean("meal") != meal) return fail("no_order");
            return ok().put("order_sn", o.getString("sn")).put("order_subject", o.getString("subject")).put("order_amount", o.getString("amount"));
        }
        case "union_pay": {
            JSONObject o = find(seed.getJSONArray("orders"), "id", String.valueOf(f.get("id")));
            if (o == null) return new JSONObject().put("result", 1).put("message", msg("no_order"));
            String tn = now("yyyyMMddHHmmss") + String.format("%06d", nextTn++);
            return new JSONObject().put("result", 0).put("message", tn);
        }
        case "share_api": {
            String url = String.valueOf(f.get("share_url"));
            Matcher m = Pattern.compile("/goods\\?id=(\\w+)").matcher(url);
            JSONObject g = m.find() ? find(seed.getJSONArray("goods"), "id", m.group(1)) : null;
            JSONObject share = seed.getJSONObject("share");
            return ok().put("share_content", g != null ? String.format(share.getString("goods"), g.getString("name"), g.getString("price"), url)
                    : String.format(share.getString("page"), url));
        }
        case "upload_image": {
            if (files.isEmpty() || files.get(0).length == 0) return fail("no_file");
            String name = "u" + (nextUpload++) + ".jpg";
            uploads.put(name, files.get(0));
            return ok().put("image_url", abs("/upload/" + name));
        }
        case "set_head_image":
            if (u == null) return fail("no_user");
            u.put("head_image", String.valueOf(f.get("image_url")));
            return ok();
        case "set_nickname":
            if (u == null) return fail("no_user");
            if (f.get("nickname") == null || f.get("nickname").trim().isEmpty()) return fail("need_nickname");
            u.put("nickname", f.get("nickname").trim());
            return ok();
        case "query_nickname": {
            JSONArray list = new JSONArray();
            for (String phone : String.valueOf(f.get("phones")).split(",")) {
                JSONObject p = users.get(phone.trim());
                if (p != null) list.put(new JSONObject().put("phone", phone.trim()).put("head_image", p.getString("head_image"))
                        .put("nickname", p.getString("nickname").isEmpty() ? phone.trim() : p.getString("nickname")));
            }
            return ok().put("nickname_list", list);
        }
        case "contact_list": { // phones (and names, in the same order) from the phone's address book
            JSONArray list = new JSONArray();
            String[] phones = String.valueOf(f.get("phones")).split(","), names = String.valueOf(f.get("names")).split(",");
            for (int i = 0; i < phones.length; i++) {
                if (phones[i].trim().isEmpty()) continue;
                JSONObject p = users.get(phones[i].trim());
                String name = i < names.length && f.containsKey("names") ? names[i].trim() : p != null ? p.getString("nickname") : phones[i].trim();
                list.put(new JSONObject().put("contact_name", name).put("contact_phone", phones[i].trim()).put("contact_status", p != null ? "2" : "1"));
            }
            return ok().put("contact_list", list);
        }
        default:
            return fail("unknown_act");
        }
    }

    /** game.php: a token per game, questions handed out page by page, scoring of the reported answers. */
    private JSONObject game(String act, Map<String, String> f) throws Exception {
        JSONObject cfg = seed.getJSONObject("game");
        JSONArray questions = cfg.getJSONArray("questions");
        JSONObject g = games.get(String.valueOf(f.get("tk")));
        switch (act) {
        case "game_start": {
            int pageSize = cfg.getInt("page"), page = 1;
            if (f.containsKey("tk")) {
                if (g == null || g.has("prize")) return fail("no_game");
                page = Integer.parseInt(f.get("flagid"));
            } else {
                g = new JSONObject().put("tk", hex(16)).put("number", String.valueOf(nextGame++)).put("given", 0);
                games.put(g.getString("tk"), g);
            }
            int from = (page - 1) * pageSize, to = Math.min(questions.length(), from + pageSize);
            if (from < 0 || from >= questions.length()) return fail("no_more_questions");
            JSONArray index = new JSONArray();
            for (int i = from; i < to; i++) {
                JSONObject q = questions.getJSONObject(i);
                JSONArray opts = q.getJSONArray("options"), info = new JSONArray();
                StringBuilder ids = new StringBuilder();
                for (int j = 0; j < opts.length(); j++) {
                    String id = String.valueOf((i + 1) * 10 + j);
                    info.put(new JSONObject().put("answer_option", opts.getString(j)).put("flag", id));
                    ids.append(j > 0 ? "," : "").append(id);
                }
                index.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", q.getString("name")).put("type", "1")
                        .put("timeout", String.valueOf(q.getInt("timeout"))).put("option_ids", ids.toString())
                        .put("true_option_ids", String.valueOf((i + 1) * 10 + q.getInt("answer"))).put("option_info", info));
            }
            g.put("given", Math.max(g.getInt("given"), to));
            return ok().put("number", g.getString("number")).put("tk", g.getString("tk")).put("is_last", to >= questions.length() ? "1" : "0")
                    .put("p", String.valueOf(page)).put("num", String.valueOf(questions.length()))
                    .put("error_big", String.valueOf(cfg.getInt("error_big"))).put("index", index);
        }
        case "game_end": {
            if (g == null || g.has("prize")) return fail("no_game");
            int error = Integer.parseInt(f.get("error")), correct = Integer.parseInt(f.get("correct"));
            if (error < 0 || correct < 0 || error + correct > g.getInt("given")) return fail("bad_score");
            if (error > cfg.getInt("error_big")) return fail("too_many_errors");
            JSONArray prizes = cfg.getJSONArray("prizes");
            JSONObject best = null;
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject p = prizes.getJSONObject(i);
                if (correct >= p.getInt("min_correct") && (best == null || p.getInt("min_correct") > best.getInt("min_correct"))) best = p;
            }
            if (best == null) return fail("too_many_errors");
            JSONObject prize = new JSONObject().put("id", "P" + g.getString("number")).put("name", best.getString("name"))
                    .put("content", best.getString("content")).put("type", best.getString("type")).put("date", now("yyyy-MM-dd")).put("is_check", "0");
            g.put("prize", prize);
            return ok().put("prize", prize);
        }
        case "award_prize": {
            if (g == null || !g.has("prize") || !g.getJSONObject("prize").getString("id").equals(f.get("prizeid"))) return fail("no_prize");
            if (userById(String.valueOf(f.get("userid"))) == null) return fail("login_first");
            if (g.has("winner")) return fail("prize_taken");
            g.put("winner", f.get("userid"));
            g.getJSONObject("prize").put("is_check", "1");
            return ok();
        }
        default:
            return fail("unknown_act");
        }
    }

    /** reward.php: a number of tries per user per day; every win_every-th try of a user wins the next prize. */
    private JSONObject reward(String act, Map<String, String> f) throws Exception {
        JSONObject cfg = seed.getJSONObject("reward");
        String uid = String.valueOf(f.get("user_id")), day = uid + "@" + now("yyyy-MM-dd");
        if (userById(uid) == null) return new JSONObject().put("flag", -1).put("message", msg("no_user"));
        int left = cfg.getInt("tries_per_day") - triesToday.getOrDefault(day, 0);
        if (act.equals("checkreward")) {
            return left <= 0 ? new JSONObject().put("flag", 0).put("message", msg("tries_left", 0))
                    : ok().put("message", msg("tries_left", left)).put("rewardnum", left);
        }
        if (!act.equals("reward")) return new JSONObject().put("flag", -1).put("message", msg("unknown_act"));
        if (left <= 0) return new JSONObject().put("flag", 2).put("message", msg("tries_left", 0));
        triesToday.put(day, triesToday.getOrDefault(day, 0) + 1);
        int tries = triesTotal.merge(uid, 1, Integer::sum);
        if (tries % cfg.getInt("win_every") != 0) return ok().put("message", msg("no_win"));
        JSONArray prizes = cfg.getJSONArray("prizes");
        String prize = prizes.getString((tries / cfg.getInt("win_every") - 1) % prizes.length());
        return new JSONObject().put("flag", 0).put("data_list", new JSONObject().put("prize_name", prize));
    }

    /** free_reward.php: tries per paid order in the seed's free activity; a win closes the order. */
    private JSONObject freeReward(String act, Map<String, String> f) throws Exception {
        JSONObject cfg = seed.getJSONObject("free_reward");
        if (userById(String.valueOf(f.get("user_id"))) == null) return fail("no_user");
        if (find(seed.getJSONArray("orders"), "id", String.valueOf(f.get("order_id"))) == null) return fail("no_order");
        if (!cfg.getString("act_sn").equals(f.get("act_sn"))) return fail("no_activity");
        String key = f.get("order_id") + "@" + f.get("act_sn");
        int left = wonOrders.contains(key) ? 0 : cfg.getInt("tries_per_order") - orderTries.getOrDefault(key, 0);
        if (act.equals("checkreward"))
            return ok().put("message", wonOrders.contains(key) ? msg("order_won") : msg("order_tries_left", left)).put("rewardnum", left);
        if (!act.equals("reward")) return fail("unknown_act");
        if (left <= 0) return ok().put("message", msg("order_tries_left", 0)).put("rewardnum", 0);
        int tries = orderTries.merge(key, 1, Integer::sum);
        if (tries % cfg.getInt("win_every") != 0) return ok().put("message", msg("no_win")).put("rewardnum", left - 1);
        wonOrders.add(key);
        JSONArray prizes = cfg.getJSONArray("prizes");
        return ok().put("message", prizes.getString((tries / cfg.getInt("win_every") - 1) % prizes.length()));
    }

    // ---------------------------------------------------------------- web pages

    /** The small HTML pages that the config's page URLs name; null when there is none. */
    private String page(String path, Map<String, String> q, String cookie) throws Exception {
        StringBuilder body = new StringBuilder();
        String title;
        Matcher sid = Pattern.compile("user_sessionid=([0-9a-f]+)").matcher(String.valueOf(cookie));
        JSONObject user = sid.find() ? users.get(sessions.get(sid.group(1))) : null;
        if (path.equals("/wap2/")) path = "/page/home"; // the web shell's fixed home address
        if (path.startsWith("/page/") && seed.getJSONObject("pages").has(path.substring(6))) {
            String name = path.substring(6);
            title = seed.getJSONObject("pages").getString(name);
            body.append("<p>").append(user == null ? msg("guest") : msg("hello", user.getString("nickname").isEmpty() ? user.getString("user_name") : user.getString("nickname"))).append("</p>");
            JSONArray orders = seed.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.getJSONObject(i);
                if (!(name.equals("cart") || name.equals("orders") || name.equals("meal") && o.optBoolean("meal"))) continue;
                String pay = "/order?act=pay" + (o.optBoolean("meal") ? "&order_type=meal" : "") + "&id=" + o.getString("id");
                body.append("<p>").append(o.getString("subject")).append(" <a href=\"").append(pay).append("&appowj=1\">").append(msg("pay_alipay"))
                        .append("</a> <a href=\"").append(pay).append("&appowj=2\">").append(msg("pay_union")).append("</a></p>");
            }
            if (body.indexOf("<a") < 0) list(body, seed.getJSONArray("goods"), null, null);
        } else if (path.equals("/goods") || path.equals("/shop") || path.equals("/community")) {
            String kind = path.equals("/goods") ? "goods" : path.equals("/shop") ? "shops" : "communities";
            JSONObject item = find(seed.getJSONArray(kind), "id", String.valueOf(q.get("id")));
            if (item == null) return null;
            title = item.getString("name");
            if (path.equals("/goods")) body.append("<img src=\"/img/").append(item.getString("image")).append("\"/><p>").append(msg("price", item.getString("price")))
                    .append("</p><p>").append(msg("stock", item.getString("stock"))).append("</p>");
            else if (path.equals("/shop")) list(body, seed.getJSONArray("goods"), "shop_id", item.getString("id"));
            else for (int i = 0; i < item.getJSONArray("shop_ids").length(); i++)
                list(body, seed.getJSONArray("shops"), "id", item.getJSONArray("shop_ids").getString(i));
        } else if (path.equals("/search")) {
            String type = String.valueOf(q.get("type")), kw = q.containsKey("keywords") ? q.get("keywords") : "";
            JSONArray all = seed.getJSONArray(type.equals("shop") ? "shops" : type.equals("community") ? "communities" : "goods"), hits = new JSONArray();
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").contains(kw)) hits.put(all.getJSONObject(i));
            title = msg("results", kw);
            list(body, hits, null, null);
        } else if (path.equals("/order")) {
            JSONObject o = find(seed.getJSONArray("orders"), "id", String.valueOf(q.get("id")));
            if (o == null) return null;
            title = o.getString("subject");
            body.append("<p>").append(o.getString("sn")).append("</p><p>").append(msg("amount", o.getString("amount"))).append("</p>");
        } else {
            return null;
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void list(StringBuilder body, JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (key != null && !it.getString(key).equals(value)) continue;
            String link = it.has("price") ? "/goods?id=" : it.has("shop_ids") ? "/community?id=" : "/shop?id=";
            body.append("<p><a href=\"").append(link).append(it.getString("id")).append("\">").append(it.getString("name")).append("</a></p>");
        }
    }
}
