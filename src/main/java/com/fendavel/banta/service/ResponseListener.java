/*
 * Receives a call's outcome: onResponse with the raw body text, onError otherwise.
 */
package com.fendavel.banta.service;

public interface ResponseListener {
    void onResponse(String response);
    void onError(Object obj);
}
