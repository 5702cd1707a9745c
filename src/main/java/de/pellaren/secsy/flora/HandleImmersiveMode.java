package de.pellaren.secsy.flora;

/**
 * Held by DeepCameraPlugin; this version of the plugin calls none of its members.
 */
public class HandleImmersiveMode {
}
