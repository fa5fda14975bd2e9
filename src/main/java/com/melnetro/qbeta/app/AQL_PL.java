/*
 * Single-plan variant of the chart lookup. With mainChart true, charType returns an allowed-defect
 * count from an AQL 0.65 table; otherwise it returns a level-2 sample size for the quantity.
 */
package com.melnetro.qbeta.app;

public class AQL_PL {

	public static int charType(int qty, boolean mainChart) {

		int charvalue = 0;

		if (mainChart) {

			charvalue = getDefectAllowedForLevel2Aql0_65(qty);
		}

		else {
			charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

		}

		return charvalue;
	}

	/**
	 * Quantities 1 and 2 return themselves, and 3 to 15 give 3. Zero or negative quantities match
	 * no band and fall to the final else, returning 125.
	 */
	public static int getCumulatiiveSampleSizeForInspectionLevel2(int qtyRec) {
		int valueSize = 0;
		if (qtyRec == 1) {
			valueSize = 1;
		} else if (qtyRec == 2) {
			valueSize = 2;
		} else if (qtyRec > 2 && qtyRec <= 15) {
			valueSize = 3;
		} else if (qtyRec > 15 && qtyRec <= 50) {
			valueSize = 8;
		} else if (qtyRec > 50 && qtyRec <= 90) {
			valueSize = 13;
		} else if (qtyRec > 90 && qtyRec <= 150) {
			valueSize = 20;
		} else if (qtyRec > 150 && qtyRec <= 280) {
			valueSize = 32;
		} else if (qtyRec > 280 && qtyRec <= 500) {
			valueSize = 50;
		} else if (qtyRec > 500 && qtyRec <= 1200) {
			valueSize = 80;
		} else {
			valueSize = 125;
		}

		return valueSize;
	}

	/**
	 * 280 gives 0, 281 to 1200 give 1, and 1201 or more give 2.
	 */
	static int getDefectAllowedForLevel2Aql0_65(int qtyRec) {
		int valueSize = 0;
		if (qtyRec < 281) {
			valueSize = 0;
		} else if (qtyRec >= 281 && qtyRec < 1201) {
			valueSize = 1;
		} else {
			valueSize = 2;
		}
		return valueSize;
	}

}
