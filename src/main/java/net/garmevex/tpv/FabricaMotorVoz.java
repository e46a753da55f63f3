package net.garmevex.tpv;

import android.content.Context;

/** Crea el motor de voz de la aplicacion. */
final class FabricaMotorVoz {

    private FabricaMotorVoz() {
    }

    /**
     * Always returns MotorVozLocal.global for the given context.
     */
    static MotorVoz crear(Context contexto) {
        return MotorVozLocal.global(contexto);
    }
}
