/*
 * Holds one block of 16-bit audio samples for recognition, with its duration in milliseconds, its
 * sample rate and a timestamp. The three-argument constructor stamps the current time. The sample
 * array is kept by reference, and no getter exposes the timestamp.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

import java.util.Date;

public class RecognitionRequest
{
    private final short[] audioData;
    private final int durationMs;
    private final int sampleRate;
    private final Date timeStamp;

    public RecognitionRequest(short[] audioData, final int durationMs, final int sampleRate)
    {
        this(audioData, durationMs, sampleRate, new Date());
    }

    public RecognitionRequest(short[] audioData, final int durationMs, final int sampleRate, Date timeStamp)
    {
        this.audioData = audioData;
        this.durationMs = durationMs;
        this.sampleRate = sampleRate;
        this.timeStamp = timeStamp;
    }

    public short[] getAudioData()
    {
        return audioData;
    }

    public int getDurationMs()
    {
        return durationMs;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }

}
