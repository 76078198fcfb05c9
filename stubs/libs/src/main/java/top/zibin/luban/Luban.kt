// Stand-in for Luban (top.zibin:Luban): downsizes an image file and re-encodes it as JPEG in the cache dir, off the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class Luban private constructor(private val builder: Builder) {

    private fun launch() {
        val handler = Handler(Looper.getMainLooper())
        val listener = builder.listener
        val files = builder.files.toList()
        // onStart is posted once here for the whole batch, unlike Luban, which posts it before
        // each file.
        handler.post { listener?.onStart() }
        Thread {
            for (file in files) {
                try {
                    val result = compress(file)
                    handler.post { listener?.onSuccess(result) }
                } catch (e: Throwable) {
                    handler.post { listener?.onError(e) }
                }
            }
        }.start()
    }

    /** Decodes with a power-of-two sample size so the longer side ends up at most MAX_SIDE, rotates by EXIF, writes JPEG. */
    private fun compress(source: File): File {
        // Every file is re-encoded here, however small it is, unlike Luban, which by default
        // returns files under 100 KB unchanged.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        FileInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("not an image: " + source.absolutePath)
        }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = FileInputStream(source).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("cannot decode: " + source.absolutePath)
        val degrees = BufferedInputStream(FileInputStream(source)).use { ExifInterface(it).rotationDegrees }
        if (degrees != 0) {
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotated != bitmap) bitmap.recycle()
            bitmap = rotated
        }
        val dir = File(builder.context.cacheDir, CACHE_DIR)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("cannot create " + dir.absolutePath)
        }
        val target = File(dir, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
        FileOutputStream(target).use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw IOException("cannot encode " + target.absolutePath)
            }
        }
        bitmap.recycle()
        return target
    }

    class Builder internal constructor(internal val context: Context) {
        internal val files = ArrayList<File>()
        internal var listener: OnCompressListener? = null

        fun load(file: File): Builder {
            files.add(file)
            return this
        }

        fun setCompressListener(listener: OnCompressListener): Builder {
            this.listener = listener
            return this
        }

        fun launch() {
            Luban(this).launch()
        }
    }

    companion object {
        private const val CACHE_DIR = "luban_disk_cache"
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60

        @JvmStatic
        fun with(context: Context): Builder = Builder(context.applicationContext ?: context)
    }
}
