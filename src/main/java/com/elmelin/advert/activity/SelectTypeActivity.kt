/*
 * Lets the user pick one leaf of a three-level category tree loaded from the server and hands that
 * leaf back to the calling screen. getTypeList fetches the tree and copies it into mTypeList. It
 * rebuilds both lists through initRecyclerView, then marks one path as checked: the leaf whose id
 * equals Constans.selectTypeId, or else the first leaf found. The left list shows top categories,
 * and tapping one stores positionLeft and gives its children to mRightOneAdapter, whose rows each
 * nest a RightTwoAdapter of leaves. Tapping a leaf checks it, sets RESULT_OK with a title and an
 * id, and finishes.
 */
package com.elmelin.advert.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseActivity
import com.elmelin.advert.bean.TypeListM
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.activity_select_type.*
import okhttp3.ResponseBody
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SelectTypeActivity : BaseActivity() {

    /**
     * Holds the whole tree in place; the left adapter is built on this same list, so clearing and
     * refilling it changes what that adapter shows.
     */
    private val mTypeList: ArrayList<TypeListM> = ArrayList()
    /**
     * Index in mTypeList of the top category whose children the right list shows; leaf taps clear
     * checks only under this category.
     */
    private var positionLeft = 0
    /**
     * Assigned only in initRecyclerView, which runs only when the response holds at least one
     * category, so it must not be read before such a response.
     */
    private lateinit var mRightOneAdapter: RightOneAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_type)

        iv_back.clickDelay {
            finish()
        }
        tv_title_title.text = "选择专业"

        smartRefreshLayout.setOnRefreshListener {
            // The refresh animation stops after 500 ms whether or not the new request has
            // finished.
            smartRefreshLayout.finishRefresh(500)
            getTypeList()
        }
        smartRefreshLayout.setEnableLoadMore(false)
        getTypeList()

    }

    //获取分类信息
    private fun getTypeList() {

        mCompositeSubscription!!.add(
            retrofitService!!.getTypeList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : rx.Observer<ResponseBody> {
                    override fun onCompleted() {
                        cancelProgressDialog()
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        cancelProgressDialog()
                    }

                    override fun onNext(data: ResponseBody) {
                        // An OkHttp body can be read only once, so the text is kept in a local and
                        // parsed from there.
                        val string = data.string()

                        // The response is expected to be a bare JSON array; the TypeToken keeps
                        // the element type so Gson builds TypeListM objects.
                        val result: ArrayList<TypeListM> =
                            Gson().fromJson(
                                string,
                                object : TypeToken<ArrayList<TypeListM>>() {}.type
                            )

                        mTypeList.clear()
                        mTypeList.addAll(result)
                        if (mTypeList.size > 0) {
                            // Both adapters are recreated on every successful load, so
                            // mRightOneAdapter exists before the setNewData calls below.
                            initRecyclerView()
                            // An empty selectTypeId means no previous choice, so the first leaf in
                            // tree order becomes the default.
                            if (Constans.selectTypeId.isEmpty()) {
                                var selectTypeIdTemp = ""
                                mTypeList.forEachIndexed { index, topType ->
                                    topType.isCheck = false
                                    topType.tkTypes.forEach { subType ->
                                        subType.isCheck = false
                                        subType.tkTypes.forEach { leafType ->
                                            leafType.isCheck = false
                                            // Only the first leaf reached sets the path; later
                                            // leaves just get cleared. For example, if category 0
                                            // has no leaves and category 1 does, category 1's
                                            // first leaf is checked and positionLeft becomes 1.
                                            if (selectTypeIdTemp.isEmpty()) {
                                                topType.isCheck = true
                                                subType.isCheck = true
                                                leafType.isCheck = true
                                                selectTypeIdTemp = leafType.id.toString()
                                                mRightOneAdapter.setNewData(mTypeList[index].tkTypes)
                                                positionLeft = index
                                            }
                                        }
                                    }
                                }

                                // This re-marks the first child of category 0 and that child's
                                // first leaf, but only when both exist.
                                if (
                                    mTypeList.size > 0 &&
                                    mTypeList[0].tkTypes.size > 0 &&
                                    mTypeList[0].tkTypes[0].tkTypes.size > 0
                                ) {
                                    mTypeList[0].isCheck = true
                                    mTypeList[0].tkTypes[0].isCheck = true
                                    mTypeList[0].tkTypes[0].tkTypes[0].isCheck = true
                                }

                            } else {
                                mTypeList.forEachIndexed { index, topType ->
                                    topType.isCheck = false
                                    topType.tkTypes.forEach { subType ->
                                        subType.isCheck = false
                                        subType.tkTypes.forEach { leafType ->
                                            if (leafType.id.toString() == Constans.selectTypeId) {
                                                topType.isCheck = true
                                                subType.isCheck = true
                                                leafType.isCheck = true
                                                mRightOneAdapter.setNewData(mTypeList[index].tkTypes)
                                                positionLeft = index
                                            } else {
                                                leafType.isCheck = false
                                            }
                                        }
                                    }
                                }
                            }
                            // The left adapter reads mTypeList directly, so flag changes only need
                            // a redraw here.
                            recyclerViewLeft.adapter?.notifyDataSetChanged()
                            recyclerViewRight.adapter?.notifyDataSetChanged()
                        } else {
                            // Both lists empty with it: the left reads mTypeList itself, the right
                            // the children of a category that is gone.
                            recyclerViewLeft.adapter?.notifyDataSetChanged()
                            (recyclerViewRight.adapter as? RightOneAdapter)?.setNewData(null)
                        }
                    }
                }))
    }

    private fun initRecyclerView() {
        recyclerViewLeft.adapter = LeftAdapter(mTypeList)

        mRightOneAdapter = RightOneAdapter(mTypeList[0].tkTypes)
        recyclerViewRight.adapter = mRightOneAdapter
    }

    inner class LeftAdapter(data: List<TypeListM>) :
        BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            // The line view's visibility follows the category's isCheck flag.
            helper.setText(R.id.tvContent, item.name)
                .setGone(R.id.line, item.isCheck)
            val llAll: FrameLayout = helper.getView(R.id.llAll)
            llAll.isSelected = item.isCheck
            if (item.isCheck) {
                llAll.setBackgroundResource(R.color.color_f8f8f8)
            } else {
                llAll.setBackgroundResource(R.color.white)
            }

            llAll.clickDelay {
                // Exactly one top category ends up checked, the tapped one. Every leaf in every
                // category is unchecked, but the mid-level flags are left as they were.
                mTypeList.forEachIndexed { index, item ->

                    item.isCheck = index == helper.layoutPosition


                    item.tkTypes.forEach {
                        it.tkTypes.forEach { leafType ->
                            leafType.isCheck = false
                        }
                    }
                }
                positionLeft = helper.layoutPosition
                // layoutPosition is read when the click happens, not when the row was bound, so it
                // matches the row's current place.
                mRightOneAdapter.setNewData(mTypeList[helper.layoutPosition].tkTypes)
                notifyDataSetChanged()
            }
        }
    }


    inner class RightOneAdapter(data: List<TypeListM>) :
        BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type_two, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            // A fresh RightTwoAdapter is built on each bind, so the nested leaf list always
            // reflects the flags of this child.
            helper.setText(R.id.tvContent, item.name)
            val recyclerViewRightTwo = helper.getView<NoScrollRecyclerView>(R.id.recyclerViewRightTwo)
            val rightTwoAdapter = RightTwoAdapter(item.tkTypes)
            rightTwoAdapter.setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.llAllAll) {
                    // This clears every leaf under the current left category, not just the leaves
                    // of this child, so only one leaf stays checked.
                    mTypeList[positionLeft].tkTypes.forEach {
                        it.tkTypes.forEach {
                            it.isCheck = false
                        }
                    }
                    item.tkTypes[position].isCheck = true
                    mRightOneAdapter.notifyDataSetChanged()

                    // The title joins the leaf's parentName and name, with the name set inside 《》.
                    // For example, parent "A" and leaf "B" give "A《B》"; the id goes back as a
                    // string.
                    setResult(Activity.RESULT_OK, Intent().putExtra("title", item.tkTypes[position].parentName + "《" + item.tkTypes[position].name + "》")
                        .putExtra("id", item.tkTypes[position].id.toString())
                    )
                    finish()

                }
            }
            recyclerViewRightTwo.adapter = rightTwoAdapter
        }
    }

    inner class RightTwoAdapter(data: List<TypeListM>) :
        BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type_three, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            helper.setText(R.id.tvContent, item.name)
                .addOnClickListener(R.id.llAllAll)

            val llAllAll: FrameLayout = helper.getView(R.id.llAllAll)
            // The selected state drives the leaf's look, so the highlight follows isCheck after
            // each redraw.
            llAllAll.isSelected = item.isCheck
        }
    }


}
