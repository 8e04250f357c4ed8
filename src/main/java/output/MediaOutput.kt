package output

/**
 * Where a captured photo goes: [MediaStoreOutput], [OutputStreamMediaOutput] or [BitmapMediaOutput].
 */
interface MediaOutput
