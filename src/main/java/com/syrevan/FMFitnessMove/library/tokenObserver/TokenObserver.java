package com.syrevan.FMFitnessMove.library.tokenObserver;

public interface TokenObserver {
    // 1: a new access token was stored; any other value: no token, the session is over
    void onTokenChange(Integer result);
}
