/*
 * Pairs loaded titles with a load timestamp; sortMetadataReady defaults to true.
 */
package com.melnorel.tv

data class VodListSnapshot(
    val titles: List<VodTitle>,
    val loadedAt: Long,
    val sortMetadataReady: Boolean = true
)
