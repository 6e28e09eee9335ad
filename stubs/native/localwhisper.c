/*
 * Stand-in for the app's native speech runtime `localwhisper` (whisper.cpp and sherpa-onnx under
 * JNI), which cannot run here. It implements every `external fun` of
 * app.reflection.nativemodule.WhisperModule and computes its answers from the inputs:
 *  - nativeTranscribe / nativeParakeetTranscribe check the model files, then find the voiced
 *    regions of the 16 kHz mono PCM by short-time energy: 20 ms frames whose RMS reaches
 *    max(0.001, min(max(10% of the loudest frame, 2 x the quietest frame), 50% of the loudest));
 *    gaps under 200 ms are joined, regions under 60 ms dropped. Each region becomes a segment
 *    whose text describes it ("[speech 1.20s-2.45s]"): no words are recognised. The work runs
 *    in 100 ms chunks (1 ms pause each) that update the progress (0..100) and check the cancel
 *    flag; a cancelled job returns null with last error "cancelled". When both diarization files
 *    exist, each segment also gets the speaker nativeDiarize would give it.
 *  - nativeDiarize: one speaker per voiced region, clustered by mean zero-crossing rate (a region
 *    within 30% of a known speaker's rate joins it, else it starts the next speaker, from 0).
 *  - nativeEmbed: 16 band energies (Goertzel, log-spaced 100 Hz..6.4 kHz) over the voiced frames,
 *    L2-normalised, as a JSON array of 16 numbers.
 *  - nativeExtractArchive unpacks with libarchive (all filters and formats) into the archive's
 *    parent directory.
 *
 * keepSpec: a comma-separated list of entry paths or path prefixes (spaces around an item are
 * ignored). An entry (a leading "./" dropped) is kept when its path equals an item, or starts
 * with an item that ends in '/'. An empty spec, or a "*" item, keeps every entry. An entry (or
 * hard-link target) with an absolute path or a ".." component is refused: extraction stops
 * and returns false.
 *
 * Built by scripts/prepare.sh: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        localwhisper.c -larchive -lm -o target/native/liblocalwhisper.so
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <ctype.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define RATE 16000
#define FRAME 320      /* 20 ms */
#define CHUNK 5        /* frames per progress step: 100 ms */
#define GAP 10         /* frames: shorter silences join regions */
#define MIN_FRAMES 3   /* frames: shorter regions are dropped */
#define BANDS 16
#define MAX_SPEAKERS 64
#define FN(name) Java_app_reflection_nativemodule_WhisperModule_##name

/* Shared between the job on the module's executor and the calls that poll or cancel it. */
static _Atomic int progress, cancelled, busy;
static char last_error[1024], archive_error[1024];

typedef struct { int loaded; long long bytes; char label[256]; } model_state;
static model_state whisper_model, parakeet_model, speaker_model;

typedef struct { int from, to; double zcr; int speaker; } region; /* frames [from, to) */

typedef struct { char *s; size_t len, cap; } sbuf;

static void put(sbuf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->len, n + 1, fmt, ap);
    va_end(ap);
    b->len += n;
}

static void put_str(sbuf *b, const char *s) {
    put(b, "\"");
    for (; *s; s++) {
        unsigned char c = *s;
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c < 0x20) put(b, "\\u%04x", c);
        else put(b, "%c", c);
    }
    put(b, "\"");
}

static jstring take(JNIEnv *env, sbuf *b) {
    jstring out = (*env)->NewStringUTF(env, b->s);
    free(b->s);
    return out;
}

static void set_error(char *dst, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(dst, sizeof last_error, fmt, ap);
    va_end(ap);
}

