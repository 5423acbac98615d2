package com.telvelix.freedompopwifi;

/**
 * One JSON request queued for the server: the path under the server's base URL and the body.
 */
public class ServerRequest {
    public String path;
    public String body;

    public ServerRequest(String path, String body) {
        this.path = path;
        this.body = body;
    }
}
