/*
 * Theme choices; tests map each one to a primary colour by ordinal.
 */
package com.sylatia.sdk;

public class Sylatia {

    public enum ThemeColor { PINK, GREEN, BLUE, GOLD }
}
