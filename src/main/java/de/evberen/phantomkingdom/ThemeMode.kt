/*
 * Theme choices, persisted by name, so renaming a constant drops saved choices.
 */
package de.evberen.phantomkingdom

enum class ThemeMode { LIGHT, DARK, SYSTEM }
