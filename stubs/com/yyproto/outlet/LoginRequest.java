package com.yyproto.outlet;

/**
 * Stand-in for the protocol SDK's login request types: only the debug config item the SDK passes
 * through at init.
 */
public class LoginRequest {

    public static class ConfigDbgItem {
    }
}
