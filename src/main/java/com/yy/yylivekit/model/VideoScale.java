/*
 * Names the three ways a video may be scaled into its view.
 */
package com.yy.yylivekit.model;

public enum VideoScale {
    FillParent,
    AspectFit,
    ClipToBounds
}
