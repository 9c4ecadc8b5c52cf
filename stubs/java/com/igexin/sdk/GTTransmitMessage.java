// Stand-in for the Getui push SDK's GTTransmitMessage: one transparent message as delivered by
// PushManager, holding the payload bytes.
package com.igexin.sdk;

public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
