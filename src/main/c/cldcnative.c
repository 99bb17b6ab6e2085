/*
 * cldcnative.c - JNI library for com.selrario.cldc (Linux, OpenSSL 3).
 *
 * Socket handles are raw file descriptors. Every other native object lives
 * in one process-wide table behind a mutex; the Java handle is the table
 * index, 0 meaning none. Errors come back as -errno.
 *
 * MD4 and DES-ECB use OpenSSL's low-level (deprecated) calls because the
 * default provider refuses them through EVP.
 */
#define _GNU_SOURCE
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <dirent.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <netinet/in.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <openssl/ssl.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/md4.h>
#include <openssl/des.h>

#define FN(cls, name) JNICALL Java_com_selrario_cldc_##cls##_##name

/* ---------- handle table ---------- */

enum { T_FREE, T_CTX, T_SSL, T_BIO, T_SHA1, T_DES, T_DIR };

struct ent {
	int type;
	void *p;
	int owner;              /* T_BIO: handle of the SSL that owns it, or 0 */
	int in, out, filt;      /* T_SSL: handles of its memory and filter BIOs */
};

static struct ent *tab;
static int ntab;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int valid(int h, int type)
{
	return h > 0 && h < ntab && tab[h].type == type;
}

/* Store p, return its handle (0 if p is NULL or no memory). */
static int put(int type, void *p)
{
	int i;

	if (p == NULL)
		return 0;
	pthread_mutex_lock(&mu);
	for (i = 1; i < ntab && tab[i].type != T_FREE; i++)
		;
	if (i >= ntab) {
		int n = ntab ? ntab * 2 : 64;
		struct ent *t = realloc(tab, n * sizeof *t);
		if (t == NULL) {
			pthread_mutex_unlock(&mu);
			return 0;
		}
		memset(t + ntab, 0, (n - ntab) * sizeof *t);
		tab = t;
		ntab = n;
	}
	memset(&tab[i], 0, sizeof tab[i]);
	tab[i].type = type;
	tab[i].p = p;
	pthread_mutex_unlock(&mu);
	return i;
}

static void *get(int h, int type)
{
	void *p;

	pthread_mutex_lock(&mu);
	p = valid(h, type) ? tab[h].p : NULL;
	pthread_mutex_unlock(&mu);
	return p;
}

/* Remove the entry and return its pointer (NULL if not of that type). */
static void *take(int h, int type)
{
	void *p = NULL;

	pthread_mutex_lock(&mu);
	if (valid(h, type)) {
		p = tab[h].p;
		memset(&tab[h], 0, sizeof tab[h]);
	}
	pthread_mutex_unlock(&mu);
	return p;
}

/* ---------- JNI helpers ---------- */

/* min(len, array length), never negative */
static int clamp(JNIEnv *e, jbyteArray a, int len)
{
	int n;

	if (a == NULL || len < 0)
		return 0;
	n = (*e)->GetArrayLength(e, a);
	return len < n ? len : n;
}

/* malloc'd copy of the first *len bytes of a (clamped), plus a NUL */
static char *bytes(JNIEnv *e, jbyteArray a, int *len)
{
	char *b;

	*len = clamp(e, a, *len);
	b = malloc(*len + 1);
	if (b == NULL)
		return NULL;
	if (*len > 0)
		(*e)->GetByteArrayRegion(e, a, 0, *len, (jbyte *)b);
	b[*len] = 0;
	return b;
}

static void putbytes(JNIEnv *e, jbyteArray a, const void *src, int len)
{
	len = clamp(e, a, len);
	if (len > 0)
		(*e)->SetByteArrayRegion(e, a, 0, len, (const jbyte *)src);
}

/* poll one fd; t <= 0 waits forever. Returns poll's result. */
static int waitfd(int fd, short ev, int t)
{
	struct pollfd p;

	p.fd = fd;
	p.events = ev;
	p.revents = 0;
	return poll(&p, 1, t > 0 ? t : -1);
}

/* dotted quad or host name to an IPv4 address; 0 ok, else -errno */
static int inaddr(JNIEnv *e, jstring s, int port, struct sockaddr_in *a)
{
	const char *name;
	struct addrinfo hints, *res;
	int r = 0;

	if (s == NULL)
		return -EINVAL;
	memset(a, 0, sizeof *a);
	a->sin_family = AF_INET;
	a->sin_port = htons(port);
	name = (*e)->GetStringUTFChars(e, s, NULL);
	if (name == NULL)
		return -ENOMEM;
	if (inet_pton(AF_INET, name, &a->sin_addr) != 1) {
		memset(&hints, 0, sizeof hints);
		hints.ai_family = AF_INET;
		if (getaddrinfo(name, NULL, &hints, &res) == 0) {
			a->sin_addr = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
			freeaddrinfo(res);
		} else {
			r = -EHOSTUNREACH;
		}
	}
	(*e)->ReleaseStringUTFChars(e, s, name);
	return r;
}

