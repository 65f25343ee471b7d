/*
 * Checked exception with no message; its type alone signals the condition.
 */
package com.dradero.tbsgame.errors;

public class InstanceIDTokenNotAvailableException extends Exception {
}
