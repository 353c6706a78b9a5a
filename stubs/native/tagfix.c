/* Stands in for the native library that `NativeTagFix` loads: the native JVM tag fix the phone
 * build bundles and the app preloads into the JVMs it starts (LD_PRELOAD). Here a library that
 * loads and does nothing. */
void tagfix_stand_in(void) {}
