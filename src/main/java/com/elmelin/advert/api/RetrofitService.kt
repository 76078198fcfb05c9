/*
 * Declares every server call as a Retrofit POST. RetrofitHelper.getServer turns this interface
 * into an implementation whose methods return RxJava 1 Observables of the raw ResponseBody,
 * leaving JSON parsing to callers. Most methods are form-encoded and send their map as fields.
 * getTypeList, navigationList and bannerList send no parameters, and uploadFile sends one
 * multipart part. Each request passes through the logging interceptor and then TokenInterceptor,
 * which adds the token header whenever a token is set.
 */
package com.elmelin.advert.api

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import rx.Observable

/**
 * Kotlin would otherwise compile each Map<String, Any> parameter as Map<String, ? extends Object>
 * in bytecode. Retrofit rejects wildcard parameter types when it parses a method, so every call
 * declared here would fail. Putting the annotation on the interface covers all its methods at
 * once.
 */
@JvmSuppressWildcards
interface RetrofitService {

    /************************************************************************
     * 登录相关
     **********************************************************************/

    /**
     * 获取验证码
     */
    @FormUrlEncoded
    @POST(BaseUrl.sendMessage)
    fun sendMessage(@FieldMap params: Map<String, Any>): Observable<ResponseBody>


    /**
     * 注册接口
     */
    @FormUrlEncoded
    @POST(BaseUrl.register)
    fun register(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 登录
     */
    @FormUrlEncoded
    @POST(BaseUrl.login)
    fun login(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 找回密码
     */
    @FormUrlEncoded
    @POST(BaseUrl.passwordBack)
    fun passwordBack(@FieldMap params: Map<String, Any>): Observable<ResponseBody>


    /**
     * 退出登录
     */
    @FormUrlEncoded
    @POST(BaseUrl.logout)
    fun logout(@FieldMap params: Map<String, Any>): Observable<ResponseBody>


    /************************************************************************
     * 自定义个人中心相关
     **********************************************************************/

    /**
     * 获取证书列表
     */
    @POST(BaseUrl.getTypeList)
    fun getTypeList(): Observable<ResponseBody>

    /**
     * 获取 协议信息
     */
    @FormUrlEncoded
    @POST(BaseUrl.getAgreementInfo)
    fun getAgreementInfo(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 获取 导航列表
     */
    @POST(BaseUrl.navigationList)
    fun navigationList(): Observable<ResponseBody>

    /**
     * 获取 轮播图列表
     */
    @POST(BaseUrl.bannerList)
    fun bannerList(): Observable<ResponseBody>

    /**
     * 激活激活码
     */
    @FormUrlEncoded
    @POST(BaseUrl.activateBank)
    fun activateBank(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 我的题库列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.myBankList)
    fun myBankList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 可刷的题库列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.questionBankList)
    fun questionBankList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 获取 用户信息
     */
    @FormUrlEncoded
    @POST(BaseUrl.userInfo)
    fun userInfo(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 修改 用户信息
     */
    @FormUrlEncoded
    @POST(BaseUrl.userEdit)
    fun userEdit(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 增加 意见反馈
     */
    @FormUrlEncoded
    @POST(BaseUrl.addUserMes)
    fun addUserMes(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  查看 意见反馈
     */
    @FormUrlEncoded
    @POST(BaseUrl.userMesList)
    fun userMesList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  查询 考试成绩
     */
    @FormUrlEncoded
    @POST(BaseUrl.getScore)
    fun getScore(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  删除 意见反馈
     */
    @POST(BaseUrl.removeUserMes)
    @FormUrlEncoded
    fun removeUserMes(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 获取 考试题目列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.questionList)
    fun questionList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 答题记录
     */
    @FormUrlEncoded
    @POST(BaseUrl.answerQuestion)
    fun answerQuestion(@FieldMap params: Map<String, Any>): Observable<ResponseBody>
    /**
     *  获取 可用的题库列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.getTikuByUser)
    fun getTikuByUser(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * Posts the map to BaseUrl.searchlist as form fields. Retrofit's FieldMap fails the call with
     * IllegalArgumentException if the map is null or holds a null key or value. Each value is sent
     * as its string form and percent-encoded, so callers pass raw values.
     */
    @FormUrlEncoded
    @POST(BaseUrl.searchlist)
    fun searchlist(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /************************************************************************
     * 咨询相关
     **********************************************************************/

    /**
     *  查询 资讯列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.ziXunList)
    fun ziXunList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  查询 资讯详情
     */
    @FormUrlEncoded
    @POST(BaseUrl.ziXunInfo)
    fun ziXunInfo(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * retrofit 上传文件
     */
    @Multipart
    @POST(BaseUrl.uploadFile)
    fun uploadFile(@Part file: MultipartBody.Part): Observable<ResponseBody>


    /************************************************************************
     * 笔记相关
     **********************************************************************/

    /**
     *  获取 我的笔记列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.myNotes)
    fun myNotes(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  获取 笔记详情
     */
    @FormUrlEncoded
    @POST(BaseUrl.notesInfo)
    fun notesInfo(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     *  获取 笔记列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.notesList)
    fun notesList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * Posts to BaseUrl.delectNotes. RxJavaCallAdapterFactory.create() is used without a scheduler,
     * so the Observable is cold. Nothing is sent until subscription, and the request then runs on
     * the subscribing thread. Each further subscription sends the delete again.
     */
    @FormUrlEncoded
    @POST(BaseUrl.delectNotes)
    fun delectNotes(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * Posts to BaseUrl.addUserNotes. The declared type is the body rather than Response, so a
     * non-2xx reply reaches onError as an HttpException instead of arriving in onNext.
     */
    @FormUrlEncoded
    @POST(BaseUrl.addUserNotes)
    fun addUserNotes(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /************************************************************************
     * 错题相关
     **********************************************************************/

    /**
     *  我的错题
     */
    @FormUrlEncoded
    @POST(BaseUrl.myError)
    fun myError(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 我的错题 - 删除错题
     */
    @FormUrlEncoded
    @POST(BaseUrl.delectError)
    fun delectError(@FieldMap params: Map<String, Any>): Observable<ResponseBody>


    /**
     *  获取 错题列表
     */
    @FormUrlEncoded
    @POST(BaseUrl.errorList)
    fun errorList(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /************************************************************************
     * 收藏相关
     **********************************************************************/

    /**
     * 我的收藏
     */
    @FormUrlEncoded
    @POST(BaseUrl.myCollection)
    fun myCollection(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 删除收藏
     */
    @FormUrlEncoded
    @POST(BaseUrl.delectCollection)
    fun delectCollection(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 加入收藏
     */
    @FormUrlEncoded
    @POST(BaseUrl.addCollection)
    fun addCollection(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

    /**
     * 错题反馈
     */
    @FormUrlEncoded
    @POST(BaseUrl.addWrongFeedback)
    fun addWrongFeedback(@FieldMap params: Map<String, Any>): Observable<ResponseBody>

}
