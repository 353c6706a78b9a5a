/*
 * Exposes DeviceResourceProbe.inspect as a no-argument function returning DeviceResources.
 */
package dev.synevan

internal class InspectFunction(private val probe: DeviceResourceProbe) : () -> DeviceResources {
    override fun invoke(): DeviceResources = probe.inspect()
}
