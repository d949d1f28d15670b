// Stand-in for the LightCompressor configuration types (com.abedelazizshe.lightcompressorlibrary.config; not served by any registry).
package com.abedelazizshe.lightcompressorlibrary.config

import com.abedelazizshe.lightcompressorlibrary.VideoQuality

data class Configuration(
    var quality: VideoQuality,
    var isMinBitrateCheckEnabled: Boolean,
    var videoBitrateInMbps: Int?,
    var disableAudio: Boolean,
    val resizer: VideoResizer?,
    var videoNames: List<String>,
)

interface VideoResizer {
    companion object {
        val auto: VideoResizer = object : VideoResizer {}
    }
}

data class AppSpecificStorageConfiguration(var subFolderName: String? = null)
