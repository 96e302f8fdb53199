package app.calrenix.core.libbox;

/**
 * The host platform that Mobile.setup hands to the native core.
 */
public interface PlatformInterface {
}