/* Linux abstract unix name; returns the address length, 0 on error */
static socklen_t unaddr(JNIEnv *e, jstring s, struct sockaddr_un *a)
{
	const char *name;
	size_t n;

	if (s == NULL)
		return 0;
	memset(a, 0, sizeof *a);
	a->sun_family = AF_UNIX;
	name = (*e)->GetStringUTFChars(e, s, NULL);
	if (name == NULL)
		return 0;
	n = strlen(name);
	if (n > sizeof a->sun_path - 1)
		n = sizeof a->sun_path - 1;
	memcpy(a->sun_path + 1, name, n);
	(*e)->ReleaseStringUTFChars(e, s, name);
	return offsetof(struct sockaddr_un, sun_path) + 1 + n;
}

/* ---------- net.UnixNativeSocket ---------- */

#define SOCK(name) FN(net_UnixNativeSocket, name)

/* SO_REUSEADDR on stream sockets only, so a TCP listener restarts at once
 * while a busy UDP port still fails to bind. */
JNIEXPORT jint SOCK(createSocketState)(JNIEnv *e, jobject o)
{
	int sd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), one = 1;

	if (sd >= 0)
		setsockopt(sd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	return sd;
}

JNIEXPORT jint SOCK(createDatagramSocketState)(JNIEnv *e, jobject o)
{
	return socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
}

JNIEXPORT jint SOCK(createUnixDomainDatagramSocketState)(JNIEnv *e, jobject o)
{
	return socket(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0);
}

JNIEXPORT jint SOCK(nativeBind)(JNIEnv *e, jobject o, jint sd, jint port)
{
	struct sockaddr_in a;

	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_addr.s_addr = htonl(INADDR_ANY);
	a.sin_port = htons(port);
	return bind(sd, (struct sockaddr *)&a, sizeof a) < 0 ? -errno : 0;
}

JNIEXPORT jint SOCK(nativeLocalBind)(JNIEnv *e, jobject o, jint sd, jstring name)
{
	struct sockaddr_un a;
	socklen_t n = unaddr(e, name, &a);

	if (n == 0)
		return -EINVAL;
	return bind(sd, (struct sockaddr *)&a, n) < 0 ? -errno : 0;
}

JNIEXPORT jint SOCK(nativeConnect)(JNIEnv *e, jobject o, jint sd, jstring addr,
				   jint port, jint timeout)
{
	struct sockaddr_in a;
	int r, fl, err = 0;
	socklen_t len = sizeof err;

	r = inaddr(e, addr, port, &a);
	if (r < 0)
		return r;
	fl = fcntl(sd, F_GETFL);
	if (fl < 0)
		return -errno;
	fcntl(sd, F_SETFL, fl | O_NONBLOCK);
	r = 0;
	if (connect(sd, (struct sockaddr *)&a, sizeof a) < 0) {
		if (errno != EINPROGRESS)
			r = -errno;
		else if ((r = waitfd(sd, POLLOUT, timeout)) == 0)
			r = -EINTR;
		else if (r < 0)
			r = -errno;
		else if (getsockopt(sd, SOL_SOCKET, SO_ERROR, &err, &len) < 0)
			r = -errno;
		else
			r = -err;
	}
	fcntl(sd, F_SETFL, fl);
	return r;
}

JNIEXPORT jint SOCK(nativeListen)(JNIEnv *e, jobject o, jint sd, jint backlog)
{
	return listen(sd, backlog) < 0 ? -errno : 0;
}

/* Called as (sd, timeoutMs). */
JNIEXPORT jint SOCK(nativeAccept)(JNIEnv *e, jobject o, jint sd, jint timeout)
{
	int r = waitfd(sd, POLLIN, timeout);

	if (r == 0)
		return -EINTR;
	if (r < 0)
		return -errno;
	r = accept4(sd, NULL, NULL, SOCK_CLOEXEC);
	return r < 0 ? -errno : r;
}

JNIEXPORT jint SOCK(nativeSetBroadcast)(JNIEnv *e, jobject o, jint sd)
{
	int one = 1;

	return setsockopt(sd, SOL_SOCKET, SO_BROADCAST, &one, sizeof one) < 0 ? -errno : 0;
}

