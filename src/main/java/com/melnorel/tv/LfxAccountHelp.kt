/*
 * Opens external pages and shows an account-deletion dialog. open launches a view intent and, when
 * no activity can handle it, falls back to a long toast naming the address. showDeletion builds a
 * padded vertical layout holding explanatory text, a QR code of the deletion page and the address.
 * It wraps the layout in a scroll view and shows it in a dialog whose positive button calls open.
 */
package com.melnorel.tv

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object LfxAccountHelp {
    const val DELETION_URL = "https://tvapp.example/account-deletion.html"
    const val PRIVACY_URL = "https://tvapp.example/privacy.html"

    fun open(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Open $url on your phone", Toast.LENGTH_LONG).show()
        }
    }

    fun showDeletion(context: Context) {
        // Density converts dp to pixels; on a density-2.0 screen the 20dp side padding becomes
        // 40px.
        val density = context.resources.displayMetrics.density
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((20 * density).toInt(), (12 * density).toInt(), (20 * density).toInt(), (12 * density).toInt())
        }
        content.addView(TextView(context).apply {
            text = "Request deletion of your LFX account, linked devices and synced favourites. Open the page below or scan this code on your phone. Send the request from your account email. Opening this page does not delete anything or request a refund."
            textSize = 16f
        })
        // QRCodeWriter returns a 360x360 bit matrix read row by row, so index 725 reads column 5,
        // row 2.
        val code = QRCodeWriter().encode(DELETION_URL, BarcodeFormat.QR_CODE, 360, 360)
        val pixels = IntArray(360 * 360) { index ->
            if (code.get(index % 360, index / 360)) Color.BLACK else Color.WHITE
        }
        val qr = ImageView(context).apply {
            contentDescription = "Account deletion request QR code"
            setBackgroundColor(Color.WHITE)
            setImageBitmap(Bitmap.createBitmap(pixels, 360, 360, Bitmap.Config.ARGB_8888))
        }
        // The 360px bitmap is drawn into a 180dp square; at density 2.0 that is 360px, a 1:1 fit.
        val size = (180 * density).toInt()
        content.addView(qr, LinearLayout.LayoutParams(size, size).apply { topMargin = (12 * density).toInt() })
        content.addView(TextView(context).apply {
            text = DELETION_URL
            textSize = 14f
            setPadding(0, (12 * density).toInt(), 0, 0)
        })
        AlertDialog.Builder(context)
            .setTitle("Delete your LFX account")
            .setView(ScrollView(context).apply { addView(content) })
            .setPositiveButton("Open request page") { _, _ -> open(context, DELETION_URL) }
            .setNegativeButton("Back", null)
            .show()
    }
}
