/*
 * Talks to the gateway's HTTP API for the app. Most calls go through json, which resolves an
 * endpoint under the root URL and sends the request with the bearer key via exchange. It then maps
 * non-2xx statuses to GatewayException, parses the reply as a JSON object, and retries only GETs
 * with jittered backoff. exchange uses HttpURLConnection, hands PATCH to OkHttp, caps bodies at 16
 * MiB and follows only same-origin GET redirects. startRun posts a run under a wall-clock deadline
 * with an idempotency key, and streamRunEvents reads that run's server-sent events through OkHttp.
 * The sleeper, connect timeout and start deadline are mutable per instance and apply to calls made
 * after they are set.
 */
package net.dorranex.android.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class GatewayClient {
    public static final String USER_AGENT = "DorraNex-Android/1.3";
    /**
     * Default wall-clock budget for the whole retry loop in startRun, 60 seconds;
     * withStartDeadline overrides it per instance.
     */
    public static final long START_DEADLINE_MS = 60_000L;
    /**
     * Upper limit for any body read by readBounded: 16 × 1024 × 1024 = 16,777,216 bytes; one byte
     * more fails with an IOException.
     */
    public static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    /**
     * Most same-origin GET redirects exchange follows in one call; a fourth redirect response is
     * reported as REDIRECT_BLOCKED.
     */
    public static final int MAX_REDIRECTS = 3;

    /**
     * Wait hook behind every retry delay in json and every pause in startRun; an
     * InterruptedException from it becomes a cancelled GatewayException with the thread's
     * interrupt flag restored.
     */
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private Sleeper sleeper = new Sleeper() {
        @Override public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    };

    /**
     * Connect timeout for the HttpURLConnection path only; the OkHttp clients used for PATCH and
     * event streams keep OkHttp's own connect timeout.
     */
    private int connectTimeoutMs = 10 * 1000;
    private long startDeadlineMs = START_DEADLINE_MS;

    // Redirects are never auto-followed; redirect responses surface to the
    // caller as REDIRECT_BLOCKED.
    private final OkHttpClient streamHttp = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    // PATCH shares the stream client's settings with a 30-second read timeout.
    private final OkHttpClient patchHttp = streamHttp.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final GatewayUrl root;
    /**
     * Sent as a Bearer token on every request, including each followed redirect, which is why
     * exchange refuses redirects that leave the origin.
     */
    private final String apiKey;

    public GatewayClient(GatewayUrl root, String apiKey) {
        this.root = root;
        this.apiKey = apiKey;
    }

    /**
     * Replaces the wait hook on this instance and returns it for chaining.
     */
    public GatewayClient withSleeper(Sleeper sleeper) {
        this.sleeper = sleeper;
        return this;
    }

    /**
     * HttpURLConnection treats 0 as no connect timeout; only connections opened after this call
     * see the new value.
     */
    public GatewayClient withConnectTimeout(int ms) {
        this.connectTimeoutMs = ms;
        return this;
    }

    /**
     * Read at the start of each startRun; zero or a negative value makes startRun throw
     * UNREACHABLE on its first deadline check without sending the request.
     */
    public GatewayClient withStartDeadline(long ms) {
        this.startDeadlineMs = ms;
        return this;
    }

    public GatewayUrl root() {
        return root;
    }

    /**
     * Opens one connection with redirects disabled so exchange can inspect each Location itself.
     * It applies the configured connect timeout and the caller's read timeout, adds the client
     * identity and bearer key, and registers the connection with the cancel token when one is
     * given.
     */
    private HttpURLConnection open(URL url, String method, int readTimeoutMs, CancelToken cancel) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Authorization", "Bearer " + apiKey);
        if (cancel != null) {
            cancel.attach(connection);
        }
        return connection;
    }

    /**
     * Reads to the end in 8 KiB chunks and decodes the result as UTF-8; null reads as empty. The
     * size check runs before each write, so with 16,777,000 bytes buffered a further 8192-byte
     * chunk throws "response too large". The stream is closed in every case, and a failed close is
     * ignored so it cannot replace the result or the original error.
     */
    private static String readBounded(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                if (output.size() + read > MAX_BODY_BYTES) {
                    throw new IOException("response too large");
                }
                output.write(chunk, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads an error body without letting a failed read hide the status. Cancellation during the
     * read wins. Otherwise the read error is rethrown when the status is below 400, or when
     * RetryPolicy would retry a bare HTTP error with that status on attempt 0, so the caller can
     * retry. For any other status the body counts as empty and the status goes on to be reported.
     */
    private String readOptionalErrorBody(int status, InputStream stream, CancelToken cancel)
            throws IOException, GatewayException {
        if (stream == null) {
            return "";
        }
        try {
            return readBounded(stream);
        } catch (IOException error) {
            if (cancel != null && cancel.isCancelled()) {
                throw GatewayException.cancelled();
            }
            // an error status that would not be retried keeps its diagnosis even
            // when its body cannot be read.
            if (status < 400 || RetryPolicy.shouldRetry(GatewayException.http(status, ""), 0)) {
                throw error;
            }
            return "";
        }
    }

    private String readBody(int status, InputStream stream, CancelToken cancel)
            throws IOException, GatewayException {
        try {
            // Statuses from 400 up take the lenient error-body path, while others must read
            // completely.
            return status >= 400 ? readOptionalErrorBody(status, stream, cancel) : readBounded(stream);
        } catch (IOException error) {
            // the status line arrived; remember it alongside the body read failure.
            throw new BodyInterrupted(status, error);
        }
    }

    /**
     * Performs one logical request and returns status, body and Retry-After. PATCH is delegated to
     * patch, which ignores readTimeoutMs and uses its client's 30-second read timeout. Other
     * methods loop once per hop, and a non-redirect response ends the loop. A redirect is followed
     * only for GET, only while fewer than three have been followed, only with a Location header
     * and only to the same origin; anything else throws REDIRECT_BLOCKED.
     */
    private Response exchange(URL url, String method, String body, Map<String, String> headers, int readTimeoutMs,
                              CancelToken cancel)
            throws IOException, GatewayException {
        if ("PATCH".equals(method)) {
            return patch(url, body, headers, cancel);
        }
        int redirects = 0;
        for (;;) {
            // Checked before each hop, so a cancel between redirects stops the chain before
            // another connection opens.
            if (cancel != null && cancel.isCancelled()) {
                throw GatewayException.cancelled();
            }
            HttpURLConnection connection = open(url, method, readTimeoutMs, cancel);
            try {
                // Applied after open, so a caller header with the same name replaces the
                // User-Agent or Authorization value set there.
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // A non-null body is sent as JSON in fixed-length streaming mode, so the
                // connection sends a Content-Length instead of buffering the payload.
                if (body != null) {
                    byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(payload.length);
                    OutputStream output = connection.getOutputStream();
                    output.write(payload);
                    output.close();
                }

                // Sends the request and blocks until the status line arrives or a timeout fires.
                int status = connection.getResponseCode();
                if (!isRedirect(status)) {
                    // HttpURLConnection exposes error bodies only through getErrorStream, which
                    // can be null when there is no body; readOptionalErrorBody reads null as
                    // empty.
                    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String responseBody = readBody(status, stream, cancel);
                    return new Response(status, responseBody, connection.getHeaderField("Retry-After"));
                }

                // Location is read before disconnecting; clearing the reference keeps the finally
                // block from disconnecting a second time.
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                connection = null;
                // With redirects already at 3, a fourth redirect response is refused here, as is
                // any redirect of a non-GET method.
                if (!"GET".equals(method) || redirects >= MAX_REDIRECTS || location == null) {
                    throw new GatewayException(GatewayException.Kind.REDIRECT_BLOCKED, status,
                            "The assistant redirected this request. Mesh does not follow redirects for this call.");
                }
                // A relative Location resolves against the current URL before the origin
                // comparison.
                URL redirectUrl = new URL(url, location);
                if (!GatewayUrl.sameOrigin(url, redirectUrl)) {
                    throw new GatewayException(GatewayException.Kind.REDIRECT_BLOCKED, status,
                            "The gateway redirected to a different server. Your key was not sent there.");
                }
                url = redirectUrl;
                redirects++;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    // PATCH goes through OkHttp: HttpURLConnection does not accept PATCH as a
    // request method. Redirects surface to the caller as REDIRECT_BLOCKED, like
    // the native exchange path.
    private Response patch(URL url, String body, Map<String, String> headers, CancelToken cancel)
            throws IOException, GatewayException {
        // Caller headers come after the defaults and replace them when names match, because
        // Request.Builder.header replaces existing values.
        RequestBody okBody = RequestBody.create(
                body, MediaType.parse("application/json"));
        Request.Builder builder = new Request.Builder()
                .url(url)
                .patch(okBody)
                .header("User-Agent", USER_AGENT)
                .header("Authorization", "Bearer " + apiKey);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // The token is consulted only while reading the body, through readBody.
        Call call = patchHttp.newCall(builder.build());
        // try-with-resources closes the OkHttp response and releases its connection whether the
        // body was read or an exception escaped.
        try (okhttp3.Response response = call.execute()) {
            int status = response.code();
            if (isRedirect(status)) {
                throw new GatewayException(GatewayException.Kind.REDIRECT_BLOCKED, status,
                        "The assistant redirected this request. Mesh does not follow redirects for this call.");
            }
            String responseBody = response.body() == null
                    ? ""
                    : readBody(status, response.body().byteStream(), cancel);
            return new Response(status, responseBody, response.header("Retry-After"));
        }
    }

    /**
     * Lets 2xx through. A 401 becomes UNAUTHORIZED, and every other status becomes an HTTP error
     * carrying the server's message taken from the body. That includes 3xx codes that isRedirect
     * does not count, such as 304.
     */
    private void check(Response response) throws GatewayException {
        if (response.status >= 200 && response.status < 300) {
            return;
        }
        if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw GatewayException.unauthorized();
        }
        throw GatewayException.http(response.status, HermesDecode.serverErrorMessage(response.body));
    }

    /**
     * A blank body yields an empty map, so calls whose reply is ignored still succeed on an empty
     * 2xx. A body that does not parse as a JSON object is INVALID_RESPONSE.
     */
    private Map<String, Object> parseObject(Response response) throws GatewayException {
        if (response.body == null || response.body.trim().isEmpty()) {
            return new LinkedHashMap<String, Object>();
        }
        Map<String, Object> object = Json.parseObject(response.body);
        if (object == null) {
            throw GatewayException.invalidResponse();
        }
        return object;
    }

    /**
     * Turns a transport failure into a GatewayException, with cancellation taking priority over
     * whatever error the aborted connection produced. For BodyInterrupted the underlying error is
     * classified; if that gives UNREACHABLE, the status that did arrive is attached so
     * finalFailure can report it instead.
     */
    private GatewayException wrapIo(IOException error, CancelToken cancel) {
        if (cancel != null && cancel.isCancelled()) {
            return GatewayException.cancelled();
        }
        if (error instanceof BodyInterrupted) {
            BodyInterrupted interrupted = (BodyInterrupted) error;
            GatewayException classified = RetryPolicy.classify(interrupted.original);
            if (classified.kind != GatewayException.Kind.UNREACHABLE) {
                return classified;
            }
            // keep the classified message, but record the status that did arrive.
            return new GatewayException(GatewayException.Kind.UNREACHABLE, interrupted.status, classified.getMessage());
        }
        return RetryPolicy.classify(error);
    }

    private static GatewayException finalFailure(GatewayException failure) {
        // an unreachability that carries an HTTP status means the server answered:
        // report the status (or an invalid response) instead of UNREACHABLE.
        if (failure.kind == GatewayException.Kind.UNREACHABLE && failure.status > 0) {
            // For example, UNREACHABLE with status 502 becomes HTTP 502 with an empty message,
            // while status 200 becomes INVALID_RESPONSE because the success body was cut off.
            return failure.status >= 400
                    ? GatewayException.http(failure.status, "")
                    : GatewayException.invalidResponse();
        }
        return failure;
    }

    /**
     * Resolves path and query against the root and serializes body once, reusing the string on
     * every attempt. Each attempt runs exchange, check and parseObject. Only GET is retried, when
     * RetryPolicy.shouldRetry accepts the zero-based attempt number, and every other method fails
     * after one try. The final error passes through finalFailure. timeoutMs is a per-attempt read
     * timeout, not a total budget.
     */
    Map<String, Object> json(String method, String path, Map<String, String> query, Object body, int timeoutMs,
                             CancelToken cancel) throws GatewayException {
        URL url;
        try {
            url = root.endpoint(path, query);
        } catch (GatewayUrl.InvalidUrlException e) {
            throw new GatewayException(GatewayException.Kind.INVALID_URL, e.getMessage());
        }
        String payload = body == null ? null : Json.write(body);

        for (int attempt = 0;; attempt++) {
            GatewayException failure;
            try {
                Response response = exchange(url, method, payload, null, timeoutMs, cancel);
                check(response);
                return parseObject(response);
            } catch (GatewayException error) {
                failure = error;
            } catch (IOException error) {
                failure = wrapIo(error, cancel);
            }

            if (!"GET".equals(method) || !RetryPolicy.shouldRetry(failure, attempt)) {
                throw finalFailure(failure);
            }
            // The jitter factor is uniform in [0, 0.25), and RetryPolicy's delay in seconds is
            // scaled to milliseconds and truncated, so 1.5 seconds gives 1500 ms.
            long millis = (long) (RetryPolicy.delaySeconds(attempt, Math.random() * 0.25) * 1000);
            try {
                sleeper.sleep(millis);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw GatewayException.cancelled();
            }
        }
    }

    /**
     * Filled in by status() instead of throwing: failure holds the kind of the models probe's
     * error and error its message, both null on success.
     */
    public static final class Status {
        public boolean reachable;
        public boolean authorized;
        public String error;
        public GatewayException.Kind failure;
        public String model;
        public String version;
    }

    /**
     * Probes in two steps. The health endpoint is fetched directly, without retries and with a
     * 6-second read timeout. A 200 marks the gateway reachable and supplies the version, and every
     * failure there is ignored. The models list then goes through json, with an 8-second timeout
     * and GET retries, and decides authorization. An UNAUTHORIZED or HTTP error still proves the
     * server answered, so reachable is set; other kinds leave it as the health probe left it.
     */
    public Status status() {
        Status status = new Status();
        try {
            Response health = exchange(root.endpoint("health"), "GET", null, null, 6000, null);
            if (health.status == HttpURLConnection.HTTP_OK) {
                Map<String, Object> object = Json.parseObject(health.body);
                status.reachable = true;
                if (object != null) {
                    status.version = Json.str(object, "version");
                }
            }
        } catch (GatewayException | IOException ignored) {
        } catch (GatewayUrl.InvalidUrlException ignored) {
        }

        try {
            Map<String, Object> models = json("GET", "v1/models", null, null, 8000, null);
            status.reachable = true;
            String model = HermesDecode.firstModelId(models);
            if (model == null) {
                status.error = GatewayException.invalidResponse().getMessage();
                status.failure = GatewayException.Kind.INVALID_RESPONSE;
            } else {
                status.authorized = true;
                // An empty id still counts as authorized but is reported as no model.
                status.model = model.isEmpty() ? null : model;
                status.error = null;
                status.failure = null;
            }
        } catch (GatewayException error) {
            status.error = error.getMessage();
            status.failure = error.kind;
            if (error.kind == GatewayException.Kind.UNAUTHORIZED || error.kind == GatewayException.Kind.HTTP) {
                status.reachable = true;
            }
        }
        return status;
    }

    public HostRoster hosts() throws GatewayException {
        return HostRoster.parse(json("GET", "v1/hosts", null, null, 8_000, null));
    }

    public GatewayHealth health() throws GatewayException {
        return GatewayHealth.parse(json("GET", "health/detailed", null, null, 10_000, null));
    }

    public ToolsetCatalog toolsets() throws GatewayException {
        return ToolsetCatalog.parse(json("GET", "v1/toolsets", null, null, 30_000, null));
    }

    /**
     * Puts limit, then offset, then source only when given, and fails with INVALID_RESPONSE when
     * the page cannot be decoded.
     */
    public SessionPage listSessions(String source, int limit, int offset) throws GatewayException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("limit", String.valueOf(limit));
        query.put("offset", String.valueOf(offset));
        if (source != null) {
            query.put("source", source);
        }
        SessionPage page = HermesDecode.sessionPage(json("GET", "api/sessions", query, null, 30_000, null));
        if (page == null) {
            throw GatewayException.invalidResponse();
        }
        return page;
    }

    /**
     * Always tags new sessions with source api_server; as a POST it is sent once, because json
     * retries only GET.
     */
    public ChatSession createSession() throws GatewayException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("source", "api_server");
        ChatSession session = HermesDecode.unwrapSession(json("POST", "api/sessions", null, body, 30_000, null));
        if (session == null) {
            throw GatewayException.invalidResponse();
        }
        return session;
    }

    /**
     * Goes through the OkHttp PATCH path; the id must pass segment, which throws INVALID_URL
     * before any request is sent.
     */
    public ChatSession renameSession(String id, String title) throws GatewayException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("title", title);
        ChatSession session = HermesDecode.unwrapSession(
                json("PATCH", "api/sessions/" + segment(id), null, body, 30_000, null));
        if (session == null) {
            throw GatewayException.invalidResponse();
        }
        return session;
    }

    /**
     * Sends an empty JSON object, so the POST carries a body and a JSON Content-Type.
     */
    public ChatSession forkSession(String id) throws GatewayException {
        ChatSession session = HermesDecode.unwrapSession(
                json("POST", "api/sessions/" + segment(id) + "/fork", null, new LinkedHashMap<String, Object>(), 30_000, null));
        if (session == null) {
            throw GatewayException.invalidResponse();
        }
        return session;
    }

    /**
     * A blank reply decodes to an empty map and is discarded; any non-2xx status throws.
     */
    public void deleteSession(String id) throws GatewayException {
        json("DELETE", "api/sessions/" + segment(id), null, null, 30_000, null);
    }

    /**
     * One selectable provider and model pair; label is display text of the form "name · model".
     */
    public static final class ModelChoice {
        public final String provider;
        public final String model;
        public final String label;

        public ModelChoice(String provider, String model, String label) {
            this.provider = provider;
            this.model = model;
            this.label = label;
        }
    }

    /**
     * Flattens the provider list into one choice per model. Providers without a slug or a models
     * array are skipped. So are providers explicitly marked unauthenticated, unless they are also
     * marked current; a missing authenticated flag does not exclude. Models may be plain strings
     * or objects with an id. For example, slug local with no name and models ["a", {"id":"b"}]
     * gives labels "local · a" and "local · b".
     */
    public List<ModelChoice> modelCatalog() throws GatewayException {
        Map<String, Object> response = json("GET", "api/model/options", null, null, 30_000, null);
        List<Object> providers = Json.asArray(response.get("providers"));
        if (providers == null) {
            throw GatewayException.invalidResponse();
        }
        List<ModelChoice> choices = new ArrayList<ModelChoice>();
        for (Object raw : providers) {
            Map<String, Object> provider = Json.asObject(raw);
            String slug = Json.str(provider, "slug");
            if (slug == null) {
                continue;
            }
            // skip unauthenticated providers unless they are the current one.
            if (Boolean.FALSE.equals(Json.bool(provider, "authenticated"))
                    && !Boolean.TRUE.equals(Json.bool(provider, "is_current"))) {
                continue;
            }
            List<Object> models = Json.asArray(provider.get("models"));
            if (models == null) {
                continue;
            }
            for (Object rawModel : models) {
                String model = rawModel instanceof String ? (String) rawModel : Json.str(Json.asObject(rawModel), "id");
                if (model == null) {
                    continue;
                }
                String name = Json.str(provider, "name");
                if (name == null) {
                    name = slug;
                }
                choices.add(new ModelChoice(slug, model, name + " \u00b7 " + model));
            }
        }
        return choices;
    }

    public List<Map<String, Object>> skills() throws GatewayException {
        return objects(json("GET", "v1/skills", null, null, 30_000, null), "data");
    }

    public List<Map<String, Object>> connectors() throws GatewayException {
        return objects(json("GET", "v1/connectors", null, null, 30_000, null), "data");
    }

    public List<Map<String, Object>> plugins() throws GatewayException {
        return objects(json("GET", "v1/plugins", null, null, 30_000, null), "data");
    }

    /**
     * Sends include_disabled=true, and the list is read from the jobs key instead of data.
     */
    public List<Map<String, Object>> jobs() throws GatewayException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("include_disabled", "true");
        return objects(json("GET", "api/jobs", query, null, 30_000, null), "jobs");
    }

    /**
     * Keeps only the elements of the array under key that are JSON objects, in order. A missing or
     * non-array value is INVALID_RESPONSE, while an empty array gives an empty list.
     */
    private static List<Map<String, Object>> objects(Map<String, Object> json, String key)
            throws GatewayException {
        List<Object> raw = Json.asArray(json.get(key));
        if (raw == null) {
            throw GatewayException.invalidResponse();
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object item : raw) {
            Map<String, Object> object = Json.asObject(item);
            if (object != null) {
                out.add(object);
            }
        }
        return out;
    }

    /**
     * A null id creates the job with POST to the collection, and a non-null id updates it with
     * PATCH; either way the reply must hold a job object.
     */
    public Map<String, Object> saveJob(String id, Map<String, Object> body) throws GatewayException {
        Map<String, Object> json = json(id == null ? "POST" : "PATCH",
                id == null ? "api/jobs" : "api/jobs/" + segment(id), null, body, 30_000, null);
        Map<String, Object> job = Json.asObject(json.get("job"));
        if (job == null) {
            throw GatewayException.invalidResponse();
        }
        return job;
    }

    /**
     * Only pause, resume and run are accepted; anything else fails locally as INVALID_RESPONSE
     * before any request. The action gets a 60-second read timeout.
     */
    public Map<String, Object> jobAction(String id, String action) throws GatewayException {
        if (!"pause".equals(action) && !"resume".equals(action) && !"run".equals(action)) {
            throw GatewayException.invalidResponse();
        }
        Map<String, Object> json = json("POST", "api/jobs/" + segment(id) + "/" + action, null, new LinkedHashMap<String, Object>(), 60_000, null);
        Map<String, Object> job = Json.asObject(json.get("job"));
        if (job == null) {
            throw GatewayException.invalidResponse();
        }
        return job;
    }

    /**
     * Sends the PATCH and ignores its reply. It then refetches the full job list and returns the
     * entry whose id matches, or null when none does.
     */
    public Map<String, Object> changeJobModel(String id, String provider, String model)
            throws GatewayException {
        json("PATCH", "api/jobs/" + segment(id), null, TaskModel.patchBody(model, provider), 30_000, null);
        for (Map<String, Object> job : jobs()) {
            if (id.equals(Json.str(job, "id"))) {
                return job;
            }
        }
        return null;
    }

    public void deleteJob(String id) throws GatewayException {
        json("DELETE", "api/jobs/" + segment(id), null, null, 30_000, null);
    }

    /**
     * Messages come from the data array and are converted by the transcript decoder; a missing
     * array is INVALID_RESPONSE.
     */
    public List<ChatMessage> messages(String id) throws GatewayException {
        Map<String, Object> json = json("GET", "api/sessions/" + segment(id) + "/messages", null, null, 30_000, null);
        List<Object> raw = Json.asArray(json.get("data"));
        if (raw == null) {
            throw GatewayException.invalidResponse();
        }
        return HermesDecode.transcript(raw);
    }

    /**
     * Returns GatewayUrl.segment's result for one path part, turning its URL error into an
     * INVALID_URL GatewayException.
     */
    static String segment(String value) throws GatewayException {
        try {
            return GatewayUrl.segment(value);
        } catch (GatewayUrl.InvalidUrlException e) {
            throw new GatewayException(GatewayException.Kind.INVALID_URL, e.getMessage());
        }
    }

    /**
     * Raw outcome of one exchange; retryAfter is the unparsed header and may be null.
     */
    private static final class Response {
        final int status;
        final String body;
        final String retryAfter;

        Response(int status, String body, String retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    /**
     * 300 and 304 are not counted, so they reach check as ordinary non-2xx statuses.
     */
    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * Called before each retry wait in startRun, after a 503, after a reply with no usable run id,
     * or after a transport failure.
     */
    public interface StartListener {
        void onDraining();
    }

    /**
     * Text-only form with no provider or model override.
     */
    public String startRun(String sessionId, String text, String idempotencyKey, StartListener onDraining,
                           CancelToken cancel) throws GatewayException {
        return startRun(sessionId, text, null, null, idempotencyKey, onDraining, cancel);
    }

    /**
     * Starts a run and returns its id, retrying until the start deadline passes. The session id is
     * checked as a path segment first, so a bad id fails before any request. Every attempt posts
     * the same JSON with the same Idempotency-Key. uncertain becomes true once an attempt may have
     * reached the gateway and is never cleared; at the deadline it turns the failure into
     * START_UNCERTAIN instead of UNREACHABLE. Redirects and non-503 error statuses escape at once
     * as GatewayException.
     */
    public String startRun(String sessionId, Object input, String provider, String model,
                           String idempotencyKey, StartListener onDraining, CancelToken cancel)
            throws GatewayException {
        segment(sessionId);
        Map<String, Object> bodyMap = new LinkedHashMap<String, Object>();
        bodyMap.put("input", input);
        bodyMap.put("session_id", sessionId);
        if (model != null) {
            bodyMap.put("model", model);
        }
        if (provider != null) {
            bodyMap.put("provider", provider);
        }
        String body = Json.write(bodyMap);
        URL url;
        try {
            url = root.endpoint("v1/runs");
        } catch (GatewayUrl.InvalidUrlException e) {
            throw new GatewayException(GatewayException.Kind.INVALID_URL, e.getMessage());
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Idempotency-Key", idempotencyKey);

        long started = System.currentTimeMillis();
        long deadline = started + startDeadlineMs;
        int attempt = 0;
        boolean uncertain = false;
        while (true) {
            // Measured once per attempt; it feeds both the exit test and this attempt's read
            // timeout.
            long remaining = deadline - System.currentTimeMillis();
            if (cancel != null && cancel.isCancelled()) {
                throw GatewayException.cancelled();
            }
            if (remaining <= 0) {
                throw uncertainOrUnreachable(uncertain);
            }
            // exponential backoff: 1s, 2s, 4s, 8s, then capped at 10s
            long backoff = Math.min(10000L, (long) Math.pow(2.0, Math.min(attempt, 4)) * 1000L);

            Response response = null;
            IOException exception = null;
            try {
                // The read timeout is whatever remains of the deadline, but at least one second:
                // with 350 ms left the attempt still gets 1000 ms, so it can end after the
                // deadline.
                response = exchange(url, "POST", body, headers, (int) Math.max(1000, remaining), cancel);
            } catch (IOException error) {
                exception = error;
            }

            // A 503 means the gateway is draining. A parseable Retry-After sets the wait;
            // otherwise the backoff does, and the start stays as certain or uncertain as before.
            if (response != null && response.status == HttpURLConnection.HTTP_UNAVAILABLE) {
                if (onDraining != null) {
                    onDraining.onDraining();
                }
                double retryAfter = RetryPolicy.retryAfterSeconds(response.retryAfter);
                long delayMs = retryAfter >= 0 ? (long) (retryAfter * 1000) : backoff;
                attempt++;
                // Once the deadline has passed, check turns the 503 into an HTTP error instead of
                // another wait.
                if (deadline - System.currentTimeMillis() <= 0) {
                    check(response);
                }
                // The wait is at least 250 ms but never runs past the deadline. Retry-After 0.1
                // gives max(250, 100) = 250 ms, and with only 200 ms left it gives 200 ms; the
                // next pass then exits on the deadline.
                pause(Math.min(Math.max(250L, delayMs), Math.max(0L, deadline - System.currentTimeMillis())));
                continue;
            }

            if (response != null) {
                check(response); // 401 during startup propagates

                // A run id must also work as a path segment, since the run calls below put it in
                // their URLs.
                String runId = Json.str(Json.parseObject(response.body), "run_id");
                if (runId != null && isSegment(runId)) {
                    return runId;
                }
                // a success without a usable run id may still have started the run.
                if (onDraining != null) {
                    onDraining.onDraining();
                }
                attempt++;
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw uncertainOrUnreachable(true);
                }
                pause(Math.min(backoff, wait));
                uncertain = true;
                continue;
            }

            // a cancelled call surfaces here as an I/O failure.
            if (cancel != null && cancel.isCancelled()) {
                throw GatewayException.cancelled();
            }
            // BodyInterrupted is unwrapped so RetryPolicy judges the underlying transport error
            // rather than the wrapper.
            IOException io = exception;
            if (io instanceof BodyInterrupted) {
                io = ((BodyInterrupted) io).original;
            }
            // Only errors RetryPolicy counts as possibly delivered mark the start uncertain; once
            // set, the flag stays set.
            if (RetryPolicy.isUncertainTransport(io)) {
                uncertain = true;
            }
            if (onDraining != null) {
                onDraining.onDraining();
            }
            attempt++;
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                throw uncertainOrUnreachable(uncertain);
            }
            pause(Math.min(backoff, wait));
        }
    }

    /**
     * Reports whether GatewayUrl.segment accepts the value, swallowing its error.
     */
    private static boolean isSegment(String value) {
        try {
            GatewayUrl.segment(value);
            return true;
        } catch (GatewayUrl.InvalidUrlException e) {
            return false;
        }
    }

    private GatewayException uncertainOrUnreachable(boolean uncertain) {
        if (uncertain) {
            return new GatewayException(GatewayException.Kind.START_UNCERTAIN,
                    "The gateway may or may not have started this run. Check it, then retry with the same request or discard it.");
        }
        return GatewayException.unreachable();
    }

    /**
     * Interruption during the wait becomes cancellation, with the interrupt flag restored.
     */
    private void pause(long ms) throws GatewayException {
        try {
            sleeper.sleep(ms);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw GatewayException.cancelled();
        }
    }

    public interface EventSink {
        // return false to stop reading.
        boolean onItem(RunEventDecoder.Item item);
    }

    /**
     * Opens the run's event stream with OkHttp, sending Last-Event-ID only when lastEventId is
     * zero or more. Each decoded event goes to sink until it returns false, cancellation is seen,
     * or the stream ends. Non-2xx replies map 404 to runNotFound, 401 to unauthorized and others
     * to HTTP with the server message. Any I/O failure, including a read that stalls past the
     * 60-second read timeout, goes through wrapIo.
     */
    public void streamRunEvents(String runId, int lastEventId, CancelToken cancel, final EventSink sink)
            throws GatewayException {
        String segment = segment(runId);
        URL url;
        try {
            url = root.endpoint("v1/runs/" + segment + "/events");
        } catch (GatewayUrl.InvalidUrlException e) {
            throw new GatewayException(GatewayException.Kind.INVALID_URL, e.getMessage());
        }

        Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", USER_AGENT)
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "text/event-stream");
        if (lastEventId >= 0) {
            builder.header("Last-Event-ID", String.valueOf(lastEventId));
        }

        Call call = streamHttp.newCall(builder.build());
        // The call is registered with the token; an IOException raised after the token is
        // cancelled is reported as cancelled by wrapIo.
        if (cancel != null) {
            cancel.attach(call);
        }
        try {
            try (okhttp3.Response response = call.execute()) {
                int status = response.code();
                if (isRedirect(status)) {
                    throw new GatewayException(GatewayException.Kind.REDIRECT_BLOCKED, status,
                            "The assistant redirected the event stream. Mesh does not follow it.");
                }
                if (status < 200 || status >= 300) {
                    // The error body is read before the exception is chosen, even for 404 and 401,
                    // whose exceptions do not use it.
                    String body = response.body() == null ? "" : readOptionalErrorBody(status, response.body().byteStream(), cancel);
                    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw GatewayException.runNotFound();
                    }
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw GatewayException.unauthorized();
                    }
                    throw GatewayException.http(status, HermesDecode.serverErrorMessage(body));
                }

                if (response.body() == null) {
                    throw GatewayException.invalidResponse();
                }
                // Events the decoder maps to null are skipped without consulting sink, and reading
                // continues.
                SseParser.read(response.body().byteStream(), new SseParser.Sink() {
                    @Override public boolean onEvent(SseEvent event) {
                        if (cancel != null && cancel.isCancelled()) {
                            return false;
                        }
                        RunEventDecoder.Item item = RunEventDecoder.decode(event);
                        return item == null || sink.onItem(item);
                    }
                });
                // A cancel that stopped the parser without an error still ends as cancelled rather
                // than as a normal return.
                if (cancel != null && cancel.isCancelled()) {
                    throw GatewayException.cancelled();
                }
            }
        } catch (IOException error) {
            throw wrapIo(error, cancel);
        }
    }

    /**
     * A plain HTTP 404 is rethrown as runNotFound, the same kind streamRunEvents uses; other
     * errors pass through unchanged.
     */
    public RunStatus runStatus(String runId) throws GatewayException {
        String segment = segment(runId);
        try {
            return HermesDecode.runStatus(json("GET", "v1/runs/" + segment, null, null, 30_000, null));
        } catch (GatewayException error) {
            if (error.kind == GatewayException.Kind.HTTP && error.status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw GatewayException.runNotFound();
            }
            throw error;
        }
    }

    /**
     * choice is always put in the body, and request_id only when given.
     */
    public void respond(String runId, String requestId, String choice) throws GatewayException {
        String segment = segment(runId);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("choice", choice);
        if (requestId != null) {
            body.put("request_id", requestId);
        }
        json("POST", "v1/runs/" + segment + "/approval", null, body, 30_000, null);
    }

    public void stop(String runId) throws GatewayException {
        json("POST", "v1/runs/" + segment(runId) + "/stop", null, new LinkedHashMap<String, Object>(), 30_000, null);
    }

    public void steer(String runId, String text) throws GatewayException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("text", text);
        json("POST", "v1/runs/" + segment(runId) + "/steer", null, body, 30_000, null);
    }

    /**
     * IOException that also carries the HTTP status whose body failed to read; original is the
     * same error as the cause.
     */
    private static final class BodyInterrupted extends IOException {
        final int status;
        final IOException original;

        BodyInterrupted(int status, IOException original) {
            super(original.getMessage(), original);
            this.status = status;
            this.original = original;
        }
    }
}
