// Stand-in for the phone runtime's Generic Connection Framework factory (MIDP javax.microedition.io.Connector):
// I = open. Only "sms://" message connections exist here.
package com.a.a.c;

import java.io.IOException;

public class d {
    /** open(name): an SMS message connection (com.a.a.q.c) for "sms://address". */
    public static Object I(String name) throws IOException {
        if (name.startsWith("sms://")) {
            return new com.a.a.q.c(name);
        }
        throw new IOException("no connection for " + name);
    }
}
