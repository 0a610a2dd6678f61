/*
 * Hosts the Flutter UI behind a privacy consent check, wires the Flutter platform channels to
 * native handlers, and records the URIs that arrive in share or view intents. onCreate sends the
 * user to a consent screen until a stored flag is set; otherwise handleIntent keeps the action and
 * URIs in the public fields lastAction and pendingUris. configureFlutterEngine registers the
 * method channels and a USB storage bridge, and onActivityResult completes that bridge's pending
 * folder-picker call. Static helpers copy a content URI into the cache, save one video frame as a
 * JPEG, and remux a raw ADTS AAC recording into an MPEG-4 file after trimming any truncated final
 * frame.
 */
package com.torleria.mikey;

import app.bridge.MediaMethodHandler;
import app.bridge.PlatformBridge;

import callhandlers.BridgeCallHandler;

import channels.MethodChannel;

import dispatch.IndexedCallHandler;

import embedding.FlutterActivity;

import engine.FlutterEngine;

import events.EventChannel;

import executor.DartExecutor;

import io.flutter.plugins.GeneratedPluginRegistrant;

import messaging.BinaryMessenger;

import plugin.PendingResult;

import streamhandlers.BridgeStreamHandler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_STATE = 0;

    /**
     * Action of the last intent that carried a URI. Every handleIntent call resets it to null, so
     * it stays null after an intent with nothing to share.
     */
    public String lastAction;
    /**
     * Stays null until configureFlutterEngine runs. While it is null, onActivityResult passes
     * every result to the superclass.
     */
    public PlatformBridge usbStorageHandler;
    /**
     * Set by handleIntent and only ever replaced, never cleared. It can therefore still hold URIs
     * from an earlier intent while lastAction is null.
     */
    public List<Uri> pendingUris;

    /**
     * Names passed to MethodChannel in configureFlutterEngine. The video thumbnail, USB storage
     * and USB event channels use literal names there instead.
     */
    public final String shareChannel = "com.torleria.mikey/share";
    public final String timeChannel = "mikey/time";
    public final String audioMuxChannel = "mikey/audio_mux";
    public final String mediaMetadataChannel = "mikey/media_metadata";
    public final String recoveryRecorderChannel = "mikey/android_recovery_recorder";
    public final String appSettingsChannel = "mikey/android_app_settings";
    public final String privacyGateChannel = "mikey/privacy_gate";
    public final String permissionNameExtra = "android.intent.extra.PERMISSION_NAME";

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Generated plugins are registered only when there is no delegate or when its host does
        // not provide the engine.
        if (this.delegate == null || !this.delegate.host.providesEngine) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }

		DartExecutor dartExecutor = flutterEngine.dartExecutor;
		BinaryMessenger messenger = dartExecutor.messenger;
		// Each MediaMethodHandler gets this activity and its own index, from 0 through 6, one per
		// channel. The time channel alone uses an IndexedCallHandler that is not given the
		// activity.
		new MethodChannel(messenger, shareChannel).setMethodCallHandler(new MediaMethodHandler(this, 0));
		new MethodChannel(messenger, "mikey/video_thumbnail").setMethodCallHandler(new MediaMethodHandler(this, 1));
		new MethodChannel(messenger, timeChannel).setMethodCallHandler(new IndexedCallHandler(6));
		new MethodChannel(messenger, appSettingsChannel).setMethodCallHandler(new MediaMethodHandler(this, 2));
		new MethodChannel(messenger, privacyGateChannel).setMethodCallHandler(new MediaMethodHandler(this, 3));
		new MethodChannel(messenger, recoveryRecorderChannel).setMethodCallHandler(new MediaMethodHandler(this, 4));
		new MethodChannel(messenger, audioMuxChannel).setMethodCallHandler(new MediaMethodHandler(this, 5));
		new MethodChannel(messenger, mediaMetadataChannel).setMethodCallHandler(new MediaMethodHandler(this, 6));

		// USB storage method channel and USB state event stream.
		final PlatformBridge usbHandler = new PlatformBridge(this);
		final MethodChannel usbChannel = new MethodChannel(messenger, "mikey/usb_storage");
		// The bridge gets its channel before it starts handling calls. The same bridge instance
		// backs both the method channel and the state event stream, so both work on its state.
		usbHandler.channel = usbChannel;
		usbChannel.setMethodCallHandler(new BridgeCallHandler(usbHandler, 4));
		new EventChannel(messenger, "mikey/usb_state_events").setStreamHandler(new BridgeStreamHandler(usbHandler, 10));
		this.usbStorageHandler = usbHandler;
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The consent flag is read before super.onCreate, and a missing preference counts as not
        // agreed.
        boolean privacyGateAccepted = getSharedPreferences("mikey_privacy_gate", Context.MODE_PRIVATE)
            .getBoolean("privacy_gate_agreed_v1", false);
        Log.i("MiKeyStartup", "main_onCreate consent=" + privacyGateAccepted
            + " elapsed=" + SystemClock.elapsedRealtime() + "ms");
		if (!privacyGateAccepted) {
			Intent launchIntent = getIntent();
			// Copying the launch intent carries its action, data and extras over to
			// PrivacyGateActivity. A null launch intent is replaced by an empty one.
			Intent gateIntent = new Intent(launchIntent == null ? new Intent() : launchIntent)
				.setClass(this, PrivacyGateActivity.class);
			startActivity(gateIntent);
			// Because the method returns before super.onCreate, this instance never calls
			// handleIntent, and the shared content travels on in the forwarded intent.
			finish();
			return;
		}

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A share that arrives while the activity is alive replaces lastAction, and replaces
        // pendingUris if it carries any URIs.
        handleIntent(intent);
    }

	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		PlatformBridge handler = usbStorageHandler;
		// 7026: result of the USB root directory picker.
		if (handler == null || requestCode != 7026) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// pendingPickResult is cleared before any reply, so each pending call is answered only
		// once. A picker result with no pending call is dropped.
		PendingResult result = handler.pendingPickResult;
		if (result == null) {
			return;
		}
		handler.pendingPickResult = null;
		if (resultCode != RESULT_OK) {
			// A cancelled picker is reported as a success map with status cancelled, not as an
			// error.
			result.success(MapsKt.mapOf(new Pair("status", "cancelled")));
			return;
		}
		Uri treeUri = data != null ? data.getData() : null;
		if (treeUri == null) {
			result.error("STALE_HANDLE", "USB root picker returned no URI", null);
			return;
		}
		try {
			// Only the read and write grant bits are kept, because takePersistableUriPermission
			// accepts only those. If neither bit was granted, nothing is persisted but the root is
			// still described.
			int permissionFlags = data.getFlags() & (
				Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			);
			if (permissionFlags != 0) {
				handler.activity.getContentResolver().takePersistableUriPermission(treeUri, permissionFlags);
			}
			Object response = handler.describeRoot(treeUri);
			result.success(response);
		} catch (SecurityException securityError) {
			result.error("PERMISSION_LOST", securityError.getMessage(), null);
		} catch (Exception ex) {
			result.error("UNKNOWN_IO", ex.getMessage(), null);
		}
	}

    /**
     * Reads the shared URIs out of an intent. A single-URI action is wrapped in a one-element
     * list, so pendingUris is always a list; lastAction is set only when a URI was found.
     */
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        lastAction = null; // reset

        // SEND and SEND_MULTIPLE count only when a MIME type is set, while VIEW needs only its
        // data URI. A null action matches none of the three branches.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                pendingUris = CollectionsKt.listOf(uri);
                lastAction = action;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // A SEND_MULTIPLE intent without a stream list leaves both fields as they were, apart
            // from lastAction, which was already reset.
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                pendingUris = uris;
                lastAction = action;
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                pendingUris = CollectionsKt.listOf(uri);
                lastAction = action;
            }
        }
    }

	/**
	 * Copies the content behind a URI into cache/incoming under a fresh name and returns that
	 * file's absolute path. The extension comes from the provider's display name.
	 */
	public static final String copyUriToCache(MainActivity main, Uri uri) throws IOException {
		File cacheDir = new File(main.getCacheDir(), "incoming");
        if (!cacheDir.exists()) cacheDir.mkdirs();

        String ext = "bin";
        // try-with-resources accepts a null cursor, and in that case the extension stays bin.
        try (Cursor cursor = main.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) {
                    String name = cursor.getString(nameIdx);
                    // The extension is the text after the last dot, so "clip.tar.gz" gives "gz". A
                    // name without a dot, or no name, keeps "bin".
                    int dot = name == null ? -1 : name.lastIndexOf('.');
                    if (dot != -1) {
                        ext = name.substring(dot + 1);
                    }
                }
            }
        }

        // A random UUID name means two copies with the same display name never overwrite each
        // other, for example two files named clip.mp4.
        File target = new File(cacheDir, UUID.randomUUID() + "." + ext);
        try (InputStream is = main.getContentResolver().openInputStream(uri)) {
            if (is != null) {
                try (FileOutputStream fos = new FileOutputStream(target)) {
                    // Streams the bytes straight into the target file in 8192-byte chunks, so the
                    // whole file is never held in memory.
                    ByteStreamsKt.copyTo(is, fos, 8192);
                }
            }
        }
        return target.getAbsolutePath();
    }

	/**
	 * Saves the frame closest to timeMs as a JPEG at outputPath, scaled down to maxWidth if
	 * needed, and returns the output's absolute path. If no frame can be read or compression
	 * fails, it throws.
	 */
	public static final String extractVideoThumbnail(MainActivity main, String videoPath, String outputPath, long timeMs, int maxWidth, int quality) throws IOException {
		File output = new File(outputPath);
        File outputDir = output.getParentFile();
        if (outputDir != null) outputDir.mkdirs();
        // An existing output is deleted first, so a failure later in the method leaves no stale
        // image behind.
        if (output.exists()) output.delete();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The retriever works in microseconds, so 1500 ms becomes 1,500,000 µs.
            long timeUs = timeMs * 1000;
            // OPTION_CLOSEST picks the frame nearest the time, which may not be a sync frame.
            Bitmap bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap == null) {
                throw new RuntimeException("Failed to get video frame");
            }

            // Frames are only ever scaled down, and a maxWidth of zero or less turns scaling off.
            // The aspect ratio is kept: 1280x720 with maxWidth 640 gives a ratio of 0.5 and a
            // height of 360.
            if (bitmap.getWidth() > maxWidth && maxWidth > 0) {
                double ratio = (double) maxWidth / bitmap.getWidth();
                int newHeight = (int) (bitmap.getHeight() * ratio);
                // The height is truncated, so a 4000x3 frame at maxWidth 100 would give 0.075 and
                // become 0; the floor raises it to 1.
                if (newHeight < 1) newHeight = 1;
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight, true);
            }

            try (FileOutputStream fos = new FileOutputStream(output)) {
                // Quality is clamped into the range 10 to 95, so 100 becomes 95 and 0 becomes 10.
                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, RangesKt.coerceIn(quality, 10, 95), fos);
                if (!success) {
                    throw new RuntimeException("Failed to compress thumbnail");
                }
            }
            return output.getAbsolutePath();
        } finally {
            // Release errors are ignored so that they cannot hide the returned path or an
            // exception already thrown.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies the first audio track of an AAC file, sample by sample, into an MPEG-4 container at
     * outputMediaPath without re-encoding. A trimmed copy of the input is used when one was made,
     * and it is deleted afterwards.
     */
    public static final void muxAacAudio(MainActivity main, String inputAudioPath, String outputMediaPath) throws IOException {
        File outputFile = new File(outputMediaPath);
        File outputDir = outputFile.getParentFile();
        if (outputDir != null) outputDir.mkdirs();

        String preparedInput = inputAudioPath;
        // trimAacPartialTail returns null when the input needs no trimming, so the original path
        // is kept in that case.
        File trimmed = trimAacPartialTail(new File(inputAudioPath));
        if (trimmed != null) {
            preparedInput = trimmed.getAbsolutePath();
        }

        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(preparedInput);
        } catch (IOException e) {
            extractor.release();
            if (trimmed != null) trimmed.delete();
            throw e;
        }

        int audioTrackIdx = -1;
        MediaFormat audioFormat = null;
        int trackCount = extractor.getTrackCount();
        // Only the first track whose MIME type starts with audio/ is used, and any later tracks
        // are ignored.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat fmt = extractor.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioTrackIdx = i;
                audioFormat = fmt;
                break;
            }
        }

        if (audioTrackIdx < 0 || audioFormat == null) {
            // The muxer does not exist yet, so only the extractor and any trimmed copy need
            // releasing before the throw.
            extractor.release();
            if (trimmed != null) trimmed.delete();
            throw new IllegalStateException("No audio track found in input AAC");
        }

        extractor.selectTrack(audioTrackIdx);

        MediaMuxer muxer = new MediaMuxer(outputMediaPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // MediaMuxer requires every track to be added before start(), so the track is added here,
        // ahead of the sample loop.
        int muxAudioTrack = muxer.addTrack(audioFormat);
        muxer.start();

        int maxSize = 256 * 1024;
        try {
            // getInteger throws when the format has no max-input-size key, so the buffer then
            // falls back to 256 × 1024 = 262,144 bytes.
            maxSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        } catch (Exception ignored) {
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(maxSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int skippedSamples = 0;
        int writtenSamples = 0;
        int sampleSize;

        // The loop and stop() sit in this try so that release() and input cleanup still run if
        // either throws.
        try {
            // readSampleData returns a negative size once the track has no more samples, which
            // ends the loop.
            while ((sampleSize = extractor.readSampleData(buffer, 0)) >= 0) {
                info.offset = 0;
                info.size = sampleSize;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();

                if ((info.flags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                    skippedSamples++;
                    Log.w("AudioMux", "Skip partial AAC frame idx=" + writtenSamples
                        + " timeUs=" + info.presentationTimeUs
                        + " size=" + info.size
                        + " flags=" + info.flags);
                    extractor.advance();
                    // writtenSamples also counts skipped samples, so the idx in the log is the
                    // sample's position in the track.
                    writtenSamples++;
                    continue;
                }

                muxer.writeSampleData(muxAudioTrack, buffer, info);
                extractor.advance();
                writtenSamples++;
            }

            muxer.stop();
        } finally {
            muxer.release();
            extractor.release();
            // A path that differs from the input path can only be the trimmed copy, which this
            // method made and so deletes.
            if (!Objects.equals(preparedInput, inputAudioPath)) {
                try {
                    new File(preparedInput).delete();
                } catch (Exception ignored) {
                }
            }
            if (skippedSamples > 0) {
                Log.w("AudioMux", "Skipped " + skippedSamples + " partial AAC frames.");
            }
        }
    }

    // Copies the complete ADTS frames of the input into "<stem>_trim.aac", dropping a truncated tail.
    // Returns null when nothing had to be trimmed or the copy failed.
    private static File trimAacPartialTail(File inputAudioFile) {
        // Apart from the null cases noted above, it also returns null when the input is missing,
        // when no complete frame is found, when every byte was kept, or when any read or write
        // throws.
        if (!inputAudioFile.exists()) return null;

        File inputDir = inputAudioFile.getParentFile();
        String inputName = inputAudioFile.getName();
        String stem = inputName;
        int dot = inputName.lastIndexOf('.');
        if (dot != -1) {
            stem = inputName.substring(0, dot);
        }

        // The copy sits next to the input, so rec.aac becomes rec_trim.aac, and a name without a
        // dot, such as rec, gives rec_trim.aac too.
        File trimmedFile = new File(inputDir, stem + "_trim.aac");
        long writtenBytes = 0L;
        try {
            try (
                java.io.BufferedInputStream input = new java.io.BufferedInputStream(
                    new java.io.FileInputStream(inputAudioFile)
                );
                java.io.BufferedOutputStream output = new java.io.BufferedOutputStream(
                    new java.io.FileOutputStream(trimmedFile)
                )
            ) {
                byte[] header = new byte[7];
                while (true) {
                    int headerRead = input.read(header);
                    // A short read of the 7 fixed header bytes means the file ended mid-header,
                    // and that tail is dropped.
                    if (headerRead < header.length) {
                        break;
                    }

                    // The 12-bit sync word is the first byte plus the high nibble of the second
                    // byte. Parsing stops at the first position where it is not all ones, and
                    // everything from there on is dropped.
                    int syncWord = ((header[0] & 0xFF) << 4) | ((header[1] & 0xF0) >>> 4);
                    if (syncWord != 0xFFF) {
                        break;
                    }

                    // Without the protection-absent bit the header carries a 2-byte CRC.
                    boolean protectionAbsent = (header[1] & 0x01) == 0x01;
                    int headerLength = protectionAbsent ? 7 : 9;
                    byte[] crcBytes = null;
                    if (headerLength == 9) {
                        crcBytes = new byte[2];
                        int crcRead = input.read(crcBytes);
                        if (crcRead < crcBytes.length) {
                            break;
                        }
                    }

                    // The 13-bit frame length counts the header and CRC too. It is built from the
                    // low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5: with byte
                    // 4 at 0x2E and byte 5 at 0x40 it gives 368 | 2 = 370, which leaves 363
                    // payload bytes after a 7-byte header.
                    int frameLength = (((header[3] & 0x03) << 11)
                        | ((header[4] & 0xFF) << 3)
                        | ((header[5] & 0xE0) >>> 5));

                    // A length smaller than its own header can't be a real frame, and it would
                    // also make the payload size negative.
                    if (frameLength < headerLength) {
                        break;
                    }

                    int payloadLength = frameLength - headerLength;
                    byte[] payload = new byte[payloadLength];
                    int payloadRead = input.read(payload);
                    // A payload cut short by the end of the file is the partial tail that gets
                    // dropped. Only fully read frames are written.
                    if (payloadRead < payload.length) {
                        break;
                    }

                    output.write(header);
                    if (crcBytes != null) {
                        output.write(crcBytes);
                    }
                    output.write(payload);
                    // writtenBytes counts whole frames, including any CRC, and only serves to tell
                    // whether at least one frame was written.
                    writtenBytes += frameLength;
                }
            }

            if (writtenBytes == 0L) {
                trimmedFile.delete();
                return null;
            }

            // Equal sizes mean nothing was dropped, so the copy is discarded and the caller uses
            // the original file.
            if (trimmedFile.length() == inputAudioFile.length()) {
                trimmedFile.delete();
                return null;
            }

            long droppedBytes = inputAudioFile.length() - trimmedFile.length();
            if (droppedBytes > 0L) {
                Log.w("AudioMux", "Trimmed AAC tail by " + droppedBytes + " bytes.");
            }
            return trimmedFile;
        } catch (Exception ignored) {
            try {
                trimmedFile.delete();
            } catch (Exception ignoredAgain) {
            }
            return null;
        }
    }


}
