package com.yy.yylivekit.utils;

import com.yy.yylivekit.services.core.Pack;
import com.yy.yylivekit.services.core.Unpack;
import com.yy.yylivekit.services.core.UnpackException;
import com.yyproto.utils.FP;

/**
 * The service channel's envelope, the same both ways: major type, minor type, sub channel id,
 * appData (empty for a broadcast), then the body with a 32-bit length. Service type 10557 has no
 * envelope: its replies are a 32-bit uri followed by the body.
 */
public class Mob {

    public interface ResponseHandler {
        /** appData is null for a broadcast. */
        void onDecodeSuccess(int major, int minor, String appData, byte[] data);

        void onDecodeFailed();
    }

    public interface ResponseUriHandler {
        void onDecodeSuccess(int uri, byte[] data);

        void onDecodeFailed();
    }

    public static byte[] encodeRequest(int major, int minor, long subCid, String appData, byte[] body) {
        // Field order must match decodeResponse. A null appData is written as an empty string,
        // which decodes back to null.
        return new Pack().push(major).push(minor).push(subCid)
                .push(appData == null ? "" : appData)
                .push(body.length).push(body)
                .toBytes();
    }

    public static void decodeResponse(byte[] bytes, ResponseHandler handler) {
        int major, minor;
        String appData;
        byte[] data;
        try {
            Unpack unpack = new Unpack(bytes);
            major = unpack.popInt();
            minor = unpack.popInt();
            // The sub channel id is read past and never given to the handler.
            unpack.popLong();
            appData = unpack.popString();
            // A negative length or one past the end makes popBytes throw UnpackException.
            data = unpack.popBytes(unpack.popInt());
            // Trailing bytes after the body mean the envelope was misread, so they fail the
            // decode.
            if (unpack.popRemaining().length != 0) {
                throw new UnpackException();
            }
        } catch (RuntimeException e) {
            handler.onDecodeFailed();
            return;
        }
        // Called outside the try, so an exception thrown by the handler is not reported as a
        // decode failure.
        handler.onDecodeSuccess(major, minor, FP.empty(appData) ? null : appData, data);
    }

    public static void decodeResponseUri(byte[] bytes, ResponseUriHandler handler) {
        int uri;
        byte[] data;
        try {
            Unpack unpack = new Unpack(bytes);
            uri = unpack.popInt();
            // There is no length prefix here: the body is every byte after the uri, possibly none.
            data = unpack.popRemaining();
        } catch (RuntimeException e) {
            handler.onDecodeFailed();
            return;
        }
        handler.onDecodeSuccess(uri, data);
    }
}
