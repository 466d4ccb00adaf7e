/*
 * Declares an empty final class in this package with no members.
 */
package ru.briritra.app;

public final class StoreSession$$ExternalSyntheticBackport0 {}
