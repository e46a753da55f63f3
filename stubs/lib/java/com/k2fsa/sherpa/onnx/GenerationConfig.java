/*
 * Stand-in for sherpa-onnx's Java API (not served by any registry here), compile level only:
 * the members that MotorVozLocal calls. The native engine and the Supertonic model cannot be had,
 * so OfflineTts refuses to start: no pre-generated phrases ship either, and speech ends in
 * TTS_NO_LISTO.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Map;

public class GenerationConfig {

    private int sid;
    private float speed = 1.0f;
    private int numSteps;
    private Map<String, String> extra;

    public void setSid(int sid) { this.sid = sid; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setNumSteps(int numSteps) { this.numSteps = numSteps; }

    public void setExtra(Map<String, String> extra) { this.extra = extra; }
}
