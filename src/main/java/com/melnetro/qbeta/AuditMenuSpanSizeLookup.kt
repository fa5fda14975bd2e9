/*
 * Gives grid span sizes from the menu's item count. With five items the first three take 2 spans
 * and the last two take 3. With four, the first three take 1 and the fourth takes 3. With two,
 * each takes 3, and any other count gives 1 per item.
 */
package com.melnetro.qbeta

import androidx.recyclerview.widget.GridLayoutManager

import com.melnetro.qbeta.app.Information

class AuditMenuSpanSizeLookup(private val alResults: ArrayList<Information>) :
    GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return when (alResults.size) {
            5 -> when (position) {
                0, 1, 2 -> {
                    2
                }
                3, 4 -> {
                    3
                }
                else -> {
                    1
                }
            }
            4 -> when (position) {
                0, 1, 2 -> {
                    1
                }
                3 -> {
                    3
                }
                else -> {
                    1
                }
            }
            3 -> {
                1
            }
            2 -> {
                3
            }
            else -> {
                1
            }
        }
    }

}