JNIEXPORT jint SOCK(nativeBindToDevice)(JNIEnv *e, jobject o, jint sd, jstring dev)
{
	const char *name;
	int r;

	if (dev == NULL)
		return -EINVAL;
	name = (*e)->GetStringUTFChars(e, dev, NULL);
	if (name == NULL)
		return -ENOMEM;
	r = setsockopt(sd, SOL_SOCKET, SO_BINDTODEVICE, name, strlen(name) + 1);
	(*e)->ReleaseStringUTFChars(e, dev, name);
	return r < 0 ? -errno : 0;
}

JNIEXPORT jint SOCK(nativeSendTo)(JNIEnv *e, jobject o, jint sd, jstring ip, jint port,
				  jbyteArray data, jint len)
{
	struct sockaddr_in a;
	char *b;
	int r = inaddr(e, ip, port, &a);

	if (r < 0)
		return r;
	b = bytes(e, data, &len);
	if (b == NULL)
		return -ENOMEM;
	r = sendto(sd, b, len, MSG_NOSIGNAL, (struct sockaddr *)&a, sizeof a);
	if (r < 0)
		r = -errno;
	free(b);
	return r;
}

JNIEXPORT jint SOCK(nativeLocalSendTo)(JNIEnv *e, jobject o, jint sd, jstring name,
				       jbyteArray data, jint len)
{
	struct sockaddr_un a;
	socklen_t n = unaddr(e, name, &a);
	char *b;
	int r;

	if (n == 0)
		return -EINVAL;
	b = bytes(e, data, &len);
	if (b == NULL)
		return -ENOMEM;
	r = sendto(sd, b, len, MSG_NOSIGNAL, (struct sockaddr *)&a, n);
	if (r < 0)
		r = -errno;
	free(b);
	return r;
}

JNIEXPORT jboolean SOCK(isEAGAIN)(JNIEnv *e, jobject o, jint x) { return x == -EAGAIN; }
JNIEXPORT jboolean SOCK(isEPIPE)(JNIEnv *e, jobject o, jint x) { return x == -EPIPE; }
JNIEXPORT jboolean SOCK(isEINPROGRESS)(JNIEnv *e, jobject o, jint x) { return x == -EINPROGRESS; }
JNIEXPORT jboolean SOCK(isEALREADY)(JNIEnv *e, jobject o, jint x) { return x == -EALREADY; }
JNIEXPORT jboolean SOCK(isEINTR)(JNIEnv *e, jobject o, jint x) { return x == -EINTR; }
JNIEXPORT jboolean SOCK(isEWOULDBLOCK)(JNIEnv *e, jobject o, jint x) { return x == -EWOULDBLOCK; }
JNIEXPORT jboolean SOCK(isTCPIPERROR)(JNIEnv *e, jobject o, jint x) { return x < 0; }

JNIEXPORT void SOCK(destroy)(JNIEnv *e, jobject o, jint sd)
{
	if (sd < 0)
		return;
	shutdown(sd, SHUT_RDWR);
	close(sd);
}

/* Called as (sd, buf, length, timeoutMs): >0 data, -EAGAIN timeout,
 * -EPIPE dead peer (reset or end of stream). */
JNIEXPORT jint SOCK(nativeRead)(JNIEnv *e, jobject o, jint sd, jbyteArray buf,
				jint len, jint timeout)
{
	char *b;
	int r;

	len = clamp(e, buf, len);
	r = waitfd(sd, POLLIN, timeout);
	if (r == 0)
		return -EAGAIN;
	if (r < 0)
		return -errno;
	b = malloc(len + 1);
	if (b == NULL)
		return -ENOMEM;
	r = recv(sd, b, len, 0);
	if (r == 0 || (r < 0 && errno == ECONNRESET))
		r = -EPIPE;
	else if (r < 0)
		r = -errno;
	else
		putbytes(e, buf, b, r);
	free(b);
	return r;
}

JNIEXPORT jint SOCK(nativeWrite)(JNIEnv *e, jobject o, jint sd, jbyteArray buf, jint len)
{
	char *b = bytes(e, buf, &len);
	int done = 0, r;

	if (b == NULL)
		return -ENOMEM;
	while (done < len) {
		r = send(sd, b + done, len - done, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0) {
			done = r < 0 ? -errno : -EPIPE;
			break;
		}
		done += r;
	}
	free(b);
	return done;
}

static int dgramlen(JNIEnv *e, jbyteArray buf, int len)
{
	len = clamp(e, buf, len);
	return len > 32767 ? 32767 : len;
}

/* Blocking. Bits 63..32 source IPv4 (host order), 31..16 port, 15..0 length;
 * on error the high word and the low 16 bits hold -errno. */
