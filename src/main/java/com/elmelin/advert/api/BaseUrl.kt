/*
 * Holds the server base address and each endpoint path as compile-time constants. RetrofitService
 * names these paths in its @POST annotations, which accept only constant expressions, and Retrofit
 * resolves each path against the base URL that RetrofitHelper configures. The paths have no
 * leading slash, so "api/tkUser/login" is appended after the base's "tiku/" segment instead of
 * replacing the whole base path.
 */
package com.elmelin.advert.api

/**
 * @function 地址管理
 *
 */
object BaseUrl {

    /**
     * Default base URL, which RetrofitHelper uses unless the system property "tiku.baseUrl" is
     * set. It must keep its trailing slash, because Retrofit's baseUrl rejects a URL whose path
     * does not end in "/".
     */
    const val BASE_START_URL = "http://app-server.example/tiku/"

    /**
     * Shared prefix joined to most paths. Because it is a private const, the joined strings stay
     * compile-time constants that annotations can use. uploadFile is the only path built without
     * it.
     */
    private const val BASE_MIDDLE_URL_member = ""

    /****************************【登录相关】**************************/
    // 用户注册
    const val register = BASE_MIDDLE_URL_member + "api/tkUser/register"
    // 验证码发送
    const val sendMessage = BASE_MIDDLE_URL_member + "api/tkUser/sendmessage"
    // 用户登录
    const val login = BASE_MIDDLE_URL_member + "api/tkUser/login"
    // 找回密码
    const val passwordBack = BASE_MIDDLE_URL_member + "api/tkUser/passwordBack"
    // 退出登录
    const val logout = BASE_MIDDLE_URL_member + "api/tkUser/logout"
    // 查询证书
    const val getTypeList = BASE_MIDDLE_URL_member + "api/tkType/list"
    // 获取 协议信息
    const val getAgreementInfo = BASE_MIDDLE_URL_member + "api/tkPt/list"
    // 获取 导航列表
    const val navigationList = BASE_MIDDLE_URL_member + "api/tkNavigation/list"
    // 获取 轮播图列表
    const val bannerList = BASE_MIDDLE_URL_member + "api/tkBanner/list"
    // 激活码激活
    const val activateBank = BASE_MIDDLE_URL_member + "api/tkCode/activate"
    // 可刷的题库列表
    const val questionBankList = BASE_MIDDLE_URL_member + "api/tkTiku/list"
    // 查询 考试成绩
    const val getScore = BASE_MIDDLE_URL_member + "api/tkTiku/index"
    // 获取 考试题目列表
    const val questionList = BASE_MIDDLE_URL_member + "api/tkTiku/titleslist"
    // 上传文件
    const val uploadFile = "api/upload"
    /****************************【个人中心相关】**************************/
    // 我的题库列表
    const val myBankList = BASE_MIDDLE_URL_member + "api/tkCode/list"
    // 获取 用户信息
    const val userInfo = BASE_MIDDLE_URL_member + "api/tkUser/userInfo"
    // 修改 用户信息
    const val userEdit = BASE_MIDDLE_URL_member + "api/tkUser/userEdit"
    // 增加 意见反馈
    const val addUserMes = BASE_MIDDLE_URL_member + "api/tkUserMes/add"
    // 查看 意见反馈
    const val userMesList = BASE_MIDDLE_URL_member + "api/tkUserMes/list"
    /**
     * Path for RetrofitService.removeUserMes, which posts form fields like its neighbours.
     */
    const val removeUserMes = BASE_MIDDLE_URL_member + "api/tkUserMes/remove"
    // 答题记录
    const val answerQuestion = BASE_MIDDLE_URL_member + "api/tkTiku/add"

    // 获取 可用的题库列表
    const val getTikuByUser = BASE_MIDDLE_URL_member + "api/tkTiku/getTikuByUser"
    /**
     * Path for RetrofitService.searchlist, resolved like the rest as the base URL followed by this
     * path.
     */
    const val searchlist = BASE_MIDDLE_URL_member + "api/tkTiku/searchlist"
    /****************************【咨询相关】***************************/
    // 查询 资讯列表
    const val ziXunList = BASE_MIDDLE_URL_member + "api/tkZixun/list"
    // 查询 资讯详情
    const val ziXunInfo = BASE_MIDDLE_URL_member + "api/tkZixun/info"
    /****************************【笔记相关】***************************/
    // 我的笔记
    const val myNotes = BASE_MIDDLE_URL_member + "api/tkUserNotes/myNotes"
    /**
     * These paths back RetrofitService.addUserNotes, delectNotes, notesInfo and notesList, and
     * myNotes above backs RetrofitService.myNotes.
     */
    const val addUserNotes = BASE_MIDDLE_URL_member + "api/tkUserNotes/addNotes"
    const val delectNotes = BASE_MIDDLE_URL_member + "api/tkUserNotes/delect"
    const val notesInfo = BASE_MIDDLE_URL_member + "api/tkUserNotes/notesInfo"
    const val notesList = BASE_MIDDLE_URL_member + "api/tkUserNotes/notesList"
    /****************************【错题相关】***************************/
    const val myError = BASE_MIDDLE_URL_member + "api/tkUserError/myError"
    /**
     * Paths for RetrofitService.delectError and errorList.
     */
    const val delectError = BASE_MIDDLE_URL_member + "api/tkUserError/delect"
    const val errorList = BASE_MIDDLE_URL_member + "api/tkUserError/errorList"
    /****************************【收藏相关】***************************/
    const val myCollection = BASE_MIDDLE_URL_member + "api/tkUserCollection/myCollection"
    /**
     * Paths for RetrofitService.delectCollection and addCollection.
     */
    const val delectCollection = BASE_MIDDLE_URL_member + "api/tkUserCollection/delect"
    const val addCollection = BASE_MIDDLE_URL_member + "api/tkUserCollection/addCollection"

    /****************************【错题反馈】***************************/
    const val addWrongFeedback = BASE_MIDDLE_URL_member + "api/tkUserWrongFeedback/add"
}
