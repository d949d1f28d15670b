package com.cyrelio.auth.tencent

/**
 * 腾讯云 / 政融国科运行时配置：AppConfigService 把远程配置写进 dynamic* 字段，
 * 签名与上传时再经 SECRET_ID / SECRET_KEY / COS_HOST 读取当前值。
 */
object TencentConfig {
    var dynamicSecretId: String = ""
    var dynamicSecretKey: String = ""
    var dynamicCosBucket: String = ""
    var dynamicCosRegion: String = ""
    var dynamicCosHost: String = ""
    var dynamicZrgkAppId: String = ""
    var dynamicZrgkAppKey: String = ""
    var dynamicZrgkAppSecret: String = ""
    var dynamicZrgkIp: String = ""
    var dynamicZrgkPort: Int = 0

    val SECRET_ID: String get() = dynamicSecretId
    val SECRET_KEY: String get() = dynamicSecretKey
    val COS_HOST: String get() = dynamicCosHost
}
