/*
 * Stand-in for sherpa-onnx's Java API (not served by any registry here), compile level only:
 * the members that MotorVozLocal calls. The native engine and the Supertonic model cannot be had,
 * so OfflineTts refuses to start: no pre-generated phrases ship either, and speech ends in
 * TTS_NO_LISTO.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {

    private OfflineTtsModelConfig model;

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
}
