/*
 * Sends the app's encrypted form POSTs and streams file downloads with OkHttp.
 * connectByPostAsyncTQC wraps the JSON parameters in an AES layer keyed from a fresh UUID and
 * seals that with RSA. It posts the result as one form field, then reverses the scheme on the
 * reply and reports the plain string to an ApiCallback on the UI thread. encryptString builds the
 * same sealed string without sending it. Two static clients are shared by all callers and created
 * lazily by getOkHttpClient, which each request method calls before using them; only the POST
 * client carries LogInterceptor.
 */
package com.cybelio.tqccloud.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cybelio.tqccloud.R;
import com.cybelio.tqccloud.callback.ApiCallback;
import com.cybelio.tqccloud.callback.DownloadListener2;
import com.cybelio.tqccloud.base.GameCenterApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetOkhttpUtils {

    /**
     * Client for the encrypted POSTs; null until getOkHttpClient first runs, then reused by every
     * later call.
     */
    private static OkHttpClient       okHttpClient        =   null;

    /**
     * Separate client for downloads, built without LogInterceptor, so response bytes reach the
     * file loop as a stream instead of first being read whole into a String.
     */
    private static OkHttpClient       okHttpClientDownload=   null;;

        /**
         * Values for connectByPostAsyncTQC's resultMode. Only NETGETSTRING is compared in
         * onResponse; with either other value a successful HTTP reply produces no callback at all.
         */
        public static final String NETGETSTRING        = "STRING";
        public static final String NETGETBItMAP        = "BItMAP";
        public static final String NETGETRESPONSEBODY  = "RESPONSEBODY";

    //下载

    public static void download(final String url,final DownloadListener2 listener) {
        // Must run first: okHttpClientDownload stays null until this builds it.
        getOkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        Call call = okHttpClientDownload.newCall(request); //加入队列 异步操作
        // The listener is called from OkHttp's background thread, not the UI thread, unlike the
        // POST path, so view updates in onProgress or onSuccess need their own thread switch.
        call.enqueue(new Callback() {
            /**
             * 请求失败执行的方法
             * @param call
             * @param e
             */
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection-level failures such as a timeout land here; HTTP error statuses
                // arrive in onResponse instead.
                listener.onFailure();
            }
            /**
             * 请求成功执行的方法
             * InputStream 相当于一个文件输入流 不能直接往UI上写
             * @param call
             * @param response
             */
            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = Environment.getExternalStorageDirectory() + File.separator + "Download";
                // 判断文件夹是否存在
                File dir = new File(savePath);
                // mkdir creates only the last path segment, so the external storage root must
                // already exist.
                if(!dir.exists()){
                    dir.mkdir();
                }
                Logger.d("savePathsavePathsavePath === " + savePath);
                try {
                    // An error status such as 404 is a failed download, not a file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    // OkHttp reports -1 here when the server sends no length; progress then
                    // stays 0.
                    long total = response.body().contentLength();
                    // The name is everything after the final slash, query string included; an
                    // existing file with that name in the folder is overwritten by
                    // FileOutputStream.
                    String filename = getNameFromUrl(url);
                    File file = new File(savePath,filename);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    // Reads up to 2048 bytes per pass; read returns -1 only at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        //onProgress(int progress, File file)
                        //progress 下载的百分比
                        int progress = total > 0 ? (int) (sum *1.0f / total * 100) : 0;

                        // Called once per chunk with the same File. The progress above multiplies
                        // by 1.0f to force floating-point division: sum 2048 of total 10000 gives
                        // 20.48, truncated to 20, while long division would read 0 until the last
                        // chunk.
                        listener.onProgress(progress,file);
                    }
                    // onSuccess fires only after every chunk is written and flushed, before the
                    // streams are closed in finally.
                    fos.flush();
                    // 下载完成
                    listener.onSuccess(file);
                } catch (Exception e) {
                    // Any exception here, including the status check, a missing body or a disk
                    // error, ends with onFailure; a partly written file is left in place.
                    e.printStackTrace();
                    listener.onFailure();
                } finally {
                    // Each stream is closed in its own try so a failure closing one does not skip
                    // closing the other.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * 从下载连接中解析出文件名
     * @param url
     * @return
     */
    private static String getNameFromUrl(String url) {
        // Example: .../files/app.apk gives app.apk; a URL with no slash comes back whole, because
        // lastIndexOf gives -1 and substring then starts at 0.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static void connectByPostAsyncTQC(String path , final String resultMode ,JsonObject postParams  , final ApiCallback listener) {

        Logger.d("网络请求 地址 == " + path);
        //获取okhttpclient对象
        getOkHttpClient();

        // A new UUID per request; it travels inside the RSA-sealed JSON as mk, next to the AES
        // output mp.
        String mk = UUID.randomUUID().toString();

        // The AES key string is derived from mk by JniUtils.getRequestString; the reply is
        // decrypted the same way, using the mk the server returns.
        String requestString = JniUtils.getRequestString(mk);

        String aesStr = null;

        try {
            aesStr = AESUtils.encryptAES(requestString,postParams.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObject mJsonObject = new JsonObject();

        mJsonObject.addProperty("mk", mk);
        mJsonObject.addProperty("mp", aesStr);

        String strData = mJsonObject.toString() ;

        String encodeStr = null;
        try {
            // The {mk, mp} JSON is UTF-8 encoded, encrypted with the RSA public key from
            // JniUtils.getrlString, then Base64 encoded with NO_WRAP so no line breaks enter the
            // form value.
            encodeStr = Base64.encodeToString(RSAUtils.encryptByPublicKey(strData.getBytes("UTF-8"), JniUtils.getrlString()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The form carries this single field, data; the map and the loop below add just that one
        // key.
        Map<String,String> map = new HashMap<>();
        map.put("data",encodeStr);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (map != null) {
            Set<String> set = map.keySet();
            for (String key : set) {
                String value = map.get(key);
                formBodyBuilder.add(key, value);
            }
        }
        FormBody formBody = formBodyBuilder.build();

        Request.Builder builder =  new Request.Builder();
        // The deviceid header carries CommonUtils.getImei(); LogInterceptor later also sets
        // User-Agent to that value or to a serial fallback.
        builder.addHeader("deviceid" , CommonUtils.getImei());
        final Request request = builder.url(path)
                .post(formBody)
                .build();
        final Call call = okHttpClient.newCall(request);
        //异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call , final IOException e) {
                // Every outcome is posted to the UI thread, so ApiCallback methods may touch views
                // directly. Error callbacks always pass type 2 and success passes type 1.
                CommonUtils.runOnUIThread(new Runnable() {
                    public void run() {
                        listener.callBackError(2 , "post网络请求失败:" + e.toString()); //请求失败相应回调
                    }
                });
            }
            @Override
            public void onResponse(Call call , final Response response) {
                // Non-2xx HTTP statuses skip decryption and go to the else branch as
                // code--message.
                if (response.isSuccessful()) {
                    if (NETGETSTRING.equals(resultMode)){  //返回字符串的请求
                        try {
                            String result = response.body().string();
                            Logger.d("result:" + result);

                            // The outer reply is plain JSON with code, data and an optional
                            // message; a missing code or data throws here and is reported through
                            // the catch.
                            JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();

                            final int backCode = jsonObject.get("code").getAsInt();

                            final String strdecode = jsonObject.get("data").getAsString();

                            String message = "";

                            if (jsonObject.has("message")) {
                                message = jsonObject.get("message").getAsString();
                            }

                            // Only code 200 is decrypted: data is Base64 decoded by
                            // BaseServer.decode, RSA decrypted with the private key from
                            // JniUtils.getrvString and parsed as {mk, mp}. Then mp is AES
                            // decrypted with the key rebuilt from that reply's mk.
                            if (backCode == 200) {
                                String aesStrdecode = "";

                                // An empty data string skips all decryption, and the caller gets
                                // an empty string as success.
                                if (!"".equals(strdecode)) {
                                    byte[] bytes = RSAUtils.decryptByPrivateKey(BaseServer.decode(strdecode), JniUtils.getrvString());
                                    String aesStr = new String(bytes, "UTF-8");
                                    JsonObject asejsonObject = new JsonParser().parse(aesStr).getAsJsonObject();
                                    String encrypStr = asejsonObject.get("mp").getAsString();

                                    String mk = asejsonObject.get("mk").getAsString();
                                    String aesKey = JniUtils.getRequestString(mk);
                                    aesStrdecode = AESUtils.decryptAES(aesKey, encrypStr);
                                }
                                final String finalAesStrdecode = aesStrdecode;
                                CommonUtils.runOnUIThread(new Runnable() {
                                    public void run() {
                                        listener.callBackSuccess(1 , finalAesStrdecode);
                                    }
                                });
                            } else if (backCode == 666) {
                                // Code 666 reports the error, then clears the stored uqToken and
                                // opens login, all in one UI-thread Runnable after callBackError
                                // returns.
                                final String finalMessage = message;
                                CommonUtils.runOnUIThread(new Runnable() {
                                    public void run() {
                                        listener.callBackError(2 , backCode + "--" + strdecode + finalMessage);

                                        CommonUtils.setValueToSP(GameCenterApplication.context , "uqToken" ,"uqToken" , "");
                                        CommonUtils.goToLogin();
                                    }
                                });
                            } else if (backCode == 404) {
                                // Code 404 in the body gets a localized text instead of the server
                                // message.
                                CommonUtils.runOnUIThread(new Runnable() {
                                    public void run() {
                                        listener.callBackError(2 , CommonUtils.getResString(R.string.notFound404));
                                    }
                                });
                            } else {
                                // Any other code passes the server message, or an empty string
                                // when message is absent.
                                final String finalMessage1 = message;
                                CommonUtils.runOnUIThread(new Runnable() {
                                    public void run() {
                                        listener.callBackError(2 , finalMessage1);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // e is effectively final here, so the Runnable can still read its
                            // message when it runs later.
                            e.printStackTrace();
                            CommonUtils.runOnUIThread(new Runnable() {
                                public void run() {
                                    listener.callBackError(2 , e.getMessage());
                                }
                            });
                        }
                    }

                } else {
                    CommonUtils.runOnUIThread(new Runnable() {
                        public void run() {
                            listener.callBackError(2 , response.code() + "--" + response.message());
                        }
                    });
                }
            }
        });
    }

    /**
     * 请求参数加密
     *  */

    public static String encryptString(JsonObject params){
        // Builds the same envelope as connectByPostAsyncTQC but returns it instead of posting it;
        // if the RSA step throws, the result is the empty string.
        String mk = UUID.randomUUID().toString();
        String requestString = JniUtils.getRequestString(mk);
        String aesStr = null;
        try {
            aesStr = AESUtils.encryptAES(requestString,params.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObject mJsonObject = new JsonObject();

        mJsonObject.addProperty("mk", mk);
        mJsonObject.addProperty("mp", aesStr);

        String strData = mJsonObject.toString() ;

        String encodeStr = "";
        try {
            encodeStr = Base64.encodeToString(RSAUtils.encryptByPublicKey(strData.getBytes("UTF-8"), JniUtils.getrlString()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  encodeStr;
    }
    //获得一个OkhttpClient对象
    // 无论同步还是异步的http请求，均需要OkhttpClient对象
    private static void getOkHttpClient(){
        if (okHttpClient ==null){
            OkHttpClient.Builder builder=new OkHttpClient.Builder();
            builder.readTimeout(8, TimeUnit.SECONDS);//读取超时
            builder.connectTimeout(8, TimeUnit.SECONDS);//连接超时
            builder.writeTimeout(8, TimeUnit.SECONDS);//写入超时
            // As an application interceptor it runs once per call and reads the reply after
            // OkHttp has decompressed it.
            builder.addInterceptor(new LogInterceptor());
            okHttpClient=builder.build();
        }

        if (okHttpClientDownload == null) {  //下载用的client
            OkHttpClient.Builder builder=new OkHttpClient.Builder();
            // The 8-second read timeout applies to each read, not to the whole transfer, so a long
            // download stays within it while data keeps arriving.
            builder.readTimeout(8, TimeUnit.SECONDS);//读取超时
            builder.connectTimeout(8, TimeUnit.SECONDS);//连接超时
            builder.writeTimeout(8, TimeUnit.SECONDS);//写入超时
            okHttpClientDownload=builder.build();
        }
    }

    // 拦截器 设置User-Agent
    public static class LogInterceptor implements Interceptor {

        private String mbid = "";

        private LogInterceptor() {
            // The id is read once per interceptor, and the POST client holds the only instance, so
            // later changes to the IMEI are not picked up.
            mbid = CommonUtils.getImei();
            if (mbid == null || mbid.isEmpty() || mbid.equals("null")) {
                mbid = Build.SERIAL;
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // header replaces any User-Agent already on the request instead of adding a second
            // one.
            Request request = chain.request().newBuilder()
                    .header("User-Agent", mbid)
                    .build();
            final Response response = chain.proceed(request);
            // string() reads the whole body into memory and consumes the original, so a fresh body
            // with the same media type is built; otherwise the caller's response.body().string()
            // would hit a consumed stream.
            MediaType mediaType = response.body().contentType();
            //读取完content之后需要重新创建一个ResponseBody
            String content = response.body().string();
            return response.newBuilder()
                    .body(ResponseBody.create(mediaType, content))
                    .build();
        }
    }
}
