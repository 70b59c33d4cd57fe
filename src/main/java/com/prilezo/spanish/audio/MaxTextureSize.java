/*
 * Mutable statics read when images are sized, so images sized before the measurement is stored use
 * 2048.
 */
package com.prilezo.spanish.audio;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout found it; 2048
 * (what every GPU supports) until then. Images are loaded no larger than this.
 */
public final class MaxTextureSize {

    public static int width = 2048;
    public static int height = 2048;

    private MaxTextureSize() {
    }
}