JNIEXPORT jlong SOCK(nativeReceiveFrom)(JNIEnv *e, jobject o, jint sd, jbyteArray buf, jint len)
{
	struct sockaddr_in a;
	socklen_t alen = sizeof a;
	char b[32768];
	int n;

	len = dgramlen(e, buf, len);
	memset(&a, 0, sizeof a);
	do
		n = recvfrom(sd, b, len, 0, (struct sockaddr *)&a, &alen);
	while (n < 0 && errno == EINTR);
	if (n < 0) {
		n = -errno;
		return (jlong)((unsigned long long)(unsigned int)n << 32 | (unsigned short)n);
	}
	putbytes(e, buf, b, n);
	return (jlong)((unsigned long long)ntohl(a.sin_addr.s_addr) << 32 |
		       (unsigned long long)ntohs(a.sin_port) << 16 | n);
}

/* Blocking; plain length or -errno. */
JNIEXPORT jlong SOCK(nativeLocalReceiveFrom)(JNIEnv *e, jobject o, jint sd, jbyteArray buf, jint len)
{
	char b[32768];
	int n;

	len = dgramlen(e, buf, len);
	do
		n = recvfrom(sd, b, len, 0, NULL, NULL);
	while (n < 0 && errno == EINTR);
	if (n < 0)
		return -errno;
	putbytes(e, buf, b, n);
	return n;
}

/* ---------- linux.NetInterface ---------- */

/* ioctl on the named device; 0 ok */
static int devioctl(const char *name, unsigned long req, struct ifreq *r)
{
	int s, ok;

	memset(r, 0, sizeof *r);
	strncpy(r->ifr_name, name, IFNAMSIZ - 1);
	s = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	if (s < 0)
		return -1;
	ok = ioctl(s, req, r);
	close(s);
	return ok;
}

static jstring ifaddr(JNIEnv *e, jbyteArray dev, int len, unsigned long req)
{
	struct ifreq r;
	char txt[INET_ADDRSTRLEN];
	char *name = bytes(e, dev, &len);
	int ok;

	if (name == NULL)
		return NULL;
	ok = devioctl(name, req, &r);
	free(name);
	/* ifr_addr and ifr_netmask share the same union slot */
	if (ok < 0 || r.ifr_addr.sa_family != AF_INET ||
	    inet_ntop(AF_INET, &((struct sockaddr_in *)&r.ifr_addr)->sin_addr,
		      txt, sizeof txt) == NULL)
		return NULL;
	return (*e)->NewStringUTF(e, txt);
}

JNIEXPORT jstring FN(linux_NetInterface, nativeGetIpAddress)(JNIEnv *e, jobject o,
							     jbyteArray dev, jint len)
{
	return ifaddr(e, dev, len, SIOCGIFADDR);
}

JNIEXPORT jstring FN(linux_NetInterface, nativeGetNetmask)(JNIEnv *e, jobject o,
							   jbyteArray dev, jint len)
{
	return ifaddr(e, dev, len, SIOCGIFNETMASK);
}

JNIEXPORT jstring FN(linux_NetInterface, nativeGetHardwareAddress)(JNIEnv *e, jobject o,
								   jstring dev)
{
	struct ifreq r;
	const char *name;
	unsigned char *m;
	char txt[18];
	int ok;

	if (dev == NULL)
		return NULL;
	name = (*e)->GetStringUTFChars(e, dev, NULL);
	if (name == NULL)
		return NULL;
	ok = devioctl(name, SIOCGIFHWADDR, &r);
	(*e)->ReleaseStringUTFChars(e, dev, name);
	if (ok < 0)
		return NULL;
	m = (unsigned char *)r.ifr_hwaddr.sa_data;
	snprintf(txt, sizeof txt, "%02x:%02x:%02x:%02x:%02x:%02x",
		 m[0], m[1], m[2], m[3], m[4], m[5]);
	return (*e)->NewStringUTF(e, txt);
}

/* ---------- linuxfstools ---------- */

/* Whole file up to max bytes, as ISO-8859-1 text; null on error. */
JNIEXPORT jstring FN(linuxfstools_SimpleFileReader, rawGetFile)(JNIEnv *e, jobject o,
								jstring path, jint max)
{
	const char *name;
	unsigned char *b;
	jchar *c;
	jstring s = NULL;
	int fd, n = 0, r = 0, i;

	if (path == NULL)
		return NULL;
	if (max < 0)
		max = 0;
	name = (*e)->GetStringUTFChars(e, path, NULL);
	if (name == NULL)
		return NULL;
	fd = open(name, O_RDONLY | O_CLOEXEC);
	(*e)->ReleaseStringUTFChars(e, path, name);
	if (fd < 0)
		return NULL;
	b = malloc(max + 1);
	c = malloc((max + 1) * sizeof *c);
	if (b != NULL && c != NULL) {
		while (n < max) {
			r = read(fd, b + n, max - n);
			if (r < 0 && errno == EINTR)
				continue;
			if (r <= 0)
				break;
			n += r;
		}
		if (r >= 0) {
			for (i = 0; i < n; i++)
				c[i] = b[i];
			s = (*e)->NewString(e, c, n);
		}
	}
	close(fd);
	free(b);
	free(c);
	return s;
}

