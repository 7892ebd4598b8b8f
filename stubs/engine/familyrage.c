/*
 * Stand-in for the engine's JNI side (libfamilyrage.so): the natives GameActivity calls, over the
 * console core stand-in in retro.c. Nothing is drawn; nativeSurface only takes the surface.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define PREFIX(name) Java_br_com_fenrania_familyrage_GameActivity_##name

void retro_begin(void);
void retro_feed(const unsigned char *data, long size);
void retro_commit(void);
void retro_unload(void);
void retro_reset(void);
int retro_loaded(void);
int retro_rate(void);
double retro_fps(void);
int retro_state_size(void);
int retro_step(int player1, int player2, short *samples, int capacity);
int retro_snapshot(unsigned char *out);
int retro_restore(const unsigned char *data, long size);
uint32_t retro_checksum(void);
int retro_preview(int32_t *out);

JNIEXPORT jboolean JNICALL PREFIX(nativeInitBytes)(JNIEnv *env, jclass type, jbyteArray rom, jstring directory)
{
	if (rom == NULL || (*env)->GetArrayLength(env, rom) == 0)
		return JNI_FALSE;
	jsize size = (*env)->GetArrayLength(env, rom);
	jbyte *bytes = (*env)->GetByteArrayElements(env, rom, NULL);
	retro_begin();
	retro_feed((const unsigned char *) bytes, size);
	(*env)->ReleaseByteArrayElements(env, rom, bytes, JNI_ABORT);
	retro_commit();
	return JNI_TRUE;
}

/* Reads the entry file through BundleReader.size and read, 64 KiB at a time; a reader's failure fails the load. */
JNIEXPORT jboolean JNICALL PREFIX(nativeInitBundle)(JNIEnv *env, jclass type, jobject bundle, jstring entry, jstring directory)
{
	jclass reader = (*env)->GetObjectClass(env, bundle);
	jmethodID size = (*env)->GetMethodID(env, reader, "size", "(Ljava/lang/String;)J");
	jmethodID read = (*env)->GetMethodID(env, reader, "read", "(Ljava/lang/String;JI)[B");
	if (size == NULL || read == NULL)
		return JNI_FALSE;
	jlong total = (*env)->CallLongMethod(env, bundle, size, entry);
	if (total <= 0)
		return JNI_FALSE;
	retro_begin();
	for (jlong position = 0; position < total;) {
		jint wanted = total - position > 65536 ? 65536 : (jint) (total - position);
		jbyteArray block = (*env)->CallObjectMethod(env, bundle, read, entry, position, wanted);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return JNI_FALSE;
		}
		jsize count = (*env)->GetArrayLength(env, block);
		if (count <= 0)
			return JNI_FALSE;
		jbyte *bytes = (*env)->GetByteArrayElements(env, block, NULL);
		retro_feed((const unsigned char *) bytes, count);
		(*env)->ReleaseByteArrayElements(env, block, bytes, JNI_ABORT);
		(*env)->DeleteLocalRef(env, block);
		position += count;
	}
	retro_commit();
	return JNI_TRUE;
}

JNIEXPORT void JNICALL PREFIX(nativeClose)(JNIEnv *env, jclass type) { retro_unload(); }

JNIEXPORT void JNICALL PREFIX(nativeSurface)(JNIEnv *env, jclass type, jobject surface) {}

JNIEXPORT jint JNICALL PREFIX(nativeFrame)(JNIEnv *env, jclass type, jint player1, jint player2, jshortArray samples)
{
	if (!retro_loaded())
		return 0;
	jsize capacity = (*env)->GetArrayLength(env, samples);
	short *buffer = malloc(sizeof(short) * (capacity > 0 ? capacity : 1));
	int count = retro_step(player1, player2, buffer, capacity);
	(*env)->SetShortArrayRegion(env, samples, 0, count, buffer);
	free(buffer);
	return count;
}

JNIEXPORT void JNICALL PREFIX(nativeReset)(JNIEnv *env, jclass type) { if (retro_loaded()) retro_reset(); }

JNIEXPORT jbyteArray JNICALL PREFIX(nativeSnapshot)(JNIEnv *env, jclass type)
{
	if (!retro_loaded())
		return NULL;
	unsigned char state[256];
	int size = retro_snapshot(state);
	jbyteArray out = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *) state);
	return out;
}

JNIEXPORT jboolean JNICALL PREFIX(nativeRestore)(JNIEnv *env, jclass type, jbyteArray state)
{
	if (state == NULL)
		return JNI_FALSE;
	jsize size = (*env)->GetArrayLength(env, state);
	jbyte *bytes = (*env)->GetByteArrayElements(env, state, NULL);
	int done = retro_restore((const unsigned char *) bytes, size);
	(*env)->ReleaseByteArrayElements(env, state, bytes, JNI_ABORT);
	return done ? JNI_TRUE : JNI_FALSE;
}

/* Loads the state file, or writes the current state to it. */
JNIEXPORT jboolean JNICALL PREFIX(nativeState)(JNIEnv *env, jclass type, jstring file, jboolean load)
{
	if (!retro_loaded())
		return JNI_FALSE;
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *stream = fopen(path, load ? "rb" : "wb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (stream == NULL)
		return JNI_FALSE;
	unsigned char state[256];
	int done;
	if (load) {
		long size = fread(state, 1, sizeof state, stream);
		done = retro_restore(state, size);
	} else {
		int size = retro_snapshot(state);
		done = fwrite(state, 1, size, stream) == (size_t) size;
	}
	done = fclose(stream) == 0 && done;
	return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL PREFIX(nativePreview)(JNIEnv *env, jclass type)
{
	if (!retro_loaded())
		return NULL;
	int32_t pixels[2 + 64 * 48];
	int size = retro_preview(pixels);
	jintArray out = (*env)->NewIntArray(env, size);
	(*env)->SetIntArrayRegion(env, out, 0, size, (const jint *) pixels);
	return out;
}

JNIEXPORT jint JNICALL PREFIX(nativeChecksum)(JNIEnv *env, jclass type) { return (jint) retro_checksum(); }

JNIEXPORT jint JNICALL PREFIX(nativeRate)(JNIEnv *env, jclass type) { return retro_rate(); }

JNIEXPORT jdouble JNICALL PREFIX(nativeFps)(JNIEnv *env, jclass type) { return retro_fps(); }
