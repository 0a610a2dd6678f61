/*
 * Serves platform-channel method calls for media, sharing, settings, consent and background
 * recording, using one class whose handlerType picks which group of method names an instance
 * answers. onMethodCall switches on that type, then checks the method name and its arguments. It
 * either replies at once on the calling thread, or it launches a coroutine on the IO dispatcher in
 * the activity's lifecycle scope and hands that coroutine the PendingResult, so the reply is sent
 * when the work ends. Missing required arguments get an argument error, and unknown names get
 * notImplemented. The activity's pending shared URIs and last action, and the recorder status
 * cached in RecoveryRecorder, are the state shared with other code.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.lifecycle.LifecycleOwnerKt;

import com.torleria.mikey.AndroidRecoveryRecorderService;
import com.torleria.mikey.MainActivity;
import com.torleria.mikey.RecoveryRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import channel.MethodCall;
import channel.MethodCallHandler;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import plugin.PendingResult;

public final class MediaMethodHandler implements MethodCallHandler {
    // Selects which channel's calls this handler serves.
    public final int handlerType;
    /**
     * Owning activity. It provides the lifecycle scope that launched jobs run in, so they are
     * cancelled if that lifecycle is destroyed. It also supplies the content resolver, the package
     * manager and the pending share state read by type 0.
     */
    public final MainActivity activity;

    /**
     * The int is stored without a check. Values 0 to 5 select a named group, and any other value
     * falls to the getMediaMetadata branch.
     */
    public MediaMethodHandler(MainActivity mainActivity, int i) {
        this.handlerType = i;
        this.activity = mainActivity;
    }

    /**
     * Each branch either replies before returning or passes result into a launched coroutine and
     * returns at once, so the caller's thread is never held for file, media or recorder work.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, PendingResult result) throws IOException {
        switch (this.handlerType) {
            case 0: {
                String method = methodCall.method;
                if (method != null) {
                    // The hash comparisons only narrow the name to one candidate, and equals still
                    // has to confirm it. A name that matches a hash but fails equals falls through
                    // to notImplemented below.
                    int hash = method.hashCode();
                    MainActivity mainActivity = this.activity;
                    if (hash != -747252780) {
                        if (hash != 1753134000) {
                            if (hash == 2050162751) {
                                if (method.equals("copyContentUriToFile")) {
                                    // The uri arrives as a string. Without it the call fails with
                                    // ARGS_ERROR instead of launching work.
                                    String uriString = (String) methodCall.argument("uri");
                                    if (uriString != null) {
                                        // The copy runs on the IO dispatcher. resolveUriCoroutine
                                        // receives result and sends the reply, so nothing is sent
                                        // here.
                                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> ResolveUriCoroutineKt.resolveUriCoroutine(mainActivity, uriString, result, continuation));
                                        return;
                                    }
                                    ((PendingResult) result).error("ARGS_ERROR", "uri is required", null);
                                    return;
                                }
                            }
                        } else if (method.equals("getPendingMetadata")) {
                            // Reading and clearing pendingUris and lastAction together makes this
                            // a take operation. The first call returns the share data, and a
                            // repeat call gets an empty list until the activity stores new URIs.
                            // When pendingUris is null, lastAction is left as it was.
                            List pendingUris = mainActivity.pendingUris;
                            Object reply;
                            if (pendingUris == null) {
                                reply = CollectionsKt.emptyList();
                            } else {
                                mainActivity.pendingUris = null;
                                String lastAction = mainActivity.lastAction;
                                mainActivity.lastAction = null;
                                ArrayList arrayList = new ArrayList<>();
                                // Each URI becomes one map with uri, name, size and mime, plus
                                // action when one was recorded. Every entry in one reply carries
                                // the same action.
                                for (Uri uri : (List<Uri>) pendingUris) {
                                    // A provider that reports no type gives the wildcard type, and
                                    // that is also the value fed to the extension lookup below.
                                    String type = mainActivity.getContentResolver().getType(uri);
                                    if (type == null) {
                                        type = "*/*";
                                    }
                                    // The query asks for all columns but only the display name and
                                    // size are read. Either column may be absent, in which case
                                    // its default stays.
                                    Cursor query = mainActivity.getContentResolver().query(uri, null, null, null, null);
                                    String name = "";
                                    long size;
                                    if (query != null) {
                                        try {
                                            // An empty cursor leaves name empty and size 0. A
                                            // missing size column also gives 0, so a size of 0 can
                                            // mean unknown rather than an empty file.
                                            if (query.moveToFirst()) {
                                                int nameIndex = query.getColumnIndex("_display_name");
                                                int sizeIndex = query.getColumnIndex("_size");
                                                if (nameIndex >= 0) {
                                                    name = query.getString(nameIndex);
                                                }
                                                if (sizeIndex >= 0) {
                                                    size = query.getLong(sizeIndex);
                                                } else {
                                                    size = 0L;
                                                }
                                            } else {
                                                size = 0L;
                                            }
                                        } catch (Throwable error) {
                                            try {
                                                throw error;
                                            } finally {
                                                CloseableKt.closeFinally(query, error);
                                            }
                                        }
                                        query.close();
                                    } else {
                                        size = 0L;
                                    }
                                    // A null or empty display name is replaced with a random UUID
                                    // plus an extension taken from the MIME type, falling back to
                                    // bin. For example, a type with no known extension gives a
                                    // name of the form <uuid>.bin, so these names differ on every
                                    // call.
                                    if (name == null || name.length() == 0) {
                                        String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                                        if (extensionFromMimeType == null) {
                                            extensionFromMimeType = "bin";
                                        }
                                        name = UUID.randomUUID() + "." + extensionFromMimeType;
                                    }
                                    Map entry = MapsKt.mutableMapOf(new Pair[] {
                                            new Pair("uri", uri.toString()),
                                            new Pair("name", name),
                                            new Pair("size", Long.valueOf(size)),
                                            new Pair("mime", type)
                                    });
                                    if (lastAction != null) {
                                        entry.put("action", lastAction);
                                    }
                                    arrayList.add(entry);
                                }
                                reply = arrayList;
                            }
                            ((PendingResult) result).success(reply);
                            return;
                        }
                    } else if (method.equals("getAudioDuration")) {
                        // An empty path counts as missing, so only a non-empty string starts the
                        // lookup.
                        String path = (String) methodCall.argument("path");
                        if (path != null && path.length() != 0) {
                            // The duration lookup runs on IO, and videoDurationCoroutine sends the
                            // reply through result.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> VideoDurationCoroutineKt.videoDurationCoroutine(mainActivity, path, result, continuation));
                            return;
                        }
                        ((PendingResult) result).error("ARGS_ERROR", "path is required", null);
                        return;
                    }
                }
                ((PendingResult) result).notImplemented();
                return;
            }
            case 1: {
                if (Objects.equals(methodCall.method, "createVideoThumbnail")) {
                    // Arguments are read from the raw payload instead of through argument(). A
                    // payload that is not a map is treated as no arguments, and each value of the
                    // wrong type counts as absent instead of failing a cast.
                    Object arguments = methodCall.arguments;
                    if (!(arguments instanceof Map)) {
                        arguments = null;
                    }
                    Map map = (Map) arguments;
                    Object pathValue = map != null ? map.get("path") : null;
                    if (!(pathValue instanceof String)) {
                        pathValue = null;
                    }
                    String path = (String) pathValue;
                    Object destPathValue = map != null ? map.get("destPath") : null;
                    if (!(destPathValue instanceof String)) {
                        destPathValue = null;
                    }
                    String destPath = (String) destPathValue;
                    Object timeValue = map != null ? map.get("timeMs") : null;
                    if (!(timeValue instanceof Number)) {
                        timeValue = null;
                    }
                    Number time = (Number) timeValue;
                    // Any Number is accepted and truncated, so 1500.9 becomes 1500 ms. A missing
                    // value gives 0.
                    long timeMs = time != null ? time.longValue() : 0L;
                    Object maxWidthValue = map != null ? map.get("maxWidth") : null;
                    if (!(maxWidthValue instanceof Number)) {
                        maxWidthValue = null;
                    }
                    Number maxWidthNumber = (Number) maxWidthValue;
                    // When absent or not numeric, maxWidth defaults to 400 and quality to 60.
                    // Neither value is range-checked here.
                    int maxWidth = maxWidthNumber != null ? maxWidthNumber.intValue() : 400;
                    Object qualityValue = map != null ? map.get("quality") : null;
                    if (!(qualityValue instanceof Number)) {
                        qualityValue = null;
                    }
                    Number qualityNumber = (Number) qualityValue;
                    int quality = qualityNumber != null ? qualityNumber.intValue() : 60;
                    // Only the two paths are required, and both must be non-empty. The optional
                    // values never cause an argument error.
                    if (path != null && path.length() != 0 && destPath != null && destPath.length() != 0) {
                        MainActivity mainActivity = this.activity;
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> ExportMediaCoroutineKt.exportMediaCoroutine(mainActivity, path, destPath, timeMs, maxWidth, quality, result, continuation));
                    } else {
                        ((PendingResult) result).error("ARGS_ERROR", "path and destPath are required", null);
                    }
                } else {
                    ((PendingResult) result).notImplemented();
                }
                return;
            }
            case 2: {
                if (Objects.equals(methodCall.method, "openCameraPermissionSettings")) {
                    MainActivity mainActivity = this.activity;
                    String packageName = mainActivity.getPackageName();
                    // Candidates run from the screen for the camera permission alone to the
                    // generic app details page. The first one that both resolves and starts wins.
                    ArrayList<Intent> candidates = new ArrayList<>();
                    candidates.add(new Intent("android.intent.action.MANAGE_APP_PERMISSION")
                            .putExtra("android.intent.extra.PACKAGE_NAME", packageName)
                            .putExtra(mainActivity.permissionNameExtra, "android.permission.CAMERA"));
                    candidates.add(new Intent("android.intent.action.MANAGE_APP_PERMISSIONS")
                            .putExtra("android.intent.extra.PACKAGE_NAME", packageName));
                    candidates.add(new Intent("android.settings.APP_PERMISSIONS_SETTINGS")
                            .putExtra("android.intent.extra.PACKAGE_NAME", packageName));
                    candidates.add(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                            .setData(Uri.parse("package:" + packageName))
                            .addCategory("android.intent.category.DEFAULT"));
                    boolean opened = false;
                    if (!candidates.isEmpty()) {
                        for (Intent intent : candidates) {
                            try {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // An intent with no matching activity is skipped without being
                                // started.
                                if (intent.resolveActivity(mainActivity.getPackageManager()) == null) {
                                    continue;
                                }
                                mainActivity.startActivity(intent);
                                opened = true;
                                break;
                            } catch (Exception exception) {
                                // Try the next candidate screen.
                            }
                        }
                    }
                    ((PendingResult) result).success(opened);
                } else {
                    ((PendingResult) result).notImplemented();
                }
                return;
            }
            case 3: {
                if (Objects.equals(methodCall.method, "hasNativeConsent")) {
                    Context context = this.activity;
                    // Mode 0 is the private preferences mode. A key that was never written reads
                    // as false, so consent is reported only after the flag has been stored as
                    // true.
                    Boolean agreed = context.getSharedPreferences("mikey_privacy_gate", 0)
                            .getBoolean("privacy_gate_agreed_v1", false);
                    ((PendingResult) result).success(agreed);
                } else {
                    ((PendingResult) result).notImplemented();
                }
                return;
            }
            case 4: {
                String method = methodCall.method;
                if (method != null) {
                    int hash = method.hashCode();
                    if (hash != -892481550) {
                        MainActivity mainActivity = this.activity;
                        if (hash != 3540994) {
                            if (hash == 109757538 && method.equals("start")) {
                                // The path argument is the only required one. Title, content,
                                // sample rate, bit rate and channel count fall back to the
                                // defaults below when absent.
                                String audioSource = (String) methodCall.argument("path");
                                String title = (String) methodCall.argument("title");
                                if (title == null) {
                                    title = "MiKey is recording";
                                }
                                String content = (String) methodCall.argument("content");
                                if (content == null) {
                                    content = "Recording in the background";
                                }
                                Integer sampleRateValue = (Integer) methodCall.argument("sampleRate");
                                int sampleRate = sampleRateValue != null ? sampleRateValue.intValue() : 44100;
                                Integer bitRateValue = (Integer) methodCall.argument("bitRate");
                                int bitRate = bitRateValue != null ? bitRateValue.intValue() : 128000;
                                Integer channelsValue = (Integer) methodCall.argument("numChannels");
                                int numChannels = channelsValue != null ? channelsValue.intValue() : 2;
                                if (audioSource != null && audioSource.length() != 0) {
                                    try {
                                        Context applicationContext = mainActivity.getApplicationContext();
                                        // The recorder is started with the application context,
                                        // not the activity. Any exception from start lands in the
                                        // catch below.
                                        RecoveryRecorder.start(applicationContext, audioSource, title, content, sampleRate, bitRate, numChannels);
                                        // The reply is a status map. It is built from the live
                                        // service instance when one exists, and otherwise from
                                        // RecoveryRecorder.latestStatus().
                                        AndroidRecoveryRecorderService service = AndroidRecoveryRecorderService.sInstance;
                                        Map status;
                                        if (service != null) {
                                            status = service.buildStatus(null, null);
                                            // Storing the fresh map means a later status call made
                                            // while sInstance is null still returns this last
                                            // state.
                                            RecoveryRecorder.setLatestStatus(status);
                                        } else {
                                            status = RecoveryRecorder.latestStatus();
                                        }
                                        ((PendingResult) result).success(status);
                                        return;
                                    } catch (Exception exception) {
                                        // An exception whose message is exactly
                                        // recording_already_active keeps that text as the error
                                        // code, so the caller can tell a second start apart from
                                        // other failures. Every other failure uses
                                        // RECORDER_START_ERROR with the message as-is, which may
                                        // be null.
                                        String code = Objects.equals(exception.getMessage(), "recording_already_active") ? "recording_already_active" : "RECORDER_START_ERROR";
                                        String message = exception.getMessage();
                                        ((PendingResult) result).error(code, message, null);
                                        return;
                                    }
                                }
                                ((PendingResult) result).error("ARGS_ERROR", "path is required", null);
                                return;
                            }
                        } else if (method.equals("stop")) {
                            // Stopping runs on IO. recoveryReportCoroutine gets only result and
                            // sends the reply itself.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> RecoveryReportCoroutineKt.recoveryReportCoroutine(result, continuation));
                            return;
                        }
                    } else if (method.equals("status")) {
                        // This uses the same lookup as after start: it prefers a fresh map from
                        // the live service and caches it, and otherwise returns the cached map.
                        AndroidRecoveryRecorderService service = AndroidRecoveryRecorderService.sInstance;
                        Map status;
                        if (service != null) {
                            status = service.buildStatus(null, null);
                            RecoveryRecorder.setLatestStatus(status);
                        } else {
                            status = RecoveryRecorder.latestStatus();
                        }
                        ((PendingResult) result).success(status);
                        return;
                    }
                }
                ((PendingResult) result).notImplemented();
                return;
            }
            case 5: {
                if (Objects.equals(methodCall.method, "aacToM4a")) {
                    String inputPath = (String) methodCall.argument("inputPath");
                    String outputPath = (String) methodCall.argument("outputPath");
                    // Both paths must be non-empty. If either is missing, a single ARGS_ERROR
                    // names the pair.
                    if (inputPath != null && inputPath.length() != 0 && outputPath != null && outputPath.length() != 0) {
                        MainActivity mainActivity = this.activity;
                        // The conversion runs on IO, and recoverFileCoroutine replies through
                        // result.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> RecoverFileCoroutineKt.recoverFileCoroutine(mainActivity, inputPath, outputPath, result, continuation));
                    } else {
                        ((PendingResult) result).error("ARGS_ERROR", "inputPath/outputPath is required", null);
                    }
                } else {
                    ((PendingResult) result).notImplemented();
                }
                return;
            }
            default: {
                // Any handlerType outside 0 to 5 lands here. Its argument error uses the code ARGS
                // and a shorter message, unlike the ARGS_ERROR used by the other groups.
                if (Objects.equals(methodCall.method, "getMediaMetadata")) {
                    String path = (String) methodCall.argument("path");
                    Boolean isVideoValue = (Boolean) methodCall.argument("isVideo");
                    // A missing isVideo reads as false.
                    boolean isVideo = isVideoValue != null ? isVideoValue.booleanValue() : false;
                    if (path != null && path.length() != 0) {
                        MainActivity mainActivity = this.activity;
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> MediaMetadataCoroutineKt.mediaMetadataCoroutine(mainActivity, path, isVideo, result, continuation));
                    } else {
                        ((PendingResult) result).error("ARGS", "path required", null);
                    }
                } else {
                    ((PendingResult) result).notImplemented();
                }
                return;
            }
        }
    }
}
