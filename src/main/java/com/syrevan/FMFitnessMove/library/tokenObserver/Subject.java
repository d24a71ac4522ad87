/*
 * Lets a TokenObserver register for the next token result.
 */
package com.syrevan.FMFitnessMove.library.tokenObserver;

public interface Subject {
    void registerObserver(TokenObserver observer);
}
