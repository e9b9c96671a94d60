package com.mivorio.dev781143.app1014473;

/**
 * The styleable attribute arrays that the app's custom views read (declared in
 * res/values/attrs.xml).
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        /**
         * 0 the fix flags (0x1 width, 0x2 height), 1 the height ratio, 2 the reference view id,
         * 3 the width ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
