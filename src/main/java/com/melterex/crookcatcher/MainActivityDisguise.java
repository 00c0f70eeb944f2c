package com.melterex.crookcatcher;

/**
 * The launcher entry used while the app is disguised (settings: disguise). It is the main
 * activity under another name, label and icon; AppUtils.setDisguised enables one entry or the
 * other.
 */
public class MainActivityDisguise extends MainActivity {
}
