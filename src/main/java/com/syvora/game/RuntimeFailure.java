/*
 * Gives each startup failure a stable code, a reason category, a retry flag and an optional HTTP
 * status. It is an IOException, so it can pass through I/O code unchanged. Factory methods build
 * verification, cancellation, HTTP and network failures, while classify maps any other Throwable
 * by type and errno. Both network and classify return an existing RuntimeFailure as is.
 * withContext attaches where a failure happened, once.
 */
package com.syvora.game;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

final class RuntimeFailure extends IOException {
  /**
   * code is the specific identifier, such as HTTP_503; reason is the broader category the plugin
   * stores under error.
   */
  final String code;
  final String reason;
  /**
   * True only for the transient HTTP statuses listed in http and for network errors other than
   * TLS.
   */
  final boolean retryable;
  /**
   * Stays 0 when no HTTP response is involved; diagnostics prints it only when nonzero.
   */
  final int httpStatus;
  final String failedFile;
  final String failedResource;
  /**
   * 0 means no attempt was recorded; withContext treats any positive value as context already
   * present.
   */
  final int failedAttempt;

  RuntimeFailure(
      String code, String reason, boolean retryable, int httpStatus, Throwable cause) {
    this(code, reason, retryable, httpStatus, cause, null, null, 0);
  }

  RuntimeFailure(
      String code,
      String reason,
      boolean retryable,
      int httpStatus,
      Throwable cause,
      String failedFile,
      String failedResource,
      int failedAttempt) {
    // The code doubles as the exception message.
    super(code, cause);
    this.code = code;
    this.reason = reason;
    this.retryable = retryable;
    this.httpStatus = httpStatus;
    this.failedFile = failedFile;
    this.failedResource = failedResource;
    this.failedAttempt = failedAttempt;
  }

  /**
   * The first context wins. If any location is already set, the same object is returned, so later
   * outer callers cannot overwrite it. Otherwise a copy keeps the cause and the suppressed
   * exceptions, because the fields are final.
   */
  RuntimeFailure withContext(String file, String resource, int attempt) {
    if (failedFile != null || failedResource != null || failedAttempt > 0) return this;
    RuntimeFailure contextual =
        new RuntimeFailure(
            code, reason, retryable, httpStatus, getCause(), file, resource, attempt);
    for (Throwable suppressed : getSuppressed()) contextual.addSuppressed(suppressed);
    return contextual;
  }

  static RuntimeFailure verification(String code) {
    return new RuntimeFailure(code, "verification_error", false, 0, null);
  }

  static RuntimeFailure cancelled() {
    return new RuntimeFailure("CANCELLED", "cancelled_error", false, 0, null);
  }

  /**
   * For example, 503 gives HTTP_503, server_error and retryable, while 404 gives HTTP_404 and is
   * not retried.
   */
  static RuntimeFailure http(int status) {
    boolean retryable =
        status == 408
            || status == 429
            || status == 500
            || status == 502
            || status == 503
            || status == 504;
    return new RuntimeFailure("HTTP_" + status, "server_error", retryable, status, null);
  }

  static RuntimeFailure network(IOException error) {
    if (error instanceof RuntimeFailure) return (RuntimeFailure) error;
    // An interrupted thread means the work was cancelled, whatever the I/O error says, so this is
    // checked before the type tests.
    if (Thread.currentThread().isInterrupted()) return cancelled();
    if (error instanceof SSLException)
      return new RuntimeFailure("NETWORK_TLS", "tls_error", false, 0, error);
    // A timeout is checked before an unknown host; any other I/O error is NETWORK_IO, and all
    // three are retryable.
    String code =
        error instanceof SocketTimeoutException
            ? "NETWORK_TIMEOUT"
            : error instanceof UnknownHostException ? "NETWORK_DNS" : "NETWORK_IO";
    return new RuntimeFailure(code, "network_error", true, 0, error);
  }

  static RuntimeFailure classify(Throwable error) {
    if (error instanceof RuntimeFailure) return (RuntimeFailure) error;
    if (error instanceof InterruptedException || Thread.currentThread().isInterrupted())
      return cancelled();
    // Parsing errors, security-API errors and bad arguments all count as an invalid manifest, and
    // they are tested before the errno scan.
    if (error instanceof JSONException
        || error instanceof GeneralSecurityException
        || error instanceof IllegalArgumentException)
      return new RuntimeFailure("MANIFEST_INVALID", "verification_error", false, 0, error);
    // Walks the whole cause chain, so a wrapped ErrnoException still decides the code. The first
    // one with ENOSPC, EACCES or EROFS wins; other errno values let the search continue.
    for (Throwable current = error; current != null; current = current.getCause()) {
      if (!(current instanceof ErrnoException)) continue;
      int errno = ((ErrnoException) current).errno;
      if (errno == OsConstants.ENOSPC)
        return new RuntimeFailure("STORAGE_FULL", "storage_full_error", false, 0, error);
      if (errno == OsConstants.EACCES || errno == OsConstants.EROFS)
        return new RuntimeFailure("STORAGE_PERMISSION", "install_error", false, 0, error);
    }
    // With no decisive errno, a remaining IOException or SecurityException is a storage problem;
    // anything else is INTERNAL_ERROR.
    if (error instanceof IOException || error instanceof SecurityException)
      return new RuntimeFailure("STORAGE_IO", "install_error", false, 0, error);
    return new RuntimeFailure("INTERNAL_ERROR", "internal_error", false, 0, error);
  }
}
