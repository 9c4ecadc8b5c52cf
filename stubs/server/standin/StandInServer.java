/*
 * Stand-in for the app's server (the cloud-drive backend), for the tests and the start command.
 * A small working replacement, not the real service: it keeps real in-memory state (accounts,
 * codes, sessions, spaces and teams, folders, uploaded files, avatars, published versions) and
 * answers only the endpoints the app calls, each in the JSON envelope {"err","msg","data"}.
 * It listens on 127.0.0.1 only, on a free port. Plain JDK HttpServer plus Gson.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;

public final class StandInServer {
    public static final int OK = 0, ERR_SESSION = 1, ERR_PARAM = 2, ERR_DENIED = 3, ERR_NOT_FOUND = 4,
            ERR_CONFLICT = 5, ERR_NOT_READY = 6, ERR_REGISTERED = 1101, ERR_NOT_REGISTERED = 1102;

    private static final class Account {
        String phone, password, name, regCode, officeSort = "", avatarType;
        int personal, lastVisit, passportId, passportChecksLeft; // checks still answered "not ready"
        byte[] avatar;
        final Set<Integer> teams = new LinkedHashSet<>();
    }

    private static final class Space {
        int id, quqiType, companyId, nextNode = 1, vodQuality = 2, vodSize = 100, vodTime = 300;
        String name, owner, iconType;
        byte[] icon;
        final Map<Integer, Node> nodes = new TreeMap<>();
    }

    private static final class Node { int id, parent, version = 1; String name; boolean dir; byte[] bytes; }

    private static final class Ticket { String phone, name, select; int space, parent; }
    private static final class Version { String pkg, appVer, changeLog, file; int build; boolean forced; byte[] apk; }

    private static final class Req {
        String method, path;
        final Map<String, String> p = new HashMap<>(), cookies = new HashMap<>();
        final Map<String, String> headers = new HashMap<>(); // lower-case name -> value
        String fileName; byte[] fileBytes; // the multipart part named "files" that has a filename
        Account acc;                       // the account of a valid session cookie, else null
        Space space;                       // set by gate()
    }

    private static final class Res {
        int status = 200; String type = "application/json; charset=utf-8"; byte[] body;
        final List<String> cookies = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by phone
    private final Map<Integer, Space> spaces = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();          // token -> phone
    private final Map<String, String> codes = new HashMap<>();             // type:phone -> code
    private final Map<String, String> lastCodes = new HashMap<>();         // phone -> last code
    private final Map<String, String> wechatCodes = new HashMap<>();       // code -> phone
    private final Map<String, String> clientIds = new LinkedHashMap<>();   // client id -> app type
    private final Map<String, Ticket> tickets = new HashMap<>();           // upload token -> ticket
    private final List<Version> versions = new ArrayList<>();
    private final Map<String, String> downloadHeaders = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private int nextQuqiId = 1001, nextCompanyId = 501, nextPassportId = 9001;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        routes();
    }

    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.http.start();
        return s;
    }

    public String base() { return base; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---------------------------------------------------------------- helpers for tests and setup

    /** Creates an account with its personal space; returns the personal quqi id. */
    public synchronized int addAccount(String phone, String password, String name) {
        if (accounts.containsKey(phone)) throw new IllegalArgumentException("already registered: " + phone);
        Account a = new Account();
        a.phone = phone; a.password = password; a.name = name; a.passportId = nextPassportId++;
        a.personal = newSpace(name + "的个人空间", 0, phone).id;
        a.lastVisit = a.personal;
        accounts.put(phone, a);
        return a.personal;
    }

    /** Personal quqi id of the account, or -1 when the phone is not registered. */
    public synchronized int personalQuqiId(String phone) { Account a = accounts.get(phone); return a == null ? -1 : a.personal; }

    /** New team space with the account as its admin member; returns the team's quqi id. */
    public synchronized int addTeam(String phone, String name, int quqiType) {
        Space s = newSpace(name, quqiType, account(phone).phone);
        s.companyId = nextCompanyId++;
        accounts.get(phone).teams.add(s.id);
        return s.id;
    }

    public synchronized void addMember(String phone, int teamId) { account(phone).teams.add(space(teamId).id); }
    public synchronized void setOfficeSort(String phone, String sort) { account(phone).officeSort = sort; }
    public synchronized void setLastVisit(String phone, int quqiId) { account(phone).lastVisit = quqiId; }

    public synchronized void setVodSettings(int quqiId, int quality, int size, int time) {
        Space s = space(quqiId); s.vodQuality = quality; s.vodSize = size; s.vodTime = time;
    }

    /** The code sent last to that phone (any type), or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    /** Plays WeChat's server: a one-time code that logs the account in. */
    public synchronized String issueWechatCode(String phone) {
        account(phone);
        String code = token(16);
        wechatCodes.put(code, phone);
        return code;
    }

    public synchronized Set<String> boundClientIds() { return new LinkedHashSet<>(clientIds.keySet()); }

    public synchronized void publishVersion(String packageName, String appVer, int build, String changeLog, byte[] apk) {
        publishVersion(packageName, appVer, build, changeLog, apk, false);
    }

    public synchronized void publishVersion(String packageName, String appVer, int build, String changeLog, byte[] apk, boolean forced) {
        Version v = new Version();
        v.pkg = packageName; v.appVer = appVer; v.build = build; v.changeLog = changeLog; v.apk = apk.clone();
        v.forced = forced; v.file = "quqi_app_v_" + appVer + ".apk";
        versions.add(v);
    }

    public synchronized int addFolder(int quqiId, int parentNodeId, String name) {
        return addNode(space(quqiId), parentNodeId, name, true, null).id;
    }

    public synchronized int addFile(int quqiId, int parentNodeId, String name, byte[] bytes) {
        return addNode(space(quqiId), parentNodeId, name, false, bytes.clone()).id;
    }

    /** Node id of the folder of that name in the parent folder, or -1. */
    public synchronized int folderId(int quqiId, int parentNodeId, String name) {
        Node n = child(space(quqiId), parentNodeId, name, true);
        return n == null ? -1 : n.id;
    }

    /** Names of the files (not folders) in that folder, in creation order. */
    public synchronized List<String> fileNames(int quqiId, int parentNodeId) {
        List<String> names = new ArrayList<>();
        for (Node n : space(quqiId).nodes.values()) if (!n.dir && n.parent == parentNodeId) names.add(n.name);
        return names;
    }

    /** Bytes, version (0 when missing) and node id (-1 when missing) of the file of that name. */
    public synchronized byte[] fileBytes(int quqiId, int parentNodeId, String name) {
        Node n = child(space(quqiId), parentNodeId, name, false);
        return n == null ? null : n.bytes.clone();
    }
    public synchronized int fileVersion(int quqiId, int parentNodeId, String name) {
        Node n = child(space(quqiId), parentNodeId, name, false);
        return n == null ? 0 : n.version;
    }
    public synchronized int fileId(int quqiId, int parentNodeId, String name) {
        Node n = child(space(quqiId), parentNodeId, name, false);
        return n == null ? -1 : n.id;
    }

    public synchronized byte[] avatar(String phone) { byte[] b = account(phone).avatar; return b == null ? null : b.clone(); }
    public synchronized byte[] teamIcon(int quqiId) { byte[] b = space(quqiId).icon; return b == null ? null : b.clone(); }

    /** A header (case-insensitive name) of the last getDownload or apk request, or null. */
    public synchronized String lastHeader(String name) { return downloadHeaders.get(name.toLowerCase(Locale.ROOT)); }

    /** How many requests reached that path. */
    public synchronized int hits(String path) { Integer n = hits.get(path); return n == null ? 0 : n; }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Res res;
            try {
                res = handle(read(ex));
            } catch (RuntimeException e) {
                res = status(400, env(ERR_PARAM, "请求错误: " + e.getMessage(), null));
            }
            for (String c : res.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            r.headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join("; ", h.getValue()));
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) parseForm(raw.replace("+", "%2B"), r.p); // in a query "+" is a plus
        byte[] body = readAll(ex.getRequestBody());
        String ct = r.headers.getOrDefault("content-type", "");
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.p);
        } else if (ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
            if (m.find()) parseMultipart(body, m.group(1), r);
        }
        for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
            int eq = c.indexOf('=');
            if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
        }
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\""),
            FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Fields fill in what the query lacks; Retrofit sends String parts JSON-quoted, so unquote. */
    private void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int end = indexOf(body, next, start), headEnd = indexOf(body, blank, start);
            if (end < 0 || headEnd < 0 || headEnd > end) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, end);
            Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
            String name = n.find() ? n.group(1) : null;
            if (f.find()) {
                if ("files".equals(name)) { r.fileName = f.group(1); r.fileBytes = content; }
            } else if (name != null) {
                String v = new String(content, StandardCharsets.UTF_8);
                if (head.toLowerCase(Locale.ROOT).contains("json") && v.length() > 1 && v.startsWith("\""))
                    v = gson.fromJson(v, String.class);
                r.p.putIfAbsent(name, v);
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private Res env(int err, String msg, Object data) {
        Res res = new Res();
        res.body = gson.toJson(map("err", err, "msg", msg, "data", data)).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    private static Res status(int status, Res res) { res.status = status; return res; }
    private static Res raw(String type, byte[] bytes) { Res res = new Res(); res.type = type; res.body = bytes.clone(); return res; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- routing

    private static final Set<String> GET_OK = new HashSet<>(Arrays.asList(
            "/auth/code", "/auth/wechat/mobile/login", "/api/doc/getDownload"));
    private final Map<String, Function<Req, Res>> routes = new HashMap<>();

    private void routes() {
        routes.put("/auth/person/login/password", this::loginPassword);
        routes.put("/auth/person/login/phonecode", this::loginCode);
        routes.put("/auth/wechat/mobile/login", this::loginWechat);
        routes.put("/auth/code", this::sendCode);
        routes.put("/auth/person/register/check", this::registerCheck);
        routes.put("/auth/person/register", this::register);
        routes.put("/api/checkpassportsync", this::checkPassport);
        routes.put("/push/bindappclientid", r -> bindPush(r, true));
        routes.put("/push/unbindappclientid", r -> bindPush(r, false));
        routes.put("/api/info", this::versionInfo);
        routes.put("/auth/initdata", this::initData);
        routes.put("/auth/getPriorityVisitQuqiId", this::lastVisit);
        routes.put("/api/dir/ls", this::listDir);
        routes.put("/api/dir/mkDir", this::makeDir);
        routes.put("/api/doc/checkUploadFile", this::checkUpload);
        routes.put("/api/doc/upload", this::upload);
        routes.put("/api/doc/getDownload", this::download);
        routes.put("/auth/account/setavatarurl", this::setAvatar);
        routes.put("/auth/company/setIcon", this::setIcon);
        routes.put("/api/vod/getVodQuality", this::vodQuality);
    }

    private synchronized Res handle(Req r) {
        Integer n = hits.get(r.path);
        hits.put(r.path, n == null ? 1 : n + 1);
        String tok = r.cookies.get("qsession");
        r.acc = tok == null ? null : accounts.get(sessions.get(tok));
        boolean get = r.method.equals("GET");
        if (get && r.path.startsWith("/download/")) {
            downloadHeaders.clear();
            downloadHeaders.putAll(r.headers);
            return apk(r.path.substring(10));
        }
        if (get && r.path.startsWith("/avatar/")) return avatarFile(r.path.substring(8));
        if (get && r.path.startsWith("/icon/")) return iconFile(r.path.substring(6));
        Function<Req, Res> route = routes.get(r.path);
        if (route == null) return status(404, env(404, "接口不存在: " + r.path, null));
        if (!r.method.equals("POST") && !(get && GET_OK.contains(r.path))) return status(405, env(405, "不支持的请求方式", null));
        return route.apply(r);
    }

    // ---------------------------------------------------------------- accounts

    private Res login(Account a) {
        String token = token(24);
        sessions.put(token, a.phone);
        String company = null;
        for (int id : a.teams) if (company == null && spaces.get(id).quqiType != 0) company = spaces.get(id).name;
        Res res = env(OK, "登录成功", map("company", company));
        res.cookies.add("quqiid=" + a.personal + "; Path=/");
        res.cookies.add("qsession=" + token + "; Path=/; HttpOnly");
        return res;
    }

    private Res loginPassword(Req r) {
        Account a = accounts.get(r.p.get("phone"));
        if (a == null) return env(ERR_NOT_REGISTERED, "该手机号未注册", null);
        if (!a.password.equals(r.p.get("password"))) return env(ERR_DENIED, "手机号或密码错误", null);
        return login(a);
    }

    private Res loginCode(Req r) {
        String phone = r.p.get("phone"), code = r.p.get("validate_code");
        Account a = accounts.get(phone);
        if (a == null) return env(ERR_NOT_REGISTERED, "该手机号未注册", null);
        if (code == null || !code.equals(codes.get("login:" + phone))) return env(ERR_DENIED, "验证码错误", null);
        codes.remove("login:" + phone);
        return login(a);
    }

    private Res loginWechat(Req r) {
        String code = r.p.get("code");
        if (isEmpty(r.p.get("wechat_app_id"))) return env(ERR_PARAM, "缺少 wechat_app_id", null);
        String phone = code == null ? null : wechatCodes.remove(code);
        if (phone == null) return env(ERR_DENIED, "微信授权码无效或已使用", null);
        return login(accounts.get(phone));
    }

    private Res sendCode(Req r) {
        String phone = r.p.get("phone"), type = r.p.get("type");
        if (phone == null || !phone.matches("1\\d{10}")) return env(ERR_PARAM, "手机号格式错误", null);
        if (!"login".equals(type) && !"register".equals(type)) return env(ERR_PARAM, "验证码类型错误", null);
        if (type.equals("login") && !accounts.containsKey(phone)) return env(ERR_NOT_REGISTERED, "该手机号未注册", null);
        if (type.equals("register") && accounts.containsKey(phone)) return env(ERR_REGISTERED, "该手机号已注册", null);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(type + ":" + phone, code);
        lastCodes.put(phone, code);
        return env(OK, "验证码已发送", null);
    }

    private Res registerCheck(Req r) {
        String phone = r.p.get("phone");
        if (isEmpty(phone)) return env(ERR_PARAM, "请输入手机号", null);
        return accounts.containsKey(phone) ? env(ERR_REGISTERED, "该手机号已注册", null) : env(OK, "可以注册", null);
    }

    private Res register(Req r) {
        String phone = r.p.get("phone"), code = r.p.get("validate_code"), name = r.p.get("name"),
                pwd = r.p.get("password"), confirm = r.p.get("confirm_password");
        if (isEmpty(phone) || isEmpty(code) || isEmpty(name) || isEmpty(pwd)) return env(ERR_PARAM, "请填写完整的注册信息", null);
        if (!pwd.equals(confirm)) return env(ERR_PARAM, "两次输入的密码不一致", null);
        Account old = accounts.get(phone);
        if (old != null && code.equals(old.regCode) && pwd.equals(old.password)) // the same request again
            return env(OK, "注册成功", map("personal_quqi_id", String.valueOf(old.personal)));
        if (old != null) return env(ERR_REGISTERED, "该手机号已注册", null);
        if (!code.equals(codes.get("register:" + phone))) return env(ERR_DENIED, "验证码错误", null);
        codes.remove("register:" + phone);
        addAccount(phone, pwd, name);
        Account a = accounts.get(phone);
        a.regCode = code;
        a.passportChecksLeft = 1; // the passport is made "asynchronously": not ready on the first check
        Res res = env(OK, "注册成功", map("personal_quqi_id", String.valueOf(a.personal)));
        res.cookies.addAll(login(a).cookies); // registered means logged in: the app goes on to Main
        return res;
    }

    private Res checkPassport(Req r) {
        int id = num(r.p.get("quqi_id"));
        for (Account a : accounts.values()) {
            if (a.personal != id) continue;
            if (a.passportChecksLeft > 0) { a.passportChecksLeft--; return env(ERR_NOT_READY, "账号初始化中", null); }
            return env(OK, "账号已就绪", map("passport_id", a.passportId));
        }
        return env(ERR_NOT_FOUND, "账号不存在", null);
    }

    private Res bindPush(Req r, boolean bind) {
        if (r.acc == null) return needLogin();
        String id = r.p.get("client_id");
        if (isEmpty(id)) return env(ERR_PARAM, "缺少 client_id", null);
        if (bind) clientIds.put(id, r.p.get("app_type"));
        else clientIds.remove(id);
        return env(OK, bind ? "绑定成功" : "解绑成功", null);
    }

    // ---------------------------------------------------------------- versions

    private Res versionInfo(Req r) {
        Version best = null;
        for (Version v : versions)
            if (v.pkg.equals(r.p.get("packageName")) && (best == null || v.build >= best.build)) best = v;
        if (best == null) return env(ERR_NOT_FOUND, "没有可用的版本", null);
        return env(OK, "", map("appVer", best.appVer, "build", best.build, "changeLog", best.changeLog,
                "filePath", base + "/download/" + best.file, "forced", best.forced ? "1" : "0", "platform", "android"));
    }

    private Res apk(String file) {
        for (int i = versions.size() - 1; i >= 0; i--)
            if (versions.get(i).file.equals(file)) return raw("application/vnd.android.package-archive", versions.get(i).apk);
        return status(404, env(ERR_NOT_FOUND, "文件不存在", null));
    }

    // ---------------------------------------------------------------- spaces and folders

    private Res initData(Req r) {
        Account a = r.acc;
        if (a == null) return needLogin();
        List<Object> teams = new ArrayList<>();
        for (int id : a.teams) {
            Space s = spaces.get(id);
            teams.add(map("quqi_id", s.id, "name", s.name, "quqi_type", s.quqiType, "type", s.quqiType,
                    "company_id", s.companyId, "is_admin", a.phone.equals(s.owner), "user_name", a.name));
        }
        return env(OK, "", map("personal", map("quqi_id", a.personal, "name", a.name, "is_admin", true),
                "public", teams, "quqi_office_sort", a.officeSort, "last_visit_quqi_id", a.lastVisit,
                "passport_id", a.passportId, "passport_name", a.name));
    }

    private Res lastVisit(Req r) {
        return r.acc == null ? needLogin() : env(OK, "", map("quqi_id", r.acc.lastVisit));
    }

    private Res listDir(Req r) {
        Res denied = gate(r);
        if (denied != null) return denied;
        Space s = r.space;
        Node dir = s.nodes.get(num(r.p.get("node_id")));
        if (num(r.p.get("tree_id")) != 1 || dir == null || !dir.dir) return env(ERR_NOT_FOUND, "文件夹不存在", null);
        List<Object> dirs = new ArrayList<>();
        for (Node n : s.nodes.values())
            if (n.dir && n.id != 0 && n.parent == dir.id)
                dirs.add(map("is_dir", 1, "name", n.name, "nid", n.id, "parent_id", n.parent, "tid", 1));
        return env(OK, "", map("dir", dirs, "node_name", dir.name, "name", s.name, "parent_id", Math.max(dir.parent, 0)));
    }

    private Res makeDir(Req r) {
        Res denied = gate(r);
        if (denied != null) return denied;
        Space s = r.space;
        Node parent = s.nodes.get(num(r.p.get("parent_id")));
        String name = r.p.get("name") == null ? "" : r.p.get("name").trim();
        if (num(r.p.get("tree_id")) != 1 || parent == null || !parent.dir) return env(ERR_NOT_FOUND, "上级文件夹不存在", null);
        if (name.isEmpty()) return env(ERR_PARAM, "文件夹名称不能为空", null);
        if (name.contains("/")) return env(ERR_PARAM, "文件夹名称不能包含 /", null);
        if (childNamed(s, parent.id, name) != null) return env(ERR_CONFLICT, "该文件夹下已有同名文件或文件夹", null);
        Node n = addNode(s, parent.id, name, true, null);
        return env(OK, "创建成功", map("node_id", n.id, "name", n.name, "node_name", n.name, "parent_id", n.parent, "tree_id", 1));
    }

    // ---------------------------------------------------------------- upload and download

    private Res checkUpload(Req r) {
        Res denied = gate(r);
        if (denied != null) return denied;
        Space s = r.space;
        Node parent = s.nodes.get(num(r.p.get("parent_id")));
        String name = r.p.get("filename"), select = r.p.get("upload_select");
        if (num(r.p.get("tree_id")) != 1 || parent == null || !parent.dir) return env(ERR_NOT_FOUND, "目标文件夹不存在", null);
        if (isEmpty(name)) return env(ERR_PARAM, "文件名不能为空", null);
        if (select != null && !select.equals("1") && !select.equals("2")) return env(ERR_PARAM, "upload_select 无效", null);
        Ticket t = new Ticket();
        t.phone = r.acc.phone; t.space = s.id; t.parent = parent.id; t.name = name; t.select = select;
        String token = token(16);
        tickets.put(token, t);
        int same = select == null && child(s, parent.id, name, false) != null ? 1 : 0;
        return env(OK, "", map("url", base, "token", token, "check_node_name", same));
    }

    private Res upload(Req r) {
        if (r.acc == null) return needLogin();
        Ticket t = tickets.get(r.p.get("t"));
        if (t == null || !t.phone.equals(r.acc.phone)) return env(ERR_DENIED, "上传凭证无效", null);
        if (r.p.containsKey("quqi_id") && num(r.p.get("quqi_id")) != t.space
                || r.p.containsKey("parent_id") && num(r.p.get("parent_id")) != t.parent)
            return env(ERR_DENIED, "上传凭证与目标不符", null);
        if (r.fileBytes == null) return env(ERR_PARAM, "没有收到文件", null);
        Space s = spaces.get(t.space);
        if (!s.nodes.containsKey(t.parent)) return env(ERR_NOT_FOUND, "目标文件夹不存在", null);
        tickets.remove(r.p.get("t"));
        Node old = child(s, t.parent, t.name, false);
        Node n;
        if ("1".equals(t.select) && old != null) {
            n = old; n.bytes = r.fileBytes; n.version++;
        } else {
            n = addNode(s, t.parent, freeName(s, t.parent, t.name), false, r.fileBytes);
        }
        return env(OK, "上传成功", map("node_id", "" + n.id, "node_name", n.name, "parent_id", "" + n.parent,
                "quqi_id", "" + s.id, "tree_id", "1"));
    }

    private Res download(Req r) {
        downloadHeaders.clear();
        downloadHeaders.putAll(r.headers);
        Res denied = gate(r);
        if (denied != null) return status(r.acc == null ? 401 : 403, denied);
        Node n = r.space.nodes.get(num(r.p.get("node_id")));
        if (n == null || n.dir || num(r.p.get("tree_id")) != 1) return status(404, env(ERR_NOT_FOUND, "文件不存在", null));
        String type = URLConnection.guessContentTypeFromName(n.name);
        return raw(type == null ? "application/octet-stream" : type, n.bytes);
    }

    // ---------------------------------------------------------------- avatars, icons, video

    private Res setAvatar(Req r) {
        if (r.acc == null) return needLogin();
        String[] img = dataUrl(r.p.get("files"));
        if (img == null) return env(ERR_PARAM, "图片数据无效", null);
        r.acc.avatarType = img[0];
        r.acc.avatar = Base64.getDecoder().decode(img[1]);
        return env(OK, "上传成功", map("avatar_url", base + "/avatar/" + r.acc.personal + ".png"));
    }

    private Res setIcon(Req r) {
        Res denied = gate(r);
        if (denied != null) return denied;
        Space s = r.space;
        if (s.id == r.acc.personal) return env(ERR_DENIED, "不是该团队的成员", null);
        String[] img = dataUrl(r.p.get("files"));
        if (img == null) return env(ERR_PARAM, "图片数据无效", null);
        s.iconType = img[0];
        s.icon = Base64.getDecoder().decode(img[1]);
        return env(OK, "上传成功", map("icon_url", base + "/icon/" + s.id + ".png"));
    }

    /** {mime, base64} of a "data:image/...;base64," value whose payload decodes to some bytes, else null. */
    private static String[] dataUrl(String v) {
        Matcher m = Pattern.compile("^data:(image/[\\w.+-]+);base64,(.+)$", Pattern.DOTALL).matcher(v == null ? "" : v);
        if (!m.find()) return null;
        String b64 = m.group(2).replaceAll("\\s", "");
        try {
            return Base64.getDecoder().decode(b64).length == 0 ? null : new String[]{m.group(1), b64};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Res avatarFile(String file) {
        for (Account a : accounts.values())
            if (file.equals(a.personal + ".png") && a.avatar != null) return raw(a.avatarType, a.avatar);
        return status(404, env(ERR_NOT_FOUND, "头像不存在", null));
    }

    private Res iconFile(String file) {
        Space s = spaces.get(num(file.replaceAll("\\.png$", "")));
        if (s != null && s.icon != null) return raw(s.iconType, s.icon);
        return status(404, env(ERR_NOT_FOUND, "图标不存在", null));
    }

    private Res vodQuality(Req r) {
        Res denied = gate(r);
        if (denied != null) return denied;
        Space s = r.space;
        return env(OK, "", map("vod_quality", s.vodQuality, "vod_size", s.vodSize, "vod_time", s.vodTime));
    }

    // ---------------------------------------------------------------- state helpers

    private Res needLogin() { return env(ERR_SESSION, "请先登录", null); }

    /** Needs a session and membership of the space named by quqi_id: an error answer, or null with r.space set. */
    private Res gate(Req r) {
        if (r.acc == null) return needLogin();
        int id = num(r.p.get("quqi_id"));
        r.space = id == r.acc.personal || r.acc.teams.contains(id) ? spaces.get(id) : null;
        return r.space == null ? env(ERR_DENIED, "空间不存在或无权访问", null) : null;
    }

    private Space newSpace(String name, int quqiType, String owner) {
        Space s = new Space();
        s.id = nextQuqiId++; s.name = name; s.quqiType = quqiType; s.owner = owner;
        Node root = new Node();
        root.id = 0; root.parent = -1; root.name = name; root.dir = true;
        s.nodes.put(0, root);
        spaces.put(s.id, s);
        return s;
    }

    private Node addNode(Space s, int parent, String name, boolean dir, byte[] bytes) {
        Node p = s.nodes.get(parent);
        if (p == null || !p.dir) throw new IllegalArgumentException("no folder " + parent + " in " + s.id);
        if (childNamed(s, parent, name) != null) throw new IllegalArgumentException("name taken: " + name);
        Node n = new Node();
        n.id = s.nextNode++; n.parent = parent; n.name = name; n.dir = dir; n.bytes = bytes;
        s.nodes.put(n.id, n);
        return n;
    }

    private static Node childNamed(Space s, int parent, String name) {
        for (Node n : s.nodes.values()) if (n.id != 0 && n.parent == parent && n.name.equals(name)) return n;
        return null;
    }

    private static Node child(Space s, int parent, String name, boolean dir) {
        Node n = childNamed(s, parent, name);
        return n != null && n.dir == dir ? n : null;
    }

    /** name, or name(1).ext, name(2).ext ... whichever is not taken in that folder. */
    private static String freeName(Space s, int parent, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; childNamed(s, parent, candidate) != null; i++) candidate = stem + "(" + i + ")" + ext;
        return candidate;
    }

    private Account account(String phone) { return Objects.requireNonNull(accounts.get(phone), "no account " + phone); }
    private Space space(int quqiId) { return Objects.requireNonNull(spaces.get(quqiId), "no space " + quqiId); }

    private String token(int bytes) { return String.format("%0" + 2 * bytes + "x", new BigInteger(8 * bytes, random)); }

    private static int num(String s) {
        try { return Integer.parseInt(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return Integer.MIN_VALUE; }
    }
    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
