package com.cyrelio.auth.platform

/**
 * 平台 UI 风格：平台标识、名称、主色 / 次色。
 * 未知平台使用默认风格。
 */
data class PlatformStyle(
    val id: String,
    val name: String,
    val primaryColor: String,
    val secondaryColor: String
) {
    companion object {
        /**
         * The fallback is kept out of MAP.
         */
        private val DEFAULT = PlatformStyle(
            id = "default", name = "默认",
            primaryColor = "#1A237E", secondaryColor = "#3949AB"
        )

        /**
         * Each key equals its style's id. Lookup is by exact key, so a new platform needs an entry
         * here.
         */
        private val MAP: Map<String, PlatformStyle> = mapOf(
            "china_mobile" to PlatformStyle(
                "china_mobile", "中国移动",
                primaryColor   = "#1A73E8",
                secondaryColor = "#5B9CF5"
            ),
            "china_unicom" to PlatformStyle(
                "china_unicom", "中国联通",
                primaryColor   = "#BF3A3A",
                secondaryColor = "#D15C5C"
            ),
            "china_telecom" to PlatformStyle(
                "china_telecom", "中国电信",
                primaryColor   = "#0099CC",
                secondaryColor = "#33B5E5"
            ),
            "jd" to PlatformStyle(
                "jd", "京东",
                primaryColor   = "#BF3A3A",
                secondaryColor = "#D15C5C"
            ),
            "taobao" to PlatformStyle(
                "taobao", "淘宝",
                primaryColor   = "#FF6600",
                secondaryColor = "#FF8533"
            )
        )

        /**
         * Null, unknown or differently-cased ids find no exact key and fall back to DEFAULT, so
         * the caller always gets a style.
         */
        fun of(platformId: String?): PlatformStyle = MAP[platformId] ?: DEFAULT
    }
}
