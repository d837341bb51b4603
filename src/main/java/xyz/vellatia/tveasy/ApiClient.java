/*
 * Sends JSON POST requests for device start-up, SMS and email code login, and playback reports,
 * and returns each reply's HTTP status with its parsed JSON body. Each public method builds a
 * JSONObject and hands it to post, which runs postOnce and, if canRetry allows, makes one more
 * attempt after a half-second pause. postOnce records whether the request body may already have
 * reached the server; that flag decides both whether a non-idempotent call may be retried and
 * which timeout message friendlyFailure shows. Replies with any status are returned, so callers
 * must check isSuccessful.
 */
package xyz.vellatia.tveasy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
  private static final String BASE_URL = "https://api.example";
  private static final int CONNECT_TIMEOUT_MS = 12_000;
  private static final int READ_TIMEOUT_MS = 15_000;
  private static final long PRIMARY_RETRY_DELAY_MS = 500L;

  ApiResponse start(String deviceId, String deviceToken) throws IOException {
    JSONObject body = new JSONObject();
    try {
      body.put("deviceId", deviceId);
      body.put("appVersionCode", BuildConfig.VERSION_CODE);
      body.put("appVersionName", BuildConfig.VERSION_NAME);
      body.put("catalogMode", BuildConfig.CATALOG_MODE);
    } catch (JSONException error) {
      throw new IOException("无法创建启动请求", error);
    }
    // Marked idempotent, so a failed attempt is retried even if the server may already have
    // received it.
    return post("/api/tv/start", body, deviceToken, true);
  }

  ApiResponse sendSmsCode(String phone, String deviceId) throws IOException {
    // The empty token means no Authorization header is sent, and a non-idempotent login call is
    // retried only when it never left the device.
    return post("/api/tv/sms/send-code", jsonBody("phone", phone, "deviceId", deviceId), "", false);
  }

  ApiResponse smsAuth(String phone, String code, String deviceId) throws IOException {
    return post("/api/tv/sms/auth", jsonBody("phone", phone, "code", code, "deviceId", deviceId), "", false);
  }

  ApiResponse sendEmailCode(String email, String deviceId) throws IOException {
    return post("/api/tv/email/send-code", jsonBody("email", email, "deviceId", deviceId), "", false);
  }

  ApiResponse emailAuth(String email, String code, String deviceId) throws IOException {
    return post("/api/tv/email/auth", jsonBody("email", email, "code", code, "deviceId", deviceId), "", false);
  }

  ApiResponse reportPlayback(JSONObject report, String deviceToken) throws IOException {
    try {
      // These fields are added directly to the caller's report object before it is sent.
      report.put("appVersion", BuildConfig.VERSION_NAME);
      report.put("catalogMode", BuildConfig.CATALOG_MODE);
    } catch (JSONException error) {
      throw new IOException("无法创建播放上报数据", error);
    }
    return post("/api/tv/playback-report", report, deviceToken, true);
  }

  /**
   * Expects alternating keys and values, for example ("phone", p, "deviceId", d) gives a body with
   * two fields; the loop reads index + 1, so the count must be even.
   */
  private JSONObject jsonBody(String... values) throws IOException {
    JSONObject body = new JSONObject();
    try {
      for (int index = 0; index < values.length; index += 2) {
        body.put(values[index], values[index + 1]);
      }
      return body;
    } catch (JSONException error) {
      throw new IOException("无法创建请求数据", error);
    }
  }

  /**
   * At most two attempts are made. A reply that fails JSON parsing throws a plain IOException
   * rather than a RequestFailure, so it is not retried.
   */
  private ApiResponse post(String path, JSONObject body, String deviceToken, boolean idempotent)
      throws IOException {
    try {
      return postOnce(path, body, deviceToken);
    } catch (RequestFailure failure) {
      if (!canRetry(failure, idempotent)) {
        throw friendlyFailure(failure);
      }
      waitBeforeRetry();
      try {
        return postOnce(path, body, deviceToken);
      } catch (RequestFailure retry) {
        throw friendlyFailure(retry);
      }
    }
  }

  private ApiResponse postOnce(String path, JSONObject body, String deviceToken) throws IOException {
    HttpURLConnection connection = null;
    // Becomes true once the request body may have started reaching the server.
    boolean mayHaveReachedServer = false;
    int status;
    String text;
    try {
      URL url = new URL(System.getProperty("tveasy.api.url", BASE_URL) + path);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "TVeasy-Android/" + BuildConfig.VERSION_NAME);
      if (deviceToken != null && !deviceToken.isEmpty()) {
        connection.setRequestProperty("Authorization", "Bearer " + deviceToken);
      }

      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      // Setting a fixed length sends the body with a Content-Length header instead of buffering
      // it.
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream output = connection.getOutputStream()) {
        // The flag is set once getOutputStream has returned and before any write. A failure while
        // connecting leaves it false, which is the only case where login calls are retried.
        mayHaveReachedServer = true;
        output.write(payload);
      }

      status = connection.getResponseCode();
      // Error statuses use the error stream, which may be null; readFully then yields "", and the
      // response becomes an empty object.
      text = readFully(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
    } catch (IOException error) {
      throw new RequestFailure(error, mayHaveReachedServer);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // Parsing sits outside the I/O try block, so a malformed reply is reported as a bad response
    // and not as a network failure.
    try {
      JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      return new ApiResponse(status, json);
    } catch (Exception error) {
      throw new IOException("服务响应异常，请稍后重试", error);
    }
  }

  // Non-idempotent requests are only retried if they certainly never reached the server.
  private boolean canRetry(RequestFailure failure, boolean idempotent) {
    return idempotent || !failure.requestMayHaveReachedServer;
  }

  private void waitBeforeRetry() throws IOException {
    try {
      Thread.sleep(PRIMARY_RETRY_DELAY_MS);
    } catch (InterruptedException error) {
      // Restores the interrupt flag so code further up the call stack can still see the
      // cancellation.
      Thread.currentThread().interrupt();
      throw new IOException("请求已取消，请重试", error);
    }
  }

  private IOException friendlyFailure(RequestFailure failure) {
    // A timeout before the body was sent is reported as a network problem; one after it is
    // reported as a slow server.
    Throwable cause = failure.getCause();
    if (cause instanceof SocketTimeoutException) {
      String message = failure.requestMayHaveReachedServer
          ? "服务响应超时，请稍后重试"
          : "网络连接超时，请检查网络后重试";
      return new IOException(message, cause);
    }
    if (cause instanceof UnknownHostException
        || cause instanceof ConnectException
        || cause instanceof NoRouteToHostException) {
      return new IOException("网络连接异常，请检查网络后重试", cause);
    }
    return new IOException("服务暂时不可用，请稍后重试", cause);
  }

  private String readFully(InputStream stream) throws IOException {
    if (stream == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader =
             new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      // readLine drops line breaks, so a multi-line reply is joined into one string; this is
      // harmless for JSON, because raw newlines inside JSON are only whitespace.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }
    return builder.toString();
  }

  /**
   * Wraps the low-level I/O error, which friendlyFailure later reads as the cause, together with
   * the flag that canRetry checks.
   */
  private static final class RequestFailure extends IOException {
    final boolean requestMayHaveReachedServer;

    RequestFailure(IOException cause, boolean requestMayHaveReachedServer) {
      super(cause);
      this.requestMayHaveReachedServer = requestMayHaveReachedServer;
    }
  }

  static final class ApiResponse {
    final int code;
    final JSONObject body;

    ApiResponse(int code, JSONObject body) {
      this.code = code;
      this.body = body;
    }

    boolean isSuccessful() {
      return code >= 200 && code < 300;
    }

    /**
     * Falls back to a generic message when the body has no error field, including the empty body
     * built from a missing stream.
     */
    String errorMessage() {
      return body.optString("error", "服务暂时不可用");
    }
  }
}
