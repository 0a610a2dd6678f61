/*
 * Runs audio capture as a microphone-type foreground service: a start intent carrying a path
 * launches one worker thread, and a stop intent, task removal or destruction ask it to finish by
 * setting stopRequested and joining it with a time limit. The recorder, codec, stream, thread and
 * status fields are shared with the worker under stateLock, while atomic flags keep resource
 * release and the stop marker to one successful run per session. Each path builds a status map
 * with buildStatus and publishes it through RecoveryRecorder.setLatestStatus. A worker that
 * outlives its joins is forced out by releaseAll from the calling thread. After task removal a
 * JSON marker beside the recording records how the recording ended.
 */
package com.torleria.mikey;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import app.bridge.AacRecordingTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Foreground service that runs an audio recording on a worker thread and, when the
 * app task is removed, writes a "native stop" marker file next to the recording.
 */
public final class AndroidRecoveryRecorderService extends Service {
  /**
   * Intent action that makes onStartCommand call stopRecording instead of starting a recording.
   */
  private static final String ACTION_STOP =
      "com.torleria.mikey.action.RECOVERY_RECORDER_STOP";

  /**
   * Guards sInstance, which onCreate sets and which the timeout and destroy paths clear only while
   * it still points at this instance, so an older service cannot clear a newer one.
   */
  public static final Object sInstanceLock = new Object();
  public static volatile AndroidRecoveryRecorderService sInstance;
  public static Object sListener;

  /**
   * Set by every stop path before the bounded join; buildStatus reads it to tell a stopping worker
   * from a running one.
   */
  public final AtomicBoolean stopRequested = new AtomicBoolean(false);
  public final AtomicBoolean aborted = new AtomicBoolean(false);
  /**
   * Once set, stopRecording and onDestroy report task_removed_stop_timeout straight away instead
   * of joining the worker again.
   */
  public final AtomicBoolean taskRemovedTimeout = new AtomicBoolean(false);
  /**
   * Shared by releaseAll and releaseWith, so only the first of them releases anything in a
   * session; reset when a new recording starts.
   */
  public final AtomicBoolean resourcesReleased = new AtomicBoolean(false);
  /**
   * Set only after a marker is successfully written or already present, so a failed write can be
   * retried by a later call.
   */
  public final AtomicBoolean stopMarkerWritten = new AtomicBoolean(false);
  public final Object markerLock = new Object();
  public final Object stateLock = new Object();
  /**
   * Written under stateLock; a live recordingThread blocks new starts and drives the status
   * reported by buildStatus.
   */
  public Thread recordingThread;
  public AudioRecord audioRecord;
  public MediaCodec mediaCodec;
  public BufferedOutputStream outputStream;

  public String path;
  public long bytesWritten;
  public long startTimeMs;
  /**
   * -160 dB is the silence floor that updateAmplitude and a new start both fall back to.
   */
  public double amplitudeDb = -160.0;
  public String error;
  public String stopReason;
  /**
   * Status names used in this class are not_active, recording, stopping, stop_timeout,
   * stopped_finalized, native_error and task_removed_stop_timeout.
   */
  public String finalizationStatus = "not_active";

  @Override
  public final IBinder onBind(Intent intent) {
    // Not bindable; the service is driven only through start intents.
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    synchronized (sInstanceLock) {
      sInstance = this;
    }
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is not a stop request and falls through to the path check, which rejects it.
    final String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      final Map<String, Object> result = stopRecording();
      // The service stays up when the result still reports recording, such as after a stop
      // timeout, so the live worker keeps its foreground service.
      if (!RecoveryRecorder.stillRecording(result)) {
        stopSelf();
      }
      return START_NOT_STICKY;
    }

    final String outputPath = intent == null ? null : intent.getStringExtra("path");
    // A blank path such as "   " is rejected like a missing one.
    if (outputPath == null || StringsKt.isBlank(outputPath)) {
      error = "path is required";
      stopSelf();
      return START_NOT_STICKY;
    }

    final String title = intent.getStringExtra("title");
    final String content = intent.getStringExtra("content");
    final int sampleRate = intent.getIntExtra("sampleRate", 44100);
    final int bitRate = intent.getIntExtra("bitRate", 128000);
    // Channel count is clamped into 1..2, so 0 becomes 1 and 6 becomes 2.
    final int channelCount = RangesKt.coerceIn(intent.getIntExtra("numChannels", 2), 1, 2);

