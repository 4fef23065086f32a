/*
 * Shared network constants: UTF-8 text encoding, 30-second connect and read timeouts in
 * milliseconds, and a 4 KB read buffer.
 */
package com.lenovo.row.ota.core.a.network;

public final class NetWorkConfig
{
    public static final String CHARACTER_ENCODING = "UTF-8";

    public static final int CONNECTION_READ_TIME_OUT = 30 * 1000;

    public static final int CONNECTION_TIME_OUT = 30 * 1000;

    public static final int READ_BUFFER_SIZE = 4 * 1024;

}
