/*
 * Shows the recommendation screen by inflating its layout. If inflating throws, the error is
 * logged and printed, and the activity finishes rather than stay open without its layout.
 */
package com.example.myapplication

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

class RecommendationActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            // 加载布局
            setContentView(R.layout.activity_recommendation)
            
        } catch (e: Exception) {
            Log.e("RecommendationActivity", "页面初始化异常", e)
            e.printStackTrace()
            finish()
        }
    }
    
}