static char *jstr(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Size of a regular file, or -1 when there is none. */
static long long file_size(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? (long long)st.st_size : -1;
}

static void mark_loaded(model_state *m, long long bytes, const char *path) {
    const char *slash = strrchr(path, '/');
    m->loaded = 1;
    m->bytes = bytes;
    snprintf(m->label, sizeof m->label, "%s", slash ? slash + 1 : path);
}

/*
 * Voiced regions of x (n samples) into *out (malloc'd). With `session`, works in 100 ms chunks
 * that report progress (up to 95) and stop on cancel, returning -1.
 */
static int regions_of(const float *x, int n, int session, region **out) {
    int frames = n / FRAME, count = 0, kept = 0;
    float *rms = malloc((frames + 1) * sizeof(float)), *zcr = malloc((frames + 1) * sizeof(float));
    float peak = 0, quiet = INFINITY;
    *out = malloc((frames + 1) * sizeof(region));
    for (int f = 0; f < frames; f++) {
        const float *p = x + (size_t)f * FRAME;
        double energy = 0;
        int crossings = 0;
        for (int i = 0; i < FRAME; i++) {
            energy += p[i] * p[i];
            if (i && (p[i] >= 0) != (p[i - 1] >= 0)) crossings++;
        }
        rms[f] = sqrt(energy / FRAME);
        zcr[f] = (float)crossings / FRAME;
        peak = fmaxf(peak, rms[f]);
        quiet = fminf(quiet, rms[f]);
        if (session && (f + 1) % CHUNK == 0) {
            if (cancelled) {
                free(rms);
                free(zcr);
                return -1;
            }
            progress = (f + 1) * 95 / frames;
            nanosleep(&(struct timespec){0, 1000000}, NULL);
        }
    }
    float threshold = fmaxf(fminf(fmaxf(0.1f * peak, 2 * quiet), 0.5f * peak), 0.001f);
    for (int f = 0; f < frames; f++) {
        if (rms[f] < threshold) continue;
        if (count && f - (*out)[count - 1].to < GAP) (*out)[count - 1].to = f + 1;
        else (*out)[count++] = (region){f, f + 1, 0, 0};
    }
    for (int r = 0; r < count; r++) {
        region reg = (*out)[r];
        if (reg.to - reg.from < MIN_FRAMES) continue;
        double sum = 0;
        int voiced = 0;
        for (int f = reg.from; f < reg.to; f++) {
            if (rms[f] >= threshold) {
                sum += zcr[f];
                voiced++;
            }
        }
        reg.zcr = sum / voiced;
        (*out)[kept++] = reg;
    }
    free(rms);
    free(zcr);
    return kept;
}

static int pcm_regions(JNIEnv *env, jfloatArray pcm, int session, region **out) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    float *x = (*env)->GetFloatArrayElements(env, pcm, NULL);
    int count = regions_of(x, n, session, out);
    (*env)->ReleaseFloatArrayElements(env, pcm, x, JNI_ABORT);
    return count;
}

/* Leader clustering on the regions' mean zero-crossing rate. */
static void assign_speakers(region *r, int count) {
    double centre[MAX_SPEAKERS] = {0};
    int members[MAX_SPEAKERS] = {0}, speakers = 0;
    for (int i = 0; i < count; i++) {
        int best = -1;
        double best_distance = 0.3;
        for (int k = 0; k < speakers; k++) {
            double d = fabs(r[i].zcr - centre[k]) / fmax(centre[k], 1e-6);
            if (d < best_distance) {
                best = k;
                best_distance = d;
            }
        }
        if (best < 0) best = speakers < MAX_SPEAKERS ? speakers++ : MAX_SPEAKERS - 1;
        centre[best] = (centre[best] * members[best] + r[i].zcr) / (members[best] + 1);
        members[best]++;
        r[i].speaker = best;
    }
}

/* Both diarization files exist: marks the speaker models loaded and returns 1. */
static int diarization_ready(const char *seg, const char *emb) {
    long long s = file_size(seg), e = file_size(emb);
    if (s < 0 || e < 0) return 0;
    mark_loaded(&speaker_model, s + e, emb);
    return 1;
}

