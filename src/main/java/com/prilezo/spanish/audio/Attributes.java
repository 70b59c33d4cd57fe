package com.prilezo.spanish.audio;

/**
 * The styleable attribute sets that the app's own views read.
 */
public final class Attributes {

    private Attributes() {
    }

    public static final class Styleable {

        /** 0 adjust, 1 heightRatio, 2 referenceView, 3 widthRatio (see attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
