/*
 * Signals a cancelled build as an IllegalStateException with a fixed message.
 */
package dev.synevan

class BuildCancelledException : IllegalStateException("Build cancelled")
