package com.mivorio.dev739265.app951308;

/**
 * The scrim layouts' attributes, from the generated R.
 */
public final class Attrs {
    public static final class styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
