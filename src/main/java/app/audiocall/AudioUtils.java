/*
 * Reads a buffer of 16-bit little-endian PCM as floats in [-1, 1), reduces it to an RMS level and,
 * in isSilent, compares that level with a caller-given threshold. The two enable methods attach
 * the platform echo canceler and noise suppressor to an AudioRecord's audio session, and do
 * nothing below API 16 or when the effect is unavailable.
 */
package app.audiocall;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

public final class AudioUtils {

    /**
     * An empty buffer gives an RMS of NaN, and NaN < threshold is false, so an empty buffer never
     * counts as silent.
     */
    public static boolean isSilent(byte[] buf, float threshold) {
        float rms=computeRms(buf);
        return rms<threshold;
    } // isSilent

    public static float computeRms(byte[] buf) {
        // The buffer length must be even, because an odd length makes buf[b+1] read past the end.
        float[] samples=new float[buf.length/2];
        int f = 0;
        // on android byte order is little endian
        for (int b=0; b<buf.length; b+=2,f++) {
            int sample = 0;
            // The high byte keeps its sign through the shift. Bytes 0x00,0x80 give -32768, which
            // is -1.0, and bytes 0xFF,0x7F give 32767.
            sample |= buf[b] & 0x00FF;
            sample |= buf[b+1] << 8;
            samples[f]=(float)sample/(float)32768.0;
        }
        float sumsq=(float)0.0;
        float maxAmpl=(float)0.0;
        for (float s: samples) {
            float absolute=Math.abs(s);
            if (absolute>maxAmpl)
                maxAmpl=absolute;
            sumsq+=s*s;
        }
        // Example: samples 0.5 and -0.5 give 0.5/2 = 0.25, whose square root is 0.5.
        float rms=(float)Math.sqrt(sumsq/samples.length);
        return rms;
    } // computeRms

    public static void enableEchoCanceler(AudioRecord audioRecord) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;
        if (!AcousticEchoCanceler.isAvailable())
            return;
        AcousticEchoCanceler echoCanceler=AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        if (echoCanceler!=null)
            echoCanceler.setEnabled(true);
    } // enableEchoCanceler

    public static void enableNoiseSuppressor(AudioRecord audioRecord) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;
        if (!NoiseSuppressor.isAvailable())
            return;
        NoiseSuppressor noiseSuppressor=NoiseSuppressor.create(audioRecord.getAudioSessionId());
        if (noiseSuppressor!=null)
            noiseSuppressor.setEnabled(true);
    } // enableNoiseSuppressor

} // AudioUtils
