/*
 * Holds one flat, read-only snapshot of device, build, memory, display and USB facts, as filled in
 * by DeviceDiagnosticsProvider.
 */
package com.zalnoza.autohu.diagnostics

/**
 * totalRamMb is in whole mebibytes rounded down, and resolution reads "widthxheight" in pixels.
 */
data class DeviceDiagnostics(
    val androidVersion: String,
    val sdkVersion: Int,
    val manufacturer: String,
    val model: String,
    val brand: String,
    val device: String,
    val product: String,
    val board: String,
    val hardware: String,
    val buildId: String,
    val buildDisplay: String,
    val buildFingerprint: String,
    val buildType: String,
    val buildTags: String,
    val kernelVersion: String,
    val cpuInfo: String,
    val totalRamMb: Long,
    val orientation: String,
    val resolution: String,
    val densityDpi: Int,
    val projectionProfile: String,
    val usbHostAvailable: Boolean
)
