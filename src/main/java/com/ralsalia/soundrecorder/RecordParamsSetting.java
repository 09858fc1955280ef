/*
 * Chooses MediaRecorder settings for a requested MIME type and carries them in an immutable
 * RecordParams. The only mutable state is the static m4a channel count. setMonoAudioChannel
 * changes it for every later getRecordParams call, while params already built keep their value.
 */
package com.ralsalia.soundrecorder;

import android.media.MediaRecorder;

/**
 * The recording formats offered for each requested audio type.
 */
public class RecordParamsSetting {
    /** Channels of the m4a format: 1 when the mono setting is on, else 2. */
    private static int sM4aChannels = 2;

    public static class RecordParams {
        public final String mMimeType;
        public final String mExtension;
        public final int mOutputFormat;
        public final int mAudioEncoder;
        public final int mAudioChannels;
        public final int mAudioSamplingRate;
        public final int mAudioEncodingBitRate;
        /** Bits per second that the file grows by, container included. */
        public final int mRemainingTimeCalculatorBitRate;

        RecordParams(String mimeType, String extension, int outputFormat, int audioEncoder,
                int audioChannels, int audioSamplingRate, int audioEncodingBitRate,
                int remainingTimeCalculatorBitRate) {
            mMimeType = mimeType;
            mExtension = extension;
            mOutputFormat = outputFormat;
            mAudioEncoder = audioEncoder;
            mAudioChannels = audioChannels;
            mAudioSamplingRate = audioSamplingRate;
            mAudioEncodingBitRate = audioEncodingBitRate;
            mRemainingTimeCalculatorBitRate = remainingTimeCalculatorBitRate;
        }
    }

    /** The types of the manifest's GET_CONTENT filter. */
    public static boolean isAvailableRequestType(String requestType) {
        // The equals calls are made on the literals, so a null type gives false rather than an
        // exception. Any other type, such as audio/mpeg, gives false too.
        return "audio/*".equals(requestType) || "audio/amr".equals(requestType)
                || "audio/3gpp".equals(requestType) || "audio/mp4".equals(requestType);
    }

    /**
     * "audio/amr" and "audio/3gpp" give AMR-NB in their container; "audio/mp4" and "audio/*"
     * (whose only format, 0, is m4a) give AAC in MPEG-4.
     */
    public static RecordParams getRecordParams(String requestType, int format) {
        if ("audio/amr".equals(requestType)) {
            // 12.2 kbit/s AMR-NB frames take 32 bytes per 20 ms, header byte included.
            return new RecordParams("audio/amr", ".amr", MediaRecorder.OutputFormat.AMR_NB,
                    MediaRecorder.AudioEncoder.AMR_NB, 1, 8000, 12200, 12800);
        } else if ("audio/3gpp".equals(requestType)) {
            // Uses the same rates as the AMR case: 12200 bit/s of codec data grows the file by
            // 12800 bit/s, which is 32 bytes × 8 bits × 50 frames per second.
            return new RecordParams("audio/3gpp", ".3gpp", MediaRecorder.OutputFormat.THREE_GPP,
                    MediaRecorder.AudioEncoder.AMR_NB, 1, 8000, 12200, 12800);
        }
        // Every type other than the two AMR ones lands here, including unrecognised ones. The size
        // estimate is the encoding rate itself, 128000 bit/s, or 16000 bytes per second.
        return new RecordParams("audio/mp4", ".m4a", MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC, sM4aChannels, 44100, 128000, 128000);
    }

    public static void setMonoAudioChannel(boolean mono) {
        sM4aChannels = mono ? 1 : 2;
    }
}
