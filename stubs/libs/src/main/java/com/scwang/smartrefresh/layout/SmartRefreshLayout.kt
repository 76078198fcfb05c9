// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh:SmartRefreshLayout): pull down to refresh (an androidx SwipeRefreshLayout inside), load more when the list inside is scrolled to its end.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.view.ScrollingView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshFooter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

/**
 * The children given in layout XML become the content of an inner SwipeRefreshLayout, whose
 * circle spinner is the refresh header. Load more starts when the content's scrolling view (the
 * first RecyclerView / scroll view found, outermost first) is scrolled to its end, or is dragged up
 * while already at its end; the footer from the default footer creator shows at the bottom until
 * finishLoadMore.
 */
class SmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), RefreshLayout {

    private val swipeRefresh = SwipeRefreshLayout(context)
    private var refreshFooter: RefreshFooter? = null
    private var scrollTarget: View? = null

    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableLoadMore = true
    private var loadingMore = false

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f

    private val endRefresh = Runnable { swipeRefresh.isRefreshing = false }
    private val endLoadMore = Runnable {
        loadingMore = false
        refreshFooter?.getView()?.visibility = View.GONE
    }

    init {
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            scrollTarget?.canScrollVertically(-1) ?: false
        }
        // The header creator sets the spinner colours through setPrimaryColorsId; the header it
        // returns is the SwipeRefreshLayout's own circle spinner.
        headerCreator?.createRefreshHeader(context, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val children = (0 until childCount).map { getChildAt(it) }
        removeAllViews()
        // All XML children become content, where the library takes a header or footer child as the
        // header or footer instead.
        val content: View = if (children.size == 1) {
            children[0]
        } else {
            val box = FrameLayout(context)
            for (child in children) box.addView(child)
            box
        }
        swipeRefresh.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefresh, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val target = findScrollTarget(content)
        scrollTarget = target
        if (target is RecyclerView) {
            target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) startLoadMore()
                }
            })
        }

        val footer = footerCreator?.createRefreshFooter(context, this)
        if (footer != null) {
            refreshFooter = footer
            val view = footer.getView()
            view.visibility = View.GONE
            // The footer lies over the bottom of the content, covering its last rows while shown,
            // where the library pulls it up below the list.
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A drag upwards on content that cannot scroll further down asks for more rows too.
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> if (downY - ev.y > touchSlop) {
                val target = scrollTarget
                if (target != null && !target.canScrollVertically(1)) startLoadMore()
            }
        }
        // A released pull switches the inner layout to refreshing; the listener is told at once
        // rather than when the spinner's move animation ends.
        val wasRefreshing = swipeRefresh.isRefreshing
        val handled = super.dispatchTouchEvent(ev)
        if (!wasRefreshing && swipeRefresh.isRefreshing) refreshListener?.onRefresh(this)
        return handled
    }

    private fun startLoadMore() {
        val listener = loadMoreListener ?: return
        if (!enableLoadMore || loadingMore || swipeRefresh.isRefreshing) return
        loadingMore = true
        refreshFooter?.getView()?.visibility = View.VISIBLE
        listener.onLoadMore(this)
    }

    fun setOnRefreshListener(listener: OnRefreshListener?): SmartRefreshLayout {
        refreshListener = listener
        return this
    }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener?): SmartRefreshLayout {
        refreshListener = listener
        loadMoreListener = listener
        return this
    }

    fun setEnableLoadMore(enabled: Boolean): SmartRefreshLayout {
        enableLoadMore = enabled
        return this
    }

    override fun setPrimaryColorsId(vararg primaryColorId: Int): RefreshLayout {
        if (primaryColorId.isNotEmpty()) {
            swipeRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, primaryColorId[0]))
        }
        if (primaryColorId.size > 1) {
            swipeRefresh.setColorSchemeResources(*primaryColorId.copyOfRange(1, primaryColorId.size))
        }
        return this
    }

    override fun finishRefresh(delayed: Int): RefreshLayout {
        removeCallbacks(endRefresh)
        postDelayed(endRefresh, delayed.toLong())
        return this
    }

    override fun finishLoadMore(delayed: Int): RefreshLayout {
        removeCallbacks(endLoadMore)
        postDelayed(endLoadMore, delayed.toLong())
        return this
    }

    companion object {
        private var headerCreator: DefaultRefreshHeaderCreator? = null
        private var footerCreator: DefaultRefreshFooterCreator? = null

        @JvmStatic
        fun setDefaultRefreshHeaderCreator(creator: DefaultRefreshHeaderCreator) {
            headerCreator = creator
        }

        @JvmStatic
        fun setDefaultRefreshFooterCreator(creator: DefaultRefreshFooterCreator) {
            footerCreator = creator
        }

        /** The outermost view of [root]'s tree that scrolls vertically. */
        private fun findScrollTarget(root: View): View? {
            val queue = ArrayDeque<View>()
            queue.add(root)
            while (queue.isNotEmpty()) {
                val view = queue.removeFirst()
                if (view is ScrollingView || view is ScrollView || view is AbsListView || view is WebView) return view
                if (view is ViewGroup) for (i in 0 until view.childCount) queue.add(view.getChildAt(i))
            }
            return root
        }
    }
}
