// Stand-in for the phone runtime's SMS text message (WMA javax.wireless.messaging.TextMessage): aF = setPayloadText.
package com.a.a.q;

public class h {
    String address;
    String payload;

    h(String address) {
        this.address = address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** setPayloadText. */
    public void aF(String text) {
        payload = text;
    }
}
