package com.ixlerel.dev17179.app820909;

/**
 * How the screens play their tracks; the screens start out with STREAM.
 */
public enum PlayerType {
    STREAM
}
