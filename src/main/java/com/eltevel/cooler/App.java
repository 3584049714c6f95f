/*
 * Declares an empty App class with no fields or methods.
 */
package com.eltevel.cooler;

public class App {
}
