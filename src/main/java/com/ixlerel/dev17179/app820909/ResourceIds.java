package com.ixlerel.dev17179.app820909;

/**
 * Resource ids that the controls read by name, backed by the aapt-made R.
 */
final class ResourceIds {

    /**
     * Attribute arrays of the controls' declare-styleables.
     */
    static final class Styleables {
        /** Index 0 is the integer duration attribute. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
