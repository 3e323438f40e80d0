/*
 * Stand-in for the signal conditioning of the mufin EARS SDK (com.mufin.ears.signal.Signal), because
 * that proprietary SDK can't be had here. amplify scales the samples so their peak is half of full
 * scale and tells whether the signal was too quiet or clipped.
 */
package com.mufin.ears.signal;

public class Signal {

    public enum SignalLevel {
        TooLow,
        Ok,
        TooHigh
    }

    public SignalLevel amplify(short[] pcm, int sampleRate) {
        int peak = 0;
        for (short sample : pcm) {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (peak == 0) {
            return SignalLevel.TooLow;
        }
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (pcm[i] * 16384 / peak);
        }
        return peak < 328 ? SignalLevel.TooLow : peak >= Short.MAX_VALUE ? SignalLevel.TooHigh : SignalLevel.Ok;
    }
}
