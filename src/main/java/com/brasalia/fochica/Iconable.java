/*
 * Implemented by the status enums, each constant carrying three resource ids.
 */
package com.brasalia.fochica;

/**
 * A value that EnumIconView shows: its drawable, the colour it is tinted with and its label.
 */
public interface Iconable {
    int getIconRes();
    int getColorRes();
    int getLabelRes();
}