static jstring transcript(JNIEnv *env, jfloatArray pcm, const char *language,
                          const char *seg, const char *emb) {
    region *r;
    int count = pcm_regions(env, pcm, 1, &r);
    if (count < 0) {
        free(r);
        set_error(last_error, "cancelled");
        return NULL;
    }
    int diarized = diarization_ready(seg, emb);
    if (diarized) assign_speakers(r, count);
    sbuf text = {0}, segments = {0}, json = {0};
    put(&text, "%s", "");
    for (int i = 0; i < count; i++) {
        double start = r[i].from * (double)FRAME / RATE, end = r[i].to * (double)FRAME / RATE;
        put(&text, "%s[speech %.2fs-%.2fs]", i ? " " : "", start, end);
        put(&segments, "%s{\"start\":%.2f,\"end\":%.2f,\"text\":\"[speech %.2fs-%.2fs]\"",
            i ? "," : "", start, end, start, end);
        if (diarized) put(&segments, ",\"speaker\":%d", r[i].speaker);
        put(&segments, "}");
    }
    put(&json, "{\"text\":");
    put_str(&json, text.s);
    put(&json, ",\"language\":");
    put_str(&json, language);
    put(&json, ",\"segments\":[%s]}", count ? segments.s : "");
    free(segments.s);
    free(text.s);
    free(r);
    progress = 100;
    return take(env, &json);
}

JNIEXPORT jboolean JNICALL FN(nativeRuntimeLinked)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL FN(nativeDiarizationLinked)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeBeginTranscribe)(JNIEnv *env, jobject self) {
    progress = 0;
    cancelled = 0;
    busy = 1;
}

JNIEXPORT void JNICALL FN(nativeEndTranscribe)(JNIEnv *env, jobject self) { busy = 0; }

JNIEXPORT jint JNICALL FN(nativeTranscribeProgress)(JNIEnv *env, jobject self) { return progress; }

JNIEXPORT void JNICALL FN(nativeCancelTranscribe)(JNIEnv *env, jobject self) {
    if (busy) cancelled = 1;
}

JNIEXPORT jstring JNICALL FN(nativeLastError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jstring JNICALL FN(nativeArchiveLastError)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, archive_error);
}

JNIEXPORT jstring JNICALL FN(nativeLoadedMemory)(JNIEnv *env, jobject self) {
    sbuf json = {0};
    put(&json, "{\"whisperLoaded\":%s,\"whisperBytes\":%lld,\"whisperLabel\":",
        whisper_model.loaded ? "true" : "false", whisper_model.bytes);
    put_str(&json, whisper_model.label);
    put(&json, ",\"parakeetLoaded\":%s,\"parakeetBytes\":%lld,"
        "\"speakerLoaded\":%s,\"speakerBytes\":%lld}",
        parakeet_model.loaded ? "true" : "false", parakeet_model.bytes,
        speaker_model.loaded ? "true" : "false", speaker_model.bytes);
    return take(env, &json);
}

/* The session begun by nativeBeginTranscribe ends when this returns. */
JNIEXPORT jstring JNICALL FN(nativeTranscribe)(JNIEnv *env, jobject self, jfloatArray pcm,
        jstring jmodel, jstring jlanguage, jstring jseg, jstring jemb) {
    char *s[4] = {jstr(env, jmodel), jstr(env, jlanguage), jstr(env, jseg), jstr(env, jemb)};
    long long size = file_size(s[0]);
    jstring out = NULL;
    last_error[0] = 0;
    if (size <= 0) set_error(last_error, "Whisper model not found: %s", s[0]);
    else if ((out = transcript(env, pcm, s[1], s[2], s[3])) != NULL)
        mark_loaded(&whisper_model, size, s[0]);
    busy = 0;
    for (int i = 0; i < 4; i++) free(s[i]);
    return out;
}

