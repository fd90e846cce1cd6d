/*
 * Supplies a fresh unbound ServerSocket on each call, rethrowing any IOException through Lombok's
 * SneakyThrows.
 */
package net;

import util.ThrowingSupplier;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.ServerSocket;

public class ServerSocketSupplier implements ThrowingSupplier<ServerSocket, IOException> {
    @Override
    @SneakyThrows
    public ServerSocket create(){
        // The socket is unbound, so callers must bind it before accepting.
        return new ServerSocket();
    }
}
