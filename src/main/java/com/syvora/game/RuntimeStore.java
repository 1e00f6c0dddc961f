/*
 * Keeps versioned game runtimes under the app's files/runtime folder: a state.json record, an
 * objects folder of verified files named by SHA-256, and one slots/<version> folder per installed
 * runtime. prepare takes the game.lock file lock and applies the outcome of the previous trial
 * start. It then fetches the environment descriptor and the signed client manifest and verifies
 * them. Missing files are downloaded in parallel into objects, using delta, zstd or raw transports
 * with resumable ranges across several origins, and are then copied into the slot; if the update
 * fails, prepare falls back to the confirmed "good" slot. The candidate origin lists and
 * preferredOrigin are shared across worker threads, and the volatile stage, resource,
 * requestAttempt, targetVersion and targetFile fields feed diagnostics.
 */
package com.syvora.game;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads, verifies, recovers, and activates immutable runtime slots.
 * A failed staged segment can only damage the slot under construction.
 */
final class RuntimeStore {
    /**
     * Phases reported are "check", "verify", "download" and "install"; done and total are both 0
     * when there is nothing to count yet.
     */
    interface Progress { void report(String phase, long done, long total); }

    private static final String TAG = "RuntimeStore";
    /**
     * Attempts per host when only one candidate origin exists; it is also the denominator shown in
     * diagnostics and the attempt number attached to hash-mismatch failures.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Upper bound on the download pool; install uses min(4, number of missing objects) threads.
     */
    private static final int DOWNLOAD_WORKERS = 4;
    /**
     * recover counts unconfirmed starts of the same candidate; when the count reaches 2, the
     * version is stored under "bad" and prepare refuses it as a target.
     */
    private static final int MAX_STARTUP_FAILURES_BEFORE_BLOCK = 2;
    /**
     * 128 MiB, that is 134,217,728 bytes; findVerifiedBase ignores larger base candidates.
     */
    private static final long MAX_DELTA_BASE_BYTES = 128L * 1024 * 1024;

    static {
        // A load failure is only logged; the native call then raises UnsatisfiedLinkError, which
        // tryDecompressZstd turns into false so that the raw transport is tried instead.
        try {
            System.loadLibrary("zstd_bridge");
        } catch (UnsatisfiedLinkError exception) {
            Log.w(TAG, "Native Zstd bridge not loaded", exception);
        }
    }

    /**
     * Returns false when the bridge is missing; an empty base path is passed for plain zstd, and a
     * base file is passed only for delta decoding. expectedDecodedSize is the final size of the
     * entry.
     */
    private static boolean tryDecompressZstd(File compressedFile, File baseFile, File decodedFile,
                                             long expectedDecodedSize) {
        try {
            return nativeDecompressZstd(
                    compressedFile.getAbsolutePath(),
                    baseFile != null ? baseFile.getAbsolutePath() : "",
                    decodedFile.getAbsolutePath(),
                    expectedDecodedSize);
        } catch (UnsatisfiedLinkError exception) {
            Log.w(TAG, "Native Zstd bridge unavailable; falling back to raw transport", exception);
            return false;
        }
    }

    /**
     * Application context, so that asset reads do not hold on to the caller's context.
     */
    private final Context context;
    private final File root;
    private final AtomicFile stateFile;
    /**
     * Parsed runtime-shell.json from the APK assets; it supplies environment, shell_id, public_key
     * and the origin list.
     */
    private final JSONObject config;
    private final String environment;
    private final String origin;
    /**
     * The bundled primary origin first, then up to 15 distinct normalized fallbacks.
     */
    private final List<String> configuredOrigins;
    /**
     * Copy-on-write because download workers iterate it while verify may append signed origins;
     * the list grows but is never shrunk.
     */
    private final CopyOnWriteArrayList<String> trustedOrigins = new CopyOnWriteArrayList<>();
    /**
     * Origin of the last request that completed, "" when none; fetchPath, orderedCandidateUrls and
     * installerUrl put it first.
     */
    private final AtomicReference<String> preferredOrigin = new AtomicReference<>("");
    /**
     * Set by prepare; fetchPath reports through it.
     */
    private Progress progress;
    /**
     * Diagnostic fields written by whichever thread is working, so diagnostics shows the latest
     * writer's values.
     */
    private volatile String stage = "initialize";
    private volatile String resource = "";
    private volatile int requestAttempt;
    private volatile String targetVersion = "";
    private volatile String targetFile = "";