    // Checked before any shared state changes, so a refusal leaves an earlier session's fields
    // untouched apart from error.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      error = "RECORD_AUDIO permission is not granted";
      stopSelf();
      return START_NOT_STICKY;
    }

    synchronized (stateLock) {
      // A second start while the worker is alive is ignored, along with its path and options.
      if (recordingThread != null && recordingThread.isAlive()) {
        return START_NOT_STICKY;
      }
      // Every session field and flag is reset before the worker starts, so a flag such as
      // taskRemovedTimeout from the previous session cannot leak into this one.
      path = outputPath;
      bytesWritten = 0L;
      startTimeMs = SystemClock.elapsedRealtime();
      amplitudeDb = -160.0;
      error = null;
      stopReason = null;
      finalizationStatus = "recording";
      stopRequested.set(false);
      aborted.set(false);
      taskRemovedTimeout.set(false);
      resourcesReleased.set(false);
      stopMarkerWritten.set(false);
      // Foreground state with the microphone type is entered before the worker begins capturing.
      showForegroundNotification(
          title == null ? "MiKey is recording" : title,
          content == null ? "Recording in the background" : content);

      final Thread worker = new Thread(
          new AacRecordingTask(this, outputPath, sampleRate, bitRate, channelCount),
          "MiKeyRecoveryRecorder");
      worker.start();
      recordingThread = worker;
    }

    // With no overrides buildStatus reports recording while the worker is alive.
    RecoveryRecorder.setLatestStatus(buildStatus(null, null));
    return START_NOT_STICKY;
  }

  @Override
  public final void onTaskRemoved(Intent rootIntent) {
    Thread workerToJoin;
    synchronized (stateLock) {
      // stopReason is set first because writeNativeStopMarker does nothing unless it reads
      // task_removed.
      stopReason = "task_removed";
      stopRequested.set(true);
      if (recordingThread != null && recordingThread.isAlive()) {
        finalizationStatus = "stopping";
      }
      workerToJoin = recordingThread;
    }

    Map<String, Object> result;
    // Without a worker there is nothing to wait for, so the marker records the current status
    // directly.
    if (workerToJoin == null) {
      final String state;
      synchronized (stateLock) {
        state = path != null ? finalizationStatus : "not_active";
      }
      result = buildStatus(false, state);
      writeNativeStopMarker(null, result);
      RecoveryRecorder.setLatestStatus(result);
    } else {
      // Joining the current thread would only wait out the full timeout, so the join is skipped on
      // the worker itself.
      if (workerToJoin != Thread.currentThread()) {
        try {
          workerToJoin.join(5000L);
        } catch (final InterruptedException ignored) {
          // Restores the interrupt flag that join cleared, then carries on with the shutdown.
          Thread.currentThread().interrupt();
        }
      }

      final boolean workerStillAlive;
      synchronized (stateLock) {
        workerStillAlive = recordingThread != null && recordingThread.isAlive();
      }
      if (workerStillAlive) {
        synchronized (stateLock) {
          // taskRemovedTimeout makes the onDestroy that follows stopSelf report the timeout
          // without another five-second join.
          aborted.set(true);
          taskRemovedTimeout.set(true);
          finalizationStatus = "task_removed_stop_timeout";
        }
        // Force the stuck worker out by releasing its recorder, codec and stream.
        releaseAll();
        if (workerToJoin != Thread.currentThread()) {
          try {
            // A short second join gives the worker time to exit once its recorder, codec and
            // stream are gone.
            workerToJoin.join(750L);
          } catch (final InterruptedException ignored) {
            Thread.currentThread().interrupt();
          }
        }
        result = buildStatus(false, "task_removed_stop_timeout");
        writeNativeStopMarker("task_removed_stop_timeout", result);
        synchronized (sInstanceLock) {
          if (sInstance == this) {
            sInstance = null;
          }
        }
        RecoveryRecorder.setLatestStatus(result);
      } else {
        final String state;
        synchronized (stateLock) {
          state = finalizationStatus;
        }
        result = buildStatus(false, state);
        writeNativeStopMarker(null, result);
        RecoveryRecorder.setLatestStatus(result);
      }
    }

    // Every branch ends here, so the final result is always the last status published before the
    // service stops.
    RecoveryRecorder.setLatestStatus(result);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public final void onDestroy() {
    Map<String, Object> result;
    // After a task-removed timeout the worker has already been forced out, so stopRecording and
    // its join are skipped.
    if (taskRemovedTimeout.get()) {
      synchronized (stateLock) {
        finalizationStatus = "task_removed_stop_timeout";
      }
      result = buildStatus(false, "task_removed_stop_timeout");
    } else {
      result = stopRecording();
    }

    RecoveryRecorder.setLatestStatus(result);
    // A worker still alive after the stop's timeout is forced out by releasing its recorder, codec
    // and stream, so the destroyed service is not kept.
    if (RecoveryRecorder.stillRecording(result)) {
      releaseAll();
    }

    synchronized (sInstanceLock) {
      if (sInstance == this) {
        sInstance = null;
      }
    }
    super.onDestroy();
  }

  public final void showForegroundNotification(String title, String content) {
    final NotificationManager manager = getSystemService(NotificationManager.class);
    // The channel is created only when missing, so later starts reuse it.
    if (manager.getNotificationChannel("mikey_recovery_recorder") == null) {
      final NotificationChannel channel = new NotificationChannel(
          "mikey_recovery_recorder",
          "MiKey Recorder",
          NotificationManager.IMPORTANCE_LOW);
      manager.createNotificationChannel(channel);
    }

    final Intent launchIntent = new Intent(this, MainActivity.class);
    // FLAG_UPDATE_CURRENT updates an existing pending intent with request code 0 instead of making
    // a second one.
    final PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    final Notification notification = new Notification.Builder(
        this, "mikey_recovery_recorder")
        .setSmallIcon(R.drawable.ic_menu_book_24)
        .setContentTitle(title)
        .setContentText(content)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .build();
    // The id is fixed, so a later start replaces the same notification instead of adding one.
    startForeground(
        5065554,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
  }

  public final Map<String, Object> stopRecording() {
    // Same short-circuit as onDestroy: after a task-removed timeout the status is reported without
    // waiting on the worker.
    if (taskRemovedTimeout.get()) {
      synchronized (stateLock) {
        finalizationStatus = "task_removed_stop_timeout";
      }
      final Map<String, Object> result = buildStatus(false, "task_removed_stop_timeout");
      RecoveryRecorder.setLatestStatus(result);
      return result;
    }

    final Thread workerToJoin;
    synchronized (stateLock) {
      workerToJoin = recordingThread;
    }

    if (workerToJoin == null) {
      final String state;
      synchronized (stateLock) {
        // A null path means no session ever started, which is reported as not_active.
        state = path == null ? "not_active" : finalizationStatus;
      }
      final var result = buildStatus(false, state);
      RecoveryRecorder.setLatestStatus(result);
      return result;
    }
    // stopRequested is set only when a worker exists to observe it.
    stopRequested.set(true);

    if (workerToJoin != Thread.currentThread()) {
      try {
        workerToJoin.join(5000L);
      } catch (final InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }

    final boolean workerStillAlive;
    synchronized (stateLock) {
      workerStillAlive = recordingThread != null && recordingThread.isAlive();
    }
    // The worker outlived the five-second join: the status reads stop_timeout with isRecording
    // forced true, and the service and notification are kept.
    if (workerStillAlive) {

      final var stopTimeoutFinal = "stop_timeout";
      finalizationStatus = stopTimeoutFinal;
      final Map<String, Object> result = buildStatus(true, stopTimeoutFinal);
      RecoveryRecorder.setLatestStatus(result);
      return result;
    }

    // A non-null error selects native_error, which removes the notification but, unlike
    // stopped_finalized, does not call stopSelf.
    final var stateFinal = error == null ? "stopped_finalized" : "native_error";
    finalizationStatus = stateFinal;
    stopForeground(STOP_FOREGROUND_REMOVE);
    final Map<String, Object> result = buildStatus(false, stateFinal);
    RecoveryRecorder.setLatestStatus(result);
    if (stateFinal.equals("stopped_finalized")) {
      stopSelf();
    }
    return result;
  }

  public final Map<String, Object> buildStatus(
      final Boolean isRecordingOverride,
      final String stateOverride) {
    // Thread liveness and path are read as separate snapshots, each under stateLock.
    final boolean workerAlive;
    synchronized (stateLock) {
      workerAlive = recordingThread != null && recordingThread.isAlive();
    }

    final String outputPath;
    synchronized (stateLock) {
      outputPath = path;
    }

    // Precedence is explicit override, then stopping when a stop was requested on a live worker
    // still marked not_active, then the stored status while stopping, then recording for a live
    // worker, then the stored status.
    String state;
    if (stateOverride != null) {
      state = stateOverride;
    } else if (workerAlive && stopRequested.get() && "not_active".equals(finalizationStatus)) {
      state = "stopping";
    } else if (workerAlive && stopRequested.get()) {
      state = finalizationStatus;
    } else if (workerAlive) {
      state = "recording";
    } else {
      state = finalizationStatus;
    }

    // Duration runs from startTimeMs to the time of the call, for example started at 10000 ms and
    // called at 13500 ms gives 3500; 0 before any start.
    final long duration = startTimeMs <= 0L
        ? 0L
        : Math.max(0L, SystemClock.elapsedRealtime() - startTimeMs);
    // task_removed_stop_timeout always reports isRecording false, even when the caller passed
    // true.
    final boolean isRecording = "task_removed_stop_timeout".equals(state)
        ? false
        : isRecordingOverride != null ? isRecordingOverride : workerAlive;
    // Values may be null, as path before a start and error without a failure.
    return MapsKt.mapOf(
        new Pair<String, Object>("isRecording", isRecording),
        new Pair<String, Object>("path", outputPath),
        new Pair<String, Object>("bytesWritten", bytesWritten),
        new Pair<String, Object>("durationMs", duration),
        new Pair<String, Object>("amplitudeDb", amplitudeDb),
        new Pair<String, Object>("error", error),
        new Pair<String, Object>("finalizationStatus", state));
  }

  public final void releaseAll() {
    // compareAndSet lets exactly one caller pass per session, whether it is this method or
    // releaseWith.
    if (!resourcesReleased.compareAndSet(false, true)) {
      return;
    }
    final AudioRecord recorder;
    final MediaCodec codec;
    final BufferedOutputStream output;
    // The fields are taken and cleared under the lock, so any later reader under stateLock sees
    // null instead of released objects.
    synchronized (stateLock) {
      recorder = audioRecord;
      codec = mediaCodec;
      output = outputStream;
      audioRecord = null;
      mediaCodec = null;
      outputStream = null;
    }
    // Each step is guarded on its own so a failure stops nothing later; order is recorder, codec,
    // then flushing and closing the stream.
    try {
      recorder.stop();
    } catch (final Exception ignored) {
    }
    try {
      recorder.release();
    } catch (final Exception ignored) {
    }
    try {
      codec.stop();
    } catch (final Exception ignored) {
    }
    try {
      codec.release();
    } catch (final Exception ignored) {
    }
    try {
      output.flush();
    } catch (final Exception ignored) {
    }
    try {
      output.close();
    } catch (final Exception ignored) {
    }
  }

  /**
   * Releases resources the caller holds, calling stop only when asked, and shares
   * resourcesReleased with releaseAll so only one of the two runs.
   */
  public final void releaseWith(
      final AudioRecord recorder,
      final MediaCodec codec,
      final BufferedOutputStream output,
      final boolean stopRecorder,
      final boolean stopCodec) {
    if (!resourcesReleased.compareAndSet(false, true)) {
      return;
    }
    // stop is skipped when not requested; release still runs for any non-null recorder.
    if (stopRecorder && recorder != null) {
      try {
        recorder.stop();
      } catch (final Exception ignored) {
      }
    }
    try {
      if (recorder != null) {
        recorder.release();
      }
    } catch (final Exception ignored) {
    }
    if (stopCodec && codec != null) {
      try {
        codec.stop();
      } catch (final Exception ignored) {
      }
    }
    try {
      if (codec != null) {
        codec.release();
      }
    } catch (final Exception ignored) {
    }
    try {
      if (output != null) {
        output.flush();
      }
    } catch (final Exception ignored) {
    }
    try {
      if (output != null) {
        output.close();
      }
    } catch (final Exception ignored) {
    }
  }

  /** Computes the RMS level in dBFS of 16-bit little-endian PCM samples. */
  public final void updateAmplitude(final int read, final ByteBuffer pcm) {
    // read is a byte count; fewer than two bytes cannot form a 16-bit sample.
    if (read <= 1) {
      amplitudeDb = -160.0;
      return;
    }
    final int position = pcm.position();
    double sum = 0.0;
    int samples = 0;
    // Bytes are read by absolute index from 0, two per sample, and an odd trailing byte is
    // dropped, so read 5 gives 2 samples.
    for (int index = 0; index + 1 < read; index += 2, samples++) {
      final int unsigned = pcm.get(index) & 0xff;
      final int signed = pcm.get(index + 1);
      // The high byte stays signed, so bytes 0x00 then 0x80 give -32768, which scales to -1.0.
      final double sample = ((signed << 8) | unsigned) / 32768.0;
      sum += sample * sample;
    }
    // Absolute gets never move the buffer, and the saved position is restored anyway.
    pcm.position(position);
    if (samples == 0) {
      amplitudeDb = -160.0;
      return;
    }
    final double rms = Math.sqrt(sum / samples);
    // RMS 0.5 gives 20 * log10(0.5) ≈ -6.02 dB, and full scale gives 0; the 1e-8 cutoff is exactly
    // where the formula would reach the -160 floor.
    amplitudeDb = rms <= 0.00000001 ? -160.0 : RangesKt.coerceIn(20.0 * Math.log10(rms), -160.0, 0.0);
  }

  /**
   * After the task was removed, writes "&lt;recording&gt;.native_stop.json" once, via a
   * temporary file that is renamed into place.
   */
  public final void writeNativeStopMarker(
      final String lastErrorOverride,
      final Map<String, Object> statusOverride) {
    // Markers are written only for stops caused by task removal.
    if (!Objects.equals(stopReason, "task_removed")) {
      return;
    }

    // markerLock makes the written check and the write one step, so calls that overlap cannot both
    // write.
    synchronized (markerLock) {
      if (stopMarkerWritten.get()) {
        return;
      }

      // The path comes from the status map passed in, not from the field.
      final String outputPath = statusOverride.get("path") instanceof String value
          ? value
          : null;
      if (outputPath == null) {
        return;
      }
      final File audioFile = new File(outputPath);
      final File parent = audioFile.getParentFile();
      // A path with no parent directory, such as a bare file name, gets no marker.
      if (parent == null) {
        return;
      }

      // For a recording named take.m4a the marker is take.m4a.native_stop.json, written first as
      // take.m4a.native_stop.json.tmp.
      final File markerFile = new File(parent, audioFile.getName() + ".native_stop.json");
      final File tempFile = new File(parent, audioFile.getName() + ".native_stop.json.tmp");
      final String stateCode = statusOverride.get("finalizationStatus") instanceof String value
          ? value
          : "not_active";
      // Without an explicit code, both timeout states map to task_removed_stop_timeout and
      // native_error maps to task_removed_native_error; any other state writes no lastErrorCode.
      String lastErrorCode = lastErrorOverride;
      if (lastErrorCode == null) {
        switch (stateCode) {
          case "task_removed_stop_timeout":
          case "stop_timeout":
            lastErrorCode = "task_removed_stop_timeout";
            break;
          case "native_error":
            lastErrorCode = "task_removed_native_error";
            break;
          default:
            break;
        }
      }

      try {
        String recoveryId = audioFile.getName();
        // The recovery id stops at the first dot, so take.01.m4a gives take.
        final int extensionIndex = recoveryId.indexOf('.');
        if (extensionIndex != -1) {
          recoveryId = recoveryId.substring(0, extensionIndex);
        }
        final JSONObject metadata = new JSONObject()
            .put("schemaVersion", 1)
            .put("sourceBasename", audioFile.getName())
            .put("recoveryId", recoveryId)
            .put("stopReason", "task_removed")
            .put("finalizationStatus", stateCode)
            .put("bytesWritten", statusOverride.get("bytesWritten") instanceof Number value
                ? value
                : 0L)
            .put("durationMs", statusOverride.get("durationMs") instanceof Number value
                ? value
                : 0L)
            .put("updatedAtMs", System.currentTimeMillis());
        if (lastErrorCode != null) {
          metadata.put("lastErrorCode", lastErrorCode);
        }

        // Writing to the temporary file, syncing it to disk and then renaming it means the marker
        // name only ever appears with complete content.
        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
          stream.write(metadata.toString().getBytes(Charsets.UTF_8));
          stream.getFD().sync();
        }
        // When the rename fails but a marker already exists, the earlier marker is kept and still
        // counts as written.
        if (!tempFile.renameTo(markerFile)) {
          if (!markerFile.exists()) {
            throw new IllegalStateException("native_stop_marker_rename_failed");
          }
          Log.w("MiKeyRecoveryRecorder", "Native stop marker already exists; preserving previous marker");
        }
        stopMarkerWritten.set(true);
      } catch (final Exception e) {
        Log.w("MiKeyRecoveryRecorder", "Failed to persist native stop marker", e);
      }
    }
  }
}
