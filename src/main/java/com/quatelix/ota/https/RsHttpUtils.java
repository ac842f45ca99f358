/*
 * Sends POST requests and downloads files over HTTP or HTTPS, with retries, and resumes a download
 * from the bytes already on disk. httpDownload checks the network, clears the exit and pause
 * flags, then calls atomDownload repeatedly. atomDownload opens a ResumableFile, asks for the
 * missing byte range, streams 10240-byte chunks into it, reports progress through the callback and
 * returns a numeric status that httpDownload uses to decide whether to retry. The static flags
 * guarded by mFlagSafe are the only channel between a running transfer and the exit, pause and
 * resume methods, which another thread calls to stop or hold it.
 */
package com.quatelix.ota.https;

import android.content.Context;

import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.StringUtils;
import com.quatelix.ota.main.RsOtaAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RsHttpUtils {
    public static final String TAG = "RsHttpUtils";
    /**
     * Used with "<=" loops that start at 0, so each call makes at most five attempts.
     */
    private static final int RETRY_COUNT = 4;
    private static final int RETRY_TIME_INTERVAL = 5000;
    
    /**
     * Written by the control methods and read by the running transfer, always inside mFlagSafe
     * blocks, except the reset at the start of httpPost.
     */
    private static boolean EXIT_POST_FLAG = false;
    private static boolean EXIT_DOWNLOAD_FLAG = false;
    private static boolean PAUSE_DOWNLOAD_FLAG = false;
    private static Object mFlagSafe = new Object();
    private static String HTTPS = "https";
    
    /*
     * retry counter of httpDownload; atomDownload resets it to zero whenever
     * data is received from the server
     */
    private static int DL_CURRENT_RETRY_COUNT = 0; 

    /**
     * @param context
     * @param postUrl
     * @param data
     * @return server response message
     */
    public static String httpPost(Context context, String postUrl, String data) {
        // Returns the body of the first 200 response. It returns null when an input is empty, a
        // request throws, the wait is interrupted, an exit is requested, or all five attempts get
        // other codes.
        String responseMsg = null;
        
        if(StringUtils.isEmpty(postUrl) || StringUtils.isEmpty(data)){
            return null;
        }
        
        Logger.d(TAG, postUrl);
        
        HttpClient httpClient = null;
        try {
            // An https URL gets the SSL client and any other scheme the plain one; a failure here
            // is only logged, httpClient stays null, the first execute throws, and the loop ends
            // with null.
            URL url = new URL(postUrl);
            String protocol = url.getProtocol().toLowerCase();
            if (protocol.equals(HTTPS)) {
                httpClient = HttpClientFactory.getSSLHttpClient(context);
            }else {
                httpClient = HttpClientFactory.getHttpClient(context);
            }
        } catch (MalformedURLException e) {
            Logger.d(TAG, e.getMessage());
        }catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }
        
        HttpPost httpPost = new HttpPost(postUrl);
        
        // Clears an exit left by an earlier post, so exitHttpPost only stops a post that is
        // already running.
        EXIT_POST_FLAG = false;
        for (int i = 0; i <= RETRY_COUNT; i++){
            synchronized (mFlagSafe) {
                if (EXIT_POST_FLAG) {
                    break;
                }
            }
            
            try {
                StringEntity mEntity = new StringEntity(data.toString(), "UTF-8");
                httpPost.setEntity(mEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                
                // Checked again after the blocking execute, so an exit requested during the
                // request discards its response.
                synchronized (mFlagSafe) {
                    if (EXIT_POST_FLAG) {
                        break;
                    }
                }
                
                int responseCode = -1;
                if (httpResponse != null) {
                	responseCode = httpResponse.getStatusLine().getStatusCode();
                }
                
                if (HttpStatus.SC_OK == responseCode) {
                	responseMsg = EntityUtils.toString(httpResponse.getEntity());
                    break;
                }
                else{
                    // Only a non-200 status waits 5 s and tries again; an exception ends the loop
                    // at once.
                    Logger.w(TAG, "post data failed, code = "+responseCode);
                    try {
                        Thread.sleep(RETRY_TIME_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "post data exception = "+e.getMessage());
                break;
            }
        }
        
        return responseMsg;
    }

    /**
     * @param context
     * @param downloadUrl
     * @param savePath
     * @param totalLen
     * @param requestCallback
     * @return http download status code
     */
    public synchronized static int httpDownload(Context context, String downloadUrl, String savePath,
            long totalLen, RsDownloadRequestCallback requestCallback){
        // Returns 905 before the file or flags are touched.
        if(!RsNetStateHelpers.getInstance().isNetworkAvailable(context)){
            return 905;
        }
        
        // Both flags are cleared here, so an exit or pause requested before this call has no
        // effect on it.
        synchronized (mFlagSafe) {
            EXIT_DOWNLOAD_FLAG = false;
            PAUSE_DOWNLOAD_FLAG = false;
        }
        
        int downloadRet = -1;
        // The count is tested before it is incremented, so attempts run at counts 0 through 4.
        // atomDownload sets it back to 0 whenever bytes arrive, so only five attempts in a row
        // with no data end the loop; a download that keeps making progress between failures is
        // retried without limit.
        DL_CURRENT_RETRY_COUNT = 0;
        while (DL_CURRENT_RETRY_COUNT++ <= RETRY_COUNT) {
            
            synchronized (mFlagSafe) {
                if(EXIT_DOWNLOAD_FLAG){
                    break;
                }
            }
            
            Logger.d(TAG, "atom download counter index = "+DL_CURRENT_RETRY_COUNT);
            downloadRet = atomDownload(downloadUrl, savePath, totalLen, requestCallback);
            
            if(0 == downloadRet){
                break;
            }else{
                // Any status of 25 or below, including -1, 10, 12, 13, 16, 17 and 19, stops the
                // retries. Larger ones such as 902, 903 and 905 wait 5 s and try again.
                if(downloadRet <= 25) {
                    Logger.w(TAG, "http download failed as "+downloadRet);
                    break;
                }else {
                    Logger.w(TAG, "http download failed as network unavailabel!");
                    
                    try {
                        Thread.sleep(RETRY_TIME_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        return downloadRet;
    }

    /**
     * @param downloadUrl
     * @param savePath
     * @param totalLen
     * @param downloadRequestCallback
     * @return http download status code
     */
    public static synchronized int atomDownload(String downloadUrl, String savePath, long totalLen,
            RsDownloadRequestCallback downloadRequestCallback) {
        
        // This method and httpDownload are both static synchronized and share the class lock. The
        // control methods lock only mFlagSafe, so they can run while a download holds the class
        // lock.
        if(StringUtils.isEmpty(downloadUrl) || 
                StringUtils.isEmpty(savePath) || 
                downloadRequestCallback == null){
            return -1;
        }
        
        ResumableFile resumableFile = new ResumableFile();
        // open creates a missing file, so the existence test in checkDownloadEnvironment passes on
        // a first download; 12 if it can't.
        if(!resumableFile.open(savePath)){
            return 12;
        }
        
        int checkEnvResult = checkDownloadEnvironment(savePath);
        if (0 != checkEnvResult) {
            resumableFile.close();
            return checkEnvResult;
        }
        
        byte dlybuff[] = new byte[10240];
        int dllen = -1;
        
        int retCode = 0;
        HttpURLConnection httpConn = null;
        InputStream in = null;
        try {
            URL httpUrl = new URL(downloadUrl);
            String protocol = httpUrl.getProtocol().toLowerCase();
        
            if (protocol.equals(HTTPS)) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) httpUrl.openConnection();
                httpConn = httpsConn;
            }else {
                httpConn = (HttpURLConnection) httpUrl.openConnection();
            }
            
            // A read that stalls for 15 s throws IOException, which becomes 903 and is retried by
            // httpDownload.
            httpConn.setConnectTimeout(15 * 1000);
            httpConn.setReadTimeout(15 * 1000);
            httpConn.setAllowUserInteraction(true);
            
            // Example: 4096 bytes on disk and a totalLen of 10000 send "bytes=4096-10000"; an
            // empty file sends no header and asks for the whole body.
            long downloadedLen = resumableFile.getLength();
            if (downloadedLen > 0) {
                httpConn.setRequestProperty("Range", "bytes=" + downloadedLen + "-"
                        + totalLen);
            }
            
            // A file already at totalLen reads nothing and keeps retCode 0. A longer file returns
            // 10, and the finally block still closes everything while skipping the completion log.
            if (downloadedLen == totalLen) {
                // file is already complete
            }else if (downloadedLen > totalLen) {
                return 10;
            }else {
                resumableFile.seek(downloadedLen);
                in = httpConn.getInputStream();
                
                if (in == null) {
                    return -1;
                }
                // a server that ignores the range sends the whole file (200): write it from the start
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The progress count restarts with the file, so the block index and onLoading
                    // both begin from zero.
                    downloadedLen = 0;
                    resumableFile.seek(0);
                }
                
                // The progress index counts whole 10240-byte blocks already written.
                long downloadDivNum = downloadedLen / 10240;
                AtomicLong currentHasDownloadMaxIndex = new AtomicLong(downloadDivNum);
                AtomicLong progressCheckLastIndex = new AtomicLong(0);
                boolean paused = false;
                
                while (true) {
                    boolean pauseRequested;
                    boolean exitRequested;
                    synchronized (mFlagSafe) {
                        pauseRequested = PAUSE_DOWNLOAD_FLAG;
                        exitRequested = EXIT_DOWNLOAD_FLAG;
                    }

                    // Exit is tested before pause, so a cancel takes effect even while paused; it
                    // fires onCancelled and returns 19.
                    if (exitRequested) {
                        downloadRequestCallback.onCancelled();
                        retCode = 19; // user cancel
                        break;
                    }

                    // While paused the loop polls every 50 ms without reading, firing onPause once
                    // on entry and onResume once on leaving. An interrupt during this sleep ends
                    // in status 902.
                    if (pauseRequested) {
                        Thread.sleep(50);

                        if (!paused) {
                            paused = true;
                            downloadRequestCallback.onPause();
                        }
                        continue;
                    }else {
                        if(paused){
                            paused = false;
                            downloadRequestCallback.onResume();
                        }
                    }
                    
                    downloadDivNum = downloadedLen / 10240;
                    currentHasDownloadMaxIndex.getAndSet(downloadDivNum);
                    
                    long currentHasDownloadIndex = currentHasDownloadMaxIndex.get();
                    // The environment is checked again each time the block index reaches a new
                    // multiple of 500, roughly every 5,120,000 bytes. Example: at 5,120,000 bytes
                    // the index is 500, unlike the last checked 0, so it checks once and records
                    // 500. A fresh start at index 0 equals the initial last index and skips the
                    // check.
                    boolean needCheck = (currentHasDownloadIndex % 500) == 0
                            && (currentHasDownloadIndex != progressCheckLastIndex.get());
                    
                    if (needCheck) {
                        progressCheckLastIndex.getAndSet(currentHasDownloadIndex);
                        retCode = checkDownloadEnvironment(savePath);
                        if (retCode != 0){
                            break;
                        }
                    }

                    // A read may return fewer than 10240 bytes, and dllen carries the real count
                    // into the write and the length total.
                    dllen = in.read(dlybuff, 0, 10240);
                    if (dllen == -1 && downloadedLen < totalLen) {
                        // the stream ended before the whole file: a broken link, retried from here
                        retCode = 903;
                        break;
                    } else if (dllen == -1) {
                        synchronized (mFlagSafe) {
                            EXIT_DOWNLOAD_FLAG = true;
                            retCode = 0;
                            break;
                        }
                    }else {
                        if (!resumableFile.write(dlybuff, dllen)) {
                            retCode = 17; // the download storage failed to take the data
                            break;
                        }
                        downloadedLen += dllen;
                        
                        // Receives the expected total and the bytes counted so far after each
                        // chunk.
                        downloadRequestCallback.onLoading(totalLen, downloadedLen);
                        
                        // reset downloading counter if receive data from server
                        DL_CURRENT_RETRY_COUNT = 0;
                    }

                    // The loop ends when the length on disk reaches totalLen, even if the stream
                    // could send more.
                    long curFileLength = resumableFile.getLength();
                    if ((int) curFileLength >= totalLen) {
                        retCode = 0;
                        break;
                    }
                }
            }
            
        } catch (IOException ioe) {
            // An IOException maps to 903, an interrupt to 902 and any other exception to 905. All
            // three are above 25, so httpDownload retries them.
            retCode = 903;
            ioe.printStackTrace();
            Logger.d(TAG, ioe.getMessage());
        } catch (InterruptedException ie) {
            retCode = 902;
            ie.printStackTrace();
            Logger.d(TAG, ie.getMessage());
        } catch (Exception e) {
            retCode = 905;
            e.printStackTrace();
            Logger.d(TAG, e.getMessage());
        }finally{
            // Runs on every exit path, including the early returns of 10 and -1, closing the
            // stream, the connection and the file.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if(httpConn != null){
                httpConn.disconnect();
            }
            
            resumableFile.close();
        }
        
        Logger.d(TAG, "atom download completed status = "+retCode);
        return retCode;
    }

    /**
     * check download environment: the download file, its path, the download
     * path storage and the device memory.
     * 
     * @param downloadFilePath
     */
    private static int checkDownloadEnvironment(String downloadFilePath) {
        // Returns the first failure found. It returns 13 if the file is missing or its path
        // doesn't contain the configured download path, 17 if that storage is unavailable and 16
        // if device memory is unavailable; storage is tested before memory. Otherwise it returns
        // 0.
        int retCode = 0;
        File downloadFile = new File(downloadFilePath);
        if (!downloadFile.exists()) {
            retCode = 13;
            Logger.e(TAG, "download file is not exist!");
            return retCode;
        }
        
        if(downloadFilePath.contains(RsOtaAgent.getInstance().getUpdateConfig().getUPDownloadPath())){
            if (!RsOtaAgent.getInstance().getUpdateConfig().isUPDownloadPathStorageAvailable()) {
                retCode = 17;
                Logger.e(TAG, "download path storage available!");
            }else if(!RsOtaAgent.getInstance().getUpdateConfig().isDevMemoryAvailable()){
                retCode = 16;
                Logger.e(TAG, "device memory available!");
            }
        }else{
            retCode = 13;
            Logger.e(TAG, "download file path has been changed!");
        }

        return retCode;
    }
    
    /**
     * exit http download task
     */
    public static void exitHttpDownload() {
        // The download notices this at the top of its next loop pass, so a blocked read finishes
        // or times out first; httpDownload also stops before another attempt.
        synchronized (mFlagSafe) {
            EXIT_DOWNLOAD_FLAG = true;
        }
        Logger.d(TAG, "exitHttpDownload");
    }

    /**
     * exit http post task
     */
    public static void exitHttpPost() {
        synchronized (mFlagSafe) {
            EXIT_POST_FLAG = true;
        }
        Logger.d(TAG, "exitHttpPost");
    }
    
    /**
     * pause http download task
     */
    public static void pauseHttpDownload() {
        // Takes hold at the next loop pass of atomDownload; resumeHttpDownload clears it.
        synchronized (mFlagSafe) {
            PAUSE_DOWNLOAD_FLAG = true;
        }
        Logger.d(TAG, "pauseHttpDownload");
    }
    
    /**
     * resume http download task
     */
    public static void resumeHttpDownload() {
        synchronized (mFlagSafe) {
            PAUSE_DOWNLOAD_FLAG = false;
        }
        Logger.d(TAG, "resumeHttpDownload");
    }
    
    /**
     * One shared verifier whose check returns true for every host name.
     */
    static final HostnameVerifier TRUST_ALL_VERIFIER = new TrustAllHostnameVerifier();
    
    /**
     * install a trust manager that accepts every certificate as the default
     * SSL socket factory of https connections
     */
    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllCertificates() };
        // Install the all-trusting trust manager
        try {
            // Any failure is only printed, leaving the earlier default factory in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
