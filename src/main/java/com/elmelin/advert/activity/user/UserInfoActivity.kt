/*
 * Lets the signed-in user edit their avatar and nickname and save them to the server. The nickname
 * field and a picked, square-cropped image fill the userPhoto and userName fields. The image is
 * uploaded first, and the URL the server returns replaces userPhoto. Save sends the id, photo and
 * name, then copies them into Constans, posts UserInfoChangedEvent and closes the screen. A failed
 * or rejected request only dismisses the progress dialog.
 */
package com.elmelin.advert.activity.user

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.FileUtils
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.UplodeFileResultM
import com.elmelin.advert.event.UserInfoChangedEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.GlideEngine
import com.elmelin.advert.view.clickDelay
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * 个人信息
 */
class UserInfoActivity : BaseActivity() {

    /**
     * Holds an avatar URL, never a local path: it starts from Constans and is replaced only by a
     * successful upload. An empty value blocks Save.
     */
    private var userPhoto = ""
    /**
     * Kept in step with the text field by the watcher below, so Save reads this field rather than
     * the view.
     */
    private var userName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        iv_back_title.clickDelay {
            finish()
        }

        tv_title_title.text = "编辑资料"

        tv_right_title.text = "保存"
        tv_right_title.clickDelay {
            // Photo is checked before name, so only one toast shows per tap. Both must be
            // non-empty, but whitespace-only names pass.
            if (userPhoto.isEmpty()) {
                CommonTools.toastShort("请上传您的头像！")
                return@clickDelay
            }
            if (userName.isEmpty()) {
                CommonTools.toastShort("请输入您的昵称！")
                return@clickDelay
            }
            userEdit()
        }

        etUserName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This also runs for the setText call at the end of onCreate, since the watcher is
                // attached first. It writes the same value back, so nothing changes.
                userName = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Tapping the avatar row goes through the permission check, which opens the picker once
        // access is available.
        llUserPic.clickDelay {
            initPermission()
        }
        // The stored photo and name are loaded once, so an uploaded photo or an unsaved name edit
        // stays when the picker closes or the app comes back to the front.
        userPhoto = Constans.userPhoto
        userName = Constans.userName

