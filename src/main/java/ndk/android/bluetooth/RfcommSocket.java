/*
 * Wraps a native RFCOMM socket handle for a device address and channel. The handle stays -1 until
 * connect succeeds and goes back to -1 on close, so the object can be reconnected. The stream
 * objects hold no handle of their own. Each read or write passes the current mSock to the native
 * library, so streams taken before connect or before a reconnect use whatever handle is current.
 */
package ndk.android.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RfcommSocket {

	private static final int INVALID_SOCKET = -1;

	/**
	 * Native handle, or INVALID_SOCKET when not connected. connect and close change it under this
	 * object's monitor, while the streams read it without locking.
	 */
	private int mSock;
	private String mAddr;
	private int mPort;

	static {
		// Load the library that contains the native code.
		System.loadLibrary("rfcomm");
	}

	public RfcommSocket(String addr) {
		// Channel 1 is used when no port is given.
		this(addr, 1);
	}

	public RfcommSocket(String addr, int port) {
		mAddr = addr;
		mPort = port;
		mSock = INVALID_SOCKET;
	}

	// Inner class for outputstream
	public synchronized OutputStream getOutputStream() {
		return new OutputStream() {	 
			@Override
			public void write(int oneByte) throws IOException {
				// The cast keeps only the low 8 bits of the int, as the OutputStream contract
				// specifies.
				rfcomm_writeByte(mSock, (byte)oneByte);
			}
			public void write(byte b[], int off, int len) throws IOException {
				rfcomm_write(mSock, b, off, len);
			}
			public void write(byte b[]) throws IOException { 
				rfcomm_write(mSock, b, 0, b.length);
			}
		};
	}

	public synchronized InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int available() throws IOException {
				return rfcomm_available(mSock);
			}
			public int read() throws IOException {
				return rfcomm_readByte(mSock);
			}
			public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				return rfcomm_read(mSock, buffer, byteOffset, byteCount);
			}
			public int read(byte[] buffer) throws IOException { 
				return rfcomm_read(mSock, buffer, 0, buffer.length);
			}
		};
	}

	public synchronized void connect() throws IOException {
		// Calling connect while already connected does nothing, and if the native call throws,
		// mSock stays invalid.
		if (mSock == INVALID_SOCKET) {
			mSock = rfcomm_connect(mPort, mAddr);
		}
	}
	
	public synchronized void close() throws IOException {
		if (mSock != INVALID_SOCKET) {
			// If rfcomm_close throws, mSock keeps the old handle, so close can be called again.
			rfcomm_close(mSock);
			mSock = INVALID_SOCKET;
		}
	}


	/**
	 * Native methods implemented by the 'rfcomm' native library.
	 */
	private static native int rfcomm_connect(int port, String addr) throws IOException;
	private static native void rfcomm_close(int sock) throws IOException;
	private static native int rfcomm_available(int sock) throws IOException;
	private static native int rfcomm_readByte(int sock) throws IOException; 
	private static native int rfcomm_read(int sock, byte[] buffer, int byteOffset, int byteCount) throws IOException;
	private static native void rfcomm_writeByte(int sock, byte oneByte) throws IOException; 
	private static native void rfcomm_write(int sock, byte[] buffer, int byteOffset, int byteCount) throws IOException;
}