/* Model paths are s[0..3]; like nativeTranscribe, it ends the session. */
JNIEXPORT jstring JNICALL FN(nativeParakeetTranscribe)(JNIEnv *env, jobject self, jfloatArray pcm,
        jstring jencoder, jstring jdecoder, jstring jjoiner, jstring jtokens,
        jstring jlanguage, jstring jseg, jstring jemb) {
    char *s[7] = {jstr(env, jencoder), jstr(env, jdecoder), jstr(env, jjoiner), jstr(env, jtokens),
                  jstr(env, jlanguage), jstr(env, jseg), jstr(env, jemb)};
    long long bytes = 0;
    jstring out = NULL;
    last_error[0] = 0;
    for (int i = 0; i < 4 && !last_error[0]; i++) {
        long long size = file_size(s[i]);
        if (size <= 0) set_error(last_error, "Parakeet model file not found: %s", s[i]);
        bytes += size;
    }
    if (!last_error[0] && (out = transcript(env, pcm, s[4], s[5], s[6])) != NULL) {
        parakeet_model.loaded = 1;
        parakeet_model.bytes = bytes;
    }
    busy = 0;
    for (int i = 0; i < 7; i++) free(s[i]);
    return out;
}

JNIEXPORT jstring JNICALL FN(nativeDiarize)(JNIEnv *env, jobject self, jfloatArray pcm,
        jstring jseg, jstring jemb) {
    char *seg = jstr(env, jseg), *emb = jstr(env, jemb);
    jstring out = NULL;
    last_error[0] = 0;
    if (!diarization_ready(seg, emb)) {
        set_error(last_error, "Diarization model not found: %s", file_size(seg) < 0 ? seg : emb);
    } else {
        region *r;
        int count = pcm_regions(env, pcm, 0, &r);
        sbuf json = {0};
        assign_speakers(r, count);
        put(&json, "{\"ok\":true,\"turns\":[");
        for (int i = 0; i < count; i++) {
            put(&json, "%s{\"start\":%.2f,\"end\":%.2f,\"speaker\":%d}", i ? "," : "",
                r[i].from * (double)FRAME / RATE, r[i].to * (double)FRAME / RATE, r[i].speaker);
        }
        put(&json, "]}");
        free(r);
        out = take(env, &json);
    }
    free(seg);
    free(emb);
    return out;
}

JNIEXPORT jstring JNICALL FN(nativeEmbed)(JNIEnv *env, jobject self, jfloatArray pcm,
        jstring jseg, jstring jemb) {
    char *seg = jstr(env, jseg), *emb = jstr(env, jemb);
    long long emb_size = file_size(emb);
    jstring out = NULL;
    last_error[0] = 0;
    if (emb_size < 0) {
        set_error(last_error, "Speaker embedding model not found: %s", emb);
        free(seg);
        free(emb);
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, pcm);
    float *x = (*env)->GetFloatArrayElements(env, pcm, NULL);
    region *r;
    int count = regions_of(x, n, 0, &r);
    double energy[BANDS] = {0}, norm = 0;
    for (int b = 0; b < BANDS; b++) {
        double coeff = 2 * cos(2 * M_PI * 100 * pow(2, b * 6.0 / (BANDS - 1)) / RATE);
        for (int i = 0; i < count; i++) {
            for (int f = r[i].from; f < r[i].to; f++) {
                const float *p = x + (size_t)f * FRAME;
                double s1 = 0, s2 = 0;
                for (int k = 0; k < FRAME; k++) {
                    double s0 = p[k] + coeff * s1 - s2;
                    s2 = s1;
                    s1 = s0;
                }
                energy[b] += s1 * s1 + s2 * s2 - coeff * s1 * s2;
            }
        }
        energy[b] = sqrt(fmax(energy[b], 0));
        norm += energy[b] * energy[b];
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, x, JNI_ABORT);
    free(r);
    if (norm <= 0) {
        set_error(last_error, "No speech found in the audio.");
    } else {
        sbuf json = {0};
        for (int b = 0; b < BANDS; b++) put(&json, "%c%.6f", b ? ',' : '[', energy[b] / sqrt(norm));
        put(&json, "]");
        out = take(env, &json);
        mark_loaded(&speaker_model, emb_size + (file_size(seg) > 0 ? file_size(seg) : 0), emb);
    }
    free(seg);
    free(emb);
    return out;
}

