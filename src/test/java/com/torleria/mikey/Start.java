package com.torleria.mikey;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.TextView;


import java.io.File;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.WriteResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import plugin.PendingResult;

/**
 * The Android host for the app: launches it as the launcher does (through the privacy gate), delivers
 * a share, sends Dart calls through the messenger and prints every reply, event and call that Dart
 * receives. Where Android or the user would act, it sets Robolectric's shadows from its flags
 * (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class Start {
    public final List<String> printed = new ArrayList<>();
    public MainActivity main;
    public Activity gate;
    public WriteResult messenger;

    /** The device's service host: starts a service the app asks for and destroys one that stopped itself. */
    public static class Host extends Application {
        public ServiceController<? extends Service> service;

        @Override
        @SuppressWarnings("unchecked")
        public ComponentName startForegroundService(Intent intent) {
            ComponentName name = super.startForegroundService(intent);
            try {
                if (service == null) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                    service = Robolectric.buildService(type, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return name;
        }

        void destroyStopped() {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Files shared by "another app": content URIs that answer name, size, type and bytes. */
    public static class SharedFiles extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        static Uri share(File file) {
            files.add(file);
            return Uri.parse("content://start.files/" + (files.size() - 1) + "/" + Uri.encode(file.getName()));
        }

        File file(Uri uri) {
            return files.get(Integer.parseInt(uri.getPathSegments().get(0)));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(file(uri).getName());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void start() throws Exception {
        device();
        launch(shareIntent(System.getProperty("start.share", "")), !"false".equals(System.getProperty("start.agree")));
        for (String step : System.getProperty("start.calls", "").split(";")) {
            if (!step.isBlank()) {
                step(step.trim());
            }
        }
    }

    void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Sets the device's part from the flags: permissions, settings app, storage volumes, media, microphone, encoder. */
    public void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!System.getProperty("start.deny", "").contains("RECORD_AUDIO")) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        String settings = System.getProperty("start.settings", "");
        if (!settings.isEmpty()) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "Settings";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(settings), info);
        }
        for (String volume : System.getProperty("start.volumes", "").split(";")) {
            String[] v = volume.split(":");
            if (v.length == 3) {
                shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                    new StorageVolumeBuilder(v[0], new File("/storage/" + v[0]), v[1], UserHandle.getUserHandleForUid(0), "mounted")
                        .setFsUuid(v[0]).setIsRemovable("removable".equals(v[2])).build());
            }
        }
        for (String media : System.getProperty("start.media", "").split(";")) {
            if (media.contains("=")) {
                media(media.substring(0, media.indexOf('=')).trim(), media.substring(media.indexOf('=') + 1).split(","));
            }
        }
        Robolectric.setupContentProvider(SharedFiles.class, "start.files");
        ShadowAudioRecord.setSourceProvider(Start::microphone);
        // The encoder stand-in passes the PCM through in frames of at most 256 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 256,
            (in, out) -> out.put(in.limit(in.position() + Math.min(in.remaining(), out.remaining())))));
    }

    /** A file's media as the device's retriever and extractor see it: duration:ms, width:, height:, mime:, date:, frame:WxH@ms, audio. */
    static void media(String path, String[] facts) throws Exception {
        for (String fact : facts) {
            String[] kv = fact.trim().split(":", 2);
            switch (kv[0]) {
                case "duration": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, kv[1]); break;
                case "width": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]); break;
                case "height": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]); break;
                case "mime": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, kv[1]); break;
                case "date": ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, kv[1]); break;
                case "frame": {
                    String[] size = kv[1].split("@")[0].split("x");
                    ShadowMediaMetadataRetriever.addFrame(path, Long.parseLong(kv[1].split("@")[1]) * 1000,
                        Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888));
                    break;
                }
                case "audio": {
                    // The extractor serves the file's bytes as one AAC track, also under the name of
                    // the trimmed copy that the app may make.
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
                    byte[] bytes = Files.readAllBytes(new File(path).toPath());
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes);
                    String trimmed = path.replaceFirst("(\\.[^./]*)?$", "_trim.aac");
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(trimmed), format, bytes);
                    break;
                }
                default: throw new IllegalArgumentException("unknown media fact " + fact);
            }
        }
    }

    /** The microphone: a 440 Hz tone at half scale, delivered in real time. */
    static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int rate = record.getSampleRate();
        int channels = record.getChannelCount();
        long[] frame = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                int bytes = size - size % (2 * channels);
                for (int i = 0; i < bytes; i += 2) {
                    short sample = (short) (16384 * Math.sin(2 * Math.PI * 440 * (frame[0]++ / channels) / rate));
                    buffer.put(i, (byte) sample).put(i + 1, (byte) (sample >> 8));
                }
                try {
                    Thread.sleep(bytes * 1000L / (2L * channels * rate));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return bytes;
            }
        };
    }

    /** "ACTION file ...": a share or view from another app; empty for a plain launch. */
    public static Intent shareIntent(String share) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[] words = share.trim().split("\\s+");
        if (share.isBlank()) {
            return intent;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            uris.add(SharedFiles.share(new File(words[i])));
        }
        String type = URLConnection.guessContentTypeFromName(words[words.length - 1]);
        switch (words[0]) {
            case "SEND": return new Intent(Intent.ACTION_SEND).setType(type == null ? "*/*" : type).putExtra(Intent.EXTRA_STREAM, uris.get(0));
            case "SEND_MULTIPLE": return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            case "VIEW": return new Intent(Intent.ACTION_VIEW, uris.get(0));
            default: throw new IllegalArgumentException("unknown share " + share);
        }
    }

    /** Launches MainActivity; without consent it sends the user to the gate, who agrees when told to. */
    public void launch(Intent intent, boolean agree) {
        MainActivity first = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next != null && PrivacyGateActivity.class.getName().equals(next.getComponent().getClassName())) {
            gate = Robolectric.buildActivity(PrivacyGateActivity.class, next).setup().get();
            print("screen PrivacyGateActivity: " + ((TextView) ((android.view.ViewGroup) gate.findViewById(R.id.privacy_gate_agree).getParent()).getChildAt(0)).getText());
            if (!agree) {
                print("gate stays: not agreed, MainActivity does not start");
                return;
            }
            print("press " + ((TextView) gate.findViewById(R.id.privacy_gate_agree)).getText());
            gate.findViewById(R.id.privacy_gate_agree).performClick();
            intent = shadowOf(gate).getNextStartedActivity();
            main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        } else {
            main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        }
        messenger = main.engine.dartExecutor.messenger;
        messenger.dart = (channel, message) -> print("dart " + channel + " " + message);
        print("screen MainActivity: " + intent.getAction());
    }

    /** One step: "channel method {json}", "listen|cancel channel", "broadcast mounted|unmounted path", "wait ms", "remove-task". */
    public void step(String step) throws Exception {
        String[] words = step.split("\\s+", 3);
        if (messenger == null) {
            print("not sent (no engine): " + step);
            return;
        }
        switch (words[0]) {
            case "listen": messenger.listen(words[1], null); break;
            case "cancel": messenger.cancel(words[1], null); break;
            case "broadcast":
                main.sendBroadcast(new Intent("mounted".equals(words[1]) ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_UNMOUNTED,
                    Uri.fromFile(new File(words[2]))));
                break;
            case "wait": settle(null, Long.parseLong(words[1])); return;
            case "remove-task": ((Host) main.getApplication()).service.get().onTaskRemoved(new Intent()); break;
            default: call(words[0], words[1], words.length > 2 ? plain(new JSONObject(words[2])) : null); return;
        }
        print("done " + step);
        settle(null, 0);
    }

    /** Sends a Dart call and runs the main looper until its reply comes (10 s at most). */
    public String call(String channel, String method, Object arguments) {
        String[] reply = {null};
        String name = "reply " + channel + " " + method + ": ";
        messenger.send(channel, method, arguments, new PendingResult() {
            @Override
            public void success(Object result) {
                print(reply[0] = name + "success " + result);
            }

            @Override
            public void error(String code, String message, Object details) {
                print(reply[0] = name + "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                print(reply[0] = name + "notImplemented");
            }
        });
        settle(reply, 10_000);
        if (reply[0] == null) {
            print(name + "none yet");
        }
        return reply[0];
    }

    /** Runs the main looper, answers the picker the user fills in, and lets time pass. */
    void settle(String[] reply, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ((Host) main.getApplication()).destroyStopped();
            ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
                answerPicker(picker.intent, System.getProperty("start.pick", "cancel"));
                continue;
            }
            if (reply != null && reply[0] != null) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's answer in the tree picker: a tree URI, "none" (no URI) or "cancel". */
    void answerPicker(Intent picker, String answer) {
        print("picker: " + answer);
        Intent data = new Intent();
        if (answer.startsWith("content:")) {
            data.setData(Uri.parse(answer)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        shadowOf(main).receiveResult(picker, "cancel".equals(answer) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
