/*
 * Checked error whose message names the expected message kind and shows the received Server2Client
 * message through its string form.
 */
package com.dradero.tbsgame.background_client.exceptions;

import netmsg.BgClient;

public class UnexpectedMessageException extends CommunicationException {
    public UnexpectedMessageException(String expectedName, BgClient.Server2Client actual) {
        super("Expected "+expectedName+", but actually got "+actual);
    }
}
