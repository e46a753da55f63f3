/*
 * Declares an empty final class that has no fields, methods or behavior and cannot be subclassed.
 */
package net.garmevex.tpv;

public final class SttContextoBackport {}
