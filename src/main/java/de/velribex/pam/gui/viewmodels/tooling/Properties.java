/*
 * Static property helpers; not yields a live negated boolean view.
 */
package de.velribex.pam.gui.viewmodels.tooling;

public enum Properties {
    ;

    public static ReadableProperty<Boolean> not(ReadableProperty<Boolean> booleanProp) {
        return booleanProp.map(b -> !b);
    }
}
