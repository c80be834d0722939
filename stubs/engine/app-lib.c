/* A stand-in for the messaging engine's native library libapp-lib.so, which can't be had here:
 * MessagingService loads it before calling the engine; the engine's functions themselves are the
 * Kotlin stand-in in chat/simplex/common/platform/Core.kt. */
int JNI_OnLoad(void *vm, void *reserved) { (void) vm; (void) reserved; return 0x00010006; /* JNI_VERSION_1_6 */ }
