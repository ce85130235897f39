// Stand-in for the phone runtime's SMS connection (WMA javax.wireless.messaging.MessageConnection): a = send,
// ax = newMessage. This machine has no SMS service, so send fails with IOException (and no purchase is paid),
// unless a test's own call to allowSends lets it through.
package com.a.a.q;

import java.io.IOException;
import java.util.List;

public class c {
    private static volatile List<String> sent;

    private final String url;
    private boolean closed;

    public c(String url) {
        this.url = url;
    }

    /** For tests only: with a list, each send succeeds and adds "address payload" to it; with null, sends fail again. */
    public static void allowSends(List<String> log) {
        sent = log;
    }

    /** newMessage(type): a text message addressed to this connection's address; only "text" exists here. */
    public Object ax(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new h(url);
    }

    /** send. */
    public void a(h message) throws IOException {
        List<String> log = sent;
        if (closed) {
            throw new IOException("connection closed");
        }
        if (log == null) {
            throw new IOException("no SMS service on this machine");
        }
        synchronized (log) {
            log.add(message.address + " " + message.payload);
        }
    }

    public void close() throws IOException {
        closed = true;
    }
}
