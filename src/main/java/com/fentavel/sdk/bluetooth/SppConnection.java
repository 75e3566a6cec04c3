/*
 * The calls a reader link needs, in the order they are used: connect, then the input and output
 * streams, then close.
 */
package com.fentavel.sdk.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial-port-profile link to the reader.
 */
interface SppConnection {

	void connect() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
