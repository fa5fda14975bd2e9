package com.melnetro.qbeta

import com.melnetro.qbeta.models.NameId

class NameIdPositionComparator : Comparator<NameId> {
 /**
  * Orders by position ascending; compareValues places a null position first.
  */
 override fun compare(a: NameId, b: NameId): Int = compareValues(a.position, b.position)
}
