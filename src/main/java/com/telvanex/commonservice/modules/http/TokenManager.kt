/*
 * Re-runs initialization to get fresh credentials and server settings, stores them in
 * BaseApplication and reconnects the IoT client. On success, the rewritten serverUrl makes
 * RetrofitFactory build a new normal client.
 */
package com.telvanex.commonservice.modules.http

import android.os.Build
import com.telvanex.commonservice.BaseApplication
import com.telvanex.commonservice.model.http.InitRepo
import com.telvanex.commonservice.model.http.InitReq
import com.telvanex.commonservice.modules.mqtt.AwsIotManager
import com.telvanex.commonservice.utils.Logger

object TokenManager {

    private const val TAG = "TokenManager"

    /**
     * Overlapping callers refresh one after another, and each one still sends its own request.
     */
    @Synchronized
    fun refreshToken(pushId: String?): Boolean {
        val refresh = RefreshToken.refresh(pushId, InitReq(BaseApplication.serverInfo.getImeiSecret(true), Build.ID))
        Logger.d(TAG, "Init.execute " + this)
        // Only this result code counts as success; any other leaves the stored settings unchanged.
        if (refresh.ckError == "S000001") {
            resolveToken(refresh.mData as InitRepo)
            // Runs after resolveToken, so the connection uses the IoT settings just stored.
            AwsIotManager.connect()
            return true
        }
        return false
    }

    private fun resolveToken(initRepo: InitRepo) {
        BaseApplication.serverInfo.apply {
            // The port is stored in serverPort, not in the URL.
            serverUrl = "https://" + initRepo.serverIP
            serverPort = initRepo.serverPort
            apiKey = initRepo.apiKey
            apiSecret = initRepo.apiSecret
            setImeiSecret(initRepo.secret)
        }
        // Observers are notified after the server info is updated but before iotConfig is.
        BaseApplication.stateObserver.onInited()
        BaseApplication.iotConfig.apply {
            ip = initRepo.awsIotIP
            port = initRepo.awsIotPort
            // Converts seconds to milliseconds, e.g. 60 becomes 60000.
            keepAlive = initRepo.awsIotKeepAliveSec * 1000
            clientId = initRepo.awsIotClientId
            region = initRepo.awsIotRegion
            topic = initRepo.awsIotTopic
            certUrl = initRepo.awsIotCaCert
            cliCertUrl = initRepo.awsIotCliCert
            cliPrivUrl = initRepo.awsIotCliPriv
        }
    }

}
