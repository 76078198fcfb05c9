/*
 * Lists questions by their number, filtered by type: "0" keeps all, "1" keeps only those with
 * answerResult "2", and "2" keeps only those with answerResult "0". bind must run before initData,
 * which reads mDataList and needs the fragment's view to exist. Tapping a number posts a
 * SelectQuestionEvent with its index in the full list and then finishes the host activity.
 */
package com.elmelin.advert.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elmelin.advert.R
import com.elmelin.advert.base.BaseFragment
import com.elmelin.advert.bean.QuestionListM
import com.elmelin.advert.event.SelectQuestionEvent
import com.elmelin.advert.view.clickDelay
import org.greenrobot.eventbus.EventBus

class SelectQuestionFragment: BaseFragment() {

    val mDataList=ArrayList<QuestionListM.DataBean>()
    private var type="0"

    /**
     * Appends to mDataList, so calling twice duplicates questions; an unrecognised type leaves the
     * shown list empty.
     */
    fun bind(list:ArrayList<QuestionListM.DataBean>,type:String):SelectQuestionFragment{
        mDataList.addAll(list)
        this.type=type
        return this
    }

    override fun initView(): Int=R.layout.fragment_select_question

    override fun initData() {
        var showList=ArrayList<QuestionListM.DataBean>()
        mDataList.forEachIndexed { index, dataBean ->
            dataBean.position=index+1
            if(type=="0"){
                showList.add(dataBean)
            }
            if(type=="1"){
                if(dataBean.answerResult=="2"){
                    showList.add(dataBean)
                }
            }
            if(type=="2"){
                if(dataBean.answerResult=="0"){
                    showList.add(dataBean)
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter=MyAdapter(showList)
    }

    inner class MyAdapter(data: MutableList<QuestionListM.DataBean>) :
        BaseQuickAdapter<QuestionListM.DataBean, BaseViewHolder>(R.layout.item_question, data) {
        override fun convert(helper: BaseViewHolder, item: QuestionListM.DataBean) {
            val tvIndex=helper.getView<TextView>(R.id.tvIndex)
            tvIndex.text=item.position.toString()
            // Three styles: answerResult "1", answerResult "2", and anything else.
            when(item.answerResult){
                "1"->{
                    tvIndex.setTextColor(resources.getColor(R.color.color_4B80F9))
                    tvIndex.setBackgroundResource(R.drawable.share_solide4efff_round30)
                }
                "2"->{
                    tvIndex.setTextColor(resources.getColor(R.color.color_E52B2B))
                    tvIndex.setBackgroundResource(R.drawable.share_solidffeaea_round30)
                }
                else->{
                    tvIndex.setTextColor(resources.getColor(R.color.color_333))
                    tvIndex.setBackgroundResource(R.drawable.share_kaungaaa_round30)
                }
            }
            tvIndex.clickDelay {
                // Searches the full list by id; with duplicate ids the last match wins, and with
                // no match nothing is posted and the activity stays open.
                var index=-1
                mDataList.forEachIndexed { i, dataBean ->
                    if(dataBean.id==item.id){
                        index=i
                    }
                }
                if(index!=-1) {
                    EventBus.getDefault().post(SelectQuestionEvent(index))
                    activity?.finish()
                }
            }
        }
    }
}
