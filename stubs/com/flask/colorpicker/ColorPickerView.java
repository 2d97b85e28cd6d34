/*
 * Stand-in for the QuadFlask colour picker (com.flask.colorpicker), which no registry serves here.
 * Only the wheel types are named by the callers; the stand-in's dialog has sliders instead.
 */
package com.flask.colorpicker;

public class ColorPickerView {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
