/* Native Zstd bridge of RuntimeStore: decodes a .zst or, against a base file, a .delta.zst. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <zstd.h>

/* Reads a whole file (RuntimeStore hands no base over 128 MiB); returns NULL on any error. */
static void *read_base(const char *path, size_t *size) {
  FILE *file = fopen(path, "rb");
  if (file == NULL) return NULL;
  void *data = NULL;
  long length = -1;
  if (fseek(file, 0, SEEK_END) == 0) length = ftell(file);
  if (length > 0 && fseek(file, 0, SEEK_SET) == 0) {
    data = malloc((size_t) length);
    if (data != NULL && fread(data, 1, (size_t) length, file) != (size_t) length) {
      free(data);
      data = NULL;
    }
  }
  fclose(file);
  *size = (size_t) length;
  return data;
}

static int decode(const char *compressed_path, const char *base_path, const char *output_path,
                  long long expected_size) {
  int ok = 0;
  size_t base_size = 0;
  void *base = NULL;
  FILE *input = NULL, *output = NULL;
  ZSTD_DCtx *context = ZSTD_createDCtx();
  size_t in_capacity = ZSTD_DStreamInSize(), out_capacity = ZSTD_DStreamOutSize();
  void *in_buffer = malloc(in_capacity), *out_buffer = malloc(out_capacity);
  if (context == NULL || in_buffer == NULL || out_buffer == NULL) goto done;
  ZSTD_bounds window = ZSTD_dParam_getBounds(ZSTD_d_windowLogMax);
  if (ZSTD_isError(ZSTD_DCtx_setParameter(context, ZSTD_d_windowLogMax, window.upperBound)))
    goto done;
  if (base_path[0] != '\0') {
    base = read_base(base_path, &base_size);
    if (base == NULL || ZSTD_isError(ZSTD_DCtx_refPrefix(context, base, base_size))) goto done;
  }
  input = fopen(compressed_path, "rb");
  output = fopen(output_path, "wb");
  if (input == NULL || output == NULL) goto done;
  long long written = 0;
  size_t last = 1, read;
  while ((read = fread(in_buffer, 1, in_capacity, input)) > 0) {
    ZSTD_inBuffer in = {in_buffer, read, 0};
    while (in.pos < in.size) {
      ZSTD_outBuffer out = {out_buffer, out_capacity, 0};
      last = ZSTD_decompressStream(context, &out, &in);
      if (ZSTD_isError(last)) goto done;
      written += (long long) out.pos;
      if (written > expected_size || fwrite(out_buffer, 1, out.pos, output) != out.pos) goto done;
    }
  }
  /* A frame that ended mid-way leaves last above zero; flush what the decoder still holds. */
  while (last != 0) {
    ZSTD_inBuffer in = {in_buffer, 0, 0};
    ZSTD_outBuffer out = {out_buffer, out_capacity, 0};
    last = ZSTD_decompressStream(context, &out, &in);
    if (ZSTD_isError(last) || out.pos == 0) goto done;
    written += (long long) out.pos;
    if (written > expected_size || fwrite(out_buffer, 1, out.pos, output) != out.pos) goto done;
  }
  ok = !ferror(input) && written == expected_size;
done:
  if (output != NULL && fclose(output) != 0) ok = 0;
  if (input != NULL) fclose(input);
  ZSTD_freeDCtx(context);
  free(base);
  free(in_buffer);
  free(out_buffer);
  return ok;
}

JNIEXPORT jboolean JNICALL Java_com_syvora_game_RuntimeStore_nativeDecompressZstd(
    JNIEnv *env, jclass type, jstring compressed, jstring base, jstring output, jlong expected) {
  const char *compressed_path = (*env)->GetStringUTFChars(env, compressed, NULL);
  const char *base_path = (*env)->GetStringUTFChars(env, base, NULL);
  const char *output_path = (*env)->GetStringUTFChars(env, output, NULL);
  int ok = compressed_path != NULL && base_path != NULL && output_path != NULL
      && decode(compressed_path, base_path, output_path, expected);
  if (compressed_path != NULL) (*env)->ReleaseStringUTFChars(env, compressed, compressed_path);
  if (base_path != NULL) (*env)->ReleaseStringUTFChars(env, base, base_path);
  if (output_path != NULL) (*env)->ReleaseStringUTFChars(env, output, output_path);
  return ok ? JNI_TRUE : JNI_FALSE;
}
