package h0

import android.content.Context
import android.graphics.Rect
import androidx.core.util.Preconditions
import z1.h0_2
import z1.l_2

open class f_2 : r.h_2, s1.b_2 {

    companion object {
        @JvmStatic
        fun a(context: Context, styleResId: Int): f_2 {
            // A zero resource id throws IllegalArgumentException before any attributes are read.
            Preconditions.checkArgument(
                styleResId != 0,
                "Cannot create a CalendarItemStyle with a styleResId of 0"
            )
            val itemStyle: Rect
            val attributes = context.obtainStyledAttributes(styleResId, f.a_2.o)
            // The styleable order is left, right, top, bottom, hence indices 0, 2, 1, 3.
            val left = attributes.getDimensionPixelOffset(0, 0)
            val top = attributes.getDimensionPixelOffset(2, 0)
            val right = attributes.getDimensionPixelOffset(1, 0)
            val bottom = attributes.getDimensionPixelOffset(3, 0)
            itemStyle = Rect(left, top, right, bottom)
            d0.c_2.a(context, attributes, 4)
            d0.c_2.a(context, attributes, 9)
            d0.c_2.a(context, attributes, 7)
            attributes.getDimensionPixelSize(8, 0)
            p_2.a(context, attributes.getResourceId(5, 0), attributes.getResourceId(6, 0), a_2(0)).a()
            attributes.recycle()
            val style = f_2()
            Preconditions.checkArgumentNonnegative(itemStyle.left)
            Preconditions.checkArgumentNonnegative(itemStyle.top)
            Preconditions.checkArgumentNonnegative(itemStyle.right)
            Preconditions.checkArgumentNonnegative(itemStyle.bottom)
            return style
        }

        /** Decodes Base64 (standard or URL-safe alphabet); returns null when the input is malformed. */
        @JvmStatic
        fun b(base64: String): l_2? {
            // Trailing padding and whitespace are trimmed; an '=' anywhere earlier makes the input
            // invalid.
            var limit = base64.length
            while (limit > 0) {
                val last = base64[limit - 1]
                if (last != '=' && last != '\n' && last != '\r' && last != ' ' && last != '\t') {
                    break
                }
                limit--
            }
            // Upper bound computed in Long to avoid overflow: 8 chars give 6 bytes. Inner
            // whitespace overcounts, so the output is trimmed later.
            var out = ByteArray((limit * 6L / 8L).toInt())
            var outCount = 0
            var inCount = 0
            var word = 0
            var pos = 0
            while (pos < limit) {
                val c = base64[pos]
                val bits: Int
                if (c in 'A'..'Z') {
                    bits = c - 'A'
                } else if (c in 'a'..'z') {
                    bits = c - 'a' + 26
                } else if (c in '0'..'9') {
                    bits = c - '0' + 52
                } else if (c == '+' || c == '-') {
                    bits = 62
                } else if (c == '/' || c == '_') {
                    bits = 63
                } else if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
                    pos++
                    continue
                } else {
                    return null
                }
                // Every fourth char completes 24 bits, written as three bytes; toByte drops the
                // higher bits.
                word = (word shl 6) or bits
                inCount++
                if (inCount % 4 == 0) {
                    out[outCount++] = (word shr 16).toByte()
                    out[outCount++] = (word shr 8).toByte()
                    out[outCount++] = word.toByte()
                }
                pos++
            }
            when (inCount % 4) {
                // One leftover char holds only 6 bits, too few for a byte.
                1 -> return null
                2 -> {
                    // Two chars give 12 bits and the top 8 are kept: "TQ" is 19, 16, decoding to
                    // 0x4D.
                    out[outCount++] = ((word shl 12) shr 16).toByte()
                }
                3 -> {
                    // Three chars give 18 bits; shifting them to 24 yields two bytes.
                    val shifted = word shl 6
                    out[outCount++] = (shifted shr 16).toByte()
                    out[outCount++] = (shifted shr 8).toByte()
                }
            }
            if (outCount != out.size) {
                out = out.copyOf(outCount)
            }
            return l_2(out)
        }

        /** Decodes a hex string, two digits per byte. */
        @JvmStatic
        fun c(hex: String): l_2 {
            // Odd length throws IllegalArgumentException.
            require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }
            val result = ByteArray(hex.length / 2)
            for (i in result.indices) {
                val high = a2.b_2.a(hex[i * 2]) shl 4
                result[i] = (a2.b_2.a(hex[i * 2 + 1]) + high).toByte()
            }
            return l_2(result)
        }

        @JvmStatic
        fun d(text: String): l_2 {
            val bytes = text.toByteArray(p1.a_2.a)
            val byteString = l_2(bytes)
            byteString.c = text
            return byteString
        }

        @JvmStatic
        fun e(data: ByteArray): l_2 {
            val length = data.size
            h0_2.e(data.size.toLong(), 0L, length.toLong())
            // Copies the array, so later writes to data don't change the result.
            return l_2(data.copyOfRange(0, length))
        }
    }
}
