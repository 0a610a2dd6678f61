/*
 * Runs on a worker thread and records the microphone to an ADTS AAC file. run builds an
 * AudioRecord and an AAC encoder, then publishes them and the output stream into the service under
 * stateLock before recording starts. Each loop pass feeds at most one PCM buffer to the encoder
 * and drains at most one encoded buffer, prefixing it with a header from writeAdtsHeader. Once
 * stopRequested is set, an empty end-of-stream buffer is queued and the loop ends when the encoder
 * returns it, while aborted ends the loop at once. Any exception becomes service.error, and
 * releaseWith always receives the objects and the flags saying which of them started.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.torleria.mikey.AndroidRecoveryRecorderService;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Recording worker of AndroidRecoveryRecorderService: reads 16-bit PCM from the microphone,
 * encodes it to AAC-LC and writes each frame behind a 7-byte ADTS header, until a stop is
 * requested or the service aborts it.
 */
public final class AacRecordingTask implements Runnable {
    // ADTS sampling frequency index is the position of the rate in this table.
    private static final int[] SAMPLE_RATES = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    public final AndroidRecoveryRecorderService service;
    public final String path;
    public final int sampleRate;
    public final int bitRate;
    /**
     * A value of 1 selects mono capture and any other value selects stereo; the value itself goes
     * to the encoder format and the ADTS header.
     */
    public final int channelCount;

    public AacRecordingTask(AndroidRecoveryRecorderService service, String path, int sampleRate, int bitRate, int channelCount) {
        this.service = service;
        this.path = path;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channelCount = channelCount;
    }

    @Override
    public final void run() {
        AudioRecord recorder = null;
        MediaCodec codec = null;
        BufferedOutputStream output = null;
        // These flags let releaseWith stop only the parts whose start call returned.
        boolean recorderStarted = false;
        boolean codecStarted = false;
        try {
            int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            // Bytes per PCM frame for 16-bit samples, for example 4 in stereo.
            int frameBytes = 2 * channelCount;
            // The platform minimum is raised to at least 4096 and then rounded up to whole frames:
            // 4098 bytes in stereo gives (4 - 2) % 4 = 2 more, so 4100, and a size that is already
            // a multiple gains 0.
            int bufferSize = Math.max(
                AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT), 4096);
            // AudioRecord takes only whole PCM frames.
            bufferSize += (frameBytes - bufferSize % frameBytes) % frameBytes;
            recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // Each read fills at most bufferSize bytes, so no input buffer is larger than this.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            output = new BufferedOutputStream(new FileOutputStream(path));
            // Publishing happens before startRecording, so the service holds these objects even if
            // a later step throws.
            synchronized (service.stateLock) {
                service.audioRecord = recorder;
                service.mediaCodec = codec;
                service.outputStream = output;
            }
            // A bad parameter set leaves the AudioRecord uninitialized instead of throwing, so it
            // is checked here.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord is not initialized");
            }
            recorder.startRecording();
            recorderStarted = true;
            codec.start();
            codecStarted = true;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long pcmBytes = 0L;
            boolean inputDone = false;
            // When aborted is set, the loop exits without draining the encoder, so encoded frames
            // still inside it are not written.
            while (!service.aborted.get()) {
                if (!inputDone) {
                    // The 10 ms timeout (10,000 microseconds) keeps the loop returning to the
                    // aborted check.
                    int inputIndex = codec.dequeueInputBuffer(10_000L);
                    if (inputIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inputIndex);
                        input.clear();
                        // The stop flag is read once per input buffer; once it is seen, this
                        // buffer is queued empty with END_OF_STREAM and no input follows.
                        inputDone = service.stopRequested.get();
                        // A negative count is an AudioRecord error code, not a length.
                        int read = inputDone ? 0 : recorder.read(input, Math.min(input.remaining(), bufferSize));
                        if (read < 0) {
                            throw new IllegalStateException("AudioRecord read failed: " + read);
                        }
                        service.updateAmplitude(read, input);
                        // The timestamp comes from the bytes queued before this buffer: at 44100
                        // Hz stereo, 176400 bytes give 176400 * 1000000 / (4 * 44100) = 1000000
                        // microseconds. Long arithmetic keeps the product from overflowing.
                        long presentationTimeUs = pcmBytes * 1_000_000L / ((long) frameBytes * sampleRate);
                        pcmBytes += read;
                        codec.queueInputBuffer(inputIndex, 0, read, presentationTimeUs,
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10_000L);
                // Negative indexes signal a timeout or a format change, and neither carries data.
                if (outputIndex < 0) {
                    continue;
                }
                // The codec config buffer is not written because the ADTS header carries the
                // stream settings, and empty buffers are skipped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer encoded = codec.getOutputBuffer(outputIndex);
                    byte[] frame = new byte[info.size + 7];
                    writeAdtsHeader(frame, frame.length);
                    encoded.position(info.offset);
                    encoded.get(frame, 7, info.size);
                    output.write(frame);
                    // The count includes the 7 header bytes of each frame.
                    service.bytesWritten += frame.length;
                }
                // Every dequeued buffer is returned, including skipped ones, so the encoder does
                // not run out.
                codec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // An exception without a message is reported through its toString.
            service.error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            service.releaseWith(recorder, codec, output, recorderStarted, codecStarted);
        }
    }

    // MPEG-4 AAC-LC, no CRC; the frame length includes the header.
    private void writeAdtsHeader(byte[] frame, int frameLength) {
        // A rate missing from the table falls back to index 4, which is 44100 in the table above.
        int frequencyIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                frequencyIndex = i;
            }
        }
        // 0xFF and the high four bits of 0xF1 form the 12-bit ADTS sync word; the remaining bits
        // mark MPEG-4 and no CRC.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // ADTS stores the profile minus one, so 1 means AAC-LC; the top bit of the 3-bit channel
        // field ends this byte.
        frame[2] = (byte) ((1 << 6) | (frequencyIndex << 2) | (channelCount >> 2));
        // The 13-bit frame length is spread over three bytes: 378 gives 378 >> 11 = 0 here, 47 in
        // the next byte and (2 << 5) | 0x1F = 0x5F after that.
        frame[3] = (byte) (((channelCount & 3) << 6) | (frameLength >> 11));
        frame[4] = (byte) ((frameLength & 0x7FF) >> 3);
        // The low five bits of this byte and the six high bits of the next hold buffer fullness
        // 0x7FF, and the last two bits say one raw block per frame.
        frame[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
