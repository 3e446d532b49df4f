/*
 * Declares an empty public class with no fields or methods.
 */
package com.telnovik.diagram;

public class Data {
}
