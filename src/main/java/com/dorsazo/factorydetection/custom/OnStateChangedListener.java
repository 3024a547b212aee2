package com.dorsazo.factorydetection.custom;

/**
 * onStateChanged receives a position, and onError receives an error code.
 */
interface OnStateChangedListener{

    void onStateChanged(int pos);

    void onError(int errorcode);
}
