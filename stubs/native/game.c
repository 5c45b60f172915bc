/*
 * Stand-in for the native game (libsealthemonsters), which is not part of this project. Each
 * native method that the Java side declares prints its name and its arguments on one line to
 * System.out, so a run shows what the Java side handed the game.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_dalnedor_sm_SealTheMonstersActivity_onAdShowOnScreen(JNIEnv *env, jclass cls)
{
	print(env, "onAdShowOnScreen()");
}

JNIEXPORT void JNICALL Java_com_dalnedor_sm_SealTheMonstersActivity_onAdDismissAdScreen(JNIEnv *env, jclass cls)
{
	print(env, "onAdDismissAdScreen()");
}

JNIEXPORT void JNICALL Java_com_dalnedor_sm_SealTheMonstersActivity_onVideoEnd(JNIEnv *env, jclass cls)
{
	print(env, "onVideoEnd()");
}

JNIEXPORT void JNICALL Java_com_belritia_BaseUtil_onReceiveGameData(JNIEnv *env, jclass cls, jstring data)
{
	char line[512];
	const char *text = (*env)->GetStringUTFChars(env, data, NULL);
	snprintf(line, sizeof line, "onReceiveGameData(%s)", text);
	(*env)->ReleaseStringUTFChars(env, data, text);
	print(env, line);
}

JNIEXPORT void JNICALL Java_com_belritia_BaseUtil_onStartGame(JNIEnv *env, jclass cls, jint type,
		jint gameModeIndex, jint gameMapIndex, jint brushworkIndex, jstring playerName)
{
	char line[512];
	const char *name = (*env)->GetStringUTFChars(env, playerName, NULL);
	snprintf(line, sizeof line, "onStartGame(%d,%d,%d,%d,%s)", type, gameModeIndex, gameMapIndex,
			brushworkIndex, name);
	(*env)->ReleaseStringUTFChars(env, playerName, name);
	print(env, line);
}
