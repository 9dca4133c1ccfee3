/*
 * Builds the personal-centre screen: a header label showing the signed-in user's name, a VIP icon,
 * and a fixed list of icon rows that open the feedback, about, privacy-policy and user-agreement
 * screens or toggle personalised ads. initViews registers for EventBus before the first name
 * refresh, so every later UserEvent re-runs refreshUserName on the main thread. The header, the
 * VIP icon and the first list row check UserSession: signed-in users go straight to their screen,
 * and others go to RegisterActivity with false from the personal entries and true from the VIP
 * icon.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.pridenor.minimalist.scanning.R
import com.pridenor.minimalist.scanning.activity.AboutUsActivity
import com.pridenor.minimalist.scanning.activity.FeedbackActivity
import com.pridenor.minimalist.scanning.activity.PrivacyActivity
import com.pridenor.minimalist.scanning.ad.AdManager
import com.pridenor.minimalist.scanning.base.BaseFragment
import com.pridenor.minimalist.scanning.loginAndVip.model.UserEvent
import com.pridenor.minimalist.scanning.util.UserSession
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * 个人中心
 */
class MineFragment : BaseFragment() {
    /**
     * These getters call requireView on every access, so they only work while the view exists, and
     * each read repeats the findViewById lookup.
     */
    private val tv_personal get() = requireView().findViewById<TextView>(R.id.tv_personal)
    private val iv_vip get() = requireView().findViewById<ImageView>(R.id.iv_vip)
    private val recycler_mine get() = requireView().findViewById<RecyclerView>(R.id.recycler_mine)

    override fun getLayoutId(): Int = R.layout.login_mine

    override fun initViews() {
        registerEventBus()
        initData()
        refreshUserName()

        tv_personal.setOnClickListener { openPersonalCenter() }
        iv_vip.setOnClickListener { openVip() }

        // Row order is the click mapping below: positions 0 to 4 match these five icons, and the
        // row appended next becomes position 5.
        val data = arrayListOf(
            R.mipmap.login_mine_personal,
            R.mipmap.icon_set_feedback,
            R.mipmap.icon_set_about_us,
            R.mipmap.icon_set_privacy_policy,
            R.mipmap.icon_set_user_agreement,
        )
        // The sixth icon shows the personalisation state when the list is built; after that, only
        // the click handler swaps it.
        data.add(if (AdManager.isPersonalizedOn()) R.mipmap.icon_set_notice_open else R.mipmap.icon_set_notice_close)
        val adapter = MineAdapter(data)
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> openPersonalCenter()
                1 -> requireActivity().startActivity<FeedbackActivity>()
                2 -> requireActivity().startActivity<AboutUsActivity>()
                // The privacy-policy row passes 0 and the user-agreement row passes 1, matching
                // their icons.
                3 -> {
                    PrivacyActivity.launch(context, 0)
                }
                4 -> {
                    PrivacyActivity.launch(context, 1)
                }
                // The current state is read first, and then the opposite icon and setting are
                // written. For example, when the setting is on, the row gets the close icon,
                // setPersonalized(false) runs and the closed toast shows.
                5 -> {
                    if (AdManager.isPersonalizedOn()) {
                        adapter.setData(position, R.mipmap.icon_set_notice_close)
                        AdManager.setPersonalized(false)
                        Toast.makeText(requireActivity(), "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                    } else {
                        adapter.setData(position, R.mipmap.icon_set_notice_open)
                        AdManager.setPersonalized(true)
                        Toast.makeText(requireActivity(), "个性化推荐已开启", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }

        // The default item animator is a SimpleItemAnimator. Turning off change animations makes
        // the icon swap on row 5 replace the image without a crossfade.
        recycler_mine.layoutManager = LinearLayoutManager(context)
        (recycler_mine.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        recycler_mine.adapter = adapter
    }

    private fun openPersonalCenter() {
        val session = UserSession.getInstance()
        if (session.isLoggedIn()) {
            requireActivity().startActivity<UserActivity>()
        } else {
            RegisterActivity.launch(context, false)
        }
    }

    private fun openVip() {
        val session = UserSession.getInstance()
        if (session.isLoggedIn()) {
            requireActivity().startActivity<VipActivity>()
        } else {
            RegisterActivity.launch(context, true)
        }
    }

    /**
     * A loginType of "1" shows username, and any other type shows nickName. When no one is signed
     * in, the label shows the login/register prompt.
     */
    private fun refreshUserName() {
        val session = UserSession.getInstance()
        if (session.isLoggedIn()) {
            val user = session.curUser
            if ("1" == user.loginType) {
                tv_personal.text = user.username
            } else {
                tv_personal.text = user.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    /**
     * MAIN thread mode is needed because the handler writes to a TextView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        refreshUserName()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Each Int is bound as a drawable resource id into iv_item. The fragment passes its list in
     * and replaces row 5 through setData.
     */
    private class MineAdapter(data: MutableList<Int>) :
        BaseQuickAdapter<Int, BaseViewHolder>(R.layout.login_item_mine, data) {
        override fun convert(holder: BaseViewHolder, item: Int) {
            bindIcon(holder, item)
        }

        protected fun bindIcon(holder: BaseViewHolder, item: Int) {
            holder.setImageResource(R.id.iv_item, item)
        }
    }

}
