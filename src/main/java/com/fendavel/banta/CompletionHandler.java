/*
 * Single-method callback that hands a result back as an untyped Object.
 */
package com.fendavel.banta;

public interface CompletionHandler {
     void hande(Object aReturnData);
}
