/*
 * STAND-IN for the device's native "rfcomm" library used by ndk.android.bluetooth.RfcommSocket.
 *
 * A phone opens an RFCOMM channel to the printer's Bluetooth address. This machine has no
 * Bluetooth, so the seven natives work over a TCP socket on the loopback address instead: the
 * channel number is added to a base port read from the Java system property "rfcomm.base.port"
 * (default 47000), so channel 3 with base 47000 connects to 127.0.0.1:47003. The Bluetooth
 * address only appears in error messages. A listener on that port plays the printer.
 *
 * Errors throw java.io.IOException; reads answer -1 at end of stream.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define DEFAULT_BASE_PORT 47000

static void throw_io(JNIEnv *env, const char *what, int err)
{
	char msg[256];
	jclass cls = (*env)->FindClass(env, "java/io/IOException");

	snprintf(msg, sizeof(msg), "%s: %s", what, strerror(err));
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

/* Base port from System.getProperty("rfcomm.base.port"), or DEFAULT_BASE_PORT. */
static int base_port(JNIEnv *env)
{
	int port = DEFAULT_BASE_PORT;
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring name = (*env)->NewStringUTF(env, "rfcomm.base.port");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, name);

	if (value != NULL) {
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		port = atoi(text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	return port;
}

static int send_all(int sock, const char *data, size_t len)
{
	while (len > 0) {
		ssize_t n = send(sock, data, len, MSG_NOSIGNAL);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return -1;
		}
		data += n;
		len -= (size_t)n;
	}
	return 0;
}

static ssize_t recv_some(int sock, void *buffer, size_t len)
{
	ssize_t n;

	do {
		n = recv(sock, buffer, len, 0);
	} while (n < 0 && errno == EINTR);
	return n;
}

JNIEXPORT jint JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1connect(JNIEnv *env, jclass cls, jint channel, jstring addr)
{
	struct sockaddr_in target;
	char what[128];
	const char *address = addr != NULL ? (*env)->GetStringUTFChars(env, addr, NULL) : NULL;
	int port = base_port(env) + channel;
	int sock = socket(AF_INET, SOCK_STREAM, 0);

	snprintf(what, sizeof(what), "rfcomm connect to %s channel %d (127.0.0.1:%d)",
			address != NULL ? address : "?", (int)channel, port);
	if (address != NULL)
		(*env)->ReleaseStringUTFChars(env, addr, address);

	if (sock < 0) {
		throw_io(env, what, errno);
		return -1;
	}

	memset(&target, 0, sizeof(target));
	target.sin_family = AF_INET;
	target.sin_port = htons((unsigned short)port);
	target.sin_addr.s_addr = htonl(INADDR_LOOPBACK);

	if (connect(sock, (struct sockaddr *)&target, sizeof(target)) < 0) {
		int err = errno;
		close(sock);
		throw_io(env, what, err);
		return -1;
	}
	return sock;
}

JNIEXPORT void JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1close(JNIEnv *env, jclass cls, jint sock)
{
	/* shutdown first wakes a reader blocked in recv on this socket; it then sees end of stream */
	shutdown(sock, SHUT_RDWR);
	if (close(sock) < 0)
		throw_io(env, "rfcomm close", errno);
}

JNIEXPORT jint JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1available(JNIEnv *env, jclass cls, jint sock)
{
	int count = 0;

	if (ioctl(sock, FIONREAD, &count) < 0) {
		throw_io(env, "rfcomm available", errno);
		return 0;
	}
	return count;
}

JNIEXPORT jint JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1readByte(JNIEnv *env, jclass cls, jint sock)
{
	unsigned char b;
	ssize_t n = recv_some(sock, &b, 1);

	if (n < 0) {
		throw_io(env, "rfcomm read", errno);
		return -1;
	}
	return n == 0 ? -1 : b;
}

JNIEXPORT jint JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1read(JNIEnv *env, jclass cls, jint sock,
		jbyteArray buffer, jint offset, jint count)
{
	char *data;
	ssize_t n;

	if (count <= 0)
		return 0;
	data = malloc((size_t)count);
	if (data == NULL) {
		throw_io(env, "rfcomm read", ENOMEM);
		return -1;
	}
	n = recv_some(sock, data, (size_t)count);
	if (n < 0) {
		int err = errno;
		free(data);
		throw_io(env, "rfcomm read", err);
		return -1;
	}
	if (n > 0)
		(*env)->SetByteArrayRegion(env, buffer, offset, (jsize)n, (const jbyte *)data);
	free(data);
	return n == 0 ? -1 : (jint)n;
}

JNIEXPORT void JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1writeByte(JNIEnv *env, jclass cls, jint sock, jbyte b)
{
	char c = (char)b;

	if (send_all(sock, &c, 1) < 0)
		throw_io(env, "rfcomm write", errno);
}

JNIEXPORT void JNICALL
Java_ndk_android_bluetooth_RfcommSocket_rfcomm_1write(JNIEnv *env, jclass cls, jint sock,
		jbyteArray buffer, jint offset, jint count)
{
	char *data;

	if (count <= 0)
		return;
	data = malloc((size_t)count);
	if (data == NULL) {
		throw_io(env, "rfcomm write", ENOMEM);
		return;
	}
	(*env)->GetByteArrayRegion(env, buffer, offset, count, (jbyte *)data);
	if ((*env)->ExceptionCheck(env)) {
		free(data);
		return;
	}
	if (send_all(sock, data, (size_t)count) < 0) {
		int err = errno;
		free(data);
		throw_io(env, "rfcomm write", err);
		return;
	}
	free(data);
}
