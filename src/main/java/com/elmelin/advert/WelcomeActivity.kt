/*
 * Shows a splash screen that opens MainActivity and finishes itself, either when tvNext is tapped
 * or after a three-second timer. The timer checks isFinishing, so MainActivity is not launched a
 * second time after a tap. getAgreementInfo asks the server for the guide-page agreement on an IO
 * thread and handles the reply on the main thread. On success it swaps in the image from
 * data.content and sets up its own tap handler and timer, which are guarded the same way.
 */
package com.elmelin.advert

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.XieYiM
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.view.clickDelay
import okhttp3.ResponseBody
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This flag is set when the launcher brings an already running task to the front.
        // Finishing at once keeps the splash from appearing on top of a running app.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            this@WelcomeActivity.finish()
            return
        }
        setContentView(R.layout.activity_welcome)
        val ivBg = findViewById<ImageView>(R.id.ivBg)
        CommonTools.showGlideImage(this, "111", ivBg, R.mipmap.icon_bg)
        val tvNext = findViewById<TextView>(R.id.tvNext)
        // Tapping skips the wait; the timer thread below then finds the screen finishing.
        tvNext.clickDelay {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // The sleep is kept off the main thread so the welcome image stays responsive;
        // startActivity and finish then run on the main thread unless the screen was skipped or closed.
        Thread {
            Thread.sleep(3000)
            runOnUiThread {
                if (!isFinishing) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
        }.start()
    }

    private fun getAgreementInfo() {
        val params = HashMap<String, Any>()
        params["title"] = "引导页"

        // The request runs on the IO scheduler and its callbacks run on the main thread, which
        // lets onNext touch views directly. The !! throws if the base class has not set either
        // field.
        mCompositeSubscription!!.add(retrofitService!!.getAgreementInfo(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                }

                // Errors are only printed, and the timer from onCreate still moves on to
                // MainActivity.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(responseBody: ResponseBody) {
                    // An OkHttp body can be read only once, so the text is kept in s and used both
                    // for the status check and for Gson.
                    val s = responseBody.string()
                    CommonTools.parsingReturnData(s, object : CommonTools.OnParsingReturnListener {
                        override fun onParsingSuccess() {
                            val returnBean = Gson().fromJson(s, XieYiM::class.java)
                            val data = returnBean.data
                            // When data is null the initial image and the onCreate timer are left
                            // as they are.
                            if (data != null) {
                                val ivBg = findViewById<ImageView>(R.id.ivBg)
                                CommonTools.showGlideImage(
                                    this@WelcomeActivity,
                                    data.content,
                                    ivBg,
                                    R.mipmap.icon_bg
                                )
                                val tvNext = findViewById<TextView>(R.id.tvNext)
                                tvNext.clickDelay {
                                    startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                                    finish()
                                }
                                // This starts a second three-second timer alongside the one from
                                // onCreate. Whichever fires first finishes the screen, and the
                                // isFinishing check makes the other do nothing.
                                Thread {
                                    Thread.sleep(3000)
                                    runOnUiThread {
                                        if (!isFinishing) {
                                            startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
                                            finish()
                                        }
                                    }
                                }.start()
                            }
                        }
                    })
                }
            })
        )
    }


}
