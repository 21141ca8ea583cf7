/*
 * JNI side of com.sky.tvheadend_manager.Utils.processfile: returns a tvheadend mux file as JSON
 * text. A plain file is returned as it is. A packed file (header 0xFF 0xFF "GZIP0", version '0'
 * or '1', unpacked length, gzip data) is inflated and its field maps written out as JSON.
 * Returns null where the file can't be read or decoded.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

typedef struct {
	char *buf;
	size_t len, cap;
} out_t;

static int out_put(out_t *o, const char *s, size_t n)
{
	if (o->len + n + 1 > o->cap) {
		size_t cap = (o->cap + n + 1) * 2;
		char *nb = realloc(o->buf, cap);
		if (nb == NULL)
			return -1;
		o->buf = nb;
		o->cap = cap;
	}
	memcpy(o->buf + o->len, s, n);
	o->len += n;
	o->buf[o->len] = 0;
	return 0;
}

static int out_str(out_t *o, const unsigned char *s, size_t n)
{
	char esc[8];
	out_put(o, "\"", 1);
	for (size_t i = 0; i < n; i++) {
		unsigned char c = s[i];
		if (c == '"' || c == '\\') {
			esc[0] = '\\';
			esc[1] = c;
			out_put(o, esc, 2);
		} else if (c < 0x20) {
			snprintf(esc, sizeof(esc), "\\u%04x", c);
			out_put(o, esc, 6);
		} else {
			out_put(o, (const char *)&c, 1);
		}
	}
	return out_put(o, "\"", 1);
}

/* Reads the data length of a field: 4 bytes big-endian for version '0', 7 bits a byte for '1'. */
static int read_len(const unsigned char **p, const unsigned char *end, int version, size_t *len)
{
	size_t v = 0;
	if (version == '0') {
		if (end - *p < 4)
			return -1;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | *(*p)++;
	} else {
		unsigned char c;
		do {
			if (*p >= end)
				return -1;
			c = *(*p)++;
			v = (v << 7) | (c & 0x7f);
		} while (c & 0x80);
	}
	*len = v;
	return 0;
}

/* Writes a run of fields as the members of an object (names) or the items of an array. */
static int write_fields(out_t *o, const unsigned char *p, const unsigned char *end, int version, int named, int depth)
{
	int first = 1;
	if (depth > 64)
		return -1;
	out_put(o, named ? "{" : "[", 1);
	while (p < end) {
		size_t namelen, datalen;
		char num[32];
		if (end - p < 2)
			return -1;
		int type = *p++;
		namelen = *p++;
		if (read_len(&p, end, version, &datalen) < 0 || (size_t)(end - p) < namelen
		    || (size_t)(end - p) - namelen < datalen)
			return -1;
		const unsigned char *name = p;
		const unsigned char *data = p + namelen;
		p = data + datalen;
		if (type == 4)
			continue;
		if (!first)
			out_put(o, ",", 1);
		first = 0;
		if (named) {
			out_str(o, name, namelen);
			out_put(o, ":", 1);
		}
		switch (type) {
		case 1:
		case 5:
			if (write_fields(o, data, data + datalen, version, type == 1, depth + 1) < 0)
				return -1;
			break;
		case 2: {
			unsigned long long u = 0;
			if (datalen > 8)
				return -1;
			for (size_t i = 0; i < datalen; i++)
				u |= (unsigned long long)data[i] << (8 * i);
			snprintf(num, sizeof(num), "%lld", (long long)u);
			out_put(o, num, strlen(num));
			break;
		}
		case 3:
			out_str(o, data, datalen);
			break;
		case 7:
			if (datalen > 0 && data[0])
				out_put(o, "true", 4);
			else
				out_put(o, "false", 5);
			break;
		case 8:
			if (datalen != 16)
				return -1;
			out_put(o, "\"", 1);
			for (int i = 0; i < 16; i++) {
				snprintf(num, sizeof(num), "%02x", data[i]);
				out_put(o, num, 2);
			}
			out_put(o, "\"", 1);
			break;
		default:
			return -1;
		}
	}
	return out_put(o, named ? "}" : "]", 1);
}

static char *read_file(const char *path, size_t *size)
{
	FILE *f = fopen(path, "rb");
	char *buf = NULL;
	size_t len = 0, cap = 0, n;
	if (f == NULL)
		return NULL;
	do {
		if (len + 4096 + 1 > cap) {
			cap = (cap + 4096 + 1) * 2;
			char *nb = realloc(buf, cap);
			if (nb == NULL) {
				free(buf);
				fclose(f);
				return NULL;
			}
			buf = nb;
		}
		n = fread(buf + len, 1, 4096, f);
		len += n;
	} while (n > 0);
	fclose(f);
	buf[len] = 0;
	*size = len;
	return buf;
}

/* Returns the JSON text of the file in a malloc'd string, or NULL. */
static char *decode_file(const char *path)
{
	static const unsigned char header[] = { 0xff, 0xff, 'G', 'Z', 'I', 'P', '0' };
	size_t size;
	char *raw = read_file(path, &size);
	if (raw == NULL)
		return NULL;
	if (size < 12 || memcmp(raw, header, sizeof(header)) != 0)
		return raw;

	const unsigned char *u = (const unsigned char *)raw;
	int version = u[7];
	size_t plain_len = ((size_t)u[8] << 24) | ((size_t)u[9] << 16) | ((size_t)u[10] << 8) | u[11];
	unsigned char *plain = malloc(plain_len + 1);
	out_t o = { NULL, 0, 0 };
	z_stream zs;
	int ok = 0;

	memset(&zs, 0, sizeof(zs));
	if (plain != NULL && (version == '0' || version == '1') && inflateInit2(&zs, 15 + 32) == Z_OK) {
		zs.next_in = (Bytef *)(u + 12);
		zs.avail_in = (uInt)(size - 12);
		zs.next_out = plain;
		zs.avail_out = (uInt)plain_len;
		int rc = inflate(&zs, Z_FINISH);
		inflateEnd(&zs);
		if (rc == Z_STREAM_END && zs.total_out == plain_len
		    && write_fields(&o, plain, plain + plain_len, version, 1, 0) == 0)
			ok = 1;
	}
	free(plain);
	free(raw);
	if (!ok) {
		free(o.buf);
		return NULL;
	}
	return o.buf;
}

JNIEXPORT jstring JNICALL Java_com_sky_tvheadend_1manager_Utils_processfile(JNIEnv *env, jclass cls, jstring file_path)
{
	(void)cls;
	if (file_path == NULL)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, file_path, NULL);
	if (path == NULL)
		return NULL;
	char *json = decode_file(path);
	(*env)->ReleaseStringUTFChars(env, file_path, path);
	if (json == NULL)
		return NULL;
	jstring ret = (*env)->NewStringUTF(env, json);
	free(json);
	return ret;
}