JNIEXPORT jint FN(linuxfstools_DirectoryReader, rawOpenDirectory)(JNIEnv *e, jobject o,
								  jstring path)
{
	const char *name;
	DIR *d;
	int h;

	if (path == NULL)
		return 0;
	name = (*e)->GetStringUTFChars(e, path, NULL);
	if (name == NULL)
		return 0;
	d = opendir(name);
	(*e)->ReleaseStringUTFChars(e, path, name);
	if (d == NULL)
		return 0;
	h = put(T_DIR, d);
	if (h == 0)
		closedir(d);
	return h;
}

JNIEXPORT jstring FN(linuxfstools_DirectoryReader, rawReadDirectory)(JNIEnv *e, jobject o,
								     jint h)
{
	DIR *d = get(h, T_DIR);
	struct dirent *de;

	if (d == NULL || (de = readdir(d)) == NULL)
		return NULL;
	return (*e)->NewStringUTF(e, de->d_name);
}

JNIEXPORT void FN(linuxfstools_DirectoryReader, rawCloseDirectory)(JNIEnv *e, jobject o,
								   jint h)
{
	DIR *d = take(h, T_DIR);

	if (d != NULL)
		closedir(d);
}

/* ---------- ssl.SSLSessionContext ---------- */

static int usefile(JNIEnv *e, int h, int type, jbyteArray path, int len, int ftype, int key)
{
	void *p = get(h, type);
	char *name;
	int r;

	if (p == NULL)
		return 0;
	name = bytes(e, path, &len);
	if (name == NULL)
		return 0;
	ERR_clear_error();
	if (type == T_CTX)
		r = key ? SSL_CTX_use_PrivateKey_file(p, name, ftype)
			: SSL_CTX_use_certificate_file(p, name, ftype);
	else
		r = key ? SSL_use_PrivateKey_file(p, name, ftype)
			: SSL_use_certificate_file(p, name, ftype);
	free(name);
	return r;
}

/* One context for client and server roles; TLS <= 1.2, no peer verification. */
JNIEXPORT jint FN(ssl_SSLSessionContext, createContext)(JNIEnv *e, jobject o, jint method)
{
	SSL_CTX *ctx;
	int h;

	ERR_clear_error();
	ctx = SSL_CTX_new(TLS_method());
	if (ctx == NULL)
		return 0;
	SSL_CTX_set_max_proto_version(ctx, TLS1_2_VERSION);
	SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
	h = put(T_CTX, ctx);
	if (h == 0)
		SSL_CTX_free(ctx);
	return h;
}

JNIEXPORT void FN(ssl_SSLSessionContext, printErrors)(JNIEnv *e, jobject o)
{
	ERR_print_errors_fp(stderr);
}

JNIEXPORT jint FN(ssl_SSLSessionContext, useRSAPrivateKey)(JNIEnv *e, jobject o, jint c,
							   jbyteArray v, jint len, jint type)
{
	return usefile(e, c, T_CTX, v, len, type, 1);
}

JNIEXPORT jint FN(ssl_SSLSessionContext, useCertificateFile)(JNIEnv *e, jobject o, jint c,
							     jbyteArray v, jint len, jint type)
{
	return usefile(e, c, T_CTX, v, len, type, 0);
}

JNIEXPORT void FN(ssl_SSLSessionContext, close)(JNIEnv *e, jobject o, jint c)
{
	SSL_CTX *ctx = take(c, T_CTX);

	if (ctx != NULL)
		SSL_CTX_free(ctx);
}

/* ---------- ssl.SSL ---------- */

JNIEXPORT jint FN(ssl_SSL, createSSL)(JNIEnv *e, jobject o, jint c)
{
	SSL_CTX *ctx = get(c, T_CTX);
	SSL *s;
	int h;

	if (ctx == NULL)
		return 0;
	ERR_clear_error();
	s = SSL_new(ctx);
	h = put(T_SSL, s);
	if (h == 0 && s != NULL)
		SSL_free(s);
	return h;
}

JNIEXPORT jint FN(ssl_SSL, setFd)(JNIEnv *e, jobject o, jint c, jint fd)
{
	SSL *s = get(c, T_SSL);

	if (s == NULL)
		return 0;
	ERR_clear_error();
	return SSL_set_fd(s, fd);
}

JNIEXPORT jint FN(ssl_SSL, accept)(JNIEnv *e, jobject o, jint c)
{
	SSL *s = get(c, T_SSL);

	if (s == NULL)
		return -1;
	ERR_clear_error();
	return SSL_accept(s);
}

