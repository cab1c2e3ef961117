/*
 * Gives one connect, stream and close interface over two socket types, Android's BluetoothSocket
 * and RfcommSocket. Each getInstance overload returns an anonymous subclass that forwards every
 * call to the captured socket, so callers use either socket the same way.
 */
package com.selsabex.selsabex.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ndk.android.bluetooth.RfcommSocket;

public abstract class BluetoothConnector {
	public abstract OutputStream getOutputStream() throws IOException;
	public abstract InputStream getInputStream() throws IOException;
	public abstract void connect() throws IOException;
	public abstract void close() throws IOException;
	
	/**
	 * The wrapper keeps no state of its own; results and IOExceptions come straight from the
	 * socket.
	 */
	public static BluetoothConnector getInstance(final RfcommSocket rs) {
			return new BluetoothConnector() {
				
				public OutputStream getOutputStream() throws IOException {
					return rs.getOutputStream();
				}
				
				public InputStream getInputStream() throws IOException {
					return rs.getInputStream();
				}
				
				public void connect() throws IOException {
					rs.connect();
				}
				
				public void close() throws IOException {
					rs.close();
				}
			};
	}
	
	public static BluetoothConnector getInstance(final BluetoothSocket bs) {
		return new BluetoothConnector() {
			
			public OutputStream getOutputStream() throws IOException {
				return bs.getOutputStream();
			}
			
			public InputStream getInputStream() throws IOException {
				return bs.getInputStream();
			}
			
			public void connect() throws IOException {
				bs.connect();
			}
			
			public void close() throws IOException {
				bs.close();
			}
		};
	}
}
