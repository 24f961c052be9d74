/*
 * Native side of com.tordalix.Tea: TEA (delta 0x9E3779B9, n rounds) in ECB mode.
 * The 16-byte key is four big-endian 32-bit words, each 8-byte block two big-endian words.
 * The output has the input's length; a trailing partial block is copied unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define DELTA 0x9E3779B9u

static uint32_t get32(const unsigned char *p) {
	return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put32(unsigned char *p, uint32_t v) {
	p[0] = (unsigned char) (v >> 24);
	p[1] = (unsigned char) (v >> 16);
	p[2] = (unsigned char) (v >> 8);
	p[3] = (unsigned char) v;
}

static void encrypt_block(unsigned char *b, const uint32_t *k, int n) {
	uint32_t v0 = get32(b), v1 = get32(b + 4), sum = 0;
	int i;
	for (i = 0; i < n; i++) {
		sum += DELTA;
		v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >> 5) + k[1]);
		v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >> 5) + k[3]);
	}
	put32(b, v0);
	put32(b + 4, v1);
}

static void decrypt_block(unsigned char *b, const uint32_t *k, int n) {
	uint32_t v0 = get32(b), v1 = get32(b + 4), sum = DELTA * (uint32_t) n;
	int i;
	for (i = 0; i < n; i++) {
		v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >> 5) + k[3]);
		v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >> 5) + k[1]);
		sum -= DELTA;
	}
	put32(b, v0);
	put32(b + 4, v1);
}

static jbyteArray run(JNIEnv *env, jbyteArray in, jbyteArray key, jint n, int decrypt) {
	unsigned char kb[16];
	uint32_t k[4];
	jsize len, klen, i;
	jbyteArray out;
	jbyte *data;

	/* keys shorter than 16 bytes are zero-filled; longer ones use their first 16 bytes */
	memset(kb, 0, sizeof(kb));
	klen = (*env)->GetArrayLength(env, key);
	(*env)->GetByteArrayRegion(env, key, 0, klen < 16 ? klen : 16, (jbyte *) kb);
	for (i = 0; i < 4; i++) {
		k[i] = get32(kb + 4 * i);
	}

	len = (*env)->GetArrayLength(env, in);
	out = (*env)->NewByteArray(env, len);
	if (out == NULL) {
		return NULL;
	}
	/* the input is copied into the output array and processed there; the input is left as it is */
	data = (*env)->GetByteArrayElements(env, out, NULL);
	if (data == NULL) {
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, in, 0, len, data);
	for (i = 0; i + 8 <= len; i += 8) {
		if (decrypt) {
			decrypt_block((unsigned char *) data + i, k, n);
		} else {
			encrypt_block((unsigned char *) data + i, k, n);
		}
	}
	(*env)->ReleaseByteArrayElements(env, out, data, 0);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_tordalix_Tea_encrypt(JNIEnv *env, jclass cls __attribute__((unused)), jbyteArray in, jbyteArray key, jint n) {
	return run(env, in, key, n, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_tordalix_Tea_decrypt(JNIEnv *env, jclass cls __attribute__((unused)), jbyteArray in, jbyteArray key, jint n) {
	return run(env, in, key, n, 1);
}
