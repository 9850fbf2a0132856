/*
 * Unchecked exception type with no message or state of its own.
 */
package com.norvenia.neuro.exceptions;

public class IllegalServerAnswer extends IllegalStateException {}
