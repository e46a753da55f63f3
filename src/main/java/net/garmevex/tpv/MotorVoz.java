/*
 * Contract for a speech engine: prepared with a listener, it speaks text tagged with request ids
 * and reports each request's start, end or error.
 */
package net.garmevex.tpv;

import org.json.JSONObject;

interface MotorVoz {
    interface Oyente {
        void inicio(String requestId, long tInicio);
        void fin(String requestId, boolean cortada);
        void error(String requestId, String codigo);
    }

    boolean disponible();
    void preparar(Oyente oyente);
    boolean hablar(String texto, String requestId);
    boolean ecoDeVoz(long ahora);
    void parar();
    void liberar();
    JSONObject diag();
}
