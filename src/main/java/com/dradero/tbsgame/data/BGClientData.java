/*
 * Holds the server host, port and login token, and converts them to and from one colon-joined
 * string of the form host:port:token.
 */
package com.dradero.tbsgame.data;

/**
 * Background client connection data: server host, port and login token.
 */
public class BGClientData {
    public final String serverHost;
    public final String token;
    public final int serverPort;

    public BGClientData(String serverHost, String token, int serverPort) {
        this.serverHost = serverHost;
        this.token = token;
        this.serverPort = serverPort;
    }

    public String serialize() {
        return serverHost + ":" + serverPort + ":" + token;
    }

    public static BGClientData deserialize(String serialized) {
        // The limit of 3 keeps any colons after the second one inside the token, e.g. "h:5000:a:b"
        // gives host "h", port 5000 and token "a:b"; fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        String[] bits = serialized.split(":", 3);
        String serverHost = bits[0];
        int serverPort = Integer.parseInt(bits[1]);
        String token = bits[2];
        return new BGClientData(serverHost, token, serverPort);
    }
}
