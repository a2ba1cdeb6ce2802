package io.lanvira.wallet

/**
 * Where a wallet's keys are held: in the Lanvira trusted execution environment (TEE) or on the device.
 */
internal enum class LanviraStack {
    TEE,
    OnDevice,
}
