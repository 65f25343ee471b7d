/*
 * Checked error whose message embeds both the rejected token and the error text.
 */
package com.dradero.tbsgame.background_client.exceptions;

public class FailedLoginException extends CommunicationException {
    public FailedLoginException(String token, String error) {
        super("Login with token '" + token + "'failed: " + error);
    }
}