/* keepSpec matching, as described at the top. */
static int keep(const char *path, const char *spec) {
    int items = 0;
    for (const char *p = spec; *p;) {
        const char *end = strchr(p, ',');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        while (len && isspace((unsigned char)*p)) { p++; len--; }
        while (len && isspace((unsigned char)p[len - 1])) len--;
        if (len) {
            items++;
            if (len == 1 && *p == '*') return 1;
            if (!strncmp(path, p, len) && (path[len] == 0 || p[len - 1] == '/')) return 1;
        }
        if (!end) break;
        p = end + 1;
    }
    return items == 0;
}

static int unsafe(const char *path) {
    if (*path == '/') return 1;
    for (const char *p = path; *p;) {
        size_t len = strcspn(p, "/");
        if (len == 2 && p[0] == '.' && p[1] == '.') return 1;
        p += len;
        if (*p) p++;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL FN(nativeExtractArchive)(JNIEnv *env, jobject self,
        jstring jarchive, jstring jspec) {
    char *path = jstr(env, jarchive), *spec = jstr(env, jspec);
    char dir[4096], full[8192], link[8192];
    const char *slash = strrchr(path, '/');
    snprintf(dir, sizeof dir, "%.*s", slash ? (int)(slash - path) : 1, slash ? path : ".");
    struct archive *in = archive_read_new(), *out = archive_write_disk_new(), *failed = in;
    struct archive_entry *entry;
    archive_read_support_filter_all(in);
    archive_read_support_format_all(in);
    archive_write_disk_set_options(out, ARCHIVE_EXTRACT_TIME);
    archive_error[0] = 0;
    int ok = archive_read_open_filename(in, path, 10240) == ARCHIVE_OK, r;
    while (ok && (r = archive_read_next_header(in, &entry)) != ARCHIVE_EOF) {
        if (r < ARCHIVE_WARN) { ok = 0; break; }
        const char *name = archive_entry_pathname(entry), *target = archive_entry_hardlink(entry);
        while (name[0] == '.' && name[1] == '/') name += 2;
        if (unsafe(name) || (target && unsafe(target))) {
            set_error(archive_error, "Refused archive entry outside the destination: %s", name);
            failed = NULL;
            ok = 0;
            break;
        }
        if (!*name || !keep(name, spec)) continue;
        snprintf(full, sizeof full, "%s/%s", dir, name);
        archive_entry_set_pathname(entry, full);
        if (target) {
            snprintf(link, sizeof link, "%s/%s", dir, target);
            archive_entry_set_hardlink(entry, link);
        }
        if (archive_write_header(out, entry) < ARCHIVE_WARN) { failed = out; ok = 0; break; }
        const void *block;
        size_t size;
        la_int64_t offset;
        while ((r = archive_read_data_block(in, &block, &size, &offset)) == ARCHIVE_OK) {
            if (archive_write_data_block(out, block, size, offset) < ARCHIVE_WARN) {
                failed = out;
                break;
            }
        }
        if (r != ARCHIVE_EOF || archive_write_finish_entry(out) < ARCHIVE_WARN) {
            if (r == ARCHIVE_EOF) failed = out;
            ok = 0;
        }
    }
    if (!ok && failed) {
        const char *message = archive_error_string(failed);
        set_error(archive_error, "%s", message ? message : "Could not unpack the archive.");
    }
    archive_write_free(out);
    archive_read_free(in);
    free(path);
    free(spec);
    return ok ? JNI_TRUE : JNI_FALSE;
}
