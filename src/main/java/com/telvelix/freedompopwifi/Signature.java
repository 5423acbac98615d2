package com.telvelix.freedompopwifi;

/**
 * One signature value sent by the server.
 */
public class Signature {
    public Long value = 0L;
}
