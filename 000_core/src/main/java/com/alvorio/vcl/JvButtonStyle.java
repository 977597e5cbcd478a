package com.alvorio.vcl;

/**
 * How a JvAppleBtn paints its face: Apple is a rounded, glossy gradient tile; Flat fills the
 * whole button with its colour.
 */
public enum JvButtonStyle {
    Apple,
    Flat
}
