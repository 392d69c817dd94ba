// JNI library "SoundTouchProcess": the natives that com.belralor.media.AudioReader calls, over
// SoundTouch. Samples are 16-bit little-endian PCM in the source format set by setSource*.
#include <jni.h>
#include <SoundTouch.h>
#include <stdio.h>
#include <stdlib.h>
#include <vector>

using namespace soundtouch;

static SoundTouch gTouch;
static bool gLog = false;
static int gBits = 16;
static int gChannels = 1;
static float gGain = 1.0f;
static int gMaxSample = 0;
static int gMinSample = 0;
static int gAvgSample = 0;

#define LOG(...) do { if (gLog) { fprintf(stderr, "SoundTouchProcess: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static inline short sampleAt(const jbyte *bytes, int i) {
    return (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
}

extern "C" {

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setLog(JNIEnv *, jobject, jboolean isLog) {
    gLog = isLog;
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSourceBits(JNIEnv *, jobject, jint bits) {
    gBits = bits;
    LOG("bits %d", bits);
}

// A new source rate starts a fresh processor: nothing queued, no effect, unit gain.
JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSourceSampleRate(JNIEnv *, jobject, jint rate) {
    gTouch.clear();
    gTouch.setTempoChange(0);
    gTouch.setRateChange(0);
    gTouch.setPitchSemiTones(0);
    gTouch.setSampleRate(rate);
    gGain = 1.0f;
    LOG("rate %d", rate);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSourceChannels(JNIEnv *, jobject, jint channels) {
    gChannels = channels;
    gTouch.setChannels(channels);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingVolume(JNIEnv *, jobject, jfloat volume) {
    gGain = volume;
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingTempo(JNIEnv *, jobject, jfloat tempo) {
    gTouch.setTempoChange(tempo);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingPitchSemiTones(JNIEnv *, jobject, jfloat value) {
    gTouch.setPitchSemiTones(value);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingRate(JNIEnv *, jobject, jfloat rate) {
    gTouch.setRateChange(rate);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingQuickSeek(JNIEnv *, jobject, jboolean enable) {
    gTouch.setSetting(SETTING_USE_QUICKSEEK, enable ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingAntiAlias(JNIEnv *, jobject, jboolean enable) {
    gTouch.setSetting(SETTING_USE_AA_FILTER, enable ? 1 : 0);
}

// Shorter sequence, seek window and overlap than the music defaults suit speech.
JNIEXPORT void JNICALL Java_com_belralor_media_AudioReader_setSettingSpeech(JNIEnv *, jobject) {
    gTouch.setSetting(SETTING_SEQUENCE_MS, 40);
    gTouch.setSetting(SETTING_SEEKWINDOW_MS, 15);
    gTouch.setSetting(SETTING_OVERLAP_MS, 8);
}

// Hands the samples to SoundTouch and records the largest, smallest and mean magnitude of them.
JNIEXPORT jboolean JNICALL Java_com_belralor_media_AudioReader_processPutSamples(JNIEnv *env, jobject, jbyteArray samples) {
    jsize length = samples == NULL ? 0 : env->GetArrayLength(samples);
    int count = length / 2;
    if (gBits != 16 || count < gChannels) {
        return JNI_FALSE;
    }
    jbyte *bytes = env->GetByteArrayElements(samples, NULL);
    std::vector<SAMPLETYPE> buffer(count);
    int maxSample = 0, minSample = 32768;
    long long sum = 0;
    for (int i = 0; i < count; i++) {
        short s = sampleAt(bytes, i);
        int magnitude = abs((int) s);
        if (magnitude > maxSample) maxSample = magnitude;
        if (magnitude < minSample) minSample = magnitude;
        sum += magnitude;
        buffer[i] = s / 32768.0f;
    }
    env->ReleaseByteArrayElements(samples, bytes, JNI_ABORT);
    gMaxSample = maxSample;
    gMinSample = minSample;
    gAvgSample = (int) (sum / count);
    gTouch.putSamples(buffer.data(), count / gChannels);
    LOG("put %d samples, max %d min %d avg %d", count, gMaxSample, gMinSample, gAvgSample);
    return JNI_TRUE;
}

// What SoundTouch has ready, scaled by the gain and clipped to 16 bits; empty when nothing is.
JNIEXPORT jbyteArray JNICALL Java_com_belralor_media_AudioReader_processReceiveSamples(JNIEnv *env, jobject, jboolean isFlush) {
    if (isFlush) {
        gTouch.flush();
    }
    std::vector<jbyte> out;
    SAMPLETYPE buffer[2048];
    int frames;
    while ((frames = gTouch.receiveSamples(buffer, 2048 / gChannels)) > 0) {
        for (int i = 0; i < frames * gChannels; i++) {
            float value = buffer[i] * 32768.0f * gGain;
            int s = value > 32767.0f ? 32767 : (value < -32768.0f ? -32768 : (int) value);
            out.push_back((jbyte) (s & 0xff));
            out.push_back((jbyte) ((s >> 8) & 0xff));
        }
    }
    jbyteArray result = env->NewByteArray(out.size());
    if (!out.empty()) {
        env->SetByteArrayRegion(result, 0, out.size(), out.data());
    }
    return result;
}

// True when no sample's magnitude goes over freqMax: a silent buffer.
JNIEXPORT jboolean JNICALL Java_com_belralor_media_AudioReader_processFilterSilenceSamples(JNIEnv *env, jobject, jbyteArray samples, jint freqMax) {
    jsize length = env->GetArrayLength(samples);
    jbyte *bytes = env->GetByteArrayElements(samples, NULL);
    jboolean silent = JNI_TRUE;
    for (int i = 0; i < length / 2; i++) {
        if (abs((int) sampleAt(bytes, i)) > freqMax) {
            silent = JNI_FALSE;
            break;
        }
    }
    env->ReleaseByteArrayElements(samples, bytes, JNI_ABORT);
    return silent;
}

JNIEXPORT jint JNICALL Java_com_belralor_media_AudioReader_getSoundMaxSample(JNIEnv *, jobject) {
    return gMaxSample;
}

JNIEXPORT jint JNICALL Java_com_belralor_media_AudioReader_getSoundMinSample(JNIEnv *, jobject) {
    return gMinSample;
}

JNIEXPORT jint JNICALL Java_com_belralor_media_AudioReader_getSoundAvgSample(JNIEnv *, jobject) {
    return gAvgSample;
}

}
