package com.raltetec.app;

/**
 * Styleable attribute arrays of the project's custom views, declared in res/values/attrs.xml.
 * The views read them by index, so attrs.xml keeps each attribute at the index its view reads.
 */
public final class AppStyles {

    private AppStyles() {
    }

    public static final class CustomViewStyleable {
        /** 0 bottom, 1 end, 2 left, 3 right, 4 start, 5 top drawable. */
        public static final int[] CustomView = R.styleable.CustomView;
        /** 0 noDigits. */
        public static final int[] NomEditText = R.styleable.NomEditText;
        /** 0 positive button text, 1 message, 2 title. */
        public static final int[] Popup = R.styleable.Popup;
        /** 0 even colour, 1 odd colour, 2 tab count, 3 selected tab. */
        public static final int[] TabIndicator = R.styleable.TabIndicator;

        private CustomViewStyleable() {
        }
    }
}
