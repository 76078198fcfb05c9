/*
 * Lets the user write a message, attach up to nine pictures and submit both to the server.
 * imageList drives the picture grid: it holds uploaded image URLs in order, plus a trailing empty
 * string that MyImageAdapter shows as the add button while fewer than nine pictures are present.
 * Tapping add or a picture runs initPermission, selectPic, lubanMethod and uploadFile, which
 * compress each chosen file, upload it and write the returned URL into imageList. Submitting joins
 * the non-empty URLs with commas and sends them with the text and Constans.userId through
 * addUserMes, closing the screen with RESULT_OK on success.
 */
package com.elmelin.advert.activity.user.liuyan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.UplodeFileResultM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.GlideEngine
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.makeramen.roundedimageview.RoundedImageView
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class AddLiuYanActivity : BaseActivity() {

    /**
     * Uploaded picture URLs in display order; an empty string marks the add slot, kept as the last
     * element while fewer than nine URLs are present.
     */
    private val imageList: java.util.ArrayList<String> = java.util.ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_liu_yan)
        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }
        findViewById<TextView>(R.id.tv_title_title).text = "填写留言"
        // Start with only the add slot, so the grid shows one add button and no pictures.
        imageList.add("")
        findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter =
            MyImageAdapter(imageList)
        findViewById<TextView>(R.id.tvCommit).clickDelay {
            var content = findViewById<EditText>(R.id.etContent).text.toString()
            if (content.isEmpty()) {
                CommonTools.toastShort("请输入您的留言内容")
                return@clickDelay
            }
            // Drop the add slot before validating, so an empty grid leaves imageList empty; with
            // nine pictures there is no slot and nothing is removed.
            if (imageList[imageList.size-1]==""){
                imageList.removeAt(imageList.size-1)
            }
            // No pictures were uploaded: restore the slot removed above, otherwise the grid would
            // lose its add button.
            if (imageList.size==0){
                imageList.add("")
                CommonTools.toastShort("请上传图片")
                return@clickDelay
            }
            // Each URL gets a leading comma and the first character is stripped afterwards, e.g.
            // ["a", "b"] gives ",a,b" and then "a,b".
            var photos = ""
            for (one in imageList){
                if (one.isNotEmpty()){
                    photos+=",$one"
                }
            }
            if (photos.isNotEmpty()){
                photos = photos.substring(1)
            }
            // Put the add slot back, so the grid still has it if the message is not accepted.
            if (imageList.size < 9) {
                imageList.add("")
            }
            addUserMes(content, photos)
        }
    }

    /**
     * Sends the text, the comma-separated photo URLs and Constans.userId as one map; the request
     * runs on an IO thread, its result is handled on the main thread, and mCompositeSubscription
     * holds the subscription.
     */
    private fun addUserMes(content: String, photos: String) {
        var map = HashMap<String, Any>()
        map["content"] = content
        map["photos"] = photos
        map["userId"] = Constans.userId
        mCompositeSubscription!!.add(
            retrofitService!!.addUserMes(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onCompleted() {
                    }

                    // A failed request is only logged: no toast is shown and the screen stays open
                    // with its text and pictures.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(data: ResponseBody) {
                        // The body is read into a string here; parsingReturnData checks the reply
                        // and onParsingSuccess handles the accepted case.
                        var string = data.string()
                        CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                            override fun onParsingSuccess() {
                                CommonTools.toastShort("提交成功")
                                // RESULT_OK with an empty Intent tells the caller that a message
                                // was added.
                                setResult(Activity.RESULT_OK, Intent())
                                finish()
                            }
                        })
                    }

                })
        )
    }

/**
 * Adapts imageList itself, so its changes appear after the notify calls made by the remove handler
 * and by uploadFile.
 */
inner class MyImageAdapter(data: List<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_add_image, data) {

    override fun convert(helper: BaseViewHolder, item: String) {
        var roundImage = helper.getView<RoundedImageView>(R.id.ivPic)
        var ivAddImage = helper.getView<ImageView>(R.id.ivAddImage)
        var ivRemoveImage = helper.getView<ImageView>(R.id.ivRemoveImage)
        // The two flags are opposite, so each cell shows either the picture frame or the add
        // button, never both.
        helper.setGone(R.id.flPic, item != "")
            .setGone(R.id.ivAddImage, item == "")
        CommonTools.showGlideRoundedImage(this@AddLiuYanActivity, item, roundImage)
        // The add button picks new pictures, while tapping a picture replaces that one, passing
        // its grid position as the slot to overwrite.
        ivAddImage.clickDelay {
            initPermission(true)
        }
        roundImage.clickDelay {
            initPermission(false, helper.layoutPosition)
        }
        ivRemoveImage.clickDelay {
            // After a removal, a slot is appended only if there is room and the list no longer
            // ends with one. E.g. nine pictures and no slot: removing one leaves eight and adds
            // the slot; with ["a", "b", ""] the slot already exists and nothing is added.
            imageList.removeAt(helper.layoutPosition)
            findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemRemoved(
                helper.layoutPosition
            )
            if (imageList.size < 9) {
                var one = imageList[imageList.size - 1]
                if (one.isNotEmpty()) {
                    imageList.add("")
                    findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter?.notifyItemInserted(
                        imageList.size - 1
                    )
                }
            }
        }
    }

}

