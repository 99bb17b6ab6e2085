/*
 * Declares an empty public class with no members of its own.
 */
package com.selrario.cldc.util;

public class InterruptionTimeout {
}