    /**
     * Reads at most 64 KiB of config and requires schema_version 1 and a usable asset_base_url;
     * the state file is only located here, not read.
     */
    RuntimeStore(Context context) throws Exception {
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "runtime");
        mkdir(root);
        try (InputStream input = context.getAssets().open("runtime-shell.json")) {
            config = new JSONObject(new String(read(input, 64 * 1024), "UTF-8"));
        }
        environment = config.getString("environment");
        origin = normalizeHttpsOrigin(config.getString("asset_base_url"));
        // A null origin means normalizeHttpsOrigin rejected asset_base_url; a missing
        // schema_version key throws from getInt instead.
        if (origin == null || config.getInt("schema_version") != 1)
            throw RuntimeFailure.verification("SHELL_CONFIG_INVALID");
        List<String> origins = new ArrayList<>();
        origins.add(origin);
        JSONArray fallbacks = config.optJSONArray("asset_fallback_urls");
        if (fallbacks != null) {
            // Stops once 16 origins are collected; invalid or duplicate fallbacks are skipped and
            // do not count toward the cap.
            for (int index = 0; index < fallbacks.length() && origins.size() < 16; index++) {
                String fallbackOrigin = normalizeHttpsOrigin(fallbacks.optString(index, ""));
                if (fallbackOrigin != null && !origins.contains(fallbackOrigin))
                    origins.add(fallbackOrigin);
            }
        }
        configuredOrigins = Collections.unmodifiableList(origins);
        trustedOrigins.addAll(configuredOrigins);
        stateFile = new AtomicFile(new File(root, "state.json"));
    }

    String diagnostics() {
        return diagnostics(null);
    }

    /**
     * Context recorded on the failure wins; otherwise the current volatile values are used, and an
     * attempt of 0 or less counts as unset. free_bytes is the usable space under root at the time
     * of the call.
     */
    String diagnostics(RuntimeFailure failure) {
        String failedFile = failure == null || failure.failedFile == null
                ? targetFile : failure.failedFile;
        String failedResource = failure == null || failure.failedResource == null
                ? resource : failure.failedResource;
        int failedAttempt = failure == null || failure.failedAttempt <= 0
                ? requestAttempt : failure.failedAttempt;
        return "environment=" + environment + "\n"
                + "shell=" + config.optString("shell_id") + "\n"
                + "target=" + targetVersion + "\n"
                + "stage=" + stage + "\n"
                + "file=" + failedFile + "\n"
                + "resource=" + failedResource + "\n"
                + "attempt=" + failedAttempt + "/" + MAX_ATTEMPTS + "\n"
                + "free_bytes=" + root.getUsableSpace();
    }

    /**
     * Under the game lock, keeps only the slots named by "good" and "previous", deletes the whole
     * objects cache and every other slot, and clears the bad markers, the pending trial and the
     * remembered origin.
     */
    void repair() throws Exception {
        stage = "repair";
        // A null lock after the wait means another holder kept game.lock; try-with-resources
        // releases the lock and the file when the block exits.
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "game.lock"), "rw");
             FileLock lock = awaitGameExit(lockFile)) {
            if (lock == null) throw new GameAlreadyRunning();
            JSONObject state = loadState();
            Set<String> keep = new HashSet<>();
            for (String key : new String[]{"good", "previous"}) {
                String value = state.optString(key);
                if (!value.isEmpty()) keep.add(value);
            }
            File objects = new File(root, "objects");
            // The object cache is dropped entirely, so the next prepare must download any file
            // that a kept slot does not already hold.
            if (objects.exists()) deleteDownloaded(objects);
            File slots = new File(root, "slots");
            File[] children = slots.listFiles();
            if (children != null) {
                for (File child : children)
                    if (!keep.contains(child.getName())) deleteDownloaded(child);
            }
            state.remove("bad");
            state.remove("bad_candidate");
            state.remove("bad_attempts");
            state.remove("pending");
            state.remove("last_good_origin");
            preferredOrigin.set("");
            saveState(state);
        }
    }

    Launch prepare(Progress progress) throws Exception {
        return prepare(progress, false);
    }

    /**
     * With fullyRepair true, any update failure propagates instead of falling back to the
     * confirmed runtime.
     */
    Launch prepare(Progress progress, boolean fullyRepair) throws Exception {
        this.progress = progress;
        stage = "recover";
        progress.report("check", 0, 0);
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(root, "game.lock"), "rw");
             FileLock lock = awaitGameExit(lockFile)) {
            if (lock == null) throw new GameAlreadyRunning();
            JSONObject state = loadState();

            // Runs before any network step so that last launch's trial outcome (promotion or
            // demotion of "active") is already in state when the target is chosen.
            recover(state);
            // The remembered origin is reused only while it is still in trustedOrigins as it
            // stands at this point.
            String rememberedOrigin = normalizeHttpsOrigin(state.optString("last_good_origin", ""));
            if (rememberedOrigin != null && trustedOrigins.contains(rememberedOrigin))
                preferredOrigin.set(rememberedOrigin);

            try {
                stage = "environment";
                JSONObject environmentPackage = new JSONObject(new String(
                        fetchPath("/environments/" + environment + ".json", 64 * 1024, false), "UTF-8"));
                if (!environment.equals(environmentPackage.getString("environment"))
                        || environmentPackage.getInt("schema_version") != 1)
                    throw RuntimeFailure.verification("ENVIRONMENT_MISMATCH");
                JSONObject manifestReference = environmentPackage.getJSONObject("client_manifest");
                String manifestKey = manifestReference.getString("key");
                // The key must be a single file name under release-candidates/clients/ ending in
                // "-<environment>.json"; the environment text is inserted into the pattern as it
                // stands.
                if (!manifestKey.matches("release-candidates/clients/[A-Za-z0-9._-]+-"
                        + environment + "\\.json"))
                    throw RuntimeFailure.verification("MANIFEST_REFERENCE_INVALID");

                stage = "manifest";
                // Fetched without no-cache and capped at 2 MiB; the SHA-256 hex must equal the
                // descriptor's sha256, tying the descriptor to these exact bytes.
                byte[] manifestBytes = fetchPath("/" + manifestKey, 2 * 1024 * 1024, true);
                if (!sha(manifestBytes).equals(manifestReference.getString("sha256")))
                    throw RuntimeFailure.verification("MANIFEST_HASH_MISMATCH");
                JSONObject clientManifest = new JSONObject(new String(manifestBytes, "UTF-8"));
                // verify also checks the RSA signature and may add signed origins to
                // trustedOrigins before any file URL is checked.
                JSONObject runtime = verify(clientManifest);
                if (runtime.getLong("build") != environmentPackage.getLong("client_build"))
                    throw RuntimeFailure.verification("DEPLOYMENT_MISMATCH");
                targetVersion = runtime.getString("version");
                // A version blocked by recover is refused; this failure is caught below and leads
                // to the fallback when a good version exists.
                if (targetVersion.equals(state.optString("bad")))
                    throw new RuntimeFailure("STARTUP_REPLACEMENT",
                            "startup_replacement", false, 0, null);
                String packagedShell = runtime.getJSONObject("platforms")
                        .getJSONObject("android").getString("shell_id");
                // A different shell_id means the runtime needs a newer APK; ShellUpdateRequired is
                // rethrown below even when a good version exists.
                if (!packagedShell.equals(config.getString("shell_id")))
                    throw new ShellUpdateRequired(installerUrl(clientManifest));
                install(clientManifest, runtime, state, progress);
                state.put("active", runtime.getString("version"));
                // The origin that served the last completed request is remembered for the next
                // prepare.
                String verifiedOrigin = preferredOrigin.get();
                if (verifiedOrigin != null && !verifiedOrigin.isEmpty())
                    state.put("last_good_origin", verifiedOrigin);
            } catch (Exception exception) {
                // Cancellation, a needed APK update, or fullyRepair skip the fallback and
                // propagate.
                if (fullyRepair || exception instanceof ShellUpdateRequired
                        || exception instanceof InterruptedException
                        || Thread.currentThread().isInterrupted()) throw exception;
                String good = state.optString("good");
                // Without a confirmed version there is nothing to fall back to.
                if (good.isEmpty()) throw exception;
                Log.w(TAG, "Update failed; trying the confirmed runtime. "
                        + diagnostics(RuntimeFailure.classify(exception)), exception);
                stage = "fallback";
                try {
                    // readSlot rechecks the good slot's signature and the hash of every file; if
                    // that fails, the update error travels along as a suppressed exception.
                    readSlot(good);
                } catch (Exception fallbackFailure) {
                    fallbackFailure.addSuppressed(exception);
                    throw fallbackFailure;
                }
                state.put("active", good);
                progress.report("verify", 0, 0);
            }
            String active = state.getString("active");
            stage = "activate";
            checkCancelled();
            // Launching the confirmed version is "stable" and needs no pending entry; any other
            // version is a trial keyed by a random UUID, whose ready- and started- markers recover
            // inspects on the next prepare. This class only deletes those markers and never
            // creates them.
            String startupId = active.equals(state.optString("good")) ? "stable"
                    : UUID.randomUUID().toString();
            File ready = new File(root, "ready-" + startupId);
            if (!startupId.equals("stable")) state.put("pending", startupId);
            // Saved before prune so that the chosen active and pending values persist even if
            // pruning stops partway.
            saveState(state);
            prune(state);
            Log.i(TAG, "Selected runtime " + active
                    + (startupId.equals("stable") ? " (confirmed)" : " (trial)"));
            return new Launch(
                    new File(slot(active), "Game.pck").getCanonicalPath(),
                    ready.getCanonicalPath());
        }
    }

    /**
     * Uses the first packages entry with id android_apk. Its URL must pass checkedUrl and have a
     * path under /releases/<version>/<environment>/ ending in .apk. When preferredOrigin is set
     * and listed, the same path is returned on that host; with no such entry the result is
     * INSTALLER_MISSING.
     */
    private String installerUrl(JSONObject manifest) throws Exception {
        JSONArray packages = manifest.getJSONArray("packages");
        for (int index = 0; index < packages.length(); index++) {
            JSONObject item = packages.getJSONObject(index);
            if (!"android_apk".equals(item.optString("id"))) continue;
            String value = item.getString("url");
            URL url = checkedUrl(value);
            if (!url.getPath().startsWith("/releases/" + manifest.getString("version")
                    + "/" + environment + "/") || !url.getPath().endsWith(".apk"))
                throw RuntimeFailure.verification("INSTALLER_URL_INVALID");
            String verifiedOrigin = preferredOrigin.get();
            if (verifiedOrigin != null && !verifiedOrigin.isEmpty()
                    && trustedOrigins.contains(verifiedOrigin))
                return verifiedOrigin + url.getPath();
            return value;
        }
        throw RuntimeFailure.verification("INSTALLER_MISSING");
    }

    /**
     * Carries the installer URL; prepare rethrows it without trying the confirmed runtime.
     */
    static final class ShellUpdateRequired extends IOException {
        final String installerUrl;

        ShellUpdateRequired(String installerUrl) {
            super("Install the new Android app package");
            this.installerUrl = installerUrl;
        }
    }

    /**
     * pack is the canonical path of Game.pck in the active slot; ready is the canonical path of
     * the marker for this startup id.
     */
    static final class Launch {
        final String pack;
        final String ready;
        Launch(String pack, String ready) { this.pack = pack; this.ready = ready; }
    }

    /**
     * Tries a non-blocking lock 20 times, 100 ms apart, so it waits about 2 seconds before
     * returning null.
     */
    private static FileLock awaitGameExit(RandomAccessFile lockFile) throws Exception {
        for (int attempt = 0; attempt < 20; attempt++) {
            FileLock lock = lockFile.getChannel().tryLock();
            if (lock != null) return lock;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Collects the versions named by active, good and previous and the sha256 of every file in
     * their slot receipts, which are re-verified. It then deletes version-named slots outside that
     * set and objects whose names are not a kept hash, including leftover .part files.
     */
    private void prune(JSONObject state) {
        try {
            Set<String> versions = new HashSet<>();
            Set<String> hashes = new HashSet<>();
            for (String key : new String[]{"active", "good", "previous"}) {
                String value = state.optString(key);
                // Skips empty keys and versions already seen, such as active equal to good.
                if (value.isEmpty() || !versions.add(value)) continue;
                JSONObject runtime = verify(new JSONObject(new String(
                        readFile(new File(slot(value), "manifest.json"), 2 * 1024 * 1024), "UTF-8")));
                JSONArray files = runtimeFiles(runtime.getJSONObject("platforms").getJSONObject("android"));
                for (int index = 0; index < files.length(); index++)
                    hashes.add(files.getJSONObject(index).getString("sha256"));
            }
            File slots = new File(root, "slots");
            File[] children = slots.listFiles();
            if (children != null) for (File child : children) {
                // Only four-number version names are touched, so other entries under slots stay.
                if (child.getName().matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")
                        && !versions.contains(child.getName())) deleteDownloaded(child);
            }
            File[] objects = new File(root, "objects").listFiles();
            if (objects != null) for (File object : objects)
                if (!hashes.contains(object.getName())) deleteDownloaded(object);
        } catch (Exception exception) {
            // Pruning is best-effort and must never block a verified launch.
        }
    }

    /**
     * Symlinks, whose canonical form differs from their canonical folder plus name, and paths that
     * lie outside root are left in place. Read-only files are made writable and deleted once more.
     */
    private void deleteDownloaded(File file) throws IOException {
        if (!file.getCanonicalPath().equals(
                new File(file.getParentFile().getCanonicalFile(), file.getName()).getPath())
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            return;
        // Children go first because File.delete only removes empty directories; listFiles is null
        // for plain files, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteDownloaded(child);
        if (!file.delete()) {
            file.setWritable(true);
            file.delete();
        }
    }

    private void recover(JSONObject state) throws Exception {
        String startupId = state.optString("pending");
        if (startupId.isEmpty()) return;
        // Must be 36 characters of lowercase hex and hyphens, the shape UUID.toString produces;
        // this runs outside prepare's fallback handling, so STATE_INVALID ends prepare.
        if (!startupId.matches("[0-9a-f-]{36}")) throw RuntimeFailure.verification("STATE_INVALID");
        File ready = new File(root, "ready-" + startupId);
        File started = new File(root, "started-" + startupId);
        if (ready.isFile()) {
            // previous is overwritten only when good actually changes.
            if (!state.optString("good").equals(state.optString("active")))
                state.put("previous", state.optString("good"));
            state.put("good", state.optString("active"));
            state.remove("bad");
            state.remove("bad_candidate");
            state.remove("bad_attempts");
            Log.i(TAG, "Startup confirmed for " + state.optString("active"));
            ready.delete();
        } else if (started.isFile()) {
            String candidate = state.optString("active");
            Log.w(TAG, "Startup was not confirmed for " + candidate);
            int attempts = candidate.equals(state.optString("bad_candidate"))
                    ? state.optInt("bad_attempts", 0) + 1 : 1;
            state.put("bad_candidate", candidate);
            state.put("bad_attempts", attempts);
            if (attempts >= MAX_STARTUP_FAILURES_BEFORE_BLOCK) state.put("bad", candidate);
            state.put("active", state.optString("good"));
        }
        // The started marker and pending are cleared in all three cases, and the result is saved
        // at once.
        started.delete();
        state.remove("pending");
        saveState(state);
    }

    /**
     * Requires a size from 1 to Integer.MAX_VALUE, a 64-character lowercase hex hash, the expected
     * URL suffix and a URL that passes checkedUrl; a delta must also name a base hash different
     * from its target, so a delta from a file to itself is refused.
     */
    private void validateTransportObject(JSONObject object, String expectedSuffix,
                                         String expectedTargetSha) throws Exception {
        long size = object.getLong("size");
        String hash = object.getString("sha256");
        String url = object.getString("url");
        if (size <= 0 || size > Integer.MAX_VALUE || !hash.matches("[0-9a-f]{64}")
                || !url.endsWith(expectedSuffix))
            throw RuntimeFailure.verification("RUNTIME_TRANSPORT_INVALID");
        checkedUrl(url);
        if (expectedTargetSha != null) {
            String baseHash = object.getString("base_sha256");
            if (!baseHash.matches("[0-9a-f]{64}") || baseHash.equals(expectedTargetSha))
                throw RuntimeFailure.verification("RUNTIME_DELTA_INVALID");
        }
    }

    /**
     * Checks the schema, then an RSA SHA-256 signature over the UTF-8 bytes of runtime_payload,
     * then parses that payload and validates the identity, origins and file list.
     */
    private JSONObject verify(JSONObject manifest) throws Exception {
        if (manifest.getInt("runtime_delivery_version") != 1)
            throw RuntimeFailure.verification("MANIFEST_SCHEMA_UNSUPPORTED");
        String payload = manifest.getString("runtime_payload");
        // PEM header, footer and all whitespace are removed; the rest is Base64-decoded as an
        // X.509 public key.
        String publicKey = config.getString("public_key")
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
        verifier.initVerify(keyFactory.generatePublic(
                new java.security.spec.X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        verifier.update(payload.getBytes("UTF-8"));
        if (!verifier.verify(unhex(manifest.getString("runtime_signature"))))
            throw RuntimeFailure.verification("SIGNATURE_MISMATCH");

        JSONObject runtime = new JSONObject(payload);
        if (runtime.getInt("schema_version") != 1
                || !environment.equals(runtime.getString("environment")))
            throw RuntimeFailure.verification("RUNTIME_ENVIRONMENT_MISMATCH");
        // Called for its check only: throws RUNTIME_VERSION_INVALID unless the version is four
        // dot-separated numbers.
        slot(runtime.getString("version"));
        // The unsigned manifest fields must agree with the signed payload.
        for (String key : new String[]{"version", "environment", "release_id"})
            if (!runtime.getString(key).equals(manifest.getString(key)))
                throw RuntimeFailure.verification("RUNTIME_IDENTITY_MISMATCH");
        if (runtime.getLong("build") != manifest.getLong("build"))
            throw RuntimeFailure.verification("RUNTIME_BUILD_MISMATCH");
        // Signed origins are appended for the life of this instance; more than 16 entries or any
        // unusable entry rejects the manifest.
        if (runtime.has("asset_origins")) {
            JSONArray signedOrigins = runtime.getJSONArray("asset_origins");
            if (signedOrigins.length() > 16)
                throw RuntimeFailure.verification("RUNTIME_ORIGINS_INVALID");
            for (int index = 0; index < signedOrigins.length(); index++) {
                String signedOrigin = normalizeHttpsOrigin(signedOrigins.getString(index));
                if (signedOrigin == null)
                    throw RuntimeFailure.verification("RUNTIME_ORIGINS_INVALID");
                if (!trustedOrigins.contains(signedOrigin)) trustedOrigins.add(signedOrigin);
            }
        }
        JSONObject platform = runtime.getJSONObject("platforms").getJSONObject("android");
        JSONArray files = runtimeFiles(platform);
        // Each required name is removed when matched, and an empty set at the end proves all three
        // are present.
        Set<String> requiredLayout = new HashSet<>();
        requiredLayout.add("Game.pck");
        requiredLayout.add("libdragonandmech_bridge.so");
        requiredLayout.add("libruffle_godot_extension.so");
        Set<String> observedPaths = new HashSet<>();
        // More than 131 entries (8 + 123) are rejected.
        if (files.length() > 8 + 123)
            throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            Iterator<String> keys = entry.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only these six keys are allowed per entry.
                if (!"path".equals(key) && !"url".equals(key) && !"size".equals(key)
                        && !"sha256".equals(key) && !"zstd".equals(key)
                        && !"delta".equals(key))
                    throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
            }
            String path = entry.getString("path");
            String fileHash = entry.getString("sha256");
            // A path must be a required name or a safe pack name. Uniqueness is checked on the
            // lowercase form, so "Game.pck" and "game.pck" collide; a repeated required name fails
            // because the name is no longer in the set or fails safePackName.
            if ((!requiredLayout.remove(path) && !safePackName(path))
                    || !observedPaths.add(path.toLowerCase(java.util.Locale.ROOT))
                    || !fileHash.matches("[0-9a-f]{64}")
                    || entry.getLong("size") <= 0 || entry.getLong("size") > Integer.MAX_VALUE)
                throw RuntimeFailure.verification("RUNTIME_FILES_INVALID");
            checkedUrl(entry.getString("url"));
            if (entry.has("zstd")) {
                JSONObject zstd = entry.getJSONObject("zstd");
                // zstd must hold exactly size, sha256 and url; delta must also hold base_sha256 (4
                // keys). validateTransportObject requires those keys, so any extra key changes the
                // count and fails.
                if (zstd.length() != 3)
                    throw RuntimeFailure.verification("RUNTIME_TRANSPORT_INVALID");
                validateTransportObject(zstd, ".zst", null);
            }
            if (entry.has("delta")) {
                JSONObject delta = entry.getJSONObject("delta");
                if (delta.length() != 4)
                    throw RuntimeFailure.verification("RUNTIME_DELTA_INVALID");
                validateTransportObject(delta, ".delta.zst", fileHash);
            }
        }
        if (!requiredLayout.isEmpty())
            throw RuntimeFailure.verification("RUNTIME_FILES_MISSING");
        return runtime;
    }

    /**
     * Core files first, then packs in order; install indexes its arrays by this order, so repeated
     * calls must produce the same sequence. Pack paths are checked here and again in verify.
     */
    private static JSONArray runtimeFiles(JSONObject platform) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray core = platform.getJSONArray("files");
        for (int index = 0; index < core.length(); index++) result.put(core.getJSONObject(index));
        if (platform.has("packs")) {
            JSONArray packs = platform.getJSONArray("packs");
            if (packs.length() > 128)
                throw RuntimeFailure.verification("RUNTIME_PACKS_INVALID");
            for (int index = 0; index < packs.length(); index++) {
                if (!safePackName(packs.getJSONObject(index).getString("path")))
                    throw RuntimeFailure.verification("RUNTIME_PACKS_INVALID");
                result.put(packs.getJSONObject(index));
            }
        }
        return result;
    }

    /**
     * A letter, then up to 63 of letters, digits, '_' or '-', then ".pck". Stems equal to reserved
     * device names are refused case-insensitively: "Aux.pck" fails, "aux2.pck" passes.
     */
    private static boolean safePackName(String path) {
        if (!path.matches("[A-Za-z][A-Za-z0-9_-]{0,63}\\.pck")) return false;
        String stem = path.substring(0, path.length() - 4).toLowerCase(java.util.Locale.ROOT);
        return !stem.matches("con|prn|aux|nul|com[1-9]|lpt[1-9]");
    }

    /**
     * Copies the APK's Fonts.pck asset into the object cache under its listed hash so that it is
     * not downloaded. A copy that does not match the manifest aborts the install with
     * BUNDLED_FONT_MISMATCH.
     */
    private void cacheBundledFonts(File objects, JSONArray files) throws Exception {
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            if (!"Fonts.pck".equals(entry.getString("path"))) continue;
            targetFile = "Fonts.pck";
            File cached = new File(objects, entry.getString("sha256"));
            if (matches(cached, entry)) return;
            // Fixed staging name; copy stops with LOCAL_FILE_TOO_LARGE if the asset exceeds the
            // listed size.
            File staged = new File(objects, "bundled-fonts.part");
            try (InputStream input = context.getAssets().open("Fonts.pck");
                 FileOutputStream output = new FileOutputStream(staged)) {
                copy(input, output, entry.getLong("size"));
                output.getFD().sync();
            }
            if (!matches(staged, entry)) {
                staged.delete();
                throw RuntimeFailure.verification("BUNDLED_FONT_MISMATCH");
            }
            replace(staged, cached);
            if (!cached.setReadOnly())
                throw new IOException("Unable to protect bundled font cache");
            Log.i(TAG, "Reused Fonts.pck from the installed APK");
        }
    }

    /**
     * Tries the object named by the base hash, then the same path in the active, good and previous
     * slots. It returns the first regular file of 1 byte to 128 MiB whose SHA-256 equals
     * baseSha256, or null.
     */
    private File findVerifiedBase(File objects, JSONObject state, String expectedPath,
                                  String baseSha256) {
        try {
            List<File> candidates = new ArrayList<>();
            candidates.add(new File(objects, baseSha256));
            for (String key : new String[]{"active", "good", "previous"}) {
                String version = state.optString(key);
                if (version.isEmpty()
                        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+"))
                    continue;
                candidates.add(new File(slot(version), expectedPath));
            }
            for (File candidate : candidates) {
                if (!candidate.isFile()) continue;
                long length = candidate.length();
                if (length <= 0 || length > MAX_DELTA_BASE_BYTES) continue;
                if (matchesHash(candidate, baseSha256)) return candidate;
            }
        } catch (Exception exception) {
            // Base discovery is only an optimization; raw transport remains available.
        }
        return null;
    }

    /**
     * Primary is zstd when offered, else raw. Example: zstd and delta with a found base gives
     * delta, zstd, raw; delta only with a base gives delta, raw; zstd only gives zstd, raw; raw
     * only gives raw alone.
     */
    private DownloadPlan planTransfer(File objects, JSONObject state,
                                      JSONObject entry) throws Exception {
        TransferOption rawOption = new TransferOption(
                "raw", entry.getString("url"), entry.getString("sha256"),
                entry.getLong("size"), null);
        TransferOption zstdOption = null;
        if (entry.has("zstd")) {
            JSONObject transport = entry.getJSONObject("zstd");
            zstdOption = new TransferOption(
                    "zstd", transport.getString("url"),
                    transport.getString("sha256"), transport.getLong("size"), null);
        }
        TransferOption primary = zstdOption != null ? zstdOption : rawOption;
        if (entry.has("delta")) {
            JSONObject transport = entry.getJSONObject("delta");
            File base = findVerifiedBase(
                    objects, state, entry.getString("path"), transport.getString("base_sha256"));
            if (base != null) {
                TransferOption delta = new TransferOption(
                        "delta", transport.getString("url"), transport.getString("sha256"),
                        transport.getLong("size"), base);
                return new DownloadPlan(entry, delta, primary,
                        zstdOption == null ? null : rawOption);
            }
        }
        return new DownloadPlan(entry, primary, zstdOption == null ? null : rawOption, null);
    }

    /**
     * Builds the slot for this version. Cached and slot files are checked first; missing objects
     * are downloaded in parallel; each file is copied from the object cache into the slot; the
     * receipt is written last.
     */
    private void install(JSONObject manifest, JSONObject runtime, JSONObject state,
                         Progress progress) throws Exception {
        stage = "install";
        String version = runtime.getString("version");
        File directory = slot(version);
        File installed = new File(directory, "manifest.json");
        // The stored receipt's signed payload is compared as a string with the new one.
        if (installed.isFile()) {
            JSONObject current = new JSONObject(new String(readFile(installed, 2 * 1024 * 1024), "UTF-8"));
            if (!current.getString("runtime_payload").equals(manifest.getString("runtime_payload"))) {
                // A protected receipt with the same semantic number but a
                // different signed payload is a repository integrity failure,
                // not an area that the next download may overwrite.
                if (version.equals(state.optString("good"))
                        || version.equals(state.optString("previous")))
                    throw RuntimeFailure.verification("IMMUTABLE_VERSION_CHANGED");
                // A differing receipt for an unprotected version means the slot is discarded and
                // rebuilt.
                deleteDownloaded(directory);
            }
        }
        mkdir(directory);
        File objects = new File(root, "objects");
        mkdir(objects);
        JSONObject platform = runtime.getJSONObject("platforms").getJSONObject("android");
        JSONArray files = runtimeFiles(platform);
        // Runs before the cache scan so that a bundled Fonts.pck already counts as present in
        // objects.
        cacheBundledFonts(objects, files);
        // Remembers which indices already match in the slot, so the copy pass skips them without
        // rehashing.
        boolean[] readyInSlot = new boolean[files.length()];
        Map<String, DownloadPlan> uniquePlans = new HashMap<>();
        List<DownloadPlan> missingObjects = new ArrayList<>();
        long expectedBytes = 0;
        for (int index = 0; index < files.length(); index++) {
            stage = "verify_cache";
            progress.report("verify", index, files.length());
            JSONObject entry = files.getJSONObject(index);
            String sha = entry.getString("sha256");
            targetFile = entry.getString("path");
            readyInSlot[index] = matches(new File(directory, entry.getString("path")), entry);
            // A plan is made only when neither the slot file nor the object matches and no plan
            // exists for the same hash, so entries with identical content share one download.
            if (!readyInSlot[index] && !matches(new File(objects, sha), entry)
                    && !uniquePlans.containsKey(sha)) {
                DownloadPlan plan = planTransfer(objects, state, entry);
                uniquePlans.put(sha, plan);
                missingObjects.add(plan);
                // Only primary sizes are counted up front; materializePlan adds a fallback's size
                // when it is tried.
                expectedBytes += plan.primary.size;
            }
        }
        if (!missingObjects.isEmpty()) {
            stage = "download";
            AtomicLong downloaded = new AtomicLong(0);
            AtomicLong expected = new AtomicLong(expectedBytes);
            AtomicBoolean failed = new AtomicBoolean(false);
            progress.report("download", 0, expectedBytes);
            // Example: 2 missing objects give 2 threads, 9 give 4.
            ExecutorService downloader = Executors.newFixedThreadPool(
                    Math.min(DOWNLOAD_WORKERS, missingObjects.size()));
            try {
                List<Future<Void>> running = new ArrayList<>(missingObjects.size());
                for (DownloadPlan download : missingObjects)
                    running.add(downloader.submit(() -> {
                        // A worker that starts after another has failed gives up at once.
                        if (failed.get() || Thread.currentThread().isInterrupted())
                            throw RuntimeFailure.cancelled();
                        materializePlan(objects, download,
                                downloaded, expected, failed, progress);
                        return null;
                    }));
                // Futures are awaited in submission order; the first failure found that way sets
                // failed, interrupts the rest and is rethrown with its cause unwrapped.
                for (Future<Void> workerFuture : running) {
                    try {
                        workerFuture.get();
                    } catch (InterruptedException exception) {
                        failed.set(true);
                        downloader.shutdownNow();
                        Thread.currentThread().interrupt();
                        throw exception;
                    } catch (ExecutionException exception) {
                        failed.set(true);
                        downloader.shutdownNow();
                        Throwable cause = exception.getCause();
                        if (cause instanceof Exception) throw (Exception) cause;
                        throw new RuntimeException(cause);
                    }
                }
            } finally {
                // Always stops and waits up to one minute, so that workers have usually finished
                // writing into objects when install continues or returns.
                downloader.shutdownNow();
                downloader.awaitTermination(1, java.util.concurrent.TimeUnit.MINUTES);
            }
        }
        for (int index = 0; index < files.length(); index++) {
            checkCancelled();
            JSONObject entry = files.getJSONObject(index);
            targetFile = entry.getString("path");
            File destination = new File(directory, entry.getString("path"));
            if (readyInSlot[index]) {
                Log.i(TAG, "Verified cached " + entry.getString("path")
                        + " sha256=" + entry.getString("sha256"));
                continue;
            }
            // Each object is hashed again before copying; a missing or mismatched one ends with
            // DOWNLOAD_HASH_MISMATCH.
            File cache = new File(objects, entry.getString("sha256"));
            if (!matches(cache, entry))
                throw RuntimeFailure.verification("DOWNLOAD_HASH_MISMATCH");
            progress.report("install", index, files.length());
            stage = "install";
            // Written as .part, synced, made read-only and then renamed, so the final name only
            // ever holds a complete copy.
            File staged = new File(directory, entry.getString("path") + ".part");
            try (InputStream input = new FileInputStream(cache);
                 FileOutputStream output = new FileOutputStream(staged)) {
                copy(input, output, entry.getLong("size"));
                output.getFD().sync();
            }
            if (!staged.setReadOnly()) throw new IOException("Unable to protect runtime code");
            replace(staged, destination);
            Log.i(TAG, "Installed verified " + entry.getString("path")
                    + " sha256=" + entry.getString("sha256"));
        }
        stage = "install_receipt";
        // The receipt comes last: readSlot, prune and later installs read it, so an install that
        // stops earlier leaves no new receipt.
        atomicWrite(new AtomicFile(installed), manifest.toString().getBytes("UTF-8"));
    }

    /**
     * Tries primary, fallback and rawFallback in that order, skipping nulls. It returns on the
     * first success, and rethrows when cancelled or when no further option follows.
     */
    private void materializePlan(File objects, DownloadPlan plan, AtomicLong downloaded,
                                 AtomicLong expected, AtomicBoolean failed,
                                 Progress progress) throws Exception {
        String sha = plan.entry.getString("sha256");
        File cache = new File(objects, sha);
        // Another plan or an earlier run may already have produced the object.
        if (matches(cache, plan.entry)) return;
        TransferOption[] attempts = new TransferOption[]{
                plan.primary, plan.fallback, plan.rawFallback
        };
        Exception lastFailure = null;
        for (int attemptIndex = 0; attemptIndex < attempts.length; attemptIndex++) {
            TransferOption option = attempts[attemptIndex];
            if (option == null) continue;
            if (failed.get() || Thread.currentThread().isInterrupted())
                throw RuntimeFailure.cancelled();
            // Example: a 40 MB zstd attempt fails and a 100 MB raw one follows, so the total grows
            // to 140 MB; bytes already counted from the failed attempt stay in downloaded.
            if (attemptIndex > 0) expected.addAndGet(option.size);
            try {
                fetchAndDecodeOption(objects, plan.entry, option,
                        downloaded, expected, failed, progress);
                return;
            } catch (Exception failure) {
                lastFailure = failure;
                if (failed.get() || Thread.currentThread().isInterrupted()
                        || attemptIndex + 1 >= attempts.length
                        || attempts[attemptIndex + 1] == null) throw failure;
                Log.w(TAG, "Transport " + option.mode + " failed for "
                        + plan.entry.getString("path") + "; trying fallback", failure);
            }
        }
        if (lastFailure != null) throw lastFailure;
    }

    /**
     * Downloads one transport and checks its size and hash. Raw bytes are renamed, while zstd or
     * delta bytes are decoded natively, the delta using option.baseFile. The decoded file is
     * checked against the entry, then becomes the read-only object named by its SHA-256.
     */
    private void fetchAndDecodeOption(File objects, JSONObject entry, TransferOption option,
                                      AtomicLong downloaded, AtomicLong expected,
                                      AtomicBoolean failed, Progress progress) throws Exception {
        String sha = entry.getString("sha256");
        String displayPath = entry.getString("path");
        long targetSize = entry.getLong("size");
        targetFile = displayPath;
        // The name includes the target hash, transport hash and mode, so a resume only ever
        // continues the same transport bytes.
        File partial = new File(objects, sha + "." + option.sha256
                + "." + option.mode + ".part");
        File decoded = new File(objects, sha + ".decoded.part");
        boolean keepPartial = false;
        try {
            downloadTransport(displayPath, option, partial, downloaded, expected, failed, progress);
            if (!matchesSizeAndHash(partial, option.size, option.sha256)) {
                partial.delete();
                throw RuntimeFailure.verification("DOWNLOAD_HASH_MISMATCH")
                        .withContext(displayPath, option.url, MAX_ATTEMPTS);
            }
            if ("raw".equals(option.mode)) {
                replace(partial, decoded);
            } else {
                File base = "delta".equals(option.mode) ? option.baseFile : null;
                if (!tryDecompressZstd(partial, base, decoded, targetSize))
                    throw new IOException("Zstd decompression failed for " + displayPath);
                partial.delete();
            }
            if (!matches(decoded, entry))
                throw RuntimeFailure.verification("DOWNLOAD_HASH_MISMATCH")
                        .withContext(displayPath, option.url, MAX_ATTEMPTS);
            File cache = new File(objects, sha);
            replace(decoded, cache);
            if (!cache.setReadOnly()) throw new IOException("Unable to protect downloaded code");
            Log.i(TAG, "Materialized " + displayPath + " via " + option.mode);
        } catch (RuntimeFailure failure) {
            // The partial survives only a retryable failure that left it shorter than expected, so
            // a later call resumes with a Range request; anything else deletes it. decoded is
            // always removed, and after a successful rename it no longer exists.
            keepPartial = failure.retryable && partial.isFile() && partial.length() < option.size;
            throw failure;
        } finally {
            if (!keepPartial) partial.delete();
            decoded.delete();
        }
    }

    /**
     * Order: preferredOrigin plus the path, the URL's own host, then every trustedOrigins entry,
     * without duplicates; checkedUrl has already required the host to be listed and ruled out a
     * query or fragment.
     */
    private List<String> orderedCandidateUrls(String baseUrl) throws Exception {
        URL original = checkedUrl(baseUrl);
        String path = original.getPath();
        List<String> urls = new ArrayList<>();
        String verified = preferredOrigin.get();
        if (verified != null && !verified.isEmpty() && trustedOrigins.contains(verified))
            urls.add(verified + path);
        String signedUrl = "https://" + original.getHost().toLowerCase(java.util.Locale.ROOT) + path;
        if (!urls.contains(signedUrl)) urls.add(signedUrl);
        for (String trustedOrigin : trustedOrigins) {
            String candidate = trustedOrigin + path;
            if (!urls.contains(candidate)) urls.add(candidate);
        }
        return urls;
    }

    /**
     * Adds only the change since the last call for this transfer. Example: 500 bytes reported,
     * then a 200 response restarts at 0, so 500 is subtracted.
     */
    private static long syncReported(long[] previous, long current,
                                     AtomicLong reported) {
        long delta = current - previous[0];
        previous[0] = current;
        return reported.addAndGet(delta);
    }

    /**
     * Exact match, case-insensitive after trimming; start 1000 with size 5000 must read "bytes
     * 1000-4999/5000".
     */
    private static boolean validContentRange(String header, long start, long end) {
        if (header == null) return false;
        String expected = "bytes " + start + "-" + (end - 1) + "/" + end;
        return header.trim().equalsIgnoreCase(expected);
    }

    /**
     * Walks the candidate URLs with attemptsPerHost tries each. It resumes from the partial file's
     * length and streams into it while updating the shared progress counters. It returns after a
     * complete, synced body whose length equals option.size.
     */
    private void downloadTransport(String displayPath, TransferOption option, File partial,
                                   AtomicLong downloaded, AtomicLong expected,
                                   AtomicBoolean failed, Progress progress) throws Exception {
        List<String> candidateUrls = orderedCandidateUrls(option.url);
        RuntimeFailure lastFailure = null;
        // Two tries per host when there are several candidates, three when there is one; three
        // candidates allow up to 6 requests.
        int attemptsPerHost = candidateUrls.size() > 1 ? 2 : MAX_ATTEMPTS;
        long[] reportedBytes = new long[]{0};
        for (String candidateUrl : candidateUrls)
        for (int attempt = 1; attempt <= attemptsPerHost; attempt++) {
            if (failed.get()) throw RuntimeFailure.cancelled();
            requestAttempt = attempt;
            // A partial already at full size needs no request; the caller then checks its hash.
            long startOffset = partial.isFile() ? partial.length() : 0;
            if (startOffset == option.size && option.size > 0) {
                syncReported(reportedBytes, startOffset, downloaded);
                return;
            }
            if (startOffset > option.size) {
                partial.delete();
                startOffset = 0;
            }
            if (startOffset < 0) startOffset = 0;
            HttpURLConnection connection = null;
            try {
                connection = connect(candidateUrl, true, startOffset);
                int code = connection.getResponseCode();
                boolean partialResponse;
                // 206 is accepted only when resuming, with an exact Content-Range. A 200 carries
                // the whole body, so the file is overwritten from 0. A 416 on resume deletes the
                // partial and retries from the start. Other codes go through RuntimeFailure.http.
                if (code == 206 && startOffset > 0) {
                    if (!validContentRange(connection.getHeaderField("Content-Range"),
                            startOffset, option.size)) {
                        partial.delete();
                        throw new RuntimeFailure("RANGE_MISMATCH", "network_error", true, 206, null);
                    }
                    partialResponse = true;
                } else if (code == 200) {
                    startOffset = 0;
                    partialResponse = false;
                } else if (code == 416 && startOffset > 0) {
                    partial.delete();
                    throw new RuntimeFailure("HTTP_416", "network_error", true, 416, null);
                } else {
                    throw RuntimeFailure.http(code);
                }
                // Aligns the counted bytes with the starting offset before streaming.
                syncReported(reportedBytes, startOffset, downloaded);
                try (InputStream input = networkInput(connection);
                     FileOutputStream output = new FileOutputStream(partial, partialResponse)) {
                    byte[] buffer = new byte[64 * 1024];
                    long offset = startOffset;
                    long lastProgress = 0;
                    int read;
                    while ((read = networkRead(input, buffer)) != -1) {
                        if (failed.get()) throw RuntimeFailure.cancelled();
                        offset += read;
                        // More bytes than the transport size deletes the partial and stops this
                        // attempt.
                        if (offset > option.size) {
                            partial.delete();
                            throw RuntimeFailure.verification("DOWNLOAD_SIZE_EXCEEDED");
                        }
                        output.write(buffer, 0, read);
                        long downloadedNow = syncReported(reportedBytes, offset, downloaded);
                        long now = System.currentTimeMillis();
                        // Progress is reported at most about every 150 ms, with done capped at the
                        // current total.
                        if (now - lastProgress > 150) {
                            long currentExpected = expected.get();
                            progress.report("download", Math.min(downloadedNow, currentExpected), currentExpected);
                            lastProgress = now;
                        }
                    }
                    // A short body stays on disk, and the retryable failure lets the next attempt
                    // resume from its length.
                    if (offset != option.size) {
                        output.flush();
                        throw new RuntimeFailure("DOWNLOAD_INCOMPLETE", "network_error", true, 0, null);
                    }
                    output.getFD().sync();
                    // The transport hash is verified before extraction.
                    // The caller verifies the final decoded cache object.
                    preferredOrigin.set("https://" + new URL(candidateUrl).getHost().toLowerCase(java.util.Locale.ROOT));
                    long currentExpected = expected.get();
                    progress.report("download", Math.min(downloaded.get(), currentExpected), currentExpected);
                    return;
                }
            } catch (RuntimeFailure failure) {
                // Cancellation propagates at once. A non-retryable failure moves on to the next
                // candidate, or throws at the last one; a retryable one waits attempt × 1 s (1 s,
                // then 2 s) before the next try.
                if (failed.get() || Thread.currentThread().isInterrupted()
                        || "CANCELLED".equals(failure.code)) throw failure;
                lastFailure = failure.withContext(
                        displayPath, sanitizeResource(candidateUrl), attempt);
                if (!lastFailure.retryable) {
                    if (candidateUrl.equals(candidateUrls.get(candidateUrls.size() - 1)))
                        throw lastFailure;
                    // Move on to the next origin.
                    break;
                }
                if (attempt < attemptsPerHost) {
                    Log.w(TAG, "Retrying " + displayPath + " on " + sanitizeResource(candidateUrl)
                            + " after " + lastFailure.code + " (attempt " + attempt + ")");
                    Thread.sleep(attempt * 1000L);
                    checkCancelled();
                }
            } catch (IOException exception) {
                lastFailure = RuntimeFailure.network(exception)
                        .withContext(displayPath, sanitizeResource(candidateUrl), attempt);
                if (attempt < attemptsPerHost) {
                    Thread.sleep(attempt * 1000L);
                    checkCancelled();
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached when every candidate and attempt is used up.
        if (lastFailure != null) throw lastFailure;
        throw new RuntimeFailure("DOWNLOAD_FAILED", "network_error", true, 0, null)
                .withContext(displayPath, sanitizeResource(option.url), MAX_ATTEMPTS);
    }

    /**
     * Re-verifies the slot receipt's signature, requires the configured shell_id, and checks the
     * size and hash of every listed file in the slot, without any network access.
     */
    private JSONObject readSlot(String version) throws Exception {
        JSONObject runtime = verify(new JSONObject(new String(
                readFile(new File(slot(version), "manifest.json"), 2 * 1024 * 1024), "UTF-8")));
        JSONObject android = runtime.getJSONObject("platforms").getJSONObject("android");
        if (!android.getString("shell_id").equals(config.getString("shell_id")))
            throw RuntimeFailure.verification("FALLBACK_SHELL_MISMATCH");
        JSONArray files = runtimeFiles(android);
        for (int index = 0; index < files.length(); index++) {
            JSONObject item = files.getJSONObject(index);
            if (!matches(new File(slot(version), item.getString("path")), item))
                throw RuntimeFailure.verification("FALLBACK_DAMAGED");
        }
        return runtime;
    }

    /**
     * Returns root/slots/<version> without creating it, and only for four dot-separated numbers.
     */
    private File slot(String version) throws IOException {
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw RuntimeFailure.verification("RUNTIME_VERSION_INVALID");
        return new File(root, "slots/" + version);
    }

    private static String normalizeHttpsOrigin(String rawOrigin) {
        if (rawOrigin == null) return null;
        String value = rawOrigin.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (value.isEmpty()) return null;
        try {
            URL url = new URL(value.contains("://") ? value : "https://" + value);
            String host = url.getHost() == null
                    ? "" : url.getHost().toLowerCase(java.util.Locale.ROOT);
            if ("https".equals(url.getProtocol()) && !host.isEmpty()
                    && url.getPort() == -1 && url.getUserInfo() == null
                    && url.getRef() == null && url.getQuery() == null
                    && (url.getPath().isEmpty() || "/".equals(url.getPath()))
                    && !host.endsWith(".r2.cloudflarestorage.com"))
                return "https://" + host;
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    /**
     * Requires https, a host listed in trustedOrigins, no explicit port (an explicit :443 also
     * fails), no user info, fragment or query, and a path without ".." or "%". An unparsable value
     * gives UPDATE_URL_INVALID; anything else that fails gives UPDATE_URL_UNTRUSTED.
     */
    private URL checkedUrl(String value) throws Exception {
        URL url;
        try {
            url = new URL(value);
        } catch (MalformedURLException exception) {
            throw RuntimeFailure.verification("UPDATE_URL_INVALID");
        }
        String sourceOrigin = "https://" + (url.getHost() == null ? ""
                : url.getHost().toLowerCase(java.util.Locale.ROOT));
        if (!"https".equals(url.getProtocol()) || !trustedOrigins.contains(sourceOrigin)
                || url.getPort() != -1 || url.getUserInfo() != null || url.getRef() != null
                || url.getQuery() != null || url.getPath().contains("..")
                || url.getPath().contains("%"))
            throw RuntimeFailure.verification("UPDATE_URL_UNTRUSTED");
        return url;
    }

    /**
     * Host plus path without the scheme, for logs and failure context; "" when the value cannot be
     * parsed.
     */
    private static String sanitizeResource(String value) {
        try {
            URL url = new URL(value);
            return url.getHost() + url.getPath();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Only opens and configures the connection; the request goes out when the caller asks for the
     * response code. Redirects are not followed, so a 3xx reaches the caller as an HTTP failure.
     */
    private HttpURLConnection connect(String value, boolean immutable, long startOffset) throws Exception {
        URL url = checkedUrl(value);
        resource = url.getHost() + url.getPath();
        checkCancelled();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            if (!immutable) connection.setRequestProperty("Cache-Control", "no-cache");
            // Identity encoding keeps byte counts and Range offsets in terms of the stored bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (startOffset > 0)
                connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
            return connection;
        } catch (IOException exception) {
            if (connection != null) connection.disconnect();
            throw RuntimeFailure.network(exception);
        }
    }

    /**
     * Tries preferredOrigin first, then each listed origin, with the same per-host attempt rule;
     * the first success becomes preferredOrigin. A non-retryable failure moves on to the next
     * origin.
     */
    private byte[] fetchPath(String path, int limit, boolean immutable) throws Exception {
        List<String> candidateOrigins = new ArrayList<>();
        String verified = preferredOrigin.get();
        if (verified != null && !verified.isEmpty() && trustedOrigins.contains(verified))
            candidateOrigins.add(verified);
        for (String trustedOrigin : trustedOrigins)
            if (!candidateOrigins.contains(trustedOrigin)) candidateOrigins.add(trustedOrigin);
        RuntimeFailure lastFailure = null;
        int attemptsPerHost = candidateOrigins.size() > 1 ? 2 : MAX_ATTEMPTS;
        for (String candidateOrigin : candidateOrigins)
        for (int attempt = 1; attempt <= attemptsPerHost; attempt++) {
            String url = candidateOrigin + path;
            try {
                requestAttempt = attempt;
                progress.report("check", 0, 0);
                byte[] bytes = fetchOnce(url, limit, immutable);
                preferredOrigin.set(candidateOrigin);
                return bytes;
            } catch (RuntimeFailure failure) {
                if (Thread.currentThread().isInterrupted()
                        || "CANCELLED".equals(failure.code)) throw failure;
                lastFailure = failure.withContext(targetFile, sanitizeResource(url), attempt);
                if (!lastFailure.retryable) break;
                if (attempt < attemptsPerHost) {
                    Log.w(TAG, "Retrying " + sanitizeResource(url) + " after "
                            + lastFailure.code + " (attempt " + attempt + ")");
                    Thread.sleep(attempt * 1000L);
                    checkCancelled();
                }
            }
        }
        throw lastFailure != null ? lastFailure
                : new RuntimeFailure("FETCH_FAILED", "network_error", true, 0, null);
    }

    /**
     * Accepts only status 200 and buffers at most limit bytes, reporting MANIFEST_TOO_LARGE for
     * any caller. When Content-Length is given, a body of a different length is a retryable
     * MANIFEST_INCOMPLETE.
     */
    private byte[] fetchOnce(String value, int limit, boolean immutable) throws Exception {
        HttpURLConnection connection = connect(value, immutable, 0);
        try {
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException exception) {
                throw RuntimeFailure.network(exception);
            }
            if (code != 200) throw RuntimeFailure.http(code);
            try (InputStream input = networkInput(connection)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = networkRead(input, buffer)) != -1) {
                    if (output.size() + count > limit)
                        throw RuntimeFailure.verification("MANIFEST_TOO_LARGE");
                    output.write(buffer, 0, count);
                }
                long declaredLength = connection.getContentLengthLong();
                if (declaredLength >= 0 && output.size() != declaredLength)
                    throw new RuntimeFailure("MANIFEST_INCOMPLETE", "network_error", true, 0, null);
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * isInterrupted leaves the flag set, so each later check also sees the cancellation.
     */
    private static void checkCancelled() throws RuntimeFailure {
        if (Thread.currentThread().isInterrupted()) throw RuntimeFailure.cancelled();
    }

    /**
     * Wraps the stream so that failures while opening or closing it become RuntimeFailure.network,
     * which callers handle with their retry logic.
     */
    private static InputStream networkInput(HttpURLConnection connection) throws IOException {
        checkCancelled();
        try {
            return new FilterInputStream(connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } catch (IOException exception) {
                        throw RuntimeFailure.network(exception);
                    }
                }
            };
        } catch (IOException exception) {
            throw RuntimeFailure.network(exception);
        }
    }

    /**
     * Checks for interruption before every read, so cancellation takes effect between 64 KiB
     * chunks.
     */
    private static int networkRead(InputStream input, byte[] buffer) throws IOException {
        checkCancelled();
        try {
            return input.read(buffer);
        } catch (IOException exception) {
            throw RuntimeFailure.network(exception);
        }
    }

    /**
     * A missing state file yields an empty object; state larger than 64 KiB fails with
     * LOCAL_FILE_TOO_LARGE.
     */
    private JSONObject loadState() throws Exception {
        try (InputStream input = stateFile.openRead()) {
            return new JSONObject(new String(read(input, 64 * 1024), "UTF-8"));
        } catch (FileNotFoundException exception) {
            return new JSONObject();
        }
    }

    private void saveState(JSONObject state) throws Exception {
        atomicWrite(stateFile, state.toString().getBytes("UTF-8"));
    }

    /**
     * AtomicFile commits only in finishWrite; on an I/O failure failWrite discards the new data
     * and the previous contents remain.
     */
    private static void atomicWrite(AtomicFile file, byte[] data) throws IOException {
        FileOutputStream output = file.startWrite();
        try {
            output.write(data);
            file.finishWrite(output);
        } catch (IOException exception) {
            file.failWrite(output);
            throw exception;
        }
    }

    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create runtime directory");
    }

    /**
     * Installed files are read-only, so a failed delete is retried after making the file writable;
     * the destination is briefly absent before the rename.
     */
    private static void replace(File source, File destination) throws IOException {
        if (destination.exists() && !destination.delete()) {
            destination.setWritable(true);
            destination.delete();
        }
        if (!source.renameTo(destination)) throw new IOException("Cannot commit runtime file");
    }

    private static byte[] readFile(File file, int limit) throws IOException {
        try (InputStream input = new FileInputStream(file)) { return read(input, limit); }
    }

    private static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, limit);
        return output.toByteArray();
    }

    /**
     * Fails with LOCAL_FILE_TOO_LARGE as soon as the running total exceeds limit, before writing
     * that chunk; exactly limit bytes is allowed.
     */
    private static void copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            copied += count;
            checkCancelled();
            if (copied > limit) throw RuntimeFailure.verification("LOCAL_FILE_TOO_LARGE");
            output.write(buffer, 0, count);
        }
    }

    /**
     * A missing file or a wrong length returns false before any hashing.
     */
    private static boolean matches(File file, JSONObject item) throws Exception {
        return matchesSizeAndHash(file, item.getLong("size"), item.getString("sha256"));
    }

    private static boolean matchesSizeAndHash(File file, long expectedSize, String expectedSha) throws Exception {
        if (!file.isFile() || file.length() != expectedSize) return false;
        return matchesHash(file, expectedSha);
    }

    private static boolean matchesHash(File file, String expectedSha) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                checkCancelled();
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest()).equals(expectedSha);
    }

    private static String sha(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Two lowercase hex digits per byte, matching the lowercase hash patterns used in the checks.
     */
    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte item : data) result.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Accepts 512 to 1024 lowercase hex characters of even length, giving 256 to 512 bytes; 512
     * characters become 256 bytes.
     */
    private static byte[] unhex(String value) throws IOException {
        if (!value.matches("[0-9a-f]{512,1024}") || value.length() % 2 != 0)
            throw RuntimeFailure.verification("SIGNATURE_ENCODING_INVALID");
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++)
            result[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return result;
    }

    private static native boolean nativeDecompressZstd(String compressedPath,
                                                      String basePath,
                                                      String outputPath,
                                                      long expectedSize);

    /**
     * Transfer options in the order materializePlan tries them; later slots may be null.
     */
    static final class DownloadPlan {
        final JSONObject entry;
        final TransferOption primary;
        final TransferOption fallback;
        final TransferOption rawFallback;

        DownloadPlan(JSONObject entry, TransferOption primary,
                     TransferOption fallback, TransferOption rawFallback) {
            this.entry = entry;
            this.primary = primary;
            this.fallback = fallback;
            this.rawFallback = rawFallback;
        }
    }

    /**
     * mode is "raw", "zstd" or "delta"; size and sha256 describe the transferred bytes, not the
     * decoded file, and baseFile is set only for delta.
     */
    private static final class TransferOption {
        final String mode;
        final String url;
        final String sha256;
        final long size;
        final File baseFile;

        TransferOption(String mode, String url, String sha256,
                       long size, File baseFile) {
            this.mode = mode;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.baseFile = baseFile;
        }
    }

    /**
     * Thrown when game.lock stays held for the whole wait in awaitGameExit.
     */
    static final class GameAlreadyRunning extends IOException {
        GameAlreadyRunning() {
            super("请先关闭正在运行的游戏 / Close the running game first");
        }
    }
}
