/*
 * Stand-in for sherpa-onnx's Java API (not served by any registry here), compile level only:
 * the members that MotorVozLocal calls. The native engine and the Supertonic model cannot be had,
 * so OfflineTts refuses to start: no pre-generated phrases ship either, and speech ends in
 * TTS_NO_LISTO.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsSupertonicModelConfig {

    private String durationPredictor = "";
    private String textEncoder = "";
    private String vectorEstimator = "";
    private String vocoder = "";
    private String ttsJson = "";
    private String unicodeIndexer = "";
    private String voiceStyle = "";

    public void setDurationPredictor(String path) { this.durationPredictor = path; }

    public void setTextEncoder(String path) { this.textEncoder = path; }

    public void setVectorEstimator(String path) { this.vectorEstimator = path; }

    public void setVocoder(String path) { this.vocoder = path; }

    public void setTtsJson(String path) { this.ttsJson = path; }

    public void setUnicodeIndexer(String path) { this.unicodeIndexer = path; }

    public void setVoiceStyle(String path) { this.voiceStyle = path; }
}
