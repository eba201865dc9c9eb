/*
 * Carries one package-private flag that defaults to false and has no accessors.
 */
package com.fendavel.banta.model.eventbus;

public class RestartPendingService {
    boolean startPending;
}
