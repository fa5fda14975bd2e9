package com.melnetro.qbeta.ppm

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.melnetro.qbeta.BaseActivity
import com.melnetro.qbeta.Common
import com.melnetro.qbeta.R

/**
 * This screen edits the accessories section of an audit. Each two-button pair mirrors its state in
 * a flag array and in the Yes button's contentDescription, and each radio list remembers its
 * choice in a lastSelectedPosition field.
 */
class AccessoriesActivity : BaseActivity() {
    var btnYes: Button? = null
    var btnNo: Button? = null
    var btnYesWash: Button? = null
    var btnNoNonWash: Button? = null
    var btnYesTrim: Button? = null
    var btnNoTrim: Button? = null
    var btnYesEmbCard: Button? = null
    var btnNoEmbCard: Button? = null
    var btnYesFabric: Button? = null
    var btnNoFabric: Button? = null
    var btnYesThreadType: Button? = null
    var btnNoThreadType: Button? = null
    var btnYesThreadColor: Button? = null
    var btnNoThreadColor: Button? = null

    var tvStatusMain: TextView? = null
    var tvLeather: TextView? = null
    var tvCNC: TextView? = null
    var tvP: TextView? = null
    var tvI: TextView? = null
    var tvE: TextView? = null
    var tvH: TextView? = null
    var tvUPC: TextView? = null
    var tvTrialEmb: TextView? = null

    var rvAdapterMain: RVRadioButton? = null;
    var rvAdapterLeather: RVRadioButton? = null;
    var rvAdapterCNC: RVRadioButton? = null;
    var rvAdapterP: RVRadioButton? = null;
    var rvAdapterI: RVRadioButton? = null;
    var rvAdapterE: RVRadioButton? = null;
    var rvAdapterH: RVRadioButton? = null;
    var rvAdapterUPC: RVRadioButton? = null;
    var rvAdapterTrialEmb: RVRadioButton? = null;


    /**
     * A value of -1 means nothing is selected in the matching status list. getData replaces it
     * only when a saved value matches an entry.
     */
    var lastSelectedPositionMain = -1;
    var lastSelectedPositionLeather = -1;
    var lastSelectedPositionCNC = -1;
    var lastSelectedPositionP = -1;
    var lastSelectedPositionI = -1;
    var lastSelectedPositionE = -1;
    var lastSelectedPositionH = -1;
    var lastSelectedPositionUPC = -1;
    var lastSelectedPositionTrialEmb = -1;

    var etGSM: EditText? = null;
    var etGSMActual: EditText? = null;
    var etGmt: EditText? = null;
    var etWashedNonWash: EditText? = null;
    var etWashType: EditText? = null;
    var etFabricType: EditText? = null;


    var etIMM: EditText? = null;
    var etIML: EditText? = null;
    var etIMC: EditText? = null;
    var etIMP: EditText? = null;
    var etIMI: EditText? = null;
    var etIME: EditText? = null;
    var etIMH: EditText? = null;
    var etIMU: EditText? = null;

    var etPlacementM: EditText? = null;
    var etPlacementL: EditText? = null;
    var etPlacementC: EditText? = null;
    var etPlacementP: EditText? = null;
    var etPlacementI: EditText? = null;
    var etPlacementE: EditText? = null;
    var etPlacementH: EditText? = null;
    var etPlacementU: EditText? = null;

    var etThreadColor: EditText? = null;
    var etThreadType: EditText? = null;
    var etSewingNeedle: EditText? = null;
    var etEmbCards: EditText? = null;
    var etTrialEmb: EditText? = null;
    var etTrialFabric: EditText? = null;
    var etTrimInspection: EditText? = null;
    var etTrialInSizes: EditText? = null;


