package com.dorsazo.factorydetection.custom;

/**
 * onStateChanged receives the new state, and onError receives an error code.
 */
interface OnStateChangedListener{

    void onStateChanged(int state);

    void onError(int errorcode);
}
