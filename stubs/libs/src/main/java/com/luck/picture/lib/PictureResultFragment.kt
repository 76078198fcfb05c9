// Part of the PictureSelector 2.x stand-in (com.github.LuckSiege.PictureSelector): headless fragment that starts the system picker and turns its answer into LocalMedia files.
package com.luck.picture.lib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class PictureResultFragment : Fragment() {

    private var model: PictureSelectionModel? = null
    private var listener: OnResultCallbackListener<LocalMedia>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE) return
        val model = model
        val listener = listener
        val context = requireContext().applicationContext
        remove()
        if (model == null || listener == null) return
        val uris = ArrayList<Uri>()
        if (resultCode == Activity.RESULT_OK && data != null) {
            val clip = data.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) }
            } else {
                data.data?.let { uris.add(it) }
            }
        }
        if (uris.isEmpty()) {
            listener.onCancel()
            return
        }
        // The system picker sets no limit on how many files can be picked, so picks beyond
        // maxSelectNum are dropped here in pick order. The real PictureSelector instead stops the
        // user at the limit in its own gallery. For example, 12 picks with maxSelectNum 9 keep the
        // first 9.
        val picked = uris.take(if (model.maxSelectNum > 0) model.maxSelectNum else uris.size)
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val result = picked.mapIndexed { index, uri -> toLocalMedia(context, model, uri, index) }
                handler.post { listener.onResult(result) }
            } catch (e: Exception) {
                Log.e(TAG, "cannot read the picked content", e)
                handler.post { listener.onCancel() }
            }
        }.start()
    }

    private fun remove() {
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "PictureSelector"
        private const val REQUEST_CODE = 188
        private const val DIR = "picture_selector"

        internal fun start(
            activity: FragmentActivity,
            intent: Intent,
            model: PictureSelectionModel,
            listener: OnResultCallbackListener<LocalMedia>
        ) {
            val fragment = PictureResultFragment()
            fragment.model = model
            fragment.listener = listener
            activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
            try {
                fragment.startActivityForResult(intent, REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                fragment.remove()
                listener.onCancel()
            }
        }

        /** Copies the content into the cache dir and, when cropping is asked for, cuts a centred copy. */
        private fun toLocalMedia(context: Context, model: PictureSelectionModel, uri: Uri, index: Int): LocalMedia {
            val dir = File(context.cacheDir, DIR)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create " + dir.absolutePath)
            val stamp = System.currentTimeMillis()
            val extension = context.contentResolver.getType(uri)
                ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "jpg"
            val copy = File(dir, "${stamp}_$index.$extension")
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
            input.use { src -> FileOutputStream(copy).use { src.copyTo(it) } }
            val media = LocalMedia()
            media.realPath = copy.absolutePath
            if (model.enableCrop && model.aspectRatioX > 0 && model.aspectRatioY > 0) {
                val cut = File(dir, "${stamp}_${index}_cut.jpg")
                cropCentre(copy, cut, model.aspectRatioX, model.aspectRatioY)
                media.isCut = true
                media.cutPath = cut.absolutePath
            }
            return media
        }

        private fun cropCentre(source: File, target: File, ratioX: Int, ratioY: Int) {
            var bitmap = FileInputStream(source).use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("not an image: " + source.absolutePath)
            val degrees = BufferedInputStream(FileInputStream(source)).use { ExifInterface(it).rotationDegrees }
            if (degrees != 0) {
                val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            var width = bitmap.width
            // The cut is the largest centred frame of the ratio that fits the image. For example,
            // a 4000x3000 image at 1:1 first gives a height of 4000, which is too tall, so the
            // frame becomes 3000x3000 and starts at x 500, y 0.
            var height = width * ratioY / ratioX
            if (height > bitmap.height) {
                height = bitmap.height
                width = height * ratioX / ratioY
            }
            val cut = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
            FileOutputStream(target).use { out ->
                if (!cut.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("cannot encode " + target.absolutePath)
            }
        }
    }
}
