/*
 * Fills the supply-chain form of vSupplyChainActivity from a JSON response string, and is itself
 * the callback that receives that string. On an OK status it sets the yes/no toggles and matching
 * activity fields for the subcontractor and company sections, then shows or hides each section.
 * For each shown section it copies four detail entries into numbered spinners and text fields. It
 * then adds and fills one row per building entry and sets four free-text fields. Spinner positions
 * come from comparing each adapter item's key, ignoring case, with the response value. Any parse
 * or lookup failure shows a retry toast, and the progress dialog is closed afterwards whether or
 * not parsing succeeded.
 */
package com.melnetro.qbeta.vman

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.core.widget.NestedScrollView

import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements (String) -> Unit so an instance can be passed wherever a string callback is expected;
 * it keeps only the activity reference and writes all results straight into that activity's views
 * and fields.
 */
internal class SupplyChainHandler(private val activity: vSupplyChainActivity) :
    (String) -> Unit {

    /**
     * The whole form update sits in one try block, so the first missing key, short array or null
     * adapter stops filling at that point; fields already set keep their new values and a toast is
     * shown instead.
     */
    override fun invoke(it: String) {
        try {
            val obj = JSONObject(it)
            // Both conditions must hold: Status equal to OK in any letter case and no Message key
            // at all. A response with Status OK plus a Message falls to the else branch like a
            // failed one.
            if (obj.getString("Status").equals("OK", true) && !obj.has("Message")) {
                // Only the exact value Y, in any case, opens the subcontractor section; anything
                // else goes to the else branch, which hides it.
                if (obj.getString("SubContractors").equals("Y", true)) {
                    // Element 0 of checkY and checkN is set as a pair so the two flags stay
                    // opposite, and the button activation states mirror them.
                    activity.checkY[0] = true
                    activity.checkN[0] = false
                    activity.btnYes?.isActivated = true
                    activity.btnNo?.isActivated = false
                    activity.findViewById<View>(R.id.llSubContractors).visibility = View.VISIBLE
                    activity.sSubContractors="Y"
                    // SubContractorsDetail holds a JSON array encoded as a string, so it is read
                    // with getString and parsed again. Indices 0 to 3 are read below, so the array
                    // needs at least four entries. With fewer, getJSONObject throws and the catch
                    // shows the toast, leaving later fields unset.
                    val jaSub = JSONArray(obj.getString("SubContractorsDetail"))
                    // A single pass over the tier adapter tests the item against all four entries.
                    // There is no break, so when several keys match the same entry, the last
                    // matching position wins. For example, if entry 1 has Tier "b" and item 3 has
                    // key "B", spnrTier2 is set to position 3. aaTier must be non-null, or the !!
                    // throws into the catch.
                    for (i in 0 until activity.aaTier!!.count) {
                            if (activity.aaTier?.getItem(i)?.key.equals(
                                    jaSub.getJSONObject(
                                        0
                                    ).getString("Tier"), true
                                )
                            ) {
                                activity.findViewById<Spinner>(R.id.spnrTier1).setSelection(i)
                            }
                            if (activity.aaTier?.getItem(i)?.key.equals(
                                    jaSub.getJSONObject(
                                        1
                                    ).getString("Tier"), true
                                )
                            ) {
                                activity.findViewById<Spinner>(R.id.spnrTier2).setSelection(i)
                            }
                            if (activity.aaTier?.getItem(i)?.key.equals(
                                    jaSub.getJSONObject(
                                        2
                                    ).getString("Tier"), true
                                )
                            ) {
                                activity.findViewById<Spinner>(R.id.spnrTier3).setSelection(i)
                            }
                            if (activity.aaTier?.getItem(i)?.key.equals(
                                    jaSub.getJSONObject(
                                        3
                                    ).getString("Tier"), true
                                )
                            ) {
                                activity.findViewById<Spinner>(R.id.spnrTier4).setSelection(i)
                            }
                    }
                    // Same matching as the tier loop, against aaCompanyType and each entry's
                    // CompanyType; a value with no matching key leaves that spinner at its current
                    // selection.
                    for (i in 0 until activity.aaCompanyType!!.count) {
                        if (activity.aaCompanyType?.getItem(i)?.key.equals(
                                jaSub.getJSONObject(
                                    0
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType1)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType?.getItem(i)?.key.equals(
                                jaSub.getJSONObject(
                                    1
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType2)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType?.getItem(i)?.key.equals(
                                jaSub.getJSONObject(
                                    2
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType3)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType?.getItem(i)?.key.equals(
                                jaSub.getJSONObject(
                                    3
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType4)
                                .setSelection(i)
                        }
                    }
                    // Entries 0 to 3 map in order to the fields numbered 1 to 4 for names here and
                    // for addresses below.
                    activity.findViewById<EditText>(R.id.etName1).setText(
                        jaSub.getJSONObject(
                            0
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName2).setText(
                        jaSub.getJSONObject(
                            1
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName3).setText(
                        jaSub.getJSONObject(
                            2
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName4).setText(
                        jaSub.getJSONObject(
                            3
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etAddress1).setText(
                        jaSub.getJSONObject(
                            0
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress2).setText(
                        jaSub.getJSONObject(
                            1
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress3).setText(
                        jaSub.getJSONObject(
                            2
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress4).setText(
                        jaSub.getJSONObject(
                            3
                        ).getString("Address")
                    )
                } else {
                    // Any value other than Y hides the section, but the flags and buttons change
                    // only for N. Another value, such as an empty string, leaves them as they
                    // were.
                    activity.findViewById<View>(R.id.llSubContractors).visibility = View.GONE
                    if (obj.getString("SubContractors").equals("N", true)) {
                        activity.checkN[0] = true
                        activity.checkY[0] = false
                        activity.btnNo?.isActivated = true
                        activity.btnYes?.isActivated = false
                        activity.sSubContractors="N"

                    }
                }
                // Companies repeats the subcontractor logic with its own flags (checkY1, checkN1),
                // buttons and section. Its entries 0 to 3 go to the widgets numbered 5 to 8.
                if (obj.getString("Companies").equals("Y", true)) {
                    activity.checkY1[0] = true
                    activity.checkN1[0] = false
                    activity.btnYes1?.isActivated = true
                    activity.btnNo1?.isActivated = false
                    activity.findViewById<View>(R.id.llCompanies).visibility = View.VISIBLE
                    activity.sCompanies="Y"
                    // Also a string-encoded array needing at least four entries, with the same
                    // failure path into the catch.
                    val jaComp = JSONArray(obj.getString("CompaniesDetail"))
                    for (i in 0 until activity.aaTier!!.count) {
                        if (activity.aaTier?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    0
                                ).getString("Tier"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrTier5).setSelection(i)
                        }
                        if (activity.aaTier?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    1
                                ).getString("Tier"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrTier6).setSelection(i)
                        }
                        if (activity.aaTier?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    2
                                ).getString("Tier"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrTier7).setSelection(i)
                        }
                        if (activity.aaTier?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    3
                                ).getString("Tier"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrTier8).setSelection(i)
                        }
                    }
                    // Company types here are matched against aaCompanyType2, not aaCompanyType, so
                    // the two sections can offer different type lists.
                    for (i in 0 until activity.aaCompanyType2!!.count) {
                        if (activity.aaCompanyType2?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    0
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType5)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType2?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    1
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType6)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType2?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    2
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType7)
                                .setSelection(i)
                        }
                        if (activity.aaCompanyType2?.getItem(i)?.key.equals(
                                jaComp.getJSONObject(
                                    3
                                ).getString("CompanyType"), true
                            )
                        ) {
                            activity.findViewById<Spinner>(R.id.spnrCompanyType8)
                                .setSelection(i)
                        }
                    }
                    activity.findViewById<EditText>(R.id.etName5).setText(
                        jaComp.getJSONObject(
                            0
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName6).setText(
                        jaComp.getJSONObject(
                            1
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName7).setText(
                        jaComp.getJSONObject(
                            2
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etName8).setText(
                        jaComp.getJSONObject(
                            3
                        ).getString("Name")
                    )
                    activity.findViewById<EditText>(R.id.etAddress5).setText(
                        jaComp.getJSONObject(
                            0
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress6).setText(
                        jaComp.getJSONObject(
                            1
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress7).setText(
                        jaComp.getJSONObject(
                            2
                        ).getString("Address")
                    )
                    activity.findViewById<EditText>(R.id.etAddress8).setText(
                        jaComp.getJSONObject(
                            3
                        ).getString("Address")
                    )
                } else {
                    activity.findViewById<View>(R.id.llCompanies).visibility = View.GONE
                    if (obj.getString("Companies").equals("N", true)) {
                        activity.checkN1[0] = true
                        activity.checkY1[0] = false
                        activity.btnNo1?.isActivated = true
                        activity.btnYes1?.isActivated = false
                        activity.sCompanies="N"
                    }
                }
                // One row is added per building entry before any row is filled. For example, two
                // entries lead to two addBuilding calls, then children 0 and 1 are filled from
                // entries 0 and 1.
                val jaBuilding = JSONArray(obj.getString("Buildings"))
                for (i:Int in 0 until jaBuilding.length()) {
                    activity.addBuilding(null)
                }
                val llBuilding = activity.findViewById<LinearLayout>(R.id.llBuildings)
                // Loops over the container's children rather than the array, and child i is paired
                // with entry i. This relies on the container holding exactly the rows just added.
                // If it has more children than entries, getJSONObject(i) throws and the catch
                // shows the toast.
                for (i in 0 until llBuilding.childCount){
                        // The cast expects each child of llBuildings to be a LinearLayout; a
                        // different view type throws ClassCastException into the catch.
                        val llParent = llBuilding.getChildAt(i) as LinearLayout
                    // The row's own findViewById is used because every building row reuses the
                    // same view ids, and a lookup on the activity could reach another row's field.
                    llParent.findViewById<EditText>(R.id.etPurpose).setText(jaBuilding.getJSONObject(i).getString("Purpose"))
                    llParent.findViewById<EditText>(R.id.etFloors).setText(jaBuilding.getJSONObject(i).getString("Floors"))
                    // Unlike the section spinners, the building spinners stop at the first key
                    // that matches, ignoring case.
                    for (j in 0 until activity.aaFireCertificate!!.count) {
                        if (activity.aaFireCertificate?.getItem(j)?.key.equals(
                                jaBuilding.getJSONObject(
                                    i
                                ).getString("FireCertificate"), true
                            )
                        ) {
                            llParent.findViewById<Spinner>(R.id.spnrFireCertificate)
                                .setSelection(j)
                            break
                        }
                    }
                    for (j in 0 until activity.aaBuildingApproval!!.count) {
                        if (activity.aaBuildingApproval?.getItem(j)?.key.equals(
                                jaBuilding.getJSONObject(
                                    i
                                ).getString("BuildingApproval"), true
                            )
                        ) {
                            llParent.findViewById<Spinner>(R.id.spnrBuildingApproval)
                                .setSelection(j)
                            break
                        }
                    }
                }
                // These four values are copied as strings with no conversion; a missing key throws
                // and skips the scroll and the rest of this block.
                activity.findViewById<EditText>(R.id.etNoOfFields).setText(obj.getString("NoOfFields"))
                activity.findViewById<EditText>(R.id.etMainCustomersTurnover).setText(obj.getString("MainCustomersTurnover"))
                activity.findViewById<EditText>(R.id.etLastOrder).setText(obj.getString("LastOrder"))
                activity.findViewById<EditText>(R.id.etFactoryInformation).setText(obj.getString("FactoryInformation"))

            } else {
                // On a non-OK response, one empty building row is added unless the activity is in
                // report mode, so the form is not left with no building rows.
                if (!activity.isReport)
                activity.addBuilding(null)
            }
            // Scroll back to the top once the form has been filled in
            val handler=Handler()
            // The scroll is posted only when every step above completed, since an exception jumps
            // to the catch first. The 100 ms delay moves the scroll out of the current call, after
            // the views set above. Handler() with no argument binds to the calling thread's
            // Looper.
            handler.postDelayed({
                activity.findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(0,0)

            },100)
        } catch (e: Exception) {
            // The error message comes from the errorRetry string resource. The exception is not
            // logged, so the failing key or index is not reported.
            Common.showToast(
                activity.context,
                activity.getString(R.string.errorRetry)
            )

        }
        // This runs in its own try after the main block, so the progress dialog is closed on both
        // success and failure. Any exception from hide or dismiss is only printed and never
        // reaches the caller.
        try {
            // hide is called before dismiss on the same dialog; if either throws, the catch below
            // only prints the stack trace.
            activity.progressBox.dialog.hide()
            activity.progressBox.dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
