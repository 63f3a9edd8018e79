package de.evberen.phantomkingdom

import java.io.IOException

// Thrown when an import fails.
class ImportException(message: String) : IOException(message)