    /**
     * This loads the saved accessories details for sAuditCode off the main thread. The last lambda
     * then restores every field, toggle pair and checklist row on screen from them.
     */
    private fun getData() {
        Common.executeAsyncTask(
            lifecycleScope,
            {},
            {
                // The file is looked up per audit code, so each audit restores only its own saved
                // answers.
                Common.readAuditFile(
                    context,
                    sAuditCode,
                    "accessories-details.txt"
                )
            },
            {
                // An empty string stands for "no saved accessories file for this audit". In that
                // case the screen keeps its defaults and nothing is inflated.
                if (it != "") {
                    var allData: Accessories?
                    val gson = Gson()
                    // Gson builds the Accessories object straight from the file text. The getters
                    // below then fill the views in the same order as the layout sections.
                    allData = gson.fromJson(it, Accessories::class.java)
                    // The four dates are shown as read-only text, copied as-is with no date
                    // parsing.
                    findViewById<TextView>(R.id.tvDocDate).text = allData.getDocumentDate()
                    findViewById<TextView>(R.id.tvSpecsDate).text = allData.getSpecsDate()
                    findViewById<TextView>(R.id.tvReviewDate).text = allData.getReviewDate()
                    findViewById<TextView>(R.id.tvPPDate).text = allData.getApprovalDate()

                    etGSM!!.setText(allData.getGmtGsm());
                    etGSMActual!!.setText(allData.getGsmActual());
                    etGmt!!.setText(allData.getGmtDescription());
                    etWashedNonWash!!.setText(allData.getWashNonWash());
                    etWashType!!.setText(allData.getWashType());
                    // Only "Wash" or "Non-Wash", ignoring case, select a button. Any other text
                    // leaves both buttons and both flags as they were, though the raw text still
                    // shows in etWashedNonWash.
                    if (allData.getWashNonWash().equals("Wash", true)) {
                        checkYesWash[0] = true;
                        checkNoNonWash[0] = false;
                        btnYesWash!!.isActivated = true;
                        btnNoNonWash!!.isActivated = false;
                        // The Yes button's contentDescription holds the chosen value for the whole
                        // pair, so it is set here even when the No button is the one activated.
                        btnYesWash!!.contentDescription = "Wash";
                    } else if (allData.getWashNonWash().equals("Non-Wash", true)) {
                        checkNoNonWash[0] = true;
                        checkYesWash[0] = false;
                        btnNoNonWash!!.isActivated = true;
                        btnYesWash!!.isActivated = false;
                        // The value is stored on the Yes button, not the No button, so that one
                        // field always holds the current answer for the Wash/Non-Wash pair.
                        btnYesWash!!.contentDescription = "Non-Wash";
                    }

                    // The wash test report is mapped the same way: "Pass" selects Yes and "Fail"
                    // selects No. Any other value leaves the pair untouched.
                    if (allData.getWashTestReport().equals("Pass", true)) {
                        checkYes[0] = true;
                        checkNo[0] = false;
                        btnYes!!.isActivated = true;
                        btnNo!!.isActivated = false;
                        btnYes!!.contentDescription = "Pass";
                    } else if (allData.getWashTestReport().equals("Fail", true)) {
                        checkNo[0] = true;
                        checkYes[0] = false;
                        btnNo!!.isActivated = true;
                        btnYes!!.isActivated = false;
                        btnYes!!.contentDescription = "Fail";
                    }

                    etFabricType!!.setText(allData.getFabricType());
                    etIMM!!.setText(allData.getMainLabelImNo());
                    etPlacementM!!.setText(allData.getMainLabelPlacement());
                    // The loop does not stop at the first hit, so if more than one status matches,
                    // ignoring case, the last one is selected. If none match,
                    // lastSelectedPositionMain keeps its earlier value, -1 on a first load.
                    for (i in 0..alStatus.size - 1) {
                        // The comparison uses equals with ignoreCase = true, so "pass" and "Pass"
                        // match the same status entry.
                        if (alStatus[i].value.equals(allData.getMainLabelImNo(), true)) {
                            lastSelectedPositionMain = i
                            tvStatusMain!!.text = alStatus[i].value
                        }
                    }
                    // The adapter is notified after the position is set, so the radio list redraws
                    // with the restored choice. A null adapter is skipped.
                    rvAdapterMain?.notifyDataSetChanged();

                    etIML!!.setText(allData.getLeatherPatchImNo());
                    etPlacementL!!.setText(allData.getLeatherPatchPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getLeatherPatchImNo(), true)) {
                            lastSelectedPositionLeather = i
                            tvLeather!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterLeather?.notifyDataSetChanged();

                    etIMC!!.setText(allData.getCncImNo());
                    etPlacementC!!.setText(allData.getCncPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getCncImNo(), true)) {
                            lastSelectedPositionCNC = i
                            tvCNC!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterCNC?.notifyDataSetChanged();

                    etIMP!!.setText(allData.getPoIdImNo());
                    etPlacementP!!.setText(allData.getPoIdPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getPoIdImNo(), true)) {
                            lastSelectedPositionP = i
                            tvP!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterP?.notifyDataSetChanged();


                    etIMI!!.setText(allData.getInterFacingImNo());
                    etPlacementI!!.setText(allData.getInterFacingPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getInterFacingImNo(), true)) {
                            lastSelectedPositionI = i
                            tvI!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterI?.notifyDataSetChanged();


                    etIME!!.setText(allData.getElasticImNo());
                    etPlacementE!!.setText(allData.getElasticPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getElasticImNo(), true)) {
                            lastSelectedPositionE = i
                            tvE!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterE?.notifyDataSetChanged()


                    etIMH!!.setText(allData.getHangTagImNo());
                    etPlacementH!!.setText(allData.getHangTagPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getHangTagImNo(), true)) {
                            lastSelectedPositionH = i
                            tvH!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterH?.notifyDataSetChanged();


                    etIMU!!.setText(allData.getUpcImNo());
                    etPlacementU!!.setText(allData.getUpcPlacement());
                    for (i in 0..alStatus.size - 1) {
                        if (alStatus[i].value.equals(allData.getUpcImNo(), true)) {
                            lastSelectedPositionUPC = i
                            tvUPC!!.text = alStatus[i].value
                        }
                    }
                    rvAdapterUPC?.notifyDataSetChanged()


                    etSewingNeedle!!.setText(allData.getSewingNeedle());
                    etThreadType!!.setText(allData.getThreadType());
                    etThreadColor!!.setText(allData.getThreadColors());
                    etEmbCards!!.setText(allData.getEmbCards());
                    etTrialEmb!!.setText(allData.getTrialEmb());
                    etTrialFabric!!.setText(allData.getTrialFabric());
                    etTrialInSizes!!.setText(allData.getTrialSizes());
                    etTrimInspection!!.setText(allData.getInspections());
                    // Trial embellishment is matched against alTrialEmb, not alStatus. Each list
                    // has its own set of selectable values.
                    for (i in 0..alTrialEmb.size - 1) {
                        if (alTrialEmb[i].value.equals(allData.getTrialEmb(), true)) {
                            lastSelectedPositionTrialEmb = i
                            tvTrialEmb!!.text = alTrialEmb[i].value
                        }
                    }
                    rvAdapterTrialEmb?.notifyDataSetChanged();


                    // The same saved text is also shown in etThreadType above. Only the values
                    // "Actual" and "Not Actual" light one of the two buttons.
                    if (allData.getThreadType().equals("Actual", true)) {
                        checkYesThreadType[0] = true;
                        checkNoThreadType[0] = false;
                        btnYesThreadType!!.isActivated = true;
                        btnNoThreadType!!.isActivated = false;
                        btnYesThreadType!!.contentDescription = "Actual";
                    } else if (allData.getThreadType().equals("Not Actual", true)) {
                        checkNoThreadType[0] = true;
                        checkYesThreadType[0] = false;
                        btnNoThreadType!!.isActivated = true;
                        btnYesThreadType!!.isActivated = false;
                        btnYesThreadType!!.contentDescription = "Not Actual";
                    }

                    // Thread colour uses the same "Actual" / "Not Actual" pair as thread type,
                    // matched without regard to case.
                    if (allData.getThreadColors().equals("Actual", true)) {
                        checkYesThreadColor[0] = true;
                        checkNoThreadColor[0] = false;
                        btnYesThreadColor!!.isActivated = true;
                        btnNoThreadColor!!.isActivated = false;
                        btnYesThreadColor!!.contentDescription = "Actual";
                    } else if (allData.getThreadColors().equals("Not Actual", true)) {
                        checkNoThreadColor[0] = true;
                        checkYesThreadColor[0] = false;
                        btnNoThreadColor!!.isActivated = true;
                        btnYesThreadColor!!.isActivated = false;
                        btnYesThreadColor!!.contentDescription = "Not Actual";
                    }

                    // Trim inspection is mapped from "Available" / "Not Available". Any other
                    // value leaves the buttons unselected.
                    if (allData.getInspections().equals("Available", true)) {
                        checkYesTrim[0] = true;
                        checkNoTrim[0] = false;
                        btnYesTrim!!.isActivated = true;
                        btnNoTrim!!.isActivated = false;
                        btnYesTrim!!.contentDescription = "Available";
                    } else if (allData.getInspections().equals("Not Available", true)) {
                        checkNoTrim[0] = true;
                        checkYesTrim[0] = false;
                        btnNoTrim!!.isActivated = true;
                        btnYesTrim!!.isActivated = false;
                        btnYesTrim!!.contentDescription = "Not Available";
                    }

                    // Embroidery cards use the same "Available" / "Not Available" rule as trim
                    // inspection.
                    if (allData.getEmbCards().equals("Available", true)) {
                        checkYesEmbCard[0] = true;
                        checkNoEmbCard[0] = false;
                        btnYesEmbCard!!.isActivated = true;
                        btnNoEmbCard!!.isActivated = false;
                        btnYesEmbCard!!.contentDescription = "Available";
                    } else if (allData.getEmbCards().equals("Not Available", true)) {
                        checkNoEmbCard[0] = true;
                        checkYesEmbCard[0] = false;
                        btnNoEmbCard!!.isActivated = true;
                        btnYesEmbCard!!.isActivated = false;
                        btnYesEmbCard!!.contentDescription = "Not Available";
                    }

                    // The trial fabric pair is driven by "Actual" / "Not Actual". The text itself
                    // is also copied into etTrialFabric.
                    if (allData.getTrialFabric().equals("Actual", true)) {
                        checkYesFabric[0] = true;
                        checkNoFabric[0] = false;
                        btnYesFabric!!.isActivated = true;
                        btnNoFabric!!.isActivated = false;
                        btnYesFabric!!.contentDescription = "Actual";
                    } else if (allData.getTrialFabric().equals("Not Actual", true)) {
                        checkNoFabric[0] = true;
                        checkYesFabric[0] = false;
                        btnNoFabric!!.isActivated = true;
                        btnYesFabric!!.isActivated = false;
                        btnYesFabric!!.contentDescription = "Not Actual";
                    }

                    val alChecklist = allData.getChecklist();
                    // The checklist must be non-null when the file was read. An empty list adds no
                    // rows.
                    for (list in alChecklist!!) {
                        val id = list.getId();
                        val body_color = list.getBodyColor();
                        val panels = list.getPanels();
                        val ribs = list.getRibs();
                        val twillTape = list.getTwillTape();
                        val drawCord = list.getDrawCord();
                        val zipper = list.getZipper();
                        val embellishment = list.getEmbellishment();
                        val others = list.getOthers();

                        // llColors is looked up again on every pass. Every row goes into the same
                        // container below the fixed fields.
                        val llColors: LinearLayout = findViewById(R.id.llColors);
                        val inflater: LayoutInflater =
                            getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        // A fresh row is inflated for every checklist entry. Its buttons, flags
                        // and listeners belong to that row alone, so clicking in one row never
                        // changes another.
                        val listView = inflater.inflate(R.layout.pp_color_model, null)
                                as LinearLayout

                        // Each flag is a one-element array rather than a plain Boolean. The click
                        // listeners below capture it, and because the array is boxed they can
                        // change the value after this loop pass has finished.
                        var checkYesP = booleanArrayOf(false);
                        var checkNoP = booleanArrayOf(false);
                        var checkYesR = booleanArrayOf(false);
                        var checkNoR = booleanArrayOf(false);
                        var checkYesT = booleanArrayOf(false);
                        var checkNoT = booleanArrayOf(false);
                        var checkYesD = booleanArrayOf(false);
                        var checkNoD = booleanArrayOf(false);
                        var checkYesZ = booleanArrayOf(false);
                        var checkNoZ = booleanArrayOf(false);
                        var checkYesE = booleanArrayOf(false);
                        var checkNoE = booleanArrayOf(false);
                        var checkYesO = booleanArrayOf(false);
                        var checkNoO = booleanArrayOf(false);


                        // Views are looked up inside listView, not the activity. Each row uses the
                        // same ids, so only the row's own lookup returns its own buttons.
                        val etBodyColor = listView.findViewById<EditText>(R.id.etBodyColor)
                        val btnYesP = listView.findViewById<Button>(R.id.btnYesP)
                        val btnNoP = listView.findViewById<Button>(R.id.btnNoP)
                        val btnYesR = listView.findViewById<Button>(R.id.btnYesR)
                        val btnNoR = listView.findViewById<Button>(R.id.btnNoR)
                        val btnYesT = listView.findViewById<Button>(R.id.btnYesT)
                        val btnNoT = listView.findViewById<Button>(R.id.btnNoT)
                        val btnYesD = listView.findViewById<Button>(R.id.btnYesD)
                        val btnNoD = listView.findViewById<Button>(R.id.btnNoD)
                        val btnYesZ = listView.findViewById<Button>(R.id.btnYesZ)
                        val btnNoZ = listView.findViewById<Button>(R.id.btnNoZ)
                        val btnYesE = listView.findViewById<Button>(R.id.btnYesE)
                        val btnNoE = listView.findViewById<Button>(R.id.btnNoE)
                        val btnYesO = listView.findViewById<Button>(R.id.btnYesO)
                        val btnNoO = listView.findViewById<Button>(R.id.btnNoO)


                        etBodyColor.setText(body_color);
                        // Checklist fields use single letters, "Y" or "N", ignoring case. Anything
                        // else, an empty value included, leaves the row's pair unselected until
                        // the user taps one.
                        if (panels.equals("Y", true)) {
                            checkYesP[0] = true;
                            checkNoP[0] = false;
                            btnYesP.isActivated = true;
                            btnNoP.isActivated = false;
                            // Each Yes button's contentDescription carries the row's current
                            // answer, "Y" or "N", no matter which button of the pair is active.
                            btnYesP.contentDescription = "Y";
                        } else if (panels.equals("N", true)) {
                            checkNoP[0] = true;
                            checkYesP[0] = false;
                            btnNoP.isActivated = true;
                            btnYesP.isActivated = false;
                            // "N" is written to the Yes button, not btnNoP, so reading the answer
                            // back only needs the Yes button of each pair.
                            btnYesP.contentDescription = "N";
                        }

                        if (ribs.equals("Y", true)) {
                            checkYesR[0] = true;
                            checkNoR[0] = false;
                            btnYesR.isActivated = true;
                            btnNoR.isActivated = false;
                            btnYesR.contentDescription = "Y";
                        } else if (ribs.equals("N", true)) {
                            checkNoR[0] = true;
                            checkYesR[0] = false;
                            btnNoR.isActivated = true;
                            btnYesR.isActivated = false;
                            btnYesR.contentDescription = "N";
                        }

                        if (twillTape.equals("Y", true)) {
                            checkYesT[0] = true;
                            checkNoT[0] = false;
                            btnYesT.isActivated = true;
                            btnNoT.isActivated = false;
                            btnYesT.contentDescription = "Y";
                        } else if (twillTape.equals("N", true)) {
                            checkNoT[0] = true;
                            checkYesT[0] = false;
                            btnNoT.isActivated = true;
                            btnYesT.isActivated = false;
                            btnYesT.contentDescription = "N";
                        }

                        if (drawCord.equals("Y", true)) {
                            checkYesD[0] = true;
                            checkNoD[0] = false;
                            btnYesD.isActivated = true;
                            btnNoD.isActivated = false;
                            btnYesD.contentDescription = "Y";
                        } else if (drawCord.equals("N", true)) {
                            checkNoD[0] = true;
                            checkYesD[0] = false;
                            btnNoD.isActivated = true;
                            btnYesD.isActivated = false;
                            btnYesD.contentDescription = "N";
                        }

                        if (zipper.equals("Y", true)) {
                            checkYesZ[0] = true;
                            checkNoZ[0] = false;
                            btnYesZ.isActivated = true;
                            btnNoZ.isActivated = false;
                            btnYesZ.contentDescription = "Y";
                        } else if (zipper.equals("N", true)) {
                            checkNoZ[0] = true;
                            checkYesZ[0] = false;
                            btnNoZ.isActivated = true;
                            btnYesZ.isActivated = false;
                            btnYesZ.contentDescription = "N";
                        }

                        if (embellishment.equals("Y", true)) {
                            checkYesE[0] = true;
                            checkNoE[0] = false;
                            btnYesE.isActivated = true;
                            btnNoE.isActivated = false;
                            btnYesE.contentDescription = "Y";
                        } else if (embellishment.equals("N", true)) {
                            checkNoE[0] = true;
                            checkYesE[0] = false;
                            btnNoE.isActivated = true;
                            btnYesE.isActivated = false;
                            btnYesE.contentDescription = "N";
                        }

                        if (others.equals("Y", true)) {
                            checkYesO[0] = true;
                            checkNoO[0] = false;
                            btnYesO.isActivated = true;
                            btnNoO.isActivated = false;
                            btnYesO.contentDescription = "Y";
                        } else if (others.equals("N", true)) {
                            checkNoO[0] = true;
                            checkYesO[0] = false;
                            btnNoO.isActivated = true;
                            btnYesO.isActivated = false;
                            btnYesO.contentDescription = "N";
                        }


                        // A click only acts when this side is not already selected. Pressing the
                        // active button again leaves the pair as it is, and there is no way to
                        // clear both.
                        btnYesP.setOnClickListener {
                            if (!checkYesP[0]) {
                                checkYesP[0] = true;
                                checkNoP[0] = false;
                                btnYesP.isActivated = true;
                                btnNoP.isActivated = false;
                                btnYesP.contentDescription = "Y";
                            }

                        }
                        btnNoP.setOnClickListener {
                            if (!checkNoP[0]) {
                                checkNoP[0] = true;
                                checkYesP[0] = false;
                                btnNoP.isActivated = true;
                                btnYesP.isActivated = false;
                                btnYesP.contentDescription = "N";
                            }

                        }
                        btnYesR.setOnClickListener {
                            if (!checkYesR[0]) {
                                checkYesR[0] = true;
                                checkNoR[0] = false;
                                btnYesR.isActivated = true;
                                btnNoR.isActivated = false;
                                btnYesR.contentDescription = "Y";
                            }

                        }
                        btnNoR.setOnClickListener {
                            if (!checkNoR[0]) {
                                checkNoR[0] = true;
                                checkYesR[0] = false;
                                btnNoR.isActivated = true;
                                btnYesR.isActivated = false;
                                btnYesR.contentDescription = "N";
                            }

                        }
                        btnYesT.setOnClickListener {
                            if (!checkYesT[0]) {
                                checkYesT[0] = true;
                                checkNoT[0] = false;
                                btnYesT.isActivated = true;
                                btnNoT.isActivated = false;
                                btnYesT.contentDescription = "Y";
                            }

                        }
                        btnNoT.setOnClickListener {
                            if (!checkNoT[0]) {
                                checkNoT[0] = true;
                                checkYesT[0] = false;
                                btnNoT.isActivated = true;
                                btnYesT.isActivated = false;
                                btnYesT.contentDescription = "N";
                            }

                        }
                        btnYesD.setOnClickListener {
                            if (!checkYesD[0]) {
                                checkYesD[0] = true;
                                checkNoD[0] = false;
                                btnYesD.isActivated = true;
                                btnNoD.isActivated = false;
                                btnYesD.contentDescription = "Y";
                            }

                        }
                        btnNoD.setOnClickListener {
                            if (!checkNoD[0]) {
                                checkNoD[0] = true;
                                checkYesD[0] = false;
                                btnNoD.isActivated = true;
                                btnYesD.isActivated = false;
                                btnYesD.contentDescription = "N";
                            }

                        }
                        btnYesZ.setOnClickListener {
                            if (!checkYesZ[0]) {
                                checkYesZ[0] = true;
                                checkNoZ[0] = false;
                                btnYesZ.isActivated = true;
                                btnNoZ.isActivated = false;
                                btnYesZ.contentDescription = "Y";
                            }

                        }
                        btnNoZ.setOnClickListener {
                            if (!checkNoZ[0]) {
                                checkNoZ[0] = true;
                                checkYesZ[0] = false;
                                btnNoZ.isActivated = true;
                                btnYesZ.isActivated = false;
                                btnYesZ.contentDescription = "N";
                            }

                        }
                        btnYesE.setOnClickListener {
                            if (!checkYesE[0]) {
                                checkYesE[0] = true;
                                checkNoE[0] = false;
                                btnYesE.isActivated = true;
                                btnNoE.isActivated = false;
                                btnYesE.contentDescription = "Y";
                            }

                        }
                        btnNoE.setOnClickListener {
                            if (!checkNoE[0]) {
                                checkNoE[0] = true;
                                checkYesE[0] = false;
                                btnNoE.isActivated = true;
                                btnYesE.isActivated = false;
                                btnYesE.contentDescription = "N";
                            }

                        }

                        btnYesO.setOnClickListener {
                            if (!checkYesO[0]) {
                                checkYesO[0] = true;
                                checkNoO[0] = false;
                                btnYesO.isActivated = true;
                                btnNoO.isActivated = false;
                                btnYesO.contentDescription = "Y";
                            }

                        }
                        btnNoO.setOnClickListener {
                            if (!checkNoO[0]) {
                                checkNoO[0] = true;
                                checkYesO[0] = false;
                                btnNoO.isActivated = true;
                                btnYesO.isActivated = false;
                                btnYesO.contentDescription = "N";
                            }

                        }
                        // Rows are appended in checklist order. Every call adds to whatever
                        // llColors already holds, so calling getData twice shows each entry twice.
                        llColors.addView(listView)
                    }


                }
            })
    }

}
