// Stand-in for the user's AI-assistant gateway, the agent server that runs models and commands
// machines. This one runs no model and executes nothing: it keeps sessions, runs and jobs in
// memory and answers the app's HTTP API (see gateway-api.md) from what the app sends it.
//
// Usage: java stubs/gateway/Gateway.java <port> <api key>
// Listens on 127.0.0.1 only; reads catalog.json from beside this file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Gateway {
  static final Object LOCK = new Object();
  static final Pattern ID = Pattern.compile("[A-Za-z0-9._~:@-]{1,200}");
  static final Pattern INTERVAL = Pattern.compile("(?i)(?:every\\s+)?(\\d{1,5})\\s*([mhd])");
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
  static final long KEEP_ALIVE_MS = 15_000;
  static final Random RANDOM = new Random();
  static final long STARTED = System.currentTimeMillis();
  static final ExecutorService WORKERS = Executors.newCachedThreadPool();

  static String apiKey;
  static String host;
  static Map<String, Object> catalog;
  // All state below is guarded by LOCK.
  static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
  static final Map<String, List<Map<String, Object>>> transcripts = new HashMap<>();
  static final Map<String, Run> runs = new HashMap<>();
  static final Map<String, String> idempotency = new HashMap<>();
  static final Map<String, Map<String, Object>> jobs = new LinkedHashMap<>();
  static long nextRowId = 1;
  static long totalRuns;
  static LocalDate day = LocalDate.now();
  static long requestsToday;
  static long messagesToday;
  static long tokensToday;
  static long runsToday;
  static final long[] latencies = new long[200];
  static int latencyCount;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java stubs/gateway/Gateway.java <port> <api key>");
      System.exit(2);
    }
    apiKey = args[1];
    Path source = Path.of(System.getProperty("jdk.launcher.sourcefile", "Gateway.java")).toAbsolutePath();
    catalog = obj(Json.parse(Files.readString(source.resolveSibling("catalog.json"))));
    host = hostName();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        Integer.parseInt(args[0])), 64);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", Gateway::handle);
    server.start();
    System.out.println("Stand-in gateway on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  // ---------------------------------------------------------------- HTTP plumbing

  static final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  static void handle(HttpExchange ex) throws IOException {
    long started = System.nanoTime();
    boolean streamed = false;
    try {
      synchronized (LOCK) {
        rollDay();
        requestsToday++;
      }
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.equals("Bearer " + apiKey)) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        throw new Fail(401, "missing or wrong API key");
      }
      String method = ex.getRequestMethod();
      String raw = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
      List<String> parts = new ArrayList<>(Arrays.asList(raw.split("/", -1)));
      String id = null;
      String first = parts.size() >= 2 ? parts.get(0) + "/" + parts.get(1) : "";
      if (parts.size() >= 3 && Set.of("v1/runs", "api/sessions", "api/jobs").contains(first)) {
        id = parts.get(2);
        if (!ID.matcher(id).matches()) throw new Fail(404, "no such id: " + id);
        parts.set(2, "*");
      }
      String route = method + " " + String.join("/", parts);
      if (route.equals("GET v1/runs/*/events")) {
        Run run;
        synchronized (LOCK) {
          run = runs.get(id);
        }
        if (run == null) throw new Fail(404, "no such run: " + id);
        streamed = true;
        stream(ex, run);
        return;
      }
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      Map<String, Object> body = body(ex, method);
      Object answer;
      synchronized (LOCK) {
        answer = route(route, id, query, body, ex);
      }
      send(ex, route.equals("POST v1/runs") ? 202 : 200, answer);
    } catch (Fail fail) {
      send(ex, fail.status, map("error", map("message", fail.getMessage())));
    } catch (IOException error) {
      // The client went away; nothing left to answer.
    } catch (RuntimeException error) {
      error.printStackTrace();
      send(ex, 500, map("error", map("message", "stand-in error: " + error)));
    } finally {
      if (!streamed) {
        synchronized (LOCK) {
          latencies[latencyCount++ % latencies.length] = (System.nanoTime() - started) / 1_000_000;
        }
      }
      ex.close();
    }
  }

  static Object route(String route, String id, Map<String, String> query, Map<String, Object> body,
      HttpExchange ex) {
    switch (route) {
      case "GET health":
        return map("status", "ok", "version", catalog.get("version"), "platform", "standin");
      case "GET health/detailed":
        return detailedHealth();
      case "GET v1/models":
        return models();
      case "GET v1/hosts":
        return hosts();
      case "GET api/model/options":
        return modelOptions();
      case "GET v1/skills":
      case "GET v1/plugins":
      case "GET v1/toolsets":
      case "GET v1/connectors":
        return map("object", "list", "data", copy(catalog.get(route.substring(7))));
      case "POST v1/runs":
        return startRun(body, ex.getRequestHeaders().getFirst("Idempotency-Key"));
      case "GET v1/runs/*":
        return runStatus(run(id));
      case "POST v1/runs/*/approval":
        return approve(run(id), body);
      case "POST v1/runs/*/stop":
        return stop(run(id));
      case "POST v1/runs/*/steer":
        return steer(run(id), body);
      case "GET api/sessions":
        return listSessions(query);
      case "POST api/sessions":
        return map("session", copy(newSession(optStr(body, "source", "api_server"),
            optStr(body, "title", null), optStr(body, "model", null), optStr(body, "provider", null))));
      case "PATCH api/sessions/*":
        return map("session", copy(patchSession(session(id), body)));
      case "DELETE api/sessions/*":
        session(id);
        sessions.remove(id);
        transcripts.remove(id);
        return map("ok", true, "deleted", id);
      case "POST api/sessions/*/fork":
        return map("session", copy(fork(session(id))));
      case "GET api/sessions/*/messages": {
        session(id);
        List<Map<String, Object>> rows = transcripts.get(id);
        int limit = intParam(query, "limit", rows.size(), 0);
        return map("session_id", id, "data", copy(rows.subList(Math.max(0, rows.size() - limit), rows.size())));
      }
      case "GET api/jobs": {
        boolean all = "true".equalsIgnoreCase(query.get("include_disabled"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> job : jobs.values()) {
          if (all || Boolean.TRUE.equals(job.get("enabled"))) list.add(view(job));
        }
        return map("jobs", list);
      }
      case "POST api/jobs":
        return map("job", view(createJob(body)));
      case "PATCH api/jobs/*":
        return map("job", view(patchJob(job(id), body)));
      case "DELETE api/jobs/*":
        job(id);
        jobs.remove(id);
        return map("ok", true, "deleted", id);
      case "POST api/jobs/*/pause":
        return map("job", view(setEnabled(job(id), false)));
      case "POST api/jobs/*/resume":
        return map("job", view(setEnabled(job(id), true)));
      case "POST api/jobs/*/run":
        return map("job", view(runJob(job(id))));
      default:
        throw new Fail(404, "no route for " + route.replace("*", id == null ? "*" : id));
    }
  }

  static Map<String, Object> body(HttpExchange ex, String method) throws IOException {
    byte[] bytes = ex.getRequestBody().readAllBytes();
    String text = new String(bytes, StandardCharsets.UTF_8).trim();
    if (text.isEmpty()) return new LinkedHashMap<>();
    Object value;
    try {
      value = Json.parse(text);
    } catch (IllegalArgumentException error) {
      throw new Fail(400, "request body is not valid JSON: " + error.getMessage());
    }
    if (!(value instanceof Map)) throw new Fail(400, "request body must be a JSON object");
    return obj(value);
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return out;
  }

  static void send(HttpExchange ex, int status, Object body) throws IOException {
    byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  // ---------------------------------------------------------------- runs

  static final class Run {
    final String id = "run_" + hex(12);
    final String sessionId;
    final String text;
    final int images;
    final String model;
    final String provider;
    final double createdAt = now();
    final List<Map<String, Object>> events = new ArrayList<>();
    final List<String> steers = new ArrayList<>();
    String status = "running";
    String output;
    String error;
    String requestId;
    String choice;
    boolean stop;

    Run(String sessionId, String text, int images, String model, String provider) {
      this.sessionId = sessionId;
      this.text = text;
      this.images = images;
      this.model = model;
      this.provider = provider;
    }

    boolean done() {
      return !status.equals("running");
    }
  }

  static Run run(String id) {
    Run run = runs.get(id);
    if (run == null) throw new Fail(404, "no such run: " + id);
    return run;
  }

  static Object startRun(Map<String, Object> body, String key) {
    if (key != null && idempotency.containsKey(key)) {
      Run run = runs.get(idempotency.get(key));
      return map("run_id", run.id, "status", run.status);
    }
    String sessionId = optStr(body, "session_id", null);
    if (sessionId == null || !ID.matcher(sessionId).matches()) throw new Fail(400, "session_id is required");
    Object input = body.get("input");
    StringBuilder text = new StringBuilder();
    int images = 0;
    Object stored;
    if (input instanceof String) {
      text.append(input);
      stored = input;
    } else if (input instanceof List && !((List<?>) input).isEmpty()) {
      Object last = ((List<?>) input).get(((List<?>) input).size() - 1);
      if (!(last instanceof Map) || !"user".equals(obj(last).get("role"))) {
        throw new Fail(400, "the last input message must have role user");
      }
      Object content = obj(last).get("content");
      List<Object> parts = new ArrayList<>();
      if (content instanceof String) {
        text.append(content);
        parts.add(map("type", "text", "text", content));
      } else if (content instanceof List) {
        for (Object raw : (List<?>) content) {
          Map<String, Object> part = raw instanceof Map ? obj(raw) : Map.of();
          String type = String.valueOf(part.get("type"));
          if (type.equals("text") && part.get("text") instanceof String) {
            text.append(text.length() > 0 ? "\n" : "").append(part.get("text"));
            parts.add(map("type", "text", "text", part.get("text")));
          } else if (type.equals("image_url")) {
            images++;
            parts.add(map("type", "image_url", "image_url", map("url", "(image not kept by the stand-in)")));
          } else {
            throw new Fail(400, "content parts must be text or image_url");
          }
        }
      } else {
        throw new Fail(400, "message content must be a string or a list of parts");
      }
      stored = parts;
    } else {
      throw new Fail(400, "input must be a string or a non-empty list of messages");
    }
    if (text.toString().trim().isEmpty() && images == 0) throw new Fail(400, "input is empty");
    Map<String, Object> session = sessions.get(sessionId);
    if (session == null) session = newSession(sessionId, "api_server", null, null, null);
    for (Run other : runs.values()) {
      if (other.sessionId.equals(sessionId) && !other.done()) {
        throw new Fail(409, "session " + sessionId + " already has an active run " + other.id);
      }
    }
    String model = optStr(body, "model", (String) session.get("model"));
    String provider = optStr(body, "provider", (String) session.get("provider"));
    if (model == null) model = defaultModel();
    if (provider == null) provider = providerOf(model);
    Run run = new Run(sessionId, text.toString().trim(), images, model, provider);
    runs.put(run.id, run);
    if (key != null) idempotency.put(key, run.id);
    totalRuns++;
    runsToday++;
    session.put("model", model);
    session.put("provider", provider);
    addRows(session, List.of(row("user", stored)));
    WORKERS.execute(() -> work(run));
    return map("run_id", run.id, "status", "started");
  }

  static Object runStatus(Run run) {
    Map<String, Object> out = map("run_id", run.id, "status", run.status, "session_id", run.sessionId,
        "model", run.model, "provider", run.provider, "created_at", run.createdAt, "last_seq", (long) run.events.size());
    if (run.output != null) out.put("output", run.output);
    if (run.error != null) out.put("error", run.error);
    if (run.requestId != null) out.put("pending_approval", run.requestId);
    return out;
  }

  static Object approve(Run run, Map<String, Object> body) {
    if (run.requestId == null) throw new Fail(409, "no approval is waiting on run " + run.id);
    String choice = optStr(body, "choice", null);
    if (!"once".equals(choice) && !"deny".equals(choice)) throw new Fail(400, "choice must be once or deny");
    String requestId = optStr(body, "request_id", null);
    if (requestId != null && !requestId.equals(run.requestId)) {
      throw new Fail(409, "request_id " + requestId + " is not the waiting approval");
    }
    run.choice = choice;
    LOCK.notifyAll();
    return map("run_id", run.id, "request_id", run.requestId, "choice", choice);
  }

  static Object stop(Run run) {
    if (!run.done()) {
      run.stop = true;
      LOCK.notifyAll();
    }
    return map("run_id", run.id, "status", run.done() ? run.status : "stopping");
  }

  static Object steer(Run run, Map<String, Object> body) {
    String text = optStr(body, "text", "").trim();
    if (text.isEmpty()) throw new Fail(400, "text is required");
    if (run.done()) throw new Fail(409, "run " + run.id + " has already ended");
    run.steers.add(text);
    LOCK.notifyAll();
    return map("run_id", run.id, "status", "queued", "text", text);
  }

  static void work(Run run) {
    synchronized (LOCK) {
      try {
        reply(run);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      } catch (RuntimeException error) {
        error.printStackTrace();
      }
      if (!run.done()) finish(run, "failed", null, "stand-in error", new ArrayList<>());
    }
  }

  // Runs with LOCK held; every pause waits on LOCK, which lets the handlers in.
  static void reply(Run run) throws InterruptedException {
    List<Map<String, Object>> rows = new ArrayList<>();
    if (!served(run.provider)) {
      String error = credentialError(run.provider);
      rows.add(row("assistant", error, "display_kind", "failed_turn"));
      finish(run, "failed", null, error, rows);
      return;
    }
    if (pause(run, 80)) {
      finish(run, "cancelled", null, null, rows);
      return;
    }
    int words = words(run.text);
    String reasoning = "The message has " + plural(words, "word") + " and " + plural(run.images, "image") + ".";
    emit(run, "reasoning.available", "text", reasoning);
    String command = run.text.startsWith("run:") ? run.text.substring(4).trim() : "";
    String answer;
    if (!command.isEmpty()) {
      run.requestId = "req_" + hex(8);
      emit(run, "approval.request", "request_id", run.requestId, "command", command,
          "description", "Run a shell command on " + host, "choices", List.of("once", "deny"));
      long deadline = System.currentTimeMillis() + 600_000;
      while (run.choice == null && !run.stop && System.currentTimeMillis() < deadline) {
        LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
      }
      String requestId = run.requestId;
      run.requestId = null;
      if (run.stop) {
        finish(run, "cancelled", null, null, rows);
        return;
      }
      String choice = run.choice == null ? "deny" : run.choice;
      emit(run, "approval.responded", "request_id", requestId, "choice", choice);
      if (choice.equals("once")) {
        String callId = "call_" + hex(8);
        emit(run, "tool.started", "tool", "terminal", "preview", command);
        long started = System.nanoTime();
        if (pause(run, 300)) {
          finish(run, "cancelled", null, null, rows);
          return;
        }
        double duration = Math.round((System.nanoTime() - started) / 1e6) / 1000.0;
        emit(run, "tool.completed", "tool", "terminal", "error", false, "duration", duration, "preview", command);
        Map<String, Object> call = map("id", callId, "type", "function",
            "function", map("name", "terminal", "arguments", Json.write(map("command", command))));
        rows.add(row("assistant", "", "tool_calls", List.of(call)));
        rows.add(row("tool", "Recorded `" + command + "`; the stand-in executes nothing.",
            "tool_name", "terminal", "tool_call_id", callId));
        answer = "Approved once: `" + command + "` went to the terminal tool on " + host
            + ". This stand-in gateway only records commands, so nothing ran.";
      } else {
        answer = run.choice == null ? "Nobody answered in time, so `" + command + "` did not run."
            : "You chose deny, so `" + command + "` did not run.";
      }
    } else {
      answer = echo(run, words);
    }
    List<String> pieces = pieces(answer);
    StringBuilder sent = new StringBuilder();
    for (int index = 0; ; index++) {
      if (pause(run, 50 + RANDOM.nextInt(51))) {
        if (sent.length() > 0) rows.add(row("assistant", sent.toString()));
        finish(run, "cancelled", null, null, rows);
        return;
      }
      for (int at = index; !run.steers.isEmpty(); at++) {
        pieces.add(at, "\n\nSteered: " + run.steers.remove(0));
      }
      if (index >= pieces.size()) break;
      emit(run, "message.delta", "delta", pieces.get(index));
      sent.append(pieces.get(index));
    }
    rows.add(row("assistant", sent.toString(), "reasoning_content", reasoning));
    finish(run, "completed", sent.toString(), null, rows);
  }

  static String echo(Run run, int words) {
    String text = run.text.length() > 400 ? run.text.substring(0, 400) + "…" : run.text;
    StringBuilder out = new StringBuilder(text.isEmpty() ? "You sent no text." : "You said: " + text);
    out.append("\n\nThat is ").append(plural(words, "word"));
    out.append(run.images == 0 ? "" : " and " + plural(run.images, "image")).append('.');
    List<String> skills = new ArrayList<>();
    for (Object raw : (List<?>) catalog.get("skills")) {
      String command = (String) obj(raw).getOrDefault("command", "/" + obj(raw).get("name"));
      if (Arrays.asList(run.text.split("\\s+")).contains(command)) skills.add(command);
    }
    if (!skills.isEmpty()) out.append(" Skills asked for: ").append(String.join(", ", skills)).append('.');
    return out.append(" (").append(run.provider).append(" · ").append(run.model).append(", stand-in)").toString();
  }

  static List<String> pieces(String text) {
    String[] tokens = text.split("(?<=\\s)");
    int size = Math.max(1, (tokens.length + 4) / 5);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < tokens.length; i += size) {
      out.add(String.join("", Arrays.asList(tokens).subList(i, Math.min(tokens.length, i + size))));
    }
    return out;
  }

  // Waits up to ms on LOCK; true when a stop arrived.
  static boolean pause(Run run, long ms) throws InterruptedException {
    long deadline = System.currentTimeMillis() + ms;
    while (!run.stop && System.currentTimeMillis() < deadline) {
      LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
    }
    return run.stop;
  }

  static void emit(Run run, String name, Object... fields) {
    Map<String, Object> event = map("event", name, "seq", (long) run.events.size() + 1, "run_id", run.id,
        "timestamp", now());
    for (int i = 0; i < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
    run.events.add(event);
    LOCK.notifyAll();
  }

  static void finish(Run run, String status, String output, String error, List<Map<String, Object>> rows) {
    run.status = status;
    run.output = output;
    run.error = error;
    Map<String, Object> session = sessions.get(run.sessionId);
    if (session != null) addRows(session, rows);
    tokensToday += (run.text.length() + (output == null ? 0 : output.length())) / 4 + run.images * 85L;
    if (status.equals("completed")) emit(run, "run.completed", "output", output);
    else if (status.equals("failed")) emit(run, "run.failed", "error", error);
    else emit(run, "run.cancelled");
  }

  static void stream(HttpExchange ex, Run run) throws IOException {
    int after = 0;
    try {
      after = Math.max(0, Integer.parseInt(ex.getRequestHeaders().getFirst("Last-Event-ID").trim()));
    } catch (RuntimeException absent) {
      // No usable Last-Event-ID: replay from the start.
    }
    ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    ex.getResponseHeaders().set("Cache-Control", "no-cache");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
    out.flush();
    while (true) {
      List<Map<String, Object>> batch = new ArrayList<>();
      boolean done;
      synchronized (LOCK) {
        long deadline = System.currentTimeMillis() + KEEP_ALIVE_MS;
        try {
          while (run.events.size() <= after && !run.done() && System.currentTimeMillis() < deadline) {
            LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
          }
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          return;
        }
        if (after < run.events.size()) batch.addAll(run.events.subList(after, run.events.size()));
        done = run.done();
      }
      StringBuilder frames = new StringBuilder(batch.isEmpty() && !done ? ": keep-alive\n\n" : "");
      for (Map<String, Object> event : batch) {
        frames.append("id: ").append(event.get("seq")).append("\nevent: ").append(event.get("event"))
            .append("\ndata: ").append(Json.write(event)).append("\n\n");
      }
      after += batch.size();
      out.write(frames.toString().getBytes(StandardCharsets.UTF_8));
      out.flush();
      if (done) return;
    }
  }

  // ---------------------------------------------------------------- sessions

  static Map<String, Object> session(String id) {
    Map<String, Object> session = sessions.get(id);
    if (session == null) throw new Fail(404, "no such session: " + id);
    return session;
  }

  static Map<String, Object> newSession(String source, String title, String model, String provider) {
    String id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_")) + hex(6);
    return newSession(id, source, title, model, provider);
  }

  static Map<String, Object> newSession(String id, String source, String title, String model, String provider) {
    double now = now();
    Map<String, Object> session = map("id", id, "title", title, "preview", null, "model", model,
        "provider", provider, "source", source, "started_at", now, "last_active", now,
        "message_count", 0L, "pinned", false, "archived", false);
    sessions.put(id, session);
    transcripts.put(id, new ArrayList<>());
    return session;
  }

  static Object listSessions(Map<String, String> query) {
    int limit = intParam(query, "limit", 50, 1);
    int offset = intParam(query, "offset", 0, 0);
    String source = query.get("source");
    List<Map<String, Object>> all = new ArrayList<>();
    for (Map<String, Object> session : sessions.values()) {
      if (source == null || source.equals(session.get("source"))) all.add(session);
    }
    all.sort((a, b) -> Double.compare((Double) b.get("last_active"), (Double) a.get("last_active")));
    List<Object> page = new ArrayList<>();
    for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(copy(all.get(i)));
    return map("data", page, "has_more", offset + limit < all.size(), "total", (long) all.size());
  }

  static Map<String, Object> patchSession(Map<String, Object> session, Map<String, Object> body) {
    boolean known = false;
    for (String key : List.of("title", "model", "provider")) {
      if (!body.containsKey(key)) continue;
      Object value = body.get(key);
      if (value != null && !(value instanceof String)) throw new Fail(400, key + " must be a string or null");
      String text = value == null || ((String) value).trim().isEmpty() ? null : ((String) value).trim();
      session.put(key, text);
      known = true;
    }
    for (String key : List.of("pinned", "archived")) {
      if (!body.containsKey(key)) continue;
      if (!(body.get(key) instanceof Boolean)) throw new Fail(400, key + " must be true or false");
      session.put(key, body.get(key));
      known = true;
    }
    if (!known) throw new Fail(400, "no valid fields to update");
    if (body.containsKey("model") && !body.containsKey("provider") && session.get("model") != null) {
      session.put("provider", providerOf((String) session.get("model")));
    }
    return session;
  }

  static Map<String, Object> fork(Map<String, Object> original) {
    Object title = original.get("title") != null ? original.get("title") : original.get("preview");
    Map<String, Object> session = newSession((String) original.get("source"),
        title == null ? null : title + " (fork)", (String) original.get("model"), (String) original.get("provider"));
    session.put("parent_session_id", original.get("id"));
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Map<String, Object> row : transcripts.get(original.get("id"))) {
      Map<String, Object> clone = obj(copy(row));
      clone.put("id", nextRowId++);
      rows.add(clone);
    }
    transcripts.get(session.get("id")).addAll(rows);
    session.put("message_count", (long) rows.size());
    session.put("preview", original.get("preview"));
    return session;
  }

  static Map<String, Object> row(String role, Object content, Object... extra) {
    Map<String, Object> row = map("id", nextRowId++, "role", role, "content", content, "timestamp", now(),
        "display_kind", null, "reasoning_content", null, "tool_calls", null);
    for (int i = 0; i < extra.length; i += 2) row.put((String) extra[i], extra[i + 1]);
    return row;
  }

  static void addRows(Map<String, Object> session, List<Map<String, Object>> rows) {
    List<Map<String, Object>> transcript = transcripts.get(session.get("id"));
    for (Map<String, Object> row : rows) {
      transcript.add(row);
      String text = textOf(row.get("content")).trim().replaceAll("\\s+", " ");
      if (text.isEmpty() || row.get("role").equals("tool")) continue;
      messagesToday++;
      session.put("preview", text.length() > 80 ? text.substring(0, 79) + "…" : text);
      if (session.get("title") == null && row.get("role").equals("user")) {
        session.put("title", text.length() > 48 ? text.substring(0, 47) + "…" : text);
      }
    }
    session.put("message_count", (long) transcript.size());
    session.put("last_active", now());
  }

  static String textOf(Object content) {
    if (content instanceof String) return (String) content;
    StringBuilder out = new StringBuilder();
    if (content instanceof List) {
      for (Object part : (List<?>) content) {
        Object text = part instanceof Map ? obj(part).get("text") : null;
        if (text instanceof String) out.append(out.length() > 0 ? "\n" : "").append(text);
      }
    }
    return out.toString();
  }

  // ---------------------------------------------------------------- jobs

  static Map<String, Object> job(String id) {
    Map<String, Object> job = jobs.get(id);
    if (job == null) throw new Fail(404, "no such job: " + id);
    return job;
  }

  static Map<String, Object> createJob(Map<String, Object> body) {
    String prompt = optStr(body, "prompt", "").trim();
    if (prompt.isEmpty()) throw new Fail(400, "prompt is required");
    if (!body.containsKey("schedule")) throw new Fail(400, "schedule is required");
    String name = optStr(body, "name", "").trim();
    String now = iso(ZonedDateTime.now());
    Map<String, Object> job = map("id", hex(12), "name", name.isEmpty() ? cap(prompt, 50) : name, "prompt", prompt,
        "schedule", null, "schedule_display", null, "enabled", true, "state", "scheduled", "paused_at", null,
        "model", null, "provider", null, "deliver", "local", "skills", new ArrayList<>(),
        "repeat", map("times", null, "completed", 0L), "created_at", now, "next_run_at", null,
        "last_run_at", null, "last_status", null, "last_error", null, "last_session_id", null);
    Map<String, Object> fields = new LinkedHashMap<>(body);
    fields.remove("name");
    fields.remove("prompt");
    applyJobFields(job, fields);
    jobs.put((String) job.get("id"), job);
    return job;
  }

  static Map<String, Object> patchJob(Map<String, Object> job, Map<String, Object> body) {
    if (!applyJobFields(job, body)) throw new Fail(400, "no valid fields to update");
    return job;
  }

  // Applies the fields this stand-in knows; false when the body held none of them.
  static boolean applyJobFields(Map<String, Object> job, Map<String, Object> body) {
    boolean known = false;
    for (Map.Entry<String, Object> entry : body.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      switch (key) {
        case "name":
        case "prompt":
          if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new Fail(400, key + " must be a non-empty string");
          }
          job.put(key, ((String) value).trim());
          break;
        case "model":
        case "provider":
        case "deliver":
          if (value != null && !(value instanceof String)) throw new Fail(400, key + " must be a string or null");
          job.put(key, value == null || ((String) value).trim().isEmpty() ? null : ((String) value).trim());
          break;
        case "schedule":
          Map<String, Object> schedule = schedule(value);
          job.put("schedule", schedule);
          job.put("schedule_display", schedule.get("display"));
          break;
        case "skills":
          if (!(value instanceof List)) throw new Fail(400, "skills must be a list of names");
          job.put("skills", value);
          break;
        case "enabled":
          if (!(value instanceof Boolean)) throw new Fail(400, "enabled must be true or false");
          setEnabled(job, (Boolean) value);
          break;
        default:
          continue;
      }
      known = true;
    }
    return known;
  }

  static Map<String, Object> setEnabled(Map<String, Object> job, boolean enabled) {
    job.put("enabled", enabled);
    job.put("state", enabled ? "scheduled" : "paused");
    job.put("paused_at", enabled ? null : iso(ZonedDateTime.now()));
    return job;
  }

  static Map<String, Object> runJob(Map<String, Object> job) {
    String provider = (String) job.get("provider");
    job.put("last_run_at", iso(ZonedDateTime.now()));
    if (!served(provider)) {
      job.put("last_status", "blocked_config");
      job.put("last_error", credentialError(provider));
      return job;
    }
    String model = job.get("model") != null ? (String) job.get("model") : defaultModel();
    String prompt = (String) job.get("prompt");
    Map<String, Object> session = newSession("cron", (String) job.get("name"), model,
        provider != null ? provider : providerOf(model));
    String answer = "Ran \"" + job.get("name") + "\" (" + plural(words(prompt), "word") + " of prompt).\n\n"
        + "- Asked: " + cap(prompt.replaceAll("\\s+", " "), 300) + "\n"
        + "- Model: " + session.get("provider") + " · " + model + "\n"
        + "- Run " + (((Long) obj(job.get("repeat")).get("completed")) + 1) + " of this task on " + host;
    addRows(session, List.of(row("user", prompt), row("assistant", answer)));
    tokensToday += (prompt.length() + answer.length()) / 4;
    obj(job.get("repeat")).put("completed", (Long) obj(job.get("repeat")).get("completed") + 1);
    job.put("last_status", "ok");
    job.put("last_error", null);
    job.put("last_session_id", session.get("id"));
    return job;
  }

  // A copy of the job with next_run_at worked out from now.
  static Map<String, Object> view(Map<String, Object> job) {
    Map<String, Object> out = obj(copy(job));
    out.put("next_run_at", Boolean.TRUE.equals(job.get("enabled")) ? nextRun(obj(job.get("schedule"))) : null);
    return out;
  }

  static Map<String, Object> schedule(Object value) {
    if (value instanceof Map && obj(value).get("minutes") instanceof Long) {
      long minutes = (Long) obj(value).get("minutes");
      if (minutes > 0) return map("kind", "interval", "minutes", minutes, "display", "every " + minutes + "m");
    }
    Object raw = value instanceof Map ? obj(value).get("expr") : value;
    String text = raw instanceof String ? ((String) raw).trim() : "";
    Matcher interval = INTERVAL.matcher(text);
    if (interval.matches()) {
      long minutes = Long.parseLong(interval.group(1)) * Map.of("m", 1, "h", 60, "d", 1440)
          .get(interval.group(2).toLowerCase(Locale.ROOT));
      if (minutes > 0) return map("kind", "interval", "minutes", minutes, "display", "every " + minutes + "m");
    }
    String[] fields = text.split("\\s+");
    int[][] ranges = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
    if (fields.length == 5) {
      boolean valid = true;
      for (int i = 0; i < 5; i++) valid &= cronField(fields[i], ranges[i][0], ranges[i][1]) != null;
      if (valid) return map("kind", "cron", "expr", text, "display", text);
    }
    throw new Fail(400, "schedule must be a five-field cron expression or \"every <n>m|h|d\"");
  }

  static boolean[] cronField(String field, int min, int max) {
    boolean[] hit = new boolean[max + 1];
    for (String part : field.split(",", -1)) {
      Matcher m = Pattern.compile("(\\*|(\\d{1,2})(?:-(\\d{1,2}))?)(?:/(\\d{1,2}))?").matcher(part);
      if (!m.matches()) return null;
      int low = m.group(2) == null ? min : Integer.parseInt(m.group(2));
      int high = m.group(3) != null ? Integer.parseInt(m.group(3))
          : m.group(2) == null || m.group(4) != null ? max : low;
      int step = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
      if (low < min || high > max || low > high || step < 1) return null;
      for (int v = low; v <= high; v += step) hit[v] = true;
    }
    return hit;
  }

  static String nextRun(Map<String, Object> schedule) {
    ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    if (schedule == null) return null;
    if ("interval".equals(schedule.get("kind"))) return iso(now.plusMinutes((Long) schedule.get("minutes")));
    String[] f = ((String) schedule.get("expr")).split("\\s+");
    boolean[] minute = cronField(f[0], 0, 59);
    boolean[] hour = cronField(f[1], 0, 23);
    boolean[] dom = cronField(f[2], 1, 31);
    boolean[] month = cronField(f[3], 1, 12);
    boolean[] dow = cronField(f[4], 0, 7);
    dow[0] |= dow[7];
    for (int d = 0; d < 4 * 366; d++) {
      ZonedDateTime date = now.toLocalDate().plusDays(d).atStartOfDay(now.getZone());
      boolean domHit = dom[date.getDayOfMonth()];
      boolean dowHit = dow[date.getDayOfWeek().getValue() % 7];
      boolean dayHit = f[2].equals("*") || f[4].equals("*") ? domHit && dowHit : domHit || dowHit;
      if (!month[date.getMonthValue()] || !dayHit) continue;
      for (int h = 0; h < 24; h++) {
        for (int m = 0; m < 60; m++) {
          ZonedDateTime at = date.withHour(h).withMinute(m);
          if (hour[h] && minute[m] && at.isAfter(now)) return iso(at);
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- catalog, health, machines

  static boolean served(String provider) {
    if (provider == null || provider.isEmpty()) return true;
    Map<String, Object> entry = provider(provider);
    return entry != null && !Boolean.FALSE.equals(entry.get("authenticated"));
  }

  static String credentialError(String provider) {
    Map<String, Object> entry = provider(provider);
    Object credential = entry == null ? null : entry.get("credential");
    String name = credential != null ? (String) credential
        : provider.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_") + "_API_KEY";
    return "Provider credential missing for " + provider + ": " + name + " is not set";
  }

  static Map<String, Object> provider(String slug) {
    for (Object raw : (List<?>) catalog.get("providers")) {
      if (slug.equals(obj(raw).get("slug"))) return obj(raw);
    }
    return null;
  }

  static List<String> modelIds(Map<String, Object> provider) {
    List<String> ids = new ArrayList<>();
    for (Object model : (List<?>) provider.get("models")) {
      ids.add(model instanceof String ? (String) model : (String) obj(model).get("id"));
    }
    return ids;
  }

  static String defaultModel() {
    return modelIds(provider((String) catalog.get("current_provider"))).get(0);
  }

  static String providerOf(String model) {
    for (Object raw : (List<?>) catalog.get("providers")) {
      if (modelIds(obj(raw)).contains(model)) return (String) obj(raw).get("slug");
    }
    return (String) catalog.get("current_provider");
  }

  static Object models() {
    List<Object> data = new ArrayList<>();
    String current = (String) catalog.get("current_provider");
    List<Object> providers = new ArrayList<>((List<?>) catalog.get("providers"));
    providers.sort((a, b) -> Boolean.compare(!current.equals(obj(a).get("slug")), !current.equals(obj(b).get("slug"))));
    for (Object raw : providers) {
      if (!served((String) obj(raw).get("slug"))) continue;
      for (String id : modelIds(obj(raw))) {
        data.add(map("id", id, "object", "model", "owned_by", obj(raw).get("slug"), "created", STARTED / 1000));
      }
    }
    return map("object", "list", "data", data);
  }

  static Object modelOptions() {
    List<Object> providers = new ArrayList<>();
    for (Object raw : (List<?>) catalog.get("providers")) {
      Map<String, Object> entry = obj(raw);
      providers.add(map("slug", entry.get("slug"), "name", entry.get("name"),
          "authenticated", served((String) entry.get("slug")),
          "is_current", entry.get("slug").equals(catalog.get("current_provider")), "models", copy(entry.get("models"))));
    }
    return map("providers", providers, "current_model", defaultModel());
  }

  static Object detailedHealth() {
    long active = runs.values().stream().filter(run -> !run.done()).count();
    long[] memory = memory();
    Path root = Path.of(".").toAbsolutePath().getRoot();
    long total = root.toFile().getTotalSpace();
    double diskUsed = total == 0 ? 0 : 100.0 * (total - root.toFile().getUsableSpace()) / total;
    double memUsed = memory[0] == 0 ? 0 : 100.0 * (memory[0] - memory[1]) / memory[0];
    boolean blocked = jobs.values().stream().anyMatch(job -> "blocked_config".equals(job.get("last_status")));
    Map<String, Object> checks = map(
        "api_server", map("status", "ok", "active_api_runs", active),
        "disk", map("status", diskUsed < 95 ? "ok" : "degraded", "used_percent", round(diskUsed)),
        "memory", map("status", memUsed < 95 ? "ok" : "degraded", "used_percent", round(memUsed)),
        "platforms", map("status", "ok", "connected_platforms", 2L, "platforms", 2L),
        "cron", map("status", blocked ? "degraded" : "ok", "jobs", (long) jobs.size()));
    boolean ok = checks.values().stream().allMatch(check -> "ok".equals(obj(check).get("status")));
    long[] sorted = Arrays.copyOf(latencies, Math.min(latencyCount, latencies.length));
    Arrays.sort(sorted);
    return map("status", ok ? "ok" : "degraded", "version", catalog.get("version"), "gateway_state", "running",
        "updated_at", iso(ZonedDateTime.now()), "uptime_seconds", (System.currentTimeMillis() - STARTED) / 1000,
        "readiness", map("status", ok ? "ok" : "degraded", "checks", checks),
        "platforms", map("api_server", map("state", "connected", "needs_attention", false),
            "cron", map("state", jobs.isEmpty() ? "idle" : "running", "needs_attention", blocked)),
        "active_agents", active, "api_server", map("active_runs", active, "total_runs", totalRuns),
        "metrics_today", map("requests", requestsToday, "messages", messagesToday, "tokens", tokensToday,
            "runs", runsToday, "latency_p95_ms", sorted.length == 0 ? 0.0 : (double) sorted[(sorted.length * 95 - 1) / 100]));
  }

  static Object hosts() {
    long[] memory = memory();
    return map("generated_at", iso(ZonedDateTime.now()), "stale", false, "hosts", List.of(map("name", host,
        "role", "inference", "connection", "reachable", "auth", "verified",
        "platform", System.getProperty("os.name") + " " + System.getProperty("os.arch"),
        "detail", "stand-in gateway, Java " + System.getProperty("java.version"),
        "memory_total_bytes", memory[0], "memory_available_bytes", memory[1],
        "disk_free_bytes", Path.of(".").toAbsolutePath().toFile().getUsableSpace())));
  }

  // {total, available} bytes from /proc/meminfo, else from the JVM.
  static long[] memory() {
    try {
      long total = 0;
      long available = 0;
      for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
        String[] parts = line.split("\\s+");
        if (parts[0].equals("MemTotal:")) total = Long.parseLong(parts[1]) * 1024;
        if (parts[0].equals("MemAvailable:")) available = Long.parseLong(parts[1]) * 1024;
      }
      if (total > 0) return new long[] {total, available};
    } catch (IOException | RuntimeException absent) {
      // Not Linux: fall back to the JVM's view.
    }
    Runtime runtime = Runtime.getRuntime();
    return new long[] {runtime.maxMemory(), runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()};
  }

  static String hostName() {
    try {
      String name = Files.readString(Path.of("/etc/hostname")).trim();
      if (!name.isEmpty()) return name;
    } catch (IOException absent) {
      // Try the resolver next.
    }
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (IOException error) {
      return "localhost";
    }
  }

  static void rollDay() {
    if (!LocalDate.now().equals(day)) {
      day = LocalDate.now();
      requestsToday = messagesToday = tokensToday = runsToday = 0;
    }
  }

  // ---------------------------------------------------------------- small helpers

  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
    return out;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> obj(Object value) {
    return (Map<String, Object>) value;
  }

  static Object copy(Object value) {
    return Json.parse(Json.write(value));
  }

  static String optStr(Map<String, Object> body, String key, String fallback) {
    Object value = body.get(key);
    if (value == null) return fallback;
    if (!(value instanceof String)) throw new Fail(400, key + " must be a string");
    return (String) value;
  }

  static int intParam(Map<String, String> query, String key, int fallback, int min) {
    String value = query.get(key);
    if (value == null) return fallback;
    try {
      int parsed = Integer.parseInt(value.trim());
      if (parsed >= min) return parsed;
    } catch (NumberFormatException ignored) {
      // Reported below.
    }
    throw new Fail(400, key + " must be an integer of at least " + min);
  }

  static int words(String text) {
    String trimmed = text.trim();
    return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
  }

  static String plural(long count, String noun) {
    return count + " " + noun + (count == 1 ? "" : "s");
  }

  static String cap(String text, int length) {
    return text.length() <= length ? text : text.substring(0, length - 1) + "…";
  }

  static double round(double value) {
    return Math.round(value * 10) / 10.0;
  }

  static double now() {
    return System.currentTimeMillis() / 1000.0;
  }

  static String iso(ZonedDateTime time) {
    return time.format(ISO);
  }

  static String hex(int length) {
    StringBuilder out = new StringBuilder();
    while (out.length() < length) out.append(Integer.toHexString(RANDOM.nextInt(16)));
    return out.toString();
  }

  // ---------------------------------------------------------------- JSON

  static final class Json {
    private final String text;
    private int at;

    private Json(String text) {
      this.text = text;
    }

    static Object parse(String text) {
      Json json = new Json(text);
      Object value = json.value();
      json.space();
      if (json.at != text.length()) throw json.error("unexpected text after the value");
      return value;
    }

    private Object value() {
      space();
      if (at >= text.length()) throw error("unexpected end");
      char c = text.charAt(at);
      if (c == '{') {
        Map<String, Object> out = new LinkedHashMap<>();
        at++;
        if (skip('}')) return out;
        do {
          space();
          if (at >= text.length() || text.charAt(at) != '"') throw error("expected a key");
          String key = string();
          expect(':');
          out.put(key, value());
        } while (skip(','));
        expect('}');
        return out;
      }
      if (c == '[') {
        List<Object> out = new ArrayList<>();
        at++;
        if (skip(']')) return out;
        do {
          out.add(value());
        } while (skip(','));
        expect(']');
        return out;
      }
      if (c == '"') return string();
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, at)) {
          at += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      Matcher number = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(text).region(at, text.length());
      if (!number.lookingAt()) throw error("unexpected character '" + c + "'");
      at = number.end();
      if (number.group(2) == null && number.group(3) == null && number.group().length() < 19) {
        return Long.parseLong(number.group());
      }
      return Double.parseDouble(number.group());
    }

    private String string() {
      StringBuilder out = new StringBuilder();
      at++;
      while (true) {
        if (at >= text.length()) throw error("unterminated string");
        char c = text.charAt(at++);
        if (c == '"') return out.toString();
        if (c < 0x20) throw error("control character in string");
        if (c != '\\') {
          out.append(c);
          continue;
        }
        if (at >= text.length()) throw error("unterminated escape");
        char e = text.charAt(at++);
        int simple = "\"\\/bfnrt".indexOf(e);
        if (simple >= 0) {
          out.append("\"\\/\b\f\n\r\t".charAt(simple));
        } else if (e == 'u' && at + 4 <= text.length() && text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) {
          out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
          at += 4;
        } else {
          throw error("bad escape");
        }
      }
    }

    private void space() {
      while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    private boolean skip(char c) {
      space();
      if (at < text.length() && text.charAt(at) == c) {
        at++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!skip(c)) throw error("expected '" + c + "'");
    }

    private IllegalArgumentException error(String message) {
      return new IllegalArgumentException(message + " at offset " + at);
    }

    static String write(Object value) {
      StringBuilder out = new StringBuilder();
      write(value, out);
      return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
      if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
        out.append(value);
      } else if (value instanceof Number) {
        double number = ((Number) value).doubleValue();
        out.append(Double.isFinite(number) ? BigDecimal.valueOf(number).toPlainString() : "null");
      } else if (value instanceof Map) {
        out.append('{');
        String comma = "";
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          out.append(comma);
          write(String.valueOf(entry.getKey()), out);
          out.append(':');
          write(entry.getValue(), out);
          comma = ",";
        }
        out.append('}');
      } else if (value instanceof List) {
        out.append('[');
        String comma = "";
        for (Object item : (List<?>) value) {
          out.append(comma);
          write(item, out);
          comma = ",";
        }
        out.append(']');
      } else {
        String text = value.toString();
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
          char c = text.charAt(i);
          if (c == '"' || c == '\\') out.append('\\').append(c);
          else if (c == '\n') out.append("\\n");
          else if (c == '\r') out.append("\\r");
          else if (c == '\t') out.append("\\t");
          else if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
          else out.append(c);
        }
        out.append('"');
      }
    }
  }
}
