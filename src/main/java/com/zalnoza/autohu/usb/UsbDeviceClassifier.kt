/*
 * Sorts USB device snapshots into Android Open Accessory mode, phone-like devices, mass storage
 * and others, using the vendor ID, product ID and interface class codes. isProjectionCandidate and
 * priority both rest on isAndroidAccessory and isAndroidPhoneLike, while classify produces a
 * readable label using its own order of checks. Every method accepts a null snapshot, which
 * matches no category.
 */
package com.zalnoza.autohu.usb

import android.hardware.usb.UsbConstants

object UsbDeviceClassifier {

    private const val GOOGLE_VENDOR_ID = 0x18D1
    private const val USB_CLASS_MASS_STORAGE = 8

    private val AOA_PRODUCT_IDS = setOf(
        0x2D00,
        0x2D01,
        0x2D02,
        0x2D03,
        0x2D04,
        0x2D05
    )

    private val KNOWN_ANDROID_VENDOR_IDS = setOf(
        0x04E8,
        0x22B8,
        0x18D1,
        0x2717,
        0x2A70,
        0x12D1,
        0x0BB4,
        0x22D9,
        0x2D95,
        0x0FCE,
        0x1004
    )

    fun isAndroidAccessory(snapshot: UsbConnectionSnapshot?): Boolean {
        if (snapshot == null) return false

        return snapshot.vendorId == GOOGLE_VENDOR_ID &&
            snapshot.productId in AOA_PRODUCT_IDS
    }

    fun isAndroidPhoneLike(snapshot: UsbConnectionSnapshot?): Boolean {
        if (snapshot == null) return false

        // Mass storage is ruled out first, so even a vendor in KNOWN_ANDROID_VENDOR_IDS returns
        // false if any interface has class 8.
        if (isMassStorage(snapshot)) return false

        if (snapshot.vendorId in KNOWN_ANDROID_VENDOR_IDS) return true

        // After the vendor test, a single matching interface of any of the three kinds below is
        // enough.
        if (
            snapshot.interfaces.any {
                it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                    it.interfaceSubclass == 66 &&
                    it.interfaceProtocol == 1
            }
        ) {
            return true
        }

        if (snapshot.interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE }) {
            return true
        }

        if (snapshot.interfaces.any { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }) {
            return true
        }

        return false
    }

    fun isMassStorage(snapshot: UsbConnectionSnapshot?): Boolean {
        if (snapshot == null) return false

        return snapshot.interfaces.any {
            it.interfaceClass == USB_CLASS_MASS_STORAGE
        }
    }

    fun isProjectionCandidate(snapshot: UsbConnectionSnapshot?): Boolean {
        return isAndroidAccessory(snapshot) ||
            isAndroidPhoneLike(snapshot)
    }

    fun priority(snapshot: UsbConnectionSnapshot?): Int {
        return when {
            // First match wins: an accessory scores 0 even though GOOGLE_VENDOR_ID is also in the
            // known vendor list, and anything neither accessory nor phone-like scores 10.
            isAndroidAccessory(snapshot) -> 0
            isAndroidPhoneLike(snapshot) -> 1
            else -> 10
        }
    }

    fun classify(snapshot: UsbConnectionSnapshot?): String {
        if (snapshot == null) return "No device"

        return when {
            isAndroidAccessory(snapshot) ->
                "Android Open Accessory mode"

            snapshot.interfaces.any {
                it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                    it.interfaceSubclass == 66 &&
                    it.interfaceProtocol == 1
            } -> "Android phone with ADB interface"

            snapshot.interfaces.any {
                it.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE
            } -> "Android phone/media device interface"

            // Mass storage is tested after the interface checks here, unlike in
            // isAndroidPhoneLike, so a device with both a still-image and a mass-storage interface
            // gets a phone label while isAndroidPhoneLike returns false for it.
            isMassStorage(snapshot) ->
                "USB mass storage"

            snapshot.vendorId in KNOWN_ANDROID_VENDOR_IDS ->
                "Android phone/vendor-specific interface"

            else -> "USB device"
        }
    }
}
