// Stand-in for the user's AI-assistant gateway, the agent server that runs models and commands
// machines. This one runs no model and executes nothing: it keeps sessions, runs and jobs in
// memory and answers the HTTP API the app calls (core/GatewayClient.java) from what the app sends.
//
// Usage: java stubs/gateway/Gateway.java <port> <api key>
// It listens on 127.0.0.1 only and reads catalog.json from beside this file at start.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;

public final class Gateway {
  static final Object LOCK = new Object();
  static final Pattern ID = Pattern.compile("[A-Za-z0-9._~:@-]{1,200}");
  static final Pattern CRON_PART = Pattern.compile("(\\*|(\\d{1,2})(?:-(\\d{1,2}))?)(?:/(\\d{1,2}))?");
  static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
  static final long KEEP_ALIVE_MS = 15_000;
  static final Random RANDOM = new Random();
  static final long STARTED = System.currentTimeMillis();
  static final ExecutorService WORKERS = Executors.newCachedThreadPool();
  static String apiKey, host;
  static Map<String, Object> catalog;

  // Everything below is guarded by LOCK.
  static final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
  static final Map<String, List<Map<String, Object>>> transcripts = new HashMap<>();
  static final Map<String, String[]> locks = new HashMap<>();
  static final Map<String, Run> runs = new HashMap<>();
  static final Map<String, String> idempotency = new HashMap<>();
  static final Map<String, Map<String, Object>> jobs = new LinkedHashMap<>();
  static final long[] latencies = new long[200];
  static int latencyCount;
  static long nextRowId = 1, totalRuns, requestsToday, messagesToday, tokensToday, runsToday;
  static LocalDate day = LocalDate.now();

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java stubs/gateway/Gateway.java <port> <api key>");
      System.exit(2);
    }
    apiKey = args[1];
    Path source = Path.of(System.getProperty("jdk.launcher.sourcefile", "Gateway.java")).toAbsolutePath();
    catalog = obj(Json.parse(Files.readString(source.resolveSibling("catalog.json"))));
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (IOException unknown) {
      host = "localhost";
    }
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
    HttpServer server = HttpServer.create(address, 64);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", Gateway::handle);
    server.start();
    System.out.println("Stand-in gateway listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  // ---------------------------------------------------------------- HTTP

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
      if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
        throw new Fail(401, "missing or wrong API key");
      }
      List<String> parts = new ArrayList<>(Arrays.asList(
          ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/", -1)));
      String id = null;
      if (parts.size() >= 3 && Set.of("v1/runs", "api/sessions", "api/jobs").contains(parts.get(0) + "/" + parts.get(1))) {
        id = parts.set(2, "*");
        if (!ID.matcher(id).matches()) throw new Fail(404, "no such id: " + id);
      }
      String route = ex.getRequestMethod() + " " + String.join("/", parts);
      if (route.equals("GET v1/runs/*/events")) {
        Run run;
        synchronized (LOCK) {
          run = found(runs, id, "run");
        }
        streamed = true;
        stream(ex, run);
        return;
      }
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      Map<String, Object> body = body(ex);
      Object answer;
      synchronized (LOCK) {
        answer = route(route, id, query, body, ex.getRequestHeaders().getFirst("Idempotency-Key"));
      }
      send(ex, route.equals("POST v1/runs") ? 202 : 200, answer);
    } catch (Fail fail) {
      send(ex, fail.status, map("error", map("message", fail.getMessage())));
    } catch (IOException gone) {
      // The client went away; nothing left to answer.
    } catch (RuntimeException error) {
      error.printStackTrace();
      send(ex, 500, map("error", map("message", "stand-in error: " + error)));
    } finally {
      synchronized (LOCK) {
        rollDay();
        requestsToday++;
        if (!streamed) latencies[latencyCount++ % latencies.length] = (System.nanoTime() - started) / 1_000_000;
      }
      ex.close();
    }
  }

  static Object route(String route, String id, Map<String, String> query, Map<String, Object> body, String key) {
    Run run = id != null && route.contains(" v1/runs/") ? found(runs, id, "run") : null;
    Map<String, Object> session = id != null && route.contains(" api/sessions/") ? found(sessions, id, "session") : null;
    Map<String, Object> job = id != null && route.contains(" api/jobs/") ? found(jobs, id, "job") : null;
    switch (route) {
      case "GET health": return map("status", "ok", "version", catalog.get("version"));
      case "GET health/detailed": return detailedHealth();
      case "GET v1/models": return models();
      case "GET v1/hosts": return hosts();
      case "GET api/model/options": return modelOptions();
      case "GET v1/skills":
      case "GET v1/plugins":
      case "GET v1/toolsets":
      case "GET v1/connectors": return map("object", "list", "data", copy(catalog.get(route.substring(7))));
      case "POST v1/runs": return startRun(body, key);
      case "GET v1/runs/*": return runStatus(run);
      case "POST v1/runs/*/approval": return approve(run, body);
      case "POST v1/runs/*/stop": return stop(run);
      case "POST v1/runs/*/steer": return steer(run, body);
      case "GET api/sessions": return listSessions(query);
      case "POST api/sessions": return map("session", copy(newSession(null, str(body, "source", "api_server"),
          str(body, "title", null), str(body, "model", null), str(body, "provider", null))));
      case "PATCH api/sessions/*": return map("session", copy(patchSession(session, body)));
      case "POST api/sessions/*/fork": return map("session", copy(fork(session)));
      case "DELETE api/sessions/*":
        sessions.remove(id);
        transcripts.remove(id);
        locks.remove(id);
        return map("ok", true, "deleted", id);
      case "GET api/sessions/*/messages": {
        List<Map<String, Object>> rows = transcripts.get(id);
        int limit = intParam(query, "limit", rows.size(), 0);
        return map("session_id", id, "data", copy(rows.subList(Math.max(0, rows.size() - limit), rows.size())));
      }
      case "GET api/jobs": return map("jobs", jobs.values().stream().filter(each -> "true".equals(query.get("include_disabled"))
          || Boolean.TRUE.equals(each.get("enabled"))).map(Gateway::view).collect(Collectors.toList()));
      case "POST api/jobs": return map("job", view(createJob(body)));
      case "PATCH api/jobs/*": return map("job", view(patchJob(job, body)));
      case "POST api/jobs/*/pause": return map("job", view(setEnabled(job, false)));
      case "POST api/jobs/*/resume": return map("job", view(setEnabled(job, true)));
      case "POST api/jobs/*/run": return map("job", view(runJob(job)));
      case "DELETE api/jobs/*":
        jobs.remove(id);
        return map("ok", true, "deleted", id);
      default: throw new Fail(404, "no route for " + route.replace("*", String.valueOf(id)));
    }
  }

  static Map<String, Object> body(HttpExchange ex) throws IOException {
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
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
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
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
    final double createdAt = now();
    final List<Map<String, Object>> events = new ArrayList<>();
    final List<Map<String, Object>> rows = new ArrayList<>();
    final List<String> steers = new ArrayList<>();
    final StringBuilder sent = new StringBuilder();
    String sessionId, text, model, provider, output, error, requestId, choice;
    String status = "running";
    int images;
    boolean stop;

    boolean done() {
      return !status.equals("running");
    }
  }

  // Thrown by pause() once the app asked the run to stop.
  static final class Stopped extends Exception {}

  static Object startRun(Map<String, Object> body, String key) {
    if (key != null && idempotency.containsKey(key)) {
      Run run = runs.get(idempotency.get(key));
      return map("run_id", run.id, "status", run.status);
    }
    String sessionId = str(body, "session_id", null);
    if (sessionId == null || !ID.matcher(sessionId).matches()) throw new Fail(400, "session_id is required");
    Object input = body.get("input");
    StringBuilder text = new StringBuilder();
    int images = 0;
    Object stored = input;
    if (input instanceof List && !((List<?>) input).isEmpty()) {
      Object last = ((List<?>) input).get(((List<?>) input).size() - 1);
      if (!(last instanceof Map) || !"user".equals(obj(last).get("role"))) {
        throw new Fail(400, "the last input message must have the role user");
      }
      Object content = obj(last).get("content");
      List<Object> parts = new ArrayList<>();
      for (Object raw : content instanceof List ? (List<?>) content : List.of(map("type", "text", "text", content))) {
        Map<String, Object> part = raw instanceof Map ? obj(raw) : Map.of();
        if ("text".equals(part.get("type")) && part.get("text") instanceof String) {
          text.append(text.length() > 0 ? "\n" : "").append(part.get("text"));
          parts.add(map("type", "text", "text", part.get("text")));
        } else if ("image_url".equals(part.get("type"))) {
          images++;
          parts.add(map("type", "image_url", "image_url", map("url", "(image not kept by the stand-in)")));
        } else {
          throw new Fail(400, "message content must be a string or a list of text and image_url parts");
        }
      }
      stored = parts;
    } else if (input instanceof String) {
      text.append(input);
    } else {
      throw new Fail(400, "input must be a string or a non-empty list of messages");
    }
    if (text.toString().isBlank() && images == 0) throw new Fail(400, "input is empty");
    Map<String, Object> session = sessions.get(sessionId);
    if (session == null) session = newSession(sessionId, "api_server", null, null, null);
    for (Run other : runs.values()) {
      if (other.sessionId.equals(sessionId) && !other.done()) {
        throw new Fail(409, "session " + sessionId + " already has an active run " + other.id);
      }
    }
    String[] lock = locks.getOrDefault(sessionId, new String[2]);
    String model = str(body, "model", lock[0]);
    String provider = str(body, "provider", lock[1]);
    Run run = new Run();
    run.sessionId = sessionId;
    run.text = text.toString().trim();
    run.images = images;
    run.model = model == null ? defaultModel() : model;
    run.provider = provider == null ? providerOf(run.model) : provider;
    runs.put(run.id, run);
    if (key != null) idempotency.put(key, run.id);
    totalRuns++;
    runsToday++;
    session.put("model", run.model);
    session.put("provider", run.provider);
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
    String choice = str(body, "choice", null);
    if (!"once".equals(choice) && !"deny".equals(choice)) throw new Fail(400, "choice must be once or deny");
    String requestId = str(body, "request_id", run.requestId);
    if (!requestId.equals(run.requestId)) throw new Fail(409, "request " + requestId + " is not the waiting one");
    run.choice = choice;
    LOCK.notifyAll();
    return map("run_id", run.id, "request_id", requestId, "choice", choice);
  }

  static Object stop(Run run) {
    run.stop = !run.done();
    LOCK.notifyAll();
    return map("run_id", run.id, "status", run.done() ? run.status : "stopping");
  }

  static Object steer(Run run, Map<String, Object> body) {
    String text = str(body, "text", "").trim();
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
      } catch (Stopped stopped) {
        if (run.sent.length() > 0) run.rows.add(row("assistant", run.sent.toString()));
        finish(run, "cancelled", null, null);
      } catch (InterruptedException | RuntimeException error) {
        error.printStackTrace();
        if (!run.done()) finish(run, "failed", null, "stand-in error: " + error);
      }
    }
  }

  // Runs with LOCK held; every pause waits on LOCK, which lets the handlers in meanwhile.
  static void reply(Run run) throws InterruptedException, Stopped {
    if (!served(run.provider)) {
      run.rows.add(row("assistant", credentialError(run.provider), "display_kind", "failed_turn"));
      finish(run, "failed", null, credentialError(run.provider));
      return;
    }
    pause(run, 80);
    int words = words(run.text);
    String reasoning = "The message has " + plural(words, "word") + " and " + plural(run.images, "image") + ".";
    emit(run, "reasoning.available", "text", reasoning);
    String command = run.text.startsWith("run:") ? run.text.substring(4).trim() : "";
    String answer = command.isEmpty() ? echo(run, words) : command(run, command);
    List<String> pieces = pieces(answer);
    for (int index = 0; ; index++) {
      pause(run, 50 + RANDOM.nextInt(51));
      while (!run.steers.isEmpty()) pieces.add("\n\nSteered: " + run.steers.remove(0));
      if (index >= pieces.size()) break;
      emit(run, "message.delta", "delta", pieces.get(index));
      run.sent.append(pieces.get(index));
    }
    run.rows.add(row("assistant", run.sent.toString(), "reasoning_content", reasoning));
    finish(run, "completed", run.sent.toString(), null);
  }

  // Asks for approval, then "runs" the command: it is recorded, never executed.
  static String command(Run run, String command) throws InterruptedException, Stopped {
    run.requestId = "req_" + hex(8);
    emit(run, "approval.request", "request_id", run.requestId, "command", command,
        "description", "Run a shell command on " + host, "choices", List.of("once", "deny"));
    while (run.choice == null && !run.stop) LOCK.wait();
    String requestId = run.requestId;
    run.requestId = null;
    pause(run, 0);
    emit(run, "approval.responded", "request_id", requestId, "choice", run.choice);
    if (run.choice.equals("deny")) return "You chose deny, so `" + command + "` did not run.";
    String callId = "call_" + hex(8);
    emit(run, "tool.started", "tool", "terminal", "preview", command);
    long started = System.nanoTime();
    pause(run, 300);
    double duration = Math.round((System.nanoTime() - started) / 1e6) / 1000.0;
    emit(run, "tool.completed", "tool", "terminal", "error", false, "duration", duration, "preview", command);
    Map<String, Object> call = map("id", callId, "type", "function",
        "function", map("name", "terminal", "arguments", Json.write(map("command", command))));
    run.rows.add(row("assistant", "", "tool_calls", List.of(call)));
    run.rows.add(row("tool", "Recorded `" + command + "`; the stand-in executes nothing.",
        "tool_name", "terminal", "tool_call_id", callId));
    return "Approved once: `" + command + "` went to the terminal tool on " + host
        + ". This stand-in gateway only records commands, so nothing ran.";
  }

  static String echo(Run run, int words) {
    String text = cap(run.text, 400);
    StringBuilder out = new StringBuilder(text.isEmpty() ? "You sent no text." : "You said: " + text);
    out.append("\n\nThat is ").append(plural(words, "word"));
    out.append(run.images == 0 ? "" : " and " + plural(run.images, "image")).append('.');
    return out.append(" (").append(run.provider).append(" · ").append(run.model).append(", stand-in)").toString();
  }

  // About five pieces, split after whitespace so they join back to the text.
  static List<String> pieces(String text) {
    List<String> tokens = Arrays.asList(text.split("(?<=\\s)"));
    int size = Math.max(1, (tokens.size() + 4) / 5);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < tokens.size(); i += size) {
      out.add(String.join("", tokens.subList(i, Math.min(tokens.size(), i + size))));
    }
    return out;
  }

  static void pause(Run run, long ms) throws InterruptedException, Stopped {
    long deadline = System.currentTimeMillis() + ms;
    while (!run.stop && System.currentTimeMillis() < deadline) {
      LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
    }
    if (run.stop) throw new Stopped();
  }

  static void emit(Run run, String name, Object... fields) {
    Map<String, Object> event = map("event", name, "seq", run.events.size() + 1L, "run_id", run.id, "timestamp", now());
    for (int i = 0; i < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
    run.events.add(event);
    LOCK.notifyAll();
  }

  static void finish(Run run, String status, String output, String error) {
    run.status = status;
    run.output = output;
    run.error = error;
    run.requestId = null;
    Map<String, Object> session = sessions.get(run.sessionId);
    if (session != null) addRows(session, run.rows);
    tokensToday += (run.text.length() + run.sent.length()) / 4 + run.images * 85L;
    if (status.equals("completed")) emit(run, "run.completed", "output", output);
    else if (status.equals("failed")) emit(run, "run.failed", "error", error);
    else emit(run, "run.cancelled");
  }

  // Sends the frames after Last-Event-ID, then new ones as they come, until the terminal event.
  static void stream(HttpExchange ex, Run run) throws IOException {
    String last = String.valueOf(ex.getRequestHeaders().getFirst("Last-Event-ID")).trim();
    int after = last.matches("\\d{1,9}") ? Integer.parseInt(last) : 0;
    ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    ex.getResponseHeaders().set("Cache-Control", "no-cache");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
    out.flush();
    for (boolean done = false; !done; ) {
      List<Map<String, Object>> batch = new ArrayList<>();
      synchronized (LOCK) {
        long deadline = System.currentTimeMillis() + KEEP_ALIVE_MS;
        try {
          while (run.events.size() <= after && !run.done() && System.currentTimeMillis() < deadline) {
            LOCK.wait(Math.max(1, deadline - System.currentTimeMillis()));
          }
        } catch (InterruptedException error) {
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
    }
  }

  // ---------------------------------------------------------------- sessions

  static Map<String, Object> newSession(String id, String source, String title, String model, String provider) {
    if (id == null) id = "s_" + hex(12);
    Map<String, Object> session = map("id", id, "title", title, "preview", null, "model", model,
        "provider", provider, "source", source, "started_at", now(), "last_active", now(),
        "message_count", 0L, "pinned", false, "archived", false);
    sessions.put(id, session);
    transcripts.put(id, new ArrayList<>());
    return session;
  }

  static Object listSessions(Map<String, String> query) {
    int limit = intParam(query, "limit", 50, 1);
    int offset = intParam(query, "offset", 0, 0);
    List<Map<String, Object>> all = sessions.values().stream().filter(session -> query.get("source") == null
        || query.get("source").equals(session.get("source"))).collect(Collectors.toList());
    all.sort((a, b) -> Double.compare((Double) b.get("last_active"), (Double) a.get("last_active")));
    List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
    return map("data", copy(page), "has_more", offset + limit < all.size(), "total", (long) all.size());
  }

  static Map<String, Object> patchSession(Map<String, Object> session, Map<String, Object> body) {
    if (!body.containsKey("title") && !body.containsKey("model") && !body.containsKey("provider")) {
      throw new Fail(400, "no valid fields to update");
    }
    for (String key : List.of("title", "model", "provider")) {
      String value = body.containsKey(key) ? str(body, key, "").trim() : null;
      if (value != null) session.put(key, value.isEmpty() ? null : value);
    }
    // A model lock without a provider takes the provider serving that model; runs use the lock.
    if (body.containsKey("model") && !body.containsKey("provider") && session.get("model") != null) {
      session.put("provider", providerOf((String) session.get("model")));
    }
    if (body.containsKey("model")) locks.put((String) session.get("id"), new String[] {(String) session.get("model"), (String) session.get("provider")});
    if (session.get("model") == null) locks.remove(session.get("id"));
    return session;
  }

  static Map<String, Object> fork(Map<String, Object> original) {
    Object title = original.get("title") != null ? original.get("title") : original.get("preview");
    Map<String, Object> session = newSession(null, (String) original.get("source"), title == null ? null
        : title + " (fork)", (String) original.get("model"), (String) original.get("provider"));
    session.put("parent_session_id", original.get("id"));
    if (locks.containsKey(original.get("id"))) locks.put((String) session.get("id"), locks.get(original.get("id")));
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rows = (List<Map<String, Object>>) copy(transcripts.get(original.get("id")));
    transcripts.put((String) session.get("id"), rows);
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

  // Appends rows; title (if still unset), preview, message_count and last_active follow.
  static void addRows(Map<String, Object> session, List<Map<String, Object>> rows) {
    List<Map<String, Object>> transcript = transcripts.get(session.get("id"));
    for (Map<String, Object> row : rows) {
      transcript.add(row);
      String text = textOf(row.get("content")).trim().replaceAll("\\s+", " ");
      if (text.isEmpty() || row.get("role").equals("tool")) continue;
      messagesToday++;
      session.put("preview", cap(text, 80));
      if (session.get("title") == null && row.get("role").equals("user")) session.put("title", cap(text, 48));
    }
    session.put("message_count", (long) transcript.size());
    session.put("last_active", now());
  }

  static String textOf(Object content) {
    if (content instanceof String) return (String) content;
    StringBuilder out = new StringBuilder();
    for (Object part : content instanceof List ? (List<?>) content : List.of()) {
      Object text = part instanceof Map ? obj(part).get("text") : null;
      if (text instanceof String) out.append(out.length() > 0 ? "\n" : "").append(text);
    }
    return out.toString();
  }

  // ---------------------------------------------------------------- jobs

  static Map<String, Object> createJob(Map<String, Object> body) {
    String prompt = str(body, "prompt", "").trim();
    if (prompt.isEmpty()) throw new Fail(400, "prompt is required");
    if (body.get("schedule") == null) throw new Fail(400, "schedule is required");
    Map<String, Object> job = map("id", hex(12), "name", cap(prompt, 50), "prompt", prompt, "schedule", null,
        "enabled", true, "model", null, "provider", null, "next_run_at", null, "last_run_at", null,
        "last_status", null, "last_error", null, "runs", 0L);
    applyJobFields(job, body);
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
          if (!(value instanceof String) || ((String) value).isBlank()) throw new Fail(400, key + " must be non-empty text");
          job.put(key, ((String) value).trim());
          break;
        case "model":
        case "provider":
          if (value != null && !(value instanceof String)) throw new Fail(400, key + " must be a string or null");
          job.put(key, value == null || ((String) value).isBlank() ? null : ((String) value).trim());
          break;
        case "schedule":
          String cron = value instanceof String ? ((String) value).trim() : "";
          if (cron.split("\\s+").length != 5 || cronFields(cron) == null) {
            throw new Fail(400, "schedule must be a five-field cron expression such as \"0 9 * * 1-5\"");
          }
          job.put("schedule", cron);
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
    return job;
  }

  // Runs the job now: a cron session named after it, or blocked_config when its provider is not served.
  static Map<String, Object> runJob(Map<String, Object> job) {
    String model = job.get("model") != null ? (String) job.get("model") : defaultModel();
    String provider = job.get("provider") != null ? (String) job.get("provider") : providerOf(model);
    job.put("last_run_at", iso(ZonedDateTime.now()));
    if (!served(provider)) {
      job.put("last_status", "blocked_config");
      job.put("last_error", credentialError(provider));
      return job;
    }
    String prompt = (String) job.get("prompt");
    long count = (Long) job.get("runs") + 1;
    Map<String, Object> session = newSession(null, "cron", (String) job.get("name"), model, provider);
    String answer = "Ran \"" + job.get("name") + "\" (" + plural(words(prompt), "word") + " of prompt).\n\n"
        + "- Asked: " + cap(prompt.replaceAll("\\s+", " "), 300) + "\n"
        + "- Model: " + session.get("provider") + " · " + model + "\n"
        + "- Run " + count + " of this task, on " + host;
    addRows(session, List.of(row("user", prompt), row("assistant", answer)));
    tokensToday += (prompt.length() + answer.length()) / 4;
    job.put("runs", count);
    job.put("last_status", "ok");
    job.put("last_error", null);
    return job;
  }

  // A copy of the job with next_run_at worked out from now.
  static Map<String, Object> view(Map<String, Object> job) {
    Map<String, Object> out = obj(copy(job));
    out.put("next_run_at", Boolean.TRUE.equals(job.get("enabled"))
        ? nextRun((String) job.get("schedule")) : null);
    return out;
  }

  static boolean[][] cronFields(String cron) {
    String[] fields = cron.split("\\s+");
    int[][] ranges = {{0, 59}, {0, 23}, {1, 31}, {1, 12}, {0, 7}};
    boolean[][] out = new boolean[5][];
    for (int i = 0; i < 5; i++) {
      out[i] = new boolean[ranges[i][1] + 1];
      for (String part : fields[i].split(",", -1)) {
        Matcher m = CRON_PART.matcher(part);
        if (!m.matches()) return null;
        int low = m.group(2) == null ? ranges[i][0] : Integer.parseInt(m.group(2));
        int high = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(2) == null || m.group(4) != null ? ranges[i][1] : low;
        int step = m.group(4) == null ? 1 : Integer.parseInt(m.group(4));
        if (low < ranges[i][0] || high > ranges[i][1] || low > high || step < 1) return null;
        for (int v = low; v <= high; v += step) out[i][v] = true;
      }
    }
    out[4][0] |= out[4][7];
    return out;
  }

  static String nextRun(String cron) {
    boolean[][] f = cronFields(cron);
    String[] raw = cron.split("\\s+");
    ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    for (int d = 0; d < 4 * 366; d++) {
      ZonedDateTime date = now.toLocalDate().plusDays(d).atStartOfDay(now.getZone());
      boolean dom = f[2][date.getDayOfMonth()];
      boolean dow = f[4][date.getDayOfWeek().getValue() % 7];
      boolean dayHit = raw[2].equals("*") || raw[4].equals("*") ? dom && dow : dom || dow;
      if (!f[3][date.getMonthValue()] || !dayHit) continue;
      for (int h = 0; h < 24; h++) {
        for (int m = 0; m < 60; m++) {
          if (f[1][h] && f[0][m] && date.withHour(h).withMinute(m).isAfter(now)) return iso(date.withHour(h).withMinute(m));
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

  // The first provider in catalog.json is the current one; its first model is the default.
  static String defaultModel() {
    return modelIds(obj(((List<?>) catalog.get("providers")).get(0))).get(0);
  }

  static String providerOf(String model) {
    for (Object raw : (List<?>) catalog.get("providers")) {
      if (modelIds(obj(raw)).contains(model)) return (String) obj(raw).get("slug");
    }
    return providerOf(defaultModel());
  }

  static Object models() {
    List<Object> data = new ArrayList<>();
    for (Object raw : (List<?>) catalog.get("providers")) {
      String slug = (String) obj(raw).get("slug");
      for (String id : served(slug) ? modelIds(obj(raw)) : List.<String>of()) {
        data.add(map("id", id, "object", "model", "owned_by", slug));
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
          "is_current", providers.isEmpty(), "models", copy(entry.get("models"))));
    }
    return map("providers", providers, "current_model", defaultModel());
  }

  static Object detailedHealth() {
    long active = runs.values().stream().filter(run -> !run.done()).count();
    long[] memory = memory();
    File disk = Path.of("").toAbsolutePath().toFile();
    double diskUsed = 100.0 * (disk.getTotalSpace() - disk.getUsableSpace()) / Math.max(1, disk.getTotalSpace());
    double memoryUsed = 100.0 * (memory[0] - memory[1]) / Math.max(1, memory[0]);
    boolean blocked = jobs.values().stream().anyMatch(job -> "blocked_config".equals(job.get("last_status")));
    Map<String, Object> checks = map(
        "api_server", map("status", "ok", "active_api_runs", active),
        "disk", map("status", diskUsed < 95 ? "ok" : "degraded", "used_percent", round(diskUsed)),
        "memory", map("status", memoryUsed < 95 ? "ok" : "degraded", "used_percent", round(memoryUsed)),
        "platforms", map("status", "ok", "connected_platforms", 1L, "platforms", 1L),
        "cron", map("status", blocked ? "warn" : "ok", "jobs", (long) jobs.size()));
    String status = checks.values().stream().anyMatch(check -> "degraded".equals(obj(check).get("status"))) ? "degraded" : "ok";
    long[] sorted = Arrays.copyOf(latencies, Math.min(latencyCount, latencies.length));
    Arrays.sort(sorted);
    return map("status", status, "version", catalog.get("version"), "gateway_state", "running",
        "updated_at", iso(ZonedDateTime.now()), "uptime_seconds", (System.currentTimeMillis() - STARTED) / 1000,
        "readiness", map("status", status, "checks", checks),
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
        "disk_free_bytes", Path.of("").toAbsolutePath().toFile().getUsableSpace())));
  }

  // {total, available} bytes from /proc/meminfo, else as the JVM sees them.
  static long[] memory() {
    long[] out = {0, 0};
    try {
      for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
        String[] parts = line.split("\\s+");
        if (parts[0].equals("MemTotal:")) out[0] = Long.parseLong(parts[1]) * 1024;
        if (parts[0].equals("MemAvailable:")) out[1] = Long.parseLong(parts[1]) * 1024;
      }
    } catch (IOException | RuntimeException absent) {
      // Not Linux: the JVM's numbers below.
    }
    Runtime runtime = Runtime.getRuntime();
    return out[0] > 0 ? out
        : new long[] {runtime.maxMemory(), runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()};
  }

  static void rollDay() {
    if (LocalDate.now().equals(day)) return;
    day = LocalDate.now();
    requestsToday = messagesToday = tokensToday = runsToday = 0;
  }

  // ---------------------------------------------------------------- small helpers

  static <T> T found(Map<String, T> all, String id, String kind) {
    T value = all.get(id);
    if (value == null) throw new Fail(404, "no such " + kind + ": " + id);
    return value;
  }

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

  static String str(Map<String, Object> body, String key, String fallback) {
    Object value = body.get(key);
    if (value != null && !(value instanceof String)) throw new Fail(400, key + " must be a string");
    return value == null ? fallback : (String) value;
  }

  static int intParam(Map<String, String> query, String key, int fallback, int min) {
    String value = query.get(key);
    if (value == null) return fallback;
    if (value.matches("\\d{1,9}") && Integer.parseInt(value) >= min) return Integer.parseInt(value);
    throw new Fail(400, key + " must be a whole number of at least " + min);
  }

  static int words(String text) {
    return text.isBlank() ? 0 : text.trim().split("\\s+").length;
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
      if (skip('{')) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (skip('}')) return out;
        do {
          if (!skip('"')) throw error("expected a key");
          String key = string();
          expect(':');
          out.put(key, value());
        } while (skip(','));
        expect('}');
        return out;
      }
      if (skip('[')) {
        List<Object> out = new ArrayList<>();
        if (skip(']')) return out;
        do {
          out.add(value());
        } while (skip(','));
        expect(']');
        return out;
      }
      if (skip('"')) return string();
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, at)) {
          at += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      Matcher number = NUMBER.matcher(text).region(at, text.length());
      if (!number.lookingAt()) throw error("unexpected " + (at < text.length() ? "'" + text.charAt(at) + "'" : "end"));
      at = number.end();
      boolean whole = number.group(2) == null && number.group(3) == null && number.group().length() < 19;
      return whole ? (Object) Long.parseLong(number.group()) : (Object) Double.parseDouble(number.group());
    }

    // Reads the rest of a string whose opening quote was consumed.
    private String string() {
      StringBuilder out = new StringBuilder();
      while (true) {
        if (at >= text.length()) throw error("unterminated string");
        char c = text.charAt(at++);
        if (c == '"') return out.toString();
        if (c < 0x20) throw error("control character in a string");
        if (c != '\\') {
          out.append(c);
        } else if (at < text.length() && "\"\\/bfnrt".indexOf(text.charAt(at)) >= 0) {
          out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(text.charAt(at++))));
        } else if (text.startsWith("u", at) && text.length() >= at + 5 && text.substring(at + 1, at + 5).matches("[0-9a-fA-F]{4}")) {
          out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
          at += 5;
        } else {
          throw error("bad escape");
        }
      }
    }

    private void space() {
      while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++;
    }

    // Skips whitespace, then consumes c if it is next.
    private boolean skip(char c) {
      space();
      if (at >= text.length() || text.charAt(at) != c) return false;
      at++;
      return true;
    }

    private void expect(char c) {
      if (!skip(c)) throw error("expected '" + c + "'");
    }

    private IllegalArgumentException error(String message) {
      return new IllegalArgumentException(message + " at offset " + at);
    }

    static String write(Object value) {
      return write(value, new StringBuilder()).toString();
    }

    private static StringBuilder write(Object value, StringBuilder out) {
      if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer) {
        out.append(value);
      } else if (value instanceof Number) {
        double number = ((Number) value).doubleValue();
        out.append(Double.isFinite(number) ? BigDecimal.valueOf(number).toPlainString() : "null");
      } else if (value instanceof Map || value instanceof List) {
        boolean isMap = value instanceof Map;
        out.append(isMap ? '{' : '[');
        int count = 0;
        for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
          if (count++ > 0) out.append(',');
          if (isMap) write(String.valueOf(((Map.Entry<?, ?>) item).getKey()), out);
          if (isMap) out.append(':');
          write(isMap ? ((Map.Entry<?, ?>) item).getValue() : item, out);
        }
        out.append(isMap ? '}' : ']');
      } else {
        out.append('"');
        for (char c : value.toString().toCharArray()) {
          int escape = "\"\\\n\r\t".indexOf(c);
          if (escape >= 0) out.append('\\').append("\"\\nrt".charAt(escape));
          else if (c < 0x20 || c == 0x2028 || c == 0x2029) out.append(String.format("\\u%04x", (int) c));
          else out.append(c);
        }
        out.append('"');
      }
      return out;
    }
  }
}
