/*
 * Mutable holder of three float colour channels: red, green and blue.
 */
package com.garrobex.redactor;

public class RgbColor {
    public float red, green, blue;

    public RgbColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
