/*
 * Declares a two-way packet channel: send from a byte buffer, receive into one, close.
 */
package ru.wellalix.customerdisplay.gnirehtet;

import java.io.IOException;

public interface Tunnel {

    void send(byte[] packet, int length) throws IOException;

    int receive(byte[] packet) throws IOException;

    void close();
}
