/*
 * Stand-in for the sound engine behind jp.obririx.swfc.DNSound (libdnsound; the engine is not
 * rebuilt here). It plays nothing: it keeps the init state, the sound folders, the added tables
 * (and how many wait to be loaded), the current music, the volumes and the pause state, and
 * prints each change as "sound: ..." on the JVM's System.out (in order with the Java side's lines).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TABLES 64

static int initialized = 0;
static int paused = 0;
static char *asset_sub = NULL;
static char *data_path = NULL;
static char *music = NULL;
static float music_volume = -1.0f; /* -1: never set */
static float se_volume = -1.0f;
static char *tables[MAX_TABLES];
static int table_num = 0;
static int table_loaded = 0;

/* A copy of the Java string ("" for null); the caller frees it. */
static char *copy(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL) {
		return strdup("");
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Prints a line on System.out. */
static void out(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject stream = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, stream, println, (*env)->NewStringUTF(env, line));
}

static void say(JNIEnv *env, const char *what, const char *name)
{
	char line[1024];
	snprintf(line, sizeof line, "sound: %s%s%s", what, name ? " " : "", name ? name : "");
	out(env, line);
}

static void say_name(JNIEnv *env, const char *what, jstring name)
{
	char *c = copy(env, name);
	say(env, what, c);
	free(c);
}

static void set_volume(JNIEnv *env, float *volume, float f, const char *what)
{
	char line[64];
	if (*volume != f) {
		*volume = f;
		snprintf(line, sizeof line, "sound: %s volume %g", what, f);
		out(env, line);
	}
}

static void set_music(char *name)
{
	free(music);
	music = name;
}

static void clear_tables(void)
{
	while (table_num > 0) {
		free(tables[--table_num]);
	}
	table_loaded = 0;
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerCreate(JNIEnv *env, jclass cls,
		jobject manager, jstring assetSoundSub, jstring dldatapath)
{
	char line[1024];
	free(asset_sub);
	free(data_path);
	asset_sub = copy(env, assetSoundSub);
	data_path = copy(env, dldatapath);
	clear_tables();
	set_music(NULL);
	paused = 0;
	initialized = 1;
	snprintf(line, sizeof line, "sound: create assets/%s, data %s", asset_sub, data_path);
	out(env, line);
}

JNIEXPORT jint JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerIsInitialized(JNIEnv *env, jclass cls)
{
	return initialized;
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerLoadAll(JNIEnv *env, jclass cls)
{
	if (table_loaded < table_num) {
		table_loaded = table_num;
		say(env, "loaded all tables", NULL);
	}
}

JNIEXPORT jint JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerLoadWaitNum(JNIEnv *env, jclass cls)
{
	return table_num - table_loaded;
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerAddTable(JNIEnv *env, jclass cls,
		jstring file)
{
	char *name = copy(env, file);
	int i;
	for (i = 0; i < table_num; i++) {
		if (strcmp(tables[i], name) == 0) {
			free(name);
			return;
		}
	}
	if (table_num == MAX_TABLES) {
		say(env, "too many tables, not added:", name);
		free(name);
		return;
	}
	tables[table_num++] = name;
	say(env, "table", name);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerPlaySE(JNIEnv *env, jclass cls,
		jstring name)
{
	say_name(env, "se", name);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerStopSE(JNIEnv *env, jclass cls)
{
	say(env, "stop se", NULL);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerPlayJingle(JNIEnv *env, jclass cls,
		jstring name)
{
	say_name(env, "jingle", name);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerPlayMusic(JNIEnv *env, jclass cls,
		jstring name)
{
	set_music(copy(env, name));
	say(env, "music", music);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerStopMusic(JNIEnv *env, jclass cls)
{
	if (music != NULL) {
		set_music(NULL);
		say(env, "stop music", NULL);
	}
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerDelete(JNIEnv *env, jclass cls)
{
	clear_tables();
	set_music(NULL);
	initialized = 0;
	say(env, "delete", NULL);
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerResume(JNIEnv *env, jclass cls)
{
	if (paused) {
		paused = 0;
		say(env, "resume", music);
	}
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerPause(JNIEnv *env, jclass cls)
{
	if (!paused) {
		paused = 1;
		say(env, "pause", NULL);
	}
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerSetMusicVolume(JNIEnv *env, jclass cls,
		jfloat f)
{
	set_volume(env, &music_volume, f, "music");
}

JNIEXPORT void JNICALL Java_jp_obririx_swfc_DNSound_SoundManagerSetSEVolume(JNIEnv *env, jclass cls,
		jfloat f)
{
	set_volume(env, &se_volume, f, "se");
}