JNIEXPORT jint FN(ssl_SSL, connect)(JNIEnv *e, jobject o, jint c)
{
	SSL *s = get(c, T_SSL);

	if (s == NULL)
		return -1;
	ERR_clear_error();
	return SSL_connect(s);
}

/* >0 data, 0 timeout, -SSL_get_error() otherwise (-2 want read, -3 want write) */
JNIEXPORT jint FN(ssl_SSL, read)(JNIEnv *e, jobject o, jint c, jbyteArray d, jint size,
				 jint timeout)
{
	SSL *s = get(c, T_SSL);
	char *b;
	int fd, r;

	if (s == NULL)
		return -SSL_ERROR_SSL;
	size = clamp(e, d, size);
	fd = SSL_get_fd(s);
	if (SSL_pending(s) == 0 && fd >= 0) {
		r = waitfd(fd, POLLIN, timeout);
		if (r == 0)
			return 0;
		if (r < 0)
			return -SSL_ERROR_WANT_READ;
	}
	b = malloc(size + 1);
	if (b == NULL)
		return -SSL_ERROR_SSL;
	ERR_clear_error();
	r = SSL_read(s, b, size);
	if (r > 0)
		putbytes(e, d, b, r);
	else
		r = -SSL_get_error(s, r);
	free(b);
	return r;
}

JNIEXPORT jint FN(ssl_SSL, write)(JNIEnv *e, jobject o, jint c, jbyteArray d, jint size)
{
	SSL *s = get(c, T_SSL);
	char *b;
	int r;

	if (s == NULL)
		return -SSL_ERROR_SSL;
	b = bytes(e, d, &size);
	if (b == NULL)
		return -SSL_ERROR_SSL;
	ERR_clear_error();
	r = SSL_write(s, b, size);
	if (r <= 0)
		r = -SSL_get_error(s, r);
	free(b);
	return r;
}

JNIEXPORT jint FN(ssl_SSL, useRSAPrivateKey)(JNIEnv *e, jobject o, jint c, jbyteArray v,
					     jint len, jint type)
{
	return usefile(e, c, T_SSL, v, len, type, 1);
}

JNIEXPORT jint FN(ssl_SSL, useCertificateFile)(JNIEnv *e, jobject o, jint c, jbyteArray v,
					       jint len, jint type)
{
	return usefile(e, c, T_SSL, v, len, type, 0);
}

/* drop a BIO entry owned by SSL handle c; returns its pointer */
static void *dropbio(int h, int c)
{
	void *p = NULL;

	if (valid(h, T_BIO) && tab[h].owner == c) {
		p = tab[h].p;
		memset(&tab[h], 0, sizeof tab[h]);
	}
	return p;
}

JNIEXPORT void FN(ssl_SSL, close)(JNIEnv *e, jobject o, jint c)
{
	SSL *s = NULL;
	BIO *filt = NULL;

	pthread_mutex_lock(&mu);
	if (valid(c, T_SSL)) {
		s = tab[c].p;
		dropbio(tab[c].in, c);          /* freed by SSL_free */
		dropbio(tab[c].out, c);
		filt = dropbio(tab[c].filt, c);
		memset(&tab[c], 0, sizeof tab[c]);
	}
	pthread_mutex_unlock(&mu);
	if (filt != NULL)
		BIO_free(filt);
	if (s != NULL)
		SSL_free(s);
}

JNIEXPORT jint FN(ssl_SSL, getMasterKeySize)(JNIEnv *e, jobject o, jint c)
{
	SSL *s = get(c, T_SSL);
	SSL_SESSION *ss = s ? SSL_get_session(s) : NULL;

	return ss ? (int)SSL_SESSION_get_master_key(ss, NULL, 0) : 0;
}

JNIEXPORT void FN(ssl_SSL, getMasterKey)(JNIEnv *e, jobject o, jint c, jbyteArray k, jint len)
{
	SSL *s = get(c, T_SSL);
	SSL_SESSION *ss = s ? SSL_get_session(s) : NULL;
	unsigned char b[SSL_MAX_MASTER_KEY_LENGTH];
	int n;

	if (ss == NULL)
		return;
	n = SSL_SESSION_get_master_key(ss, b, sizeof b);
	putbytes(e, k, b, len < n ? len : n);
}

JNIEXPORT jint FN(ssl_SSL, getRandomSize)(JNIEnv *e, jobject o)
{
	return SSL3_RANDOM_SIZE;
}

