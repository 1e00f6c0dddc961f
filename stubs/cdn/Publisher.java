// Stand-in for the release pipeline of the asset CDN: publishes a folder of runtime files as a
// signed release into the asset server's folder, signed with stubs/cdn/release-key.pem.
package cdn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Publisher {
  private final File root;
  private final String origin;

  public Publisher(File root, String origin) {
    this.root = root;
    this.origin = origin;
  }

  /**
   * Publishes the release and returns its client manifest. With zstd each file is offered as .zst
   * too; with an earlier version, each file that changed since it is offered as .delta.zst too.
   */
  public JSONObject publish(
      File runtime, String version, long build, String releaseId, String shellId,
      String environment, boolean zstd, String deltaFrom) throws Exception {
    JSONArray files = new JSONArray();
    JSONArray packs = new JSONArray();
    String[] names = runtime.list();
    Arrays.sort(names);
    for (String name : names) {
      byte[] data = Files.readAllBytes(new File(runtime, name).toPath());
      String path = "runtime/" + version + "/" + name;
      write(path, data);
      JSONObject entry = new JSONObject()
          .put("path", name)
          .put("url", origin + "/" + path)
          .put("size", data.length)
          .put("sha256", sha(data));
      if (zstd) entry.put("zstd", compress(path, ".zst", null));
      File base = new File(root, "runtime/" + deltaFrom + "/" + name);
      String baseSha =
          deltaFrom != null && base.isFile() ? sha(Files.readAllBytes(base.toPath())) : null;
      if (baseSha != null && !baseSha.equals(entry.getString("sha256")))
        entry.put("delta", compress(path, ".delta.zst", base).put("base_sha256", baseSha));
      (name.endsWith(".pck") && !name.equals("Game.pck") ? packs : files).put(entry);
    }
    JSONObject android = new JSONObject().put("shell_id", shellId).put("files", files);
    if (packs.length() > 0) android.put("packs", packs);
    String payload = new JSONObject()
        .put("schema_version", 1)
        .put("environment", environment)
        .put("version", version)
        .put("release_id", releaseId)
        .put("build", build)
        .put("asset_origins", new JSONArray().put(origin))
        .put("platforms", new JSONObject().put("android", android))
        .toString();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key())));
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    JSONObject manifest = new JSONObject()
        .put("runtime_delivery_version", 1)
        .put("version", version)
        .put("environment", environment)
        .put("release_id", releaseId)
        .put("build", build)
        .put("runtime_payload", payload)
        .put("runtime_signature", hex(signer.sign()))
        .put("packages", new JSONArray().put(new JSONObject()
            .put("id", "android_apk")
            .put("url", origin + "/releases/" + version + "/" + environment + "/app.apk")));
    writeManifest(manifest);
    return manifest;
  }

  /** Writes the client manifest and the environment file that points at it. */
  public void writeManifest(JSONObject manifest) throws Exception {
    String environment = manifest.getString("environment");
    String key = "release-candidates/clients/" + manifest.getString("release_id") + "-"
        + environment + ".json";
    byte[] bytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
    write(key, bytes);
    write("environments/" + environment + ".json", new JSONObject()
        .put("schema_version", 1)
        .put("environment", environment)
        .put("client_manifest", new JSONObject().put("key", key).put("sha256", sha(bytes)))
        .put("client_build", manifest.getLong("build"))
        .toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject compress(String path, String suffix, File base) throws Exception {
    File source = new File(root, path);
    File target = new File(root, path + suffix);
    ProcessBuilder zstd = new ProcessBuilder("zstd", "-q", "-f", source.getPath(), "-o",
        target.getPath());
    if (base != null) zstd.command().add(1, "--patch-from=" + base.getPath());
    if (zstd.inheritIO().start().waitFor() != 0) throw new IllegalStateException("zstd failed");
    byte[] data = Files.readAllBytes(target.toPath());
    return new JSONObject()
        .put("url", origin + "/" + path + suffix)
        .put("size", data.length)
        .put("sha256", sha(data));
  }

  private void write(String path, byte[] data) throws Exception {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
  }

  private static byte[] key() throws Exception {
    String pem = new String(Files.readAllBytes(new File("stubs/cdn/release-key.pem").toPath()),
        StandardCharsets.US_ASCII);
    return Base64.getMimeDecoder().decode(pem.substring(pem.indexOf("-----BEGIN PRIVATE KEY-----"))
        .replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", ""));
  }

  private static String sha(byte[] data) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  private static String hex(byte[] data) {
    StringBuilder text = new StringBuilder();
    for (byte item : data) text.append(String.format("%02x", item & 0xff));
    return text.toString();
  }
}
