package com.landavo.app.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.landavo.app.R
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.data.StatusRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StatusStripController(
    private val activity: AppCompatActivity,
    private val container: LinearLayout,
    private val meId: String,
    private val scope: CoroutineScope
) {
    private data class Entry(
        val userId: String,
        val name: String,
        val firstName: String,
        val photoUrl: String?,
        val statusIds: List<String>,
        val latestBgColor: String?,
        val isMine: Boolean
    )

    private var entries: List<Entry> = emptyList()
    private var viewed: Set<String> = emptySet()
    private var loading = false

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    fun load() {
        if (loading) return
        loading = true
        scope.launch {
            try {
                val all = StatusRepository.listStatuses()

                val contactIds = runCatching { ChatRepository.listContactIds(meId) }.getOrDefault(emptyList())
                val allowed = (listOf(meId) + contactIds).toSet()
                val filtered = all.filter { it.user_id in allowed }

                val grouped = filtered.groupBy { it.user_id }
                val uids = (grouped.keys + meId).distinct()
                val profiles = runCatching { ChatRepository.listProfilesByIds(uids) }.getOrDefault(emptyList())
                val profileMap = profiles.associateBy { it.id }

                // Forget viewed ids of statuses that no longer exist
                val allStatusIds = all.map { it.id }.toSet()
                val viewedSaved = LocalStore.getViewedStatusIds(activity, meId).intersect(allStatusIds)
                LocalStore.setViewedStatusIds(activity, meId, viewedSaved)
                viewed = viewedSaved

                val myUsername = SessionStore.getUsername(activity).orEmpty()
                val result = mutableListOf<Entry>()

                val myProfile = profileMap[meId]
                val myName = myProfile?.display_name?.takeIf { it.isNotBlank() } ?: "@$myUsername"
                val myPhoto = myProfile?.photo_url
                val myEntry = Entry(meId, myName, "Mi estado", myPhoto, grouped[meId]?.map { it.id }.orEmpty(), grouped[meId]?.firstOrNull()?.bg_color, true)
                result.add(myEntry)

                for ((uid, list) in grouped) {
                    if (uid == meId) continue
                    val p = profileMap[uid] ?: continue
                    val name = p.display_name?.takeIf { it.isNotBlank() } ?: "@${p.username}"
                    val firstName = name.trimStart().split(" ").firstOrNull() ?: name
                    result.add(Entry(uid, name, firstName, p.photo_url, list.map { it.id }, list.firstOrNull()?.bg_color, false))
                }

                entries = result
                render()
            } catch (e: Exception) {
                if (entries.isEmpty()) {
                    entries = listOf(Entry(meId, "", "Mi estado", null, emptyList(), null, true))
                    render()
                }
            } finally {
                loading = false
            }
        }
    }

    private fun ringDrawable(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        setStroke(dp(3), color)
    }

    private fun render() {
        val t = AppTheme.current(activity)
        val green = ContextCompat.getColor(activity, R.color.eco_accent)
        val gray = Color.parseColor("#9ca3af")
        container.removeAllViews()
        for (e in entries) {
            container.addView(makeCircle(e, green, gray, t.text))
        }
    }

    private fun makeCircle(entry: Entry, green: Int, gray: Int, textColor: Int): View {
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(6), dp(2), dp(6), dp(2))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

        val hasUnviewed = if (entry.isMine) false else entry.statusIds.any { it !in viewed }
        val ringColor = if (entry.isMine || !hasUnviewed) gray else green

        val circleW = dp(44)
        val circleH = dp(44)
        val group = FrameLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(circleW, circleH)
            background = ringDrawable(ringColor)
        }
        val innerMargin = dp(4)
        val inParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            setMargins(innerMargin, innerMargin, innerMargin, innerMargin)
        }

        val photo = AppwriteClient.safeUrl(entry.photoUrl)
        if (photo.isNotEmpty()) {
            val img = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            group.addView(img, inParams)
            AvatarLoader.loadInto(img, photo)
            img.setBackgroundColor(Color.TRANSPARENT)
        } else {
            val initial = entry.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            val circleBg = if (entry.isMine) {
                ContextCompat.getColor(activity, R.color.eco_primary)
            } else {
                runCatching { Color.parseColor(entry.latestBgColor ?: "") }.getOrDefault(Color.parseColor("#6b7280"))
            }
            val tv = TextView(activity).apply {
                text = initial
                gravity = Gravity.CENTER
                textSize = 18f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(circleBg)
                }
            }
            group.addView(tv, inParams)
        }

        if (entry.isMine) {
            val plusSize = dp(17)
            val plus = TextView(activity).apply {
                text = "+"
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(green)
                    setStroke(dp(2), Color.WHITE)
                }
                setOnClickListener { openComposer() }
            }
            group.addView(plus, FrameLayout.LayoutParams(plusSize, plusSize).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            })
        }

        col.addView(group)

        val label = TextView(activity).apply {
            text = entry.firstName
            textSize = 10f
            setTextColor(textColor)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(dp(52), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(3)
            }
        }
        col.addView(label)

        col.setOnClickListener { onCircleClick(entry) }
        return col
    }

    private fun onCircleClick(entry: Entry) {
        if (entry.isMine) {
            if (entry.statusIds.isNotEmpty()) {
                openViewer(entry.userId, entry.name, true)
            } else {
                openComposer()
            }
            return
        }
        LocalStore.markStatusesViewed(activity, meId, entry.statusIds)
        viewed = viewed + entry.statusIds
        render()
        openViewer(entry.userId, entry.name, false)
    }

    private fun openComposer() {
        activity.startActivity(Intent(activity, StatusActivity::class.java))
    }

    private fun openViewer(userId: String, userName: String, isMine: Boolean) {
        val intent = Intent(activity, StatusViewerActivity::class.java).apply {
            putExtra("user_id", userId)
            putExtra("user_name", userName)
            putExtra("is_mine", isMine)
        }
        activity.startActivity(intent)
    }
}
