package com.zaltatro.common.network;

/**
 * Timing of a network request.
 */
public class RequestDelay {
}
