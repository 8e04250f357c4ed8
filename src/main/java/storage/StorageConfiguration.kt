package storage

import compressconfig.SaveLocation

/** Where the saver keeps the compressed videos. */
data class StorageConfiguration(val saveAt: SaveLocation)
