/* Stands in for libgit2apk_tagfix.so, the native JVM tag fix the phone build bundles and the app
 * preloads into the JVMs it starts (LD_PRELOAD): here a library that loads and does nothing. */
void git2apk_tagfix_stand_in(void) {}
