/*
 * Maps the package's generated dimension and colour resource ids to constants grouped under Dimens
 * and Colors; Callout and HighlightOverlay look up their padding, margins and colours through
 * these names.
 */
package com.garrobex.widget.callout;

public final class Resources2 {
    /**
     * The callout paddings are read with getDimension and truncated to whole pixels in Callout's
     * constructor; the two overlay margins place the close button in HighlightOverlay's
     * constructor.
     */
    public static final class Dimens {
        public static final int overlay_button_bottom_margin = R.dimen.overlay_button_bottom_margin;
        public static final int overlay_button_right_margin = R.dimen.overlay_button_right_margin;
        public static final int callout_bottom_padding = R.dimen.callout_bottom_padding;
        public static final int callout_left_padding = R.dimen.callout_left_padding;
        public static final int callout_right_padding = R.dimen.callout_right_padding;
        public static final int callout_top_padding = R.dimen.callout_top_padding;
    }

    /**
     * In Callout, sulphur_yellow colours both the bubble and the arrow, font_dark_primary colours
     * the title and font_bright_primary colours the body text.
     */
    public static final class Colors {
        public static final int font_bright_primary = R.color.font_bright_primary;
        public static final int font_bright_secondary = R.color.font_bright_secondary;
        public static final int font_bright_tertiary = R.color.font_bright_tertiary;
        public static final int font_dark_primary = R.color.font_dark_primary;
        public static final int font_dark_secondary = R.color.font_dark_secondary;
        public static final int font_dark_tertiary = R.color.font_dark_tertiary;
        public static final int sulphur_yellow = R.color.sulphur_yellow;

        public static final int base_dark = R.color.base_dark;
        public static final int primary_green = R.color.primary_green;
        public static final int sky_blue = R.color.sky_blue;
        public static final int hyper_red = R.color.hyper_red;
    }
}
