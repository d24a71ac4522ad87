/*
 * Declares an empty public class with no fields or methods.
 */
package com.syrevan.FMFitnessMove.library;

public class UserUtilities {
}
