/*
 * An abstract class with no members, so subclasses inherit only what Object provides.
 */
package expo.modules.focuslock;

public abstract class FocusLockBaseB {
}
