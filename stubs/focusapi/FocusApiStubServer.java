// Stand-in for the FocusLock app's backend API (the 5 endpoints that
// expo.modules.focuslock.FocusApiClient calls): an in-memory replacement for local runs and tests.
// State is seeded from stubs/focusapi/seed.txt. JDK only, so it also runs with the single-file launcher:
//   java stubs/focusapi/FocusApiStubServer.java [port] [seedFile]
package focusapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the API from one handler. Each request body is read in full, then routed under the
 * object's lock, so the seeded maps and the started-report list change one request at a time.
 * Every answer is a JSON envelope of statusCode, message and data, sent with the same HTTP status.
 * Only POST /focus/started skips the Bearer check; the four other routes answer 401 before any
 * lookup unless the token is a seeded one. A leave request on an active classroom sets its exit
 * request to pending on the first call and then reports pending, unless the seed allows exit or
 * marks the request approved. start must run before port or stop, which use the server it creates.
 */
public final class FocusApiStubServer {
  private static final Pattern ACTIVATE = Pattern.compile("/duo/scheduled/([^/]+)/activate");
  private static final Pattern COMPLETE = Pattern.compile("/duo/scheduled/([^/]+)/complete-window");
  private static final Pattern ACTIVE = Pattern.compile("/org/([^/]+)/classroom/active");
  private static final Pattern LEAVE = Pattern.compile("/org/([^/]+)/classroom/([^/]+)/leave");

  private static final class Scheduled {
    String recordId;
    String mode;
    String title;
    boolean windowCompleted;
  }

  private static final class Classroom {
    String orgId;
    String id;
    String status;
    boolean allowExit;
    String exitRequest; // null, "pending" or "approved"
  }

  private final Set<String> tokens = new HashSet<>();
  private final Map<String, Scheduled> scheduled = new HashMap<>();
  private final Map<String, Classroom> classrooms = new LinkedHashMap<>(); // key orgId/classroomId
  private final List<String> startedReports = new ArrayList<>();
  private HttpServer server;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/focusapi/seed.txt");
    FocusApiStubServer s = start(port, seed);
    System.out.println("FocusApiStubServer on http://127.0.0.1:" + s.port() + " seed " + seed);
  }

  public static FocusApiStubServer start(int port, Path seed) throws IOException {
    FocusApiStubServer s = new FocusApiStubServer();
    s.load(seed);
    s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    s.server.createContext("/", s::handle);
    s.server.start();
    return s;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Raw bodies posted to /focus/started, in arrival order. */
  public synchronized List<String> startedReports() {
    return new ArrayList<>(startedReports);
  }

  /** Whether complete-window was accepted for a scheduled session. */
  public synchronized boolean windowCompleted(String sessionId) {
    Scheduled s = scheduled.get(sessionId);
    return s != null && s.windowCompleted;
  }

  private void load(Path seed) throws IOException {
    for (String raw : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
      String line = raw.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\\s+", 5);
      switch (f[0]) {
        case "token":
          tokens.add(f[1]);
          break;
        case "scheduled": {
          Scheduled s = new Scheduled();
          s.recordId = f[2];
          s.mode = f[3];
          s.title = f.length > 4 ? f[4] : "";
          scheduled.put(f[1], s);
          break;
        }
        case "classroom": {
          String[] c = line.split("\\s+");
          Classroom room = new Classroom();
          room.orgId = c[1];
          room.id = c[2];
          room.status = c[3];
          room.allowExit = Boolean.parseBoolean(c[4]);
          room.exitRequest = c.length > 5 && !c[5].equals("none") ? c[5] : null;
          classrooms.put(room.orgId + "/" + room.id, room);
          break;
        }
        default:
          throw new IOException("bad seed line: " + line);
      }
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String path = ex.getRequestURI().getPath();
      String method = ex.getRequestMethod();
      String[] answer;
      synchronized (this) {
        answer = route(method, path, body, ex.getRequestHeaders().getFirst("Authorization"));
      }
      send(ex, Integer.parseInt(answer[0]), answer[1]);
    } finally {
      ex.close();
    }
  }

  /** Returns {code, json}. */
  private String[] route(String method, String path, String body, String auth) {
    if (method.equals("POST") && path.equals("/focus/started")) {
      // The client sends this one even without a token, so none is required.
      startedReports.add(body);
      return ok("null");
    }
    boolean authed = auth != null && auth.startsWith("Bearer ")
        && tokens.contains(auth.substring("Bearer ".length()).trim());
    Matcher m;
    if (method.equals("POST") && (m = ACTIVATE.matcher(path)).matches()) {
      if (!authed) return fail(401, "unauthorized");
      Scheduled s = scheduled.get(m.group(1));
      if (s == null) return fail(404, "scheduled session not found");
      return ok("{\"my_record_id\":" + str(s.recordId) + ",\"title\":" + str(s.title)
          + ",\"participation_mode\":" + str(s.mode) + "}");
    }
    if (method.equals("POST") && (m = COMPLETE.matcher(path)).matches()) {
      if (!authed) return fail(401, "unauthorized");
      Scheduled s = scheduled.get(m.group(1));
      if (s == null) return fail(404, "scheduled session not found");
      s.windowCompleted = true;
      return ok("null");
    }
    if (method.equals("GET") && (m = ACTIVE.matcher(path)).matches()) {
      if (!authed) return fail(401, "unauthorized");
      String orgId = m.group(1);
      boolean knownOrg = false;
      for (Classroom c : classrooms.values()) {
        if (!c.orgId.equals(orgId)) continue;
        knownOrg = true;
        if (!c.status.equals("active")) continue;
        String request = c.exitRequest == null ? "null" : "{\"status\":" + str(c.exitRequest) + "}";
        return ok("{\"classroom\":{\"id\":" + str(c.id) + ",\"status\":\"active\",\"allow_exit\":"
            + c.allowExit + "},\"my_exit_request\":" + request + "}");
      }
      // A known org with no active classroom answers data null, which the client reads as ended.
      return knownOrg ? ok("null") : fail(404, "机构不存在");
    }
    if (method.equals("POST") && (m = LEAVE.matcher(path)).matches()) {
      if (!authed) return fail(401, "unauthorized");
      Classroom c = classrooms.get(m.group(1) + "/" + m.group(2));
      if (c == null) return fail(404, "课堂不存在");
      if (!c.status.equals("active")) return fail(400, "课堂已结束");
      if (c.allowExit || "approved".equals(c.exitRequest)) {
        return ok("{\"left\":true,\"pending\":false}");
      }
      if ("pending".equals(c.exitRequest)) return ok("{\"left\":false,\"pending\":true}");
      c.exitRequest = "pending";
      return ok("{\"left\":false,\"pending\":false}");
    }
    return fail(404, "not found");
  }

  private static String[] ok(String data) {
    return new String[] {"200", "{\"statusCode\":200,\"message\":\"ok\",\"data\":" + data + "}"};
  }

  private static String[] fail(int code, String message) {
    return new String[] {
      String.valueOf(code), "{\"statusCode\":" + code + ",\"message\":" + str(message) + ",\"data\":null}"
    };
  }

  private static String str(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char ch : s.toCharArray()) {
      if (ch == '"' || ch == '\\') b.append('\\').append(ch);
      else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
      else b.append(ch);
    }
    return b.append('"').toString();
  }

  private static void send(HttpExchange ex, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
