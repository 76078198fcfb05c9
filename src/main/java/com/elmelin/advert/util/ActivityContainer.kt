/*
 * Keeps a process-wide list of open activities in a companion LinkedList that every call through
 * the single instance shares. Callers add and remove activities. The finish methods close either
 * all of them or all but one MainActivity.
 */
package com.elmelin.advert.util

import androidx.appcompat.app.AppCompatActivity
import com.elmelin.advert.MainActivity
import java.util.LinkedList

/**
 * 活动栈管理，用来管理和清空 Activity 的队列。
 */

class ActivityContainer private constructor() {

     companion object {
         private val activityStack = LinkedList<AppCompatActivity>()

         val instance = ActivityContainer()
     }

    fun addActivity(aty: AppCompatActivity) {
         activityStack.add(aty)
     }

     fun removeActivity(aty: AppCompatActivity) {
         activityStack.remove(aty)
     }

    fun finishAllActivity() {
         for (i in activityStack.indices) {
             activityStack[i].finish()
         }
         // Only this method clears the list. finishAllButNoMeActivity leaves the finished entries
         // in place.
         activityStack.clear()
     }

    fun finishAllButNoMeActivity(aty: MainActivity) {
        for (i in activityStack.indices) {
            // Identity comparison is used, so only that exact MainActivity object is spared.
            if (aty !== activityStack[i]) {
                activityStack[i].finish()
            }
        }
    }

    fun haveThisActivity(aty: AppCompatActivity): Boolean {
        for (i in activityStack.indices) {
            if (aty === activityStack[i]) {
                return true
            }
        }
        return false
    }
 }
