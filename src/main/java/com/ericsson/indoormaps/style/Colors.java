package com.ericsson.indoormaps.style;

/**
 * The ARGB colours used where a style document gives none.
 */
public class Colors {

    /**
     * @return the default colour for a colour key; opaque black for a key without one
     */
    public static int getDefaultColor(String key) {
        switch (key) {
            case "fillcolor":
                return 0xFFE0E0E0;
            case "fillcolor_focused":
                return 0xFFFFE082;
            case "fillcolor_selected":
                return 0xFF90CAF9;
            case "linecolor":
                return 0xFF616161;
            case "backgroundcolor":
                return 0xFFFFFFFF;
            case "mylocation_fill":
                return 0x552196F3;
            case "mylocation_line":
                return 0xFF1976D2;
            case "routecolor":
                return 0xFF43A047;
            case "routecolor_inactive":
                return 0xFFA5D6A7;
            default:
                return 0xFF000000;
        }
    }
}
