package de.evberen.phantomkingdom

import java.io.IOException

// Thrown when saves are managed while the game is still running.
class GameRunningException : IOException("Close the game completely before managing saves.")
