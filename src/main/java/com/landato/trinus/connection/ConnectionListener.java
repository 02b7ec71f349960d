/*
 * Callbacks a connection uses to report readiness or an error message.
 */
package com.landato.trinus.connection;

public interface ConnectionListener {
    void onConnected(Connection connection);

    void onError(String msg);
}
