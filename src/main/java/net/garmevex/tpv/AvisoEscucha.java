package net.garmevex.tpv;

/**
 * El aviso de «ya puedes hablar»: una vibracion corta, una sola vez por turno, cuando el turno
 * pedido esta de verdad escuchando. Solo vibra si hay vibrador y la pantalla esta apagada (o en
 * demo, siempre). Se usa solo desde el hilo principal.
 */
final class AvisoEscucha {

    static final long VIBRACION_MS = 80L;

    interface Entorno {
        boolean pantallaApagada();
        boolean vibrador();
        void vibrar(long ms);
        boolean demo();
    }

    private final Entorno entorno;
    /** Turno para el que se pidio el aviso y aun no ha sonado. */
    private String pedido;
    /** Ultimo turno que se supo escuchando. */
    private String escuchando;
    private int vibraciones;

    AvisoEscucha(Entorno entorno) {
        this.entorno = entorno;
    }

    /** Pide el aviso para el turno; suena ya si ese turno ya esta escuchando. */
    void pedir(String turno) {
        pedido = turno;
        if (turno != null && turno.equals(escuchando)) sonar();
    }

    String pedido() {
        return pedido;
    }

    /** El STT del turno esta listo; {@code enEscucha} si el controlador sigue en LISTENING. */
    void escuchando(String turno, boolean enEscucha) {
        if (!enEscucha) return;
        escuchando = turno;
        if (turno != null && turno.equals(pedido)) sonar();
    }

    /** Olvida el aviso pendiente y el turno en escucha. */
    void cancelar() {
        pedido = null;
        escuchando = null;
    }

    int vibraciones() {
        return vibraciones;
    }

    private void sonar() {
        pedido = null;
        if (!entorno.vibrador() || !(entorno.pantallaApagada() || entorno.demo())) return;
        entorno.vibrar(VIBRACION_MS);
        vibraciones++;
    }
}
