/*
 * Loads a three-level type tree from the retrofit service into mTypeList and shows it in two
 * lists: top-level categories on the left, and on the right the children of one category, each
 * with a nested grid of leaf types. All highlighting comes from the isCheck flags on that shared
 * tree. On load, a leaf is chosen from Constans.selectTypeId, or else the first leaf is chosen.
 * Tapping a leaf posts a GoToMainEvent, and onGoToMainEvent takes it, stores the id and re-marks
 * the tree. Pull-to-refresh reloads the tree, and load-more is turned off.
 */
package com.elmelin.advert.fragment

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmelin.advert.Constans
import com.elmelin.advert.R
import com.elmelin.advert.activity.SearchResultActivity
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.TypeListM
import com.elmelin.advert.event.GoToMainEvent
import com.elmelin.advert.util.CommonTools
import com.elmelin.advert.util.startActivityForResult
import com.elmelin.advert.view.NoScrollRecyclerView
import com.elmelin.advert.view.clickDelay
import kotlinx.android.synthetic.main.fragment_tiku.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TiKuFragment : BaseFragment() {

    /**
     * Root of the tree that every adapter reads. It is cleared and refilled in place, so the left
     * adapter created over it always sees current data.
     */
    private val mTypeList = arrayListOf<TypeListM>()
    /**
     * Assigned only in initRecyclerView, which runs only after a non-empty load, so any use before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var mRightOneAdapter: RightOneAdapter
    /**
     * Index of the category last tapped on the left. RightOneAdapter clears leaf checks only
     * inside this category.
     */
    var positionLeft = 0
    /**
     * Id of the checked leaf as a string. Empty means no leaf is picked yet, and the first-leaf
     * search in getTypeList tests for that.
     */
    private var typeId = ""

    override fun initData() {
        // An empty query shows a toast and consumes the action. Otherwise the box is cleared and
        // SearchResultActivity opens with the text under "search", with an empty result callback.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    val text = etSearch.text.toString()
                    if (text.isEmpty()) {
                        CommonTools.toastShort("请输入搜索内容！")
                        return@setOnEditorActionListener true
                    }
                    etSearch.setText("")
                    startActivityForResult(
                        Intent(requireContext(), SearchResultActivity::class.java)
                            .putExtra("search", text)
                    ) { }
                }
            }
            // Reached for other actions and after a search is launched, so the listener reports
            // the event as not consumed.
            return@setOnEditorActionListener false
        }
        smartRefreshLayout.setOnRefreshListener {
            // The spinner is closed after 500 ms on a timer, not when the request below completes.
            smartRefreshLayout.finishRefresh(500)
            getTypeList()
        }
        smartRefreshLayout.setEnableLoadMore(false)
        getTypeList()
    }

    private fun getTypeList() {
        // The request runs on the io scheduler and results arrive on the main thread, so onNext
        // may touch views. The subscription is kept in mCompositeSubscription.
        mCompositeSubscription!!.add(retrofitService!!.getTypeList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onCompleted() {
                    cancelProgressDialog()
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    cancelProgressDialog()
                }

                override fun onNext(t: ResponseBody) {
                    // The body is read once as a string. The TypeToken keeps the generic element
                    // type, so nested tkTypes parse as TypeListM too.
                    val data = t.string()
                    val typeList = Gson().fromJson<ArrayList<TypeListM>>(data, object : TypeToken<ArrayList<TypeListM>>() {}.type)
                    mTypeList.clear()
                    mTypeList.addAll(typeList)
                    if (mTypeList.size > 0) {
                        // Both adapters are rebuilt on every non-empty load. The right side starts
                        // on mTypeList[0]'s children until a matched leaf below switches it.
                        initRecyclerView()
                        if (Constans.selectTypeId.isEmpty()) {
                            // No stored selection: check the first leaf type while typeId is still unset
                            typeId = ""
                            mTypeList.forEachIndexed { index, typeListM ->
                                typeListM.isCheck = false
                                typeListM.tkTypes.forEach { subType ->
                                    subType.isCheck = false
                                    subType.tkTypes.forEach { leafType ->
                                        leafType.isCheck = false
                                        // typeId is empty only on the first leaf reached, so just
                                        // that leaf and its ancestors end up checked, on a refresh
                                        // too.
                                        if (typeId.isEmpty()) {
                                            typeListM.isCheck = true
                                            subType.isCheck = true
                                            leafType.isCheck = true
                                            typeId = leafType.id.toString()
                                            mRightOneAdapter.setNewData(mTypeList[index].tkTypes)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Each leaf id is compared as a string with the stored id. For
                            // example, if selectTypeId is "12" and category 2 holds leaf 12, then
                            // category 2, its subtype and that leaf are checked, and the right
                            // list shows mTypeList[2].tkTypes. With no match, nothing is checked
                            // and the right list keeps category 0's children.
                            mTypeList.forEachIndexed { index, typeListM ->
                                typeListM.isCheck = false
                                typeListM.tkTypes.forEach { subType ->
                                    subType.isCheck = false
                                    subType.tkTypes.forEach { leafType ->
                                        if (leafType.id.toString() == Constans.selectTypeId) {
                                            typeListM.isCheck = true
                                            subType.isCheck = true
                                            leafType.isCheck = true
                                            typeId = leafType.id.toString()
                                            mRightOneAdapter.setNewData(mTypeList[index].tkTypes)
                                        } else {
                                            leafType.isCheck = false
                                        }
                                    }
                                }
                            }
                        }
                        // Redraws both lists with the new flags.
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

    /**
     * Runs on the main thread, so views are updated directly. Storing the id in
     * Constans.selectTypeId lets the next getTypeList reselect the same leaf. This handler
     * re-marks flags but does not change which category the right list shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToMainEvent(message: GoToMainEvent) {
        Constans.selectTypeId = message.id
        mTypeList.forEach { typeListM ->
            typeListM.isCheck = false
            typeListM.tkTypes.forEach { subType ->
                subType.isCheck = false
                subType.tkTypes.forEach { leafType ->
                    if (leafType.id.toString() == message.id) {
                        typeListM.isCheck = true
                        subType.isCheck = true
                        leafType.isCheck = true
                        typeId = leafType.id.toString()
                    } else {
                        leafType.isCheck = false
                    }
                }
            }
        }
        recyclerViewLeft.adapter?.notifyDataSetChanged()
        recyclerViewRight.adapter?.notifyDataSetChanged()
    }

    private fun initRecyclerView() {
        recyclerViewLeft.adapter = LeftAdapter(mTypeList)
        // Index 0 exists here because this is called only when mTypeList is not empty.
        mRightOneAdapter = RightOneAdapter(mTypeList[0].tkTypes)
        recyclerViewRight.apply {
            adapter = mRightOneAdapter
        }
    }

    /**
     * Draws one category. A checked row is selected, gets the grey background, and has its line
     * view's visibility tied to isCheck.
     */
    inner class LeftAdapter(data: MutableList<TypeListM>) : BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            helper.setText(R.id.tvContent, item.name)
                .setGone(R.id.line, item.isCheck)
            val llAll = helper.getView<FrameLayout>(R.id.llAll)
            llAll.isSelected = item.isCheck
            llAll.setBackgroundResource(if (item.isCheck) R.color.color_f8f8f8 else R.color.white)
            // Checks only the tapped category, clears every leaf in every category and leaves
            // subtype flags as they are. It then records positionLeft and shows that category's
            // children on the right. typeId and Constans.selectTypeId are not changed.
            llAll.clickDelay {
                mTypeList.forEachIndexed { index, typeListM ->
                    typeListM.isCheck = index == helper.layoutPosition
                    typeListM.tkTypes.forEach { subType ->
                        subType.tkTypes.forEach { leafType ->
                            leafType.isCheck = false
                        }
                    }
                }
                positionLeft = helper.layoutPosition
                mRightOneAdapter.setNewData(mTypeList[helper.layoutPosition].tkTypes)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Draws one subtype row. A new RightTwoAdapter is built over its leaves on each bind, so the
     * nested click listener always sees this row's item.
     */
    inner class RightOneAdapter(data: MutableList<TypeListM>) : BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type_two, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            helper.setText(R.id.tvContent, item.name)
            val recyclerView = helper.getView<NoScrollRecyclerView>(R.id.recyclerViewRightTwo)
            recyclerView.adapter = RightTwoAdapter(item.tkTypes).apply {
                setOnItemChildClickListener { _, view, position ->
                    when (view.id) {
                        R.id.llAllAll -> {
                            // Leaf checks are cleared only under positionLeft before the tapped
                            // leaf is checked, so one leaf per category is highlighted.
                            mTypeList[positionLeft].tkTypes.forEach { subType ->
                                subType.tkTypes.forEach { leafType ->
                                    leafType.isCheck = false
                                }
                            }
                            item.tkTypes[position].isCheck = true
                            mRightOneAdapter.notifyDataSetChanged()
                            // The label is parentName followed by the name in 《》. For example,
                            // parentName "A" and name "B" give "A《B》". The id is sent as a string.
                            EventBus.getDefault().post(GoToMainEvent(item.tkTypes[position].parentName + "《" + item.tkTypes[position].name + "》", item.tkTypes[position].id.toString()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one leaf. Its selected state follows isCheck, and clicks on llAllAll go to the
     * child-click listener set in RightOneAdapter.
     */
    inner class RightTwoAdapter(data: MutableList<TypeListM>) : BaseQuickAdapter<TypeListM, BaseViewHolder>(R.layout.item_type_three, data) {
        override fun convert(helper: BaseViewHolder, item: TypeListM) {
            helper.setText(R.id.tvContent, item.name)
                .addOnClickListener(R.id.llAllAll)
            val llAllAll = helper.getView<FrameLayout>(R.id.llAllAll)
            llAllAll.isSelected = item.isCheck
        }
    }

    override fun initView(): Int = R.layout.fragment_tiku

}
