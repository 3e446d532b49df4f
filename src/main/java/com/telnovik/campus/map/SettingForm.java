/*
 * The map settings screen: the navigator's settings form, reached from the map package.
 */
package com.telnovik.campus.map;

public class SettingForm extends com.telnovik.campus.SettingForm {
}
