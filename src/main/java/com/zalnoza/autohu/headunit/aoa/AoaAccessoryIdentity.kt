/*
 * Groups the six Android Open Accessory identification strings with a label, and offers a fixed
 * list of preset identities in the companion.
 */
package com.zalnoza.autohu.headunit.aoa

data class AoaAccessoryIdentity(
    val label: String,
    val manufacturer: String,
    val model: String,
    val description: String,
    val version: String,
    val uri: String,
    val serial: String,
) {
    companion object {
        /**
         * Holds exactly one profile, shared by all callers because it lives in the companion
         * object.
         */
        val profiles: List<AoaAccessoryIdentity> = listOf(
            AoaAccessoryIdentity(
                label = "aa-reference",
                manufacturer = "Android",
                model = "Android Auto",
                description = "Android Auto",
                version = "2.0.1",
                uri = "",
                serial = "HU-AAAAAA001",
            ),
        )
    }
}
