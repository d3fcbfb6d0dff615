/*
 * Turns text into a QR bitmap: ZXing encodes it at the requested size with a one-module margin,
 * and each module of the bit matrix is copied into an ARGB pixel array.
 */
package com.zalnoza.autohu.license

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object LicenseQrBitmapFactory {
    /**
     * A square QR code of the text, black on white, sizePx on each side.
     */
    fun create(text: String, sizePx: Int): Bitmap {
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        // Pixels run row by row, so index 5 in a matrix 4 wide is column 1, row 1.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
