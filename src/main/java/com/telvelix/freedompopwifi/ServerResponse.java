package com.telvelix.freedompopwifi;

/**
 * The server's answer to a request: the response text, empty when the server could not be reached
 * or refused the request.
 */
public class ServerResponse {
    public ServerRequest request;
    public String response;

    public ServerResponse(ServerRequest request, String response) {
        this.request = request;
        this.response = response;
    }
}
