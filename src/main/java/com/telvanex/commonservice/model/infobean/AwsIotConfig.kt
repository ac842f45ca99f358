package com.telvanex.commonservice.model.infobean

/**
 * Aws相关信息Bean
 */
data class AwsIotConfig(
        @Volatile var ip: String? = null,
        @Volatile var port: Int? = null,
        var topic: String? = null,
        var region: String? = null,
        var clientId: String? = null,
        var keepAlive: Int = 300000,
        var certUrl: String? = null,
        var cliCertUrl: String? = null,
        var cliPrivUrl: String? = null
)
