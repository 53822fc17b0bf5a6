/*
 * Stand-in for the app's native engine, which is not available here.
 * It logs every call under the tag "RFJNI" (its name and arguments, separated by spaces),
 * and on Init creates one window over the client area with one line of text.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *sLine)
{
    jclass cLog = (*env)->FindClass(env, "android/util/Log");
    jmethodID mI = (*env)->GetStaticMethodID(env, cLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, cLog, mI, (*env)->NewStringUTF(env, "RFJNI"), (*env)->NewStringUTF(env, sLine));
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_Init(JNIEnv *env, jclass cls)
{
    logLine(env, "Init");

    jclass cCommon = (*env)->FindClass(env, "com/FenviRen/RFCommon");
    jobject oActivity = (*env)->GetStaticObjectField(env, cCommon, (*env)->GetStaticFieldID(env, cCommon, "mActivity", "Lcom/FenviRen/RFClient;"));
    jclass cActivity = (*env)->GetObjectClass(env, oActivity);
    jobject oCommon = (*env)->CallObjectMethod(env, oActivity, (*env)->GetMethodID(env, cActivity, "getApplication", "()Landroid/app/Application;"));

    jint iWidth = (*env)->CallIntMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "getClientWidth", "()I"));
    jint iHeight = (*env)->CallIntMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "getClientHeight", "()I"));
    jobject oWindow = (*env)->CallObjectMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "createWindow", "(Lcom/FenviRen/RFWindow;IIII)Lcom/FenviRen/RFWindow;"), NULL, 0, 0, iWidth, iHeight);
    (*env)->CallVoidMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "showWindow", "(Lcom/FenviRen/RFWindow;I)V"), oWindow, 0);
    jobject oCanvas = (*env)->CallObjectMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "getCanvas", "(Lcom/FenviRen/RFWindow;)Landroid/graphics/Canvas;"), oWindow);
    (*env)->CallVoidMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "drawText", "(Landroid/graphics/Canvas;Ljava/lang/String;IIIILandroid/graphics/Region;IIIIIIZZZZ)V"),
        oCanvas, (*env)->NewStringUTF(env, "Native engine stand-in"), 0, 0, iWidth, iHeight, NULL, 1, 1, 0xFF000000, 24, 0, 0, JNI_FALSE, JNI_TRUE, JNI_FALSE, JNI_FALSE);
    (*env)->CallVoidMethod(env, oCommon, (*env)->GetMethodID(env, cCommon, "render", "(Lcom/FenviRen/RFWindow;)V"), oWindow);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_Clean(JNIEnv *env, jclass cls)
{
    logLine(env, "Clean");
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_MessageLoop(JNIEnv *env, jclass cls)
{
    logLine(env, "MessageLoop");
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onResize(JNIEnv *env, jclass cls)
{
    logLine(env, "onResize");
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onKeyboard(JNIEnv *env, jclass cls, jint iHeight)
{
    char sLine[64];
    snprintf(sLine, sizeof(sLine), "onKeyboard %d", iHeight);
    logLine(env, sLine);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onScan(JNIEnv *env, jclass cls, jstring sText)
{
    char sLine[1024];
    const char *sChars = sText ? (*env)->GetStringUTFChars(env, sText, NULL) : NULL;
    snprintf(sLine, sizeof(sLine), "onScan %s", sChars ? sChars : "null");
    if (sChars) (*env)->ReleaseStringUTFChars(env, sText, sChars);
    logLine(env, sLine);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onKeyDown(JNIEnv *env, jclass cls, jint iIndex, jint iCode)
{
    char sLine[64];
    snprintf(sLine, sizeof(sLine), "onKeyDown %d %d", iIndex, iCode);
    logLine(env, sLine);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onKeyUp(JNIEnv *env, jclass cls, jint iIndex, jint iCode)
{
    char sLine[64];
    snprintf(sLine, sizeof(sLine), "onKeyUp %d %d", iIndex, iCode);
    logLine(env, sLine);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onChar(JNIEnv *env, jclass cls, jint iIndex, jchar iChar)
{
    char sLine[64];
    /* the character in (modified) UTF-8, as NewStringUTF reads it */
    if (iChar > 0 && iChar < 0x80) snprintf(sLine, sizeof(sLine), "onChar %d %c", iIndex, iChar);
    else if (iChar < 0x800) snprintf(sLine, sizeof(sLine), "onChar %d %c%c", iIndex, 0xC0 | (iChar >> 6), 0x80 | (iChar & 0x3F));
    else snprintf(sLine, sizeof(sLine), "onChar %d %c%c%c", iIndex, 0xE0 | (iChar >> 12), 0x80 | ((iChar >> 6) & 0x3F), 0x80 | (iChar & 0x3F));
    logLine(env, sLine);
}

JNIEXPORT jboolean JNICALL Java_com_FenviRen_RFJNI_onTouch(JNIEnv *env, jclass cls, jint iIndex, jfloat iX, jfloat iY, jint iAction)
{
    char sLine[96];
    snprintf(sLine, sizeof(sLine), "onTouch %d %g %g %d", iIndex, iX, iY, iAction);
    logLine(env, sLine);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onTimer(JNIEnv *env, jclass cls, jint iIndex, jint iEvent)
{
    char sLine[64];
    snprintf(sLine, sizeof(sLine), "onTimer %d %d", iIndex, iEvent);
    logLine(env, sLine);
}
