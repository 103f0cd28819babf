/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.ixnora.ttsnote;

public class DataBindingTriggerClass {
}