JNIEXPORT void FN(ssl_SSL, getClientRandom)(JNIEnv *e, jobject o, jint c, jbyteArray r, jint len)
{
	SSL *s = get(c, T_SSL);
	unsigned char b[SSL3_RANDOM_SIZE];
	int n;

	if (s == NULL)
		return;
	n = SSL_get_client_random(s, b, sizeof b);
	putbytes(e, r, b, len < n ? len : n);
}

JNIEXPORT void FN(ssl_SSL, getServerRandom)(JNIEnv *e, jobject o, jint c, jbyteArray r, jint len)
{
	SSL *s = get(c, T_SSL);
	unsigned char b[SSL3_RANDOM_SIZE];
	int n;

	if (s == NULL)
		return;
	n = SSL_get_server_random(s, b, sizeof b);
	putbytes(e, r, b, len < n ? len : n);
}

/* PEAP MPPE keys: recv = km[0..31], send = km[32..63] */
JNIEXPORT void FN(ssl_SSL, getRecvSendKeys)(JNIEnv *e, jobject o, jint c,
					    jbyteArray recv, jbyteArray send)
{
	static const char label[] = "client EAP encryption";
	SSL *s = get(c, T_SSL);
	unsigned char km[64];

	if (s == NULL)
		return;
	ERR_clear_error();
	if (SSL_export_keying_material(s, km, sizeof km, label, sizeof label - 1,
				       NULL, 0, 0) != 1)
		return;
	putbytes(e, recv, km, 32);
	putbytes(e, send, km + 32, 32);
}

JNIEXPORT jint FN(ssl_SSL, getError)(JNIEnv *e, jobject o, jint c, jint ret)
{
	SSL *s = get(c, T_SSL);

	return s ? SSL_get_error(s, ret) : SSL_ERROR_SSL;
}

/* ---------- ssl.SSLMem ---------- */

/* The SSL takes ownership of both memory BIOs and acts as the server. */
JNIEXPORT void FN(ssl_SSLMem, setBIO)(JNIEnv *e, jobject o, jint c, jint in, jint out)
{
	pthread_mutex_lock(&mu);
	if (valid(c, T_SSL) && in != out && valid(in, T_BIO) && valid(out, T_BIO) &&
	    tab[in].owner == 0 && tab[out].owner == 0 && tab[c].in == 0) {
		tab[in].owner = tab[out].owner = c;
		tab[c].in = in;
		tab[c].out = out;
		SSL_set_bio(tab[c].p, tab[in].p, tab[out].p);
		SSL_set_accept_state(tab[c].p);
	}
	pthread_mutex_unlock(&mu);
}

/* ---------- ssl.BIO ---------- */

JNIEXPORT jint FN(ssl_BIO, nativeCreateBIOSMem)(JNIEnv *e, jobject o)
{
	BIO *b = BIO_new(BIO_s_mem());
	int h = put(T_BIO, b);

	if (h == 0 && b != NULL)
		BIO_free(b);
	return h;
}

JNIEXPORT jint FN(ssl_BIO, nativeCreateBIOFSSL)(JNIEnv *e, jobject o, jint c)
{
	BIO *b;
	int h;

	if (get(c, T_SSL) == NULL)
		return 0;
	b = BIO_new(BIO_f_ssl());
	h = put(T_BIO, b);
	pthread_mutex_lock(&mu);
	if (h != 0 && valid(c, T_SSL) && tab[c].filt == 0) {
		BIO_set_ssl(b, tab[c].p, BIO_NOCLOSE);
		tab[h].owner = c;
		tab[c].filt = h;
		b = NULL;
	}
	pthread_mutex_unlock(&mu);
	if (b != NULL) {    /* not attached: undo */
		take(h, T_BIO);
		BIO_free(b);
		h = 0;
	}
	return h;
}

JNIEXPORT jint FN(ssl_BIO, nativeRead)(JNIEnv *e, jobject o, jint h, jbyteArray d, jint len)
{
	BIO *b = get(h, T_BIO);
	char *buf;
	int r;

	if (b == NULL)
		return -1;
	len = clamp(e, d, len);
	buf = malloc(len + 1);
	if (buf == NULL)
		return -1;
	ERR_clear_error();
	r = BIO_read(b, buf, len);
	if (r > 0)
		putbytes(e, d, buf, r);
	free(buf);
	return r;
}

JNIEXPORT void FN(ssl_BIO, nativeWrite)(JNIEnv *e, jobject o, jint h, jbyteArray d, jint len)
{
	BIO *b = get(h, T_BIO);
	char *buf;

	if (b == NULL)
		return;
	buf = bytes(e, d, &len);
	if (buf == NULL)
		return;
	ERR_clear_error();
	BIO_write(b, buf, len);
	free(buf);
}

