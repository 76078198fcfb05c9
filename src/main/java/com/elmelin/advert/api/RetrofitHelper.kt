/*
 * Builds one OkHttp client and one Retrofit instance and hands out RetrofitService implementations
 * backed by them. Construction runs in declaration order. First the logging interceptor is built
 * from the context. Then the init block builds the client, the Gson converter and finally
 * Retrofit, so getServer can assume mRetrofit is set. Callers reach the shared object through
 * getInstance.
 */
package com.elmelin.advert.api

import android.content.Context
import android.content.pm.ApplicationInfo

import com.google.gson.GsonBuilder

import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitHelper private constructor(private val mCntext: Context) {

    private var mRetrofit: Retrofit? = null
    // Bodies carry passwords, SMS codes and tokens: they are logged only by a debuggable build.
    private val logInterceptor = HttpLoggingInterceptor(HttpLogger())
            .setLevel(if (mCntext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
    private val tokenInterceptor: TokenInterceptor
    private var client: OkHttpClient
    private var factory: GsonConverterFactory

    fun getServer(): RetrofitService {
        return mRetrofit!!.create(RetrofitService::class.java)
    }


    init {

        val clientBuilder = OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
        tokenInterceptor = TokenInterceptor()
        // The logger is added before TokenInterceptor, so it records each request before the token
        // header is attached, and that header stays out of the log.
        client = clientBuilder
                .addInterceptor(logInterceptor)
                .addInterceptor(tokenInterceptor)
                .proxy(Proxy.NO_PROXY)
                .build()
        val gson = GsonBuilder()
                .create()
        factory = GsonConverterFactory.create(gson)
        init()
    }

    private fun init() {
        resetApp()
    }

    private fun resetApp() {
        // A "tiku.baseUrl" system property overrides BaseUrl.BASE_START_URL. The !! cannot fail,
        // because a default value is supplied.
        mRetrofit = Retrofit.Builder()
                .addConverterFactory(factory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .baseUrl(System.getProperty("tiku.baseUrl", BaseUrl.BASE_START_URL)!!)
                .build()
    }


    companion object {
        private var instance: RetrofitHelper? = null

        /**
         * Creates the helper on the first call only. Later calls ignore their context argument and
         * return the same instance.
         */
        fun getInstance(context: Context): RetrofitHelper {
            if (instance == null) {
                instance = RetrofitHelper(context)
            }
            return instance!!
        }
    }
}
