/*
 * Starts the recording service and keeps the last status it reported. start refuses while the
 * running service's recording thread is still alive, and otherwise passes every setting as an
 * intent extra. setLatestStatus and latestStatus share a single volatile map. Before any status
 * has been set, latestStatus returns a fixed idle map.
 */
package com.torleria.mikey;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Static companion of AndroidRecoveryRecorderService: starts the service and keeps the latest
 * status that it reported.
 */
public final class RecoveryRecorder {
    /**
     * Volatile, so a status set on one thread is seen whole by readers on others.
     */
    private static volatile Map<String, Object> latestStatus;

    private RecoveryRecorder() {
    }

    /** Starts the service in the foreground; refused while a recording worker is alive. */
    public static void start(Context context, String path, String title, String content, int sampleRate, int bitRate, int numChannels) {
        AndroidRecoveryRecorderService service = AndroidRecoveryRecorderService.sInstance;
        if (service != null) {
            synchronized (service.stateLock) {
                // The check is made under the service's stateLock; with no service instance,
                // nothing is checked.
                if (service.recordingThread != null && service.recordingThread.isAlive()) {
                    throw new IllegalStateException("recording_already_active");
                }
            }
        }
        Intent intent = new Intent(context, AndroidRecoveryRecorderService.class)
            .putExtra("path", path)
            .putExtra("title", title)
            .putExtra("content", content)
            .putExtra("sampleRate", sampleRate)
            .putExtra("bitRate", bitRate)
            .putExtra("numChannels", numChannels);
        // A foreground-service start obliges the started service to promote itself to the
        // foreground soon afterwards.
        context.startForegroundService(intent);
    }

    public static void setLatestStatus(Map<String, Object> status) {
        latestStatus = status;
    }

    /** The latest status, or the status of a recorder that never started. */
    public static Map<String, Object> latestStatus() {
        Map<String, Object> status = latestStatus;
        if (status != null) {
            return status;
        }
        return MapsKt.mapOf(
            new Pair<String, Object>("isRecording", false),
            new Pair<String, Object>("path", null),
            new Pair<String, Object>("bytesWritten", 0L),
            new Pair<String, Object>("durationMs", 0L),
            new Pair<String, Object>("amplitudeDb", -160.0),
            new Pair<String, Object>("error", null),
            new Pair<String, Object>("finalizationStatus", "not_active"));
    }

    public static boolean stillRecording(Map<String, Object> status) {
        // A missing key or a value other than Boolean.TRUE counts as not recording.
        return Boolean.TRUE.equals(status.get("isRecording"));
    }
}
