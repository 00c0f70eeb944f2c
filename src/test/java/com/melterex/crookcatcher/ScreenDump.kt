package com.melterex.crookcatcher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.io.FileOutputStream

/** What a user sees: the texts on screen (views and Compose) and a screenshot. */
object ScreenDump {

    /**
     * Texts come in drawing order: views depth-first, and each Compose host's texts before its
     * child views.
     */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        collect(activity.window.decorView, out)
        return out
    }

    private fun collect(view: View, out: MutableList<String>) {
        // A hidden view is skipped together with its whole subtree, since its children are never
        // visited.
        if (view.visibility != View.VISIBLE) return
        // A Compose host draws its texts without TextViews. They are read from its semantics tree,
        // unmerged so that each text node counts on its own.
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is TextView && !view.text.isNullOrBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        // Text holds a list, since one node can carry several strings. Blank entries are dropped,
        // as for TextViews.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.isNotBlank()) out.add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotBlank()) out.add(it.text) }
        node.children.forEach { collect(it, out) }
    }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // createBitmap throws if the width or height is 0, so the window must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // parentFile is null for a bare file name; otherwise the folder is made if missing.
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
