/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalbefen.thekoreanpaint;

public class EditMain {
}