JNIEXPORT jint FN(ssl_BIO, nativePending)(JNIEnv *e, jobject o, jint h)
{
	BIO *b = get(h, T_BIO);

	return b ? (int)BIO_ctrl_pending(b) : 0;
}

/* Frees only a BIO that no SSL owns. */
JNIEXPORT void FN(ssl_BIO, nativeFree)(JNIEnv *e, jobject o, jint h)
{
	BIO *b = NULL;

	pthread_mutex_lock(&mu);
	if (valid(h, T_BIO) && tab[h].owner == 0) {
		b = tab[h].p;
		memset(&tab[h], 0, sizeof tab[h]);
	}
	pthread_mutex_unlock(&mu);
	if (b != NULL)
		BIO_free(b);
}

/* ---------- ssl.SHA1 ---------- */

JNIEXPORT jint FN(ssl_SHA1, init)(JNIEnv *e, jobject o)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int h;

	if (ctx == NULL)
		return 0;
	if (EVP_DigestInit_ex(ctx, EVP_sha1(), NULL) != 1 || (h = put(T_SHA1, ctx)) == 0) {
		EVP_MD_CTX_free(ctx);
		return 0;
	}
	return h;
}

JNIEXPORT void FN(ssl_SHA1, update)(JNIEnv *e, jobject o, jint h, jbyteArray src, jint size)
{
	EVP_MD_CTX *ctx = get(h, T_SHA1);
	char *b;

	if (ctx == NULL)
		return;
	b = bytes(e, src, &size);
	if (b == NULL)
		return;
	EVP_DigestUpdate(ctx, b, size);
	free(b);
}

/* Final digest, then the context is freed. */
JNIEXPORT void FN(ssl_SHA1, finale)(JNIEnv *e, jobject o, jint h, jbyteArray digest)
{
	EVP_MD_CTX *ctx = take(h, T_SHA1);
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;

	if (ctx == NULL)
		return;
	if (EVP_DigestFinal_ex(ctx, md, &n) == 1)
		putbytes(e, digest, md, n);
	EVP_MD_CTX_free(ctx);
}

/* ---------- ssl.DES ---------- */

JNIEXPORT jint FN(ssl_DES, init)(JNIEnv *e, jobject o, jbyteArray key, jint klen)
{
	DES_cblock k;
	DES_key_schedule *ks;
	int h;

	if (clamp(e, key, klen) < 8)
		return 0;
	ks = malloc(sizeof *ks);
	if (ks == NULL)
		return 0;
	(*e)->GetByteArrayRegion(e, key, 0, 8, (jbyte *)k);
	DES_set_key_unchecked(&k, ks);
	h = put(T_DES, ks);
	if (h == 0)
		free(ks);
	return h;
}

JNIEXPORT void FN(ssl_DES, ecbencrypt)(JNIEnv *e, jobject o, jint h, jbyteArray in, jbyteArray out)
{
	DES_key_schedule *ks = get(h, T_DES);
	DES_cblock i, x;

	if (ks == NULL || clamp(e, in, 8) < 8)
		return;
	(*e)->GetByteArrayRegion(e, in, 0, 8, (jbyte *)i);
	DES_ecb_encrypt(&i, &x, ks, DES_ENCRYPT);
	putbytes(e, out, x, 8);
}

JNIEXPORT void FN(ssl_DES, free)(JNIEnv *e, jobject o, jint h)
{
	free(take(h, T_DES));
}

/* ---------- ssl.OpenSSL ---------- */

JNIEXPORT void FN(ssl_OpenSSL, md5)(JNIEnv *e, jobject o, jbyteArray src, jint len, jbyteArray dig)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	char *b = bytes(e, src, &len);

	if (b == NULL)
		return;
	if (EVP_Digest(b, len, md, &n, EVP_md5(), NULL) == 1)
		putbytes(e, dig, md, n);
	free(b);
}

JNIEXPORT void FN(ssl_OpenSSL, md4)(JNIEnv *e, jobject o, jbyteArray src, jint len, jbyteArray dig)
{
	unsigned char md[MD4_DIGEST_LENGTH];
	char *b = bytes(e, src, &len);

	if (b == NULL)
		return;
	MD4((unsigned char *)b, len, md);
	putbytes(e, dig, md, sizeof md);
	free(b);
}

JNIEXPORT void FN(ssl_OpenSSL, hmacmd5)(JNIEnv *e, jobject o, jbyteArray key, jint klen,
					jbyteArray src, jint slen, jbyteArray dig)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	char *k = bytes(e, key, &klen);
	char *b = bytes(e, src, &slen);

	if (k != NULL && b != NULL &&
	    HMAC(EVP_md5(), k, klen, (unsigned char *)b, slen, md, &n) != NULL)
		putbytes(e, dig, md, n);
	free(k);
	free(b);
}