        etUserName.setText(userName)
        CommonTools.showGlideRoundedImage(this, userPhoto, ivUserPic)
    }

    /**
     * 用户编辑
     */
    private fun userEdit() {
        // Every save sends all three keys, so an unchanged photo or name is resent as it stands.
        val param: MutableMap<String, Any> = HashMap()
        param["id"] = Constans.userId
        param["userPhoto"] = userPhoto
        param["userName"] = userName
        // The !! assertions throw if the base class has not set mCompositeSubscription or
        // retrofitService. Adding the subscription to the composite ties it to the base class's
        // subscription handling.
        mCompositeSubscription!!.add(
            retrofitService!!.userEdit(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    // A network or parse error only logs and hides the dialog. The screen stays
                    // open with the user's edits intact.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // string() consumes the body, so the text is kept in a local value and
                        // passed on rather than read again.
                        val string = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("保存成功！")

                                // The shared values change only after the server accepts the edit,
                                // so a failed save leaves Constans untouched.
                                Constans.userName = userName
                                Constans.userPhoto = userPhoto

                                //刷新最新的用户基本信息
                                EventBus.getDefault().post(UserInfoChangedEvent())
                                // finish comes after the event is posted, so listeners see the new
                                // Constans values before this screen goes away.
                                finish()
                            }
                        })
                    }
                })
        )
    }

    /**
     * 检查权限
     */
    private fun initPermission() {
        // Below Android 6.0, runtime permissions do not apply, so the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //存储栏判断是否具有
            val hasWriteStoragePermission = ContextCompat.checkSelfPermission(application,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

            //存储栏判断是否具有
            val hasReadStoragePermission = ContextCompat.checkSelfPermission(application,
                Manifest.permission.READ_EXTERNAL_STORAGE)

            //相机判断是否具有权限
            val hasCameraPermission = ContextCompat.checkSelfPermission(application,
                Manifest.permission.CAMERA)

            // The picker opens directly only when camera, read and write storage are all granted.
            // If any one is missing, the whole set is requested.
            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED &&
                hasReadStoragePermission == PackageManager.PERMISSION_GRANTED &&
                hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                selectPic()
            } else {
                // requestEachCombined emits one combined result, granted only if all three are
                // granted. Both denial branches do nothing, so the tap has no visible effect.
                RxPermissions(this)
                    .requestEachCombined(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe { permission ->
                        if (permission.granted) {
                            selectPic()
                        } else if (permission.shouldShowRequestPermissionRationale) {
                        } else {
                        }
                    }
            }
        } else {
            selectPic()
        }
    }

    /**
     * 选择图片弹窗
     */
    private fun selectPic() {
        // Set up for a single image with the camera shortcut, a 1:1 crop and no compression. The
        // picked file is sent as it is after cropping.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
            .imageEngine(GlideEngine())//外部传入图片加载引擎，必传项
            .isWeChatStyle(true)//是否开启微信图片选择风格
            .maxSelectNum(1)// 最大图片选择数量
            .minSelectNum(1)// 最小选择数量
            .imageSpanCount(4)// 每行显示个数
            .selectionMode(PictureConfig.SINGLE)// 多选or单选
            .isPreviewImage(true)// 是否可预览图片
            .isCamera(true)// 是否显示拍照按钮
            .isZoomAnim(true)// 图片列表点击 缩放效果
            .isEnableCrop(true)// 是否裁剪
            .isCompress(false)// 是否压缩
            .withAspectRatio(1, 1)// 裁剪比例
            .hideBottomControls(false)// 是否显示uCrop工具栏
            .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
            .circleDimmedLayer(false)// 是否圆形裁剪
            .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
            .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
            .minimumCompressSize(100)// 小于100kb的图片不压缩
            .synOrAsy(true)//同步true或异步false 压缩
            .rotateEnabled(false)//裁剪是否可旋转图片
            .scaleEnabled(true)// 裁剪是否可放大缩小图片
            .isDragFrame(false)// 是否可拖动裁剪框(固定)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                // A null result is ignored. Because maxSelectNum is 1, the loop normally makes a
                // single upload.
                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.let {
                        for (media in it) {
                            val isCut = media.isCut
                            // Picks the cropped file when cropping ran, otherwise the original
                            // path. With cropping enabled, cutPath is the usual case.
                            val path = if (isCut) media.cutPath else media.realPath
                            val file = FileUtils.getFileByPath(path)
                            //上传图片
                            uploadFile(file)
                        }
                    }
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * 上传文件
     */
    private fun uploadFile(file: File) {
        //通过MultipartBody来实现multipart/form-data请求
        val requestBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
        //multipart的封装实现
        val body = MultipartBody.Part.createFormData("file", file.name, requestBody)

        // isFront is set to true just before the progress dialog is shown.
        isFront = true
        showProgressDialog()

        // The dialog opened here is closed in onCompleted or onError, whichever ends the stream.
        mCompositeSubscription!!.add(
            retrofitService!!.uploadFile(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        val string = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener{
                            override fun onParsingSuccess() {
                                // The same response text is parsed again, this time into
                                // UplodeFileResultM, to read the uploaded file's URL.
                                val uplodeFileResult = Gson().fromJson(string, UplodeFileResultM::class.java)
                                // A missing URL becomes an empty string, which clears any earlier
                                // avatar and makes Save show the upload prompt. For example, an
                                // earlier URL followed by an upload reply with no url leaves
                                // userPhoto as "".
                                userPhoto = uplodeFileResult.url ?: ""
                                // Shows the server copy of the image, not the local file, so the
                                // preview matches what Save will send.
                                CommonTools.showGlideRoundedImage(this@UserInfoActivity, userPhoto, ivUserPic)
                            }
                        })
                    }
                })
        )
    }
}