/**
 * Opens the picker once storage and camera access are granted; isAdd chooses between adding
 * pictures and replacing the one at position, where -1 means no position.
 */
fun initPermission(isAdd: Boolean, position: Int = -1) {
    // Runtime permission checks apply only from Android 6.0 (API 23); below that the picker opens
    // at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val checkWriteExternalStoragePermission = ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val checkReadExternalStoragePermission = ContextCompat.checkSelfPermission(
            application,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val checkCameraPermission =
            ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA)
        if (checkWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED
            && checkReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED
            && checkCameraPermission == PackageManager.PERMISSION_GRANTED
        ) {
            selectPic(isAdd, position)
        } else {//这里就是权限请求框
            // requestEachCombined emits one combined result, granted only if all three permissions
            // are; otherwise nothing happens and the picker stays closed.
            RxPermissions(this@AddLiuYanActivity)
                .requestEachCombined(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .subscribe { permission ->
                    if (permission.granted) {
                        selectPic(isAdd, position)
                    } else if (permission.shouldShowRequestPermissionRationale) {
                    } else {
                    }
                }
        }
    } else {
        selectPic(isAdd, position)
    }
}

private fun selectPic(isAdd: Boolean, position: Int = -1) {
    // imageList still holds the add slot, so 10 - size equals nine minus the pictures present.
    // E.g. ["a", "b", ""] has size 3, allowing 7 more; replacing allows just one.
    var count = if (isAdd) (10 - imageList.size) else 1
    PictureSelector.create(this@AddLiuYanActivity)
        .openGallery(PictureMimeType.ofImage())
        .isCamera(true)
        .isCompress(true)
        .maxSelectNum(count)
        .imageEngine(GlideEngine())
        .forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: List<LocalMedia>?) {
                // The add slot stays until an upload succeeds: each upload rebuilds the list and
                // appends the slot again if room remains, so a failed one leaves the grid as it was.
                result?.forEachIndexed { index, localMedia ->
                    val fileByPath = FileUtils.getFileByPath(
                        if (localMedia.isCut) localMedia.cutPath else localMedia.realPath
                    )
                    // Cropped pictures use their cropped file, others the real path; each file is
                    // compressed and uploaded on its own with the same position, and isEnd is true
                    // only for the last one.
                    lubanMethod(fileByPath, position, index == result.size - 1)
                }
            }

            override fun onCancel() {

            }
        })
}

/**
 * Compresses one picture with Luban; the progress dialog opens when compression starts and closes
 * on a compression error or when the upload in uploadFile ends.
 */
private fun lubanMethod(file: File, position: Int, isEnd: Boolean) {
    //这里是luban压缩图片，下面就是压缩回调
    Luban.with(this@AddLiuYanActivity)
        .load(file)
        .setCompressListener(object : OnCompressListener {
            override fun onStart() {
                showProgressDialog()
            }

            override fun onSuccess(compressedFile: File) {
                uploadFile(compressedFile, position, isEnd)
            }

            override fun onError(e: Throwable) {
                cancelProgressDialog()
            }
        })
        .launch()
}

/**
 * Uploads one compressed picture as a multipart form field named file with type image/jpg, then
 * stores the returned URL in imageList.
 */
private fun uploadFile(file: File, position: Int, isEnd: Boolean) {
    //这里是web中经常见到的表单中文件的传输，这个函数就是web中form的组装
    val requestFile: RequestBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), file)
    val body: MultipartBody.Part =
        MultipartBody.Part.createFormData("file", file.name, requestFile)
    mCompositeSubscription!!.add(
        retrofitService!!.uploadFile(body)
            .subscribeOn(Schedulers.io()) // 异步调用链放从这
            .observeOn(AndroidSchedulers.mainThread())//这之前在后台调用，这之下在主线程调用
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                // The dialog closes whether the upload completes or fails; a failed upload leaves
                // imageList unchanged.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(data: ResponseBody) {
                    var string = data.string()
                    CommonTools.parsingReturnData(string, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            // The reply is parsed again, into UplodeFileResultM, to read the url;
                            // a null url changes nothing.
                            val url = Gson().fromJson(string, UplodeFileResultM::class.java).url
                            url?.let {
                                // -1 appends a new picture; any other position overwrites the
                                // picture tapped in the grid.
                                if (position == -1) {
                                    imageList.add(url)
                                } else {
                                    imageList[position] = url
                                }
                                // Rebuild without empty strings, then add one slot at the end if
                                // there is room. E.g. ["a", ""] plus "b" becomes ["a", "", "b"],
                                // then ["a", "b"], then ["a", "b", ""]; URLs of several uploads
                                // are appended in the order their responses arrive.
                                var list = arrayListOf<String>()
                                for (one in imageList) {
                                    if (one.isNotEmpty()) {
                                        list.add(one)
                                    }
                                }
                                imageList.clear()
                                imageList.addAll(list)
                                if (imageList.size < 9) {
                                    imageList.add("")
                                }
                                // A full refresh is needed because the rebuild can move the slot
                                // and shift the indexes after it.
                                findViewById<NoScrollRecyclerView>(R.id.recyclerViewPic).adapter?.notifyDataSetChanged()
                            }
                        }
                    })
                }

            })

    )
}}
