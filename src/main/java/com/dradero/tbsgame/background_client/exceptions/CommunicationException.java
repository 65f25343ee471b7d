/*
 * Abstract checked exception base whose subclasses each supply a ready-made detail message.
 */
package com.dradero.tbsgame.background_client.exceptions;

public abstract class CommunicationException extends Exception {
    public CommunicationException(String detailMessage) {
        super(detailMessage);
    }
}
