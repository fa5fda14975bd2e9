/*
 * Passes each non-null query text change to the activity's filter and returns false, so the
 * SearchView keeps its default handling.
 */
package com.melnetro.qbeta

import android.widget.SearchView

class FilterQueryListener(private val activity: SelectLineItemsActivity) : SearchView.OnQueryTextListener {

 override fun onQueryTextChange(typedQuery: String?): Boolean {
  if (typedQuery != null) {
   activity.filter(typedQuery)
  }
  return false
 }

 override fun onQueryTextSubmit(query: String?): Boolean = false
}
