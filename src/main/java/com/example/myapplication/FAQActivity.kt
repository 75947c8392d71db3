/*
 * Shows a fixed help screen: onCreate inflates activity_faq, then setupViews styles the status bar
 * and action bar and fills the faq_container LinearLayout with views built in code. The content is
 * a hard-coded list of eight question/answer pairs. It appears after a highlighted tips card and a
 * divider, with spacers between the question cards. Nothing is cached; setupFAQContent creates
 * every view anew, so calling it a second time would append a second copy.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class FAQActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must come before setupViews, because setupFAQContent looks up faq_container in
        // this layout.
        setContentView(R.layout.activity_faq)
        
        setupViews()
    }
    
    private fun setupViews() {
        // 设置状态栏颜色
        window.statusBarColor = ContextCompat.getColor(this, R.color.primary_blue)
        // Light status-bar appearance is off so the bar draws light icons over the blue background
        // set above.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        
        // 设置返回按钮
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "常见问题"
        }
        
        // 生成FAQ内容
        setupFAQContent()
    }
    
    private fun setupFAQContent() {
        // The layout must contain a LinearLayout with this id; otherwise the first addView call
        // below fails.
        val faqContainer = findViewById<LinearLayout>(R.id.faq_container)
        
        // Each Pair is (question, answer), and list order is display order; the "Qn" numbers are
        // part of the text, not generated.
        val faqItems = listOf(
            Pair("Q1: 安装时提示系统已存在更高版本，无法安装", "请检查：应用分身，隐私空间，用户管理是否有多个，悬浮窗是否开启，如果开启请关闭"),
            Pair("Q2: 谷歌服务助手无法激活，提示不支持此设备或网络异常  ？", "提示不支持此设备的只有鸿蒙4.2可以安装，其他的无法安装，提示网络异常的请更新手机鸿蒙系统版本就可以安装了"),
            Pair("Q3: 确保网络正常的情况下，手机无法联网", "请检查手机日期是否正常，因为修改了手机日期会导致无法访问服务器"),
            Pair("Q4: Microg登录谷歌账号时，一直无法进入，或显示：Sorry", "请检查网络连接是否正常，如果问题持续请卸载重新安装，此问题主要来源于网络。"),
            Pair("Q5: 卸载Google\ufe63组件无法跳转", "打开手机设置\ufe63应用和服务\ufe63应用管理\ufe63搜Goo／谷歌\ufe63手动卸载Google-Play服务和谷歌服务框架"),
            Pair("Q6: 谷歌商店一直转圈或提示请重试（无报错代码）", "1．如果使用的通用方法检查是否禁用了谷歌服务框架，2．检查手机网络是否正常"),
            Pair("Q7: 登录谷歌账号无法验证，无法接收验证码或提示设备无法确认？", "网页登录谷歌账号，找到已登录的设备信息，全部退出已登录的设备后再次尝试基本上可以解决。"),
            Pair("Q8: 助手第三步无法正常加载进入", "请前往手机设置\ufe63应用和服务\ufe63应用管理\ufe63搜\"备份\"检查是否被隐藏或卸载掉了，解决办法：去应用商店重新安装或者恢复备份件")
        )
        
        // 添加重要提示卡片
        val importantTipsCard = createFAQCard(
            "重要提示",
            "• 安装时请确保在谷歌可以使用的网络下\n• 安装前关闭手机纯净模式\n• 安装过程中不要中断或切换应用\n• 如遇问题请联系技术支持获取专业帮助",
            true
        )
        // The order of the addView calls sets the vertical order: tips card, then divider, then
        // FAQ cards.
        faqContainer.addView(importantTipsCard)
        
        // 添加分隔线
        val divider = createDivider()
        faqContainer.addView(divider)
        
        // 添加FAQ项目
        faqItems.forEachIndexed { index, (question, answer) ->
            val faqCard = createFAQCard(question, answer)
            faqContainer.addView(faqCard)
            
            // 添加间距（除了最后一项）
            if (index < faqItems.size - 1) {
                // A spacer follows every card except the last; with eight items that gives seven
                // spacers, at indices 0 to 6.
                val spacer = createSpacer()
                faqContainer.addView(spacer)
            }
        }
    }
    
    /**
     * isImportant gives a primary_blue_light card with white text; the default false gives a white
     * card, a blue question and a black answer. The card holds one vertical LinearLayout with the
     * question above the answer.
     */
    private fun createFAQCard(question: String, answer: String, isImportant: Boolean = false): CardView {
        val cardView = CardView(this)
        val cardParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Margins are zero, so gaps between cards come only from the spacer and divider views.
            setMargins(0, 0, 0, 0)
        }
        cardView.layoutParams = cardParams
        // Radius and elevation are raw pixel floats, not density-scaled.
        cardView.radius = 12f
        cardView.cardElevation = 4f
        cardView.setCardBackgroundColor(
            if (isImportant) ContextCompat.getColor(this, R.color.primary_blue_light)
            else ContextCompat.getColor(this, R.color.white)
        )
        
        val cardLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are pixels: 20 left and right, 16 top and bottom.
            setPadding(20, 16, 20, 16)
        }
        
        // 问题标题
        val questionTextView = TextView(this).apply {
            text = question
            textSize = 16f
            // A null typeface with BOLD keeps the default font family in its bold style.
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(
                if (isImportant) ContextCompat.getColor(this@FAQActivity, R.color.white)
                else ContextCompat.getColor(this@FAQActivity, R.color.primary_blue)
            )
            // The 12-pixel bottom padding separates the question from the answer below it.
            setPadding(0, 0, 0, 12)
        }
        
        // 答案内容
        val answerTextView = TextView(this).apply {
            text = answer
            textSize = 14f
            setTextColor(
                if (isImportant) ContextCompat.getColor(this@FAQActivity, R.color.white)
                else ContextCompat.getColor(this@FAQActivity, R.color.black)
            )
            // Adds 4 extra pixels per line, while the multiplier 1.0 leaves the normal line height
            // unchanged.
            setLineSpacing(4f, 1.0f)
        }
        
        cardLayout.addView(questionTextView)
        cardLayout.addView(answerTextView)
        cardView.addView(cardLayout)
        
        return cardView
    }
    
    /**
     * An empty full-width TextView, used only for its fixed 12-pixel height.
     */
    private fun createSpacer(): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                12
            )
        }
    }
    
    /**
     * Same as createSpacer but 24 pixels tall; it is used once, between the tips card and the
     * question list.
     */
    private fun createDivider(): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                24
            )
        }
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // Routes the action-bar up arrow to back navigation; returning true marks the event as
        // handled.
        onBackPressed()
        return true
    }
}
