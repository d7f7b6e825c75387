/*
 * The two roles a client can take in a live: audience or anchor.
 */
package com.yy.yylivekit.model;

public enum ClientRole {
    Audience,
    Anchor
}
