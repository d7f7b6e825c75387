package com.yy.yylivekit.services.core;

/**
 * Bytes that cannot be read as the expected field.
 */
public class UnpackException extends RuntimeException {
}
