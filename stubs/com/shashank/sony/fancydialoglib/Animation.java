/*
 * Stand-in for the FancyAlertDialog library, which no package registry serves.
 */
package com.shashank.sony.fancydialoglib;

public enum Animation {
    POP, SIDE, SLIDE
}
