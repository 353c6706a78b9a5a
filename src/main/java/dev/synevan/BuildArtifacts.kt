/*
 * Pairs the list of APK artifacts with one optional automaticArtifact.
 */
package dev.synevan

data class BuildArtifacts(val apks: List<ApkArtifact>, val automaticArtifact: ApkArtifact?)
