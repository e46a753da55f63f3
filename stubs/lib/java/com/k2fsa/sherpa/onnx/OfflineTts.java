/*
 * Stand-in for sherpa-onnx's Java API (not served by any registry here), compile level only:
 * the members that MotorVozLocal calls. The native engine and the Supertonic model cannot be had,
 * so OfflineTts refuses to start: no pre-generated phrases ship either, and speech ends in
 * TTS_NO_LISTO.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineTts {

    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        throw new UnsupportedOperationException("sherpa-onnx native engine not available");
    }

    public GeneratedAudio generateWithConfig(String text, GenerationConfig config) {
        throw new UnsupportedOperationException("sherpa-onnx native engine not available");
    }

    public void release() { }
}
