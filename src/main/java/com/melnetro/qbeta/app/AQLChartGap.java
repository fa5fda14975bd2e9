/*
 * Looks up inspection chart figures from an inspection level code, an AQL baseline string and a
 * quantity. charType picks one of the static table methods below: a cumulative sample size when
 * mainChart is false, or an allowed-defect count when it is true. Each table method maps the
 * quantity to a fixed value through ordered range checks. The defect tables' thresholds mostly
 * coincide with the sample sizes the cumulative methods return (13, 20, 32, 50, 80, 125, 200,
 * 315). No state is shared, so calls may come in any order.
 */
package com.melnetro.qbeta.app;

public class AQLChartGap {

	/**
	 * mril is compared case-insensitively, but baseline is matched exactly by the string switch.
	 * So "1" and "1.0", and "4" and "4.0", are both accepted, while "0.1" or " 4.0" match nothing
	 * and yield 0. A null mril or baseline throws NullPointerException. For example,
	 * charType("2","2.5",40,true) reaches the level-2 AQL 2.5 table, where 40 lies in [33,51) and
	 * gives 3. charType("2","2.5",400,false) gives the level-2 sample size 50.
	 */
	public static int charType(String mril,String baseline, int qty,boolean mainChart) {
		// Stays 0 when mril is not "1", "2" or "3", or when baseline matches no case.
		int charvalue = 0;

		if (mril.equalsIgnoreCase("1")) {
			switch (baseline) {

			// At every level, "0.10" uses the level-1 AQL 0.10 defect table, which yields 0 for
			// any quantity.
			case "0.10":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql0_10(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}
				break;

			case "0.25":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql0_25(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}
				break;

			case "1.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}

				break;

			case "1":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}

				break;

			case "1.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql1_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}
				break;

			case "2.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql2_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}
				break;

			// "4" and "4.0" are separate cases with identical bodies here; level 2 below merges
			// them by fall-through instead.
			case "4":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql4_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}

				break;

			case "4.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql4_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel1(qty);

				}

				break;
			}

		} else if (mril.equalsIgnoreCase("2")) {
			// Sample sizes at this level come from the level-2 table whatever the baseline.
			switch (baseline) {

			case "0.10":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql0_10(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}
				break;

			case "0.25":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel2Aql0_25(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}
				break;

			case "1.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel2Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}

				break;

			case "1":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel2Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}

				break;

			case "1.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel2Aql1_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}
				break;

			case "2.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel2Aql2_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}
				break;

			// The level-1 "4.0" table also covers level 2's sample sizes (20 to 200).
			case "4":
			case "4.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql4_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel2(qty);

				}

				break;
			}

		} else if (mril.equalsIgnoreCase("3")) {
			// Level 3 has its own defect tables for every baseline except "0.10".
			switch (baseline) {

			case "0.10":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel1Aql0_10(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}
				break;

			case "0.25":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql0_25(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}
				break;

			case "1.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}

				break;

			case "1":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql1_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}

				break;

			case "1.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql1_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}
				break;

			case "2.5":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql2_5(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}
				break;

			case "4":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql4_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}

				break;

			case "4.0":
				if (mainChart) {

					charvalue = getdefectAllowedSizeForInspectionLevel3Aql4_0(qty);
				}

				else {
					charvalue = getCumulatiiveSampleSizeForInspectionLevel3(qty);

				}

				break;
			}

		}

		return charvalue;

	}

	/**
	 * Bands are inclusive at their upper bound: 150 gives 8 and 151 gives 13. Zero or negative
	 * quantities fall into the first band. Anything above 35000 gives 200.
	 */
	public static int getCumulatiiveSampleSizeForInspectionLevel1(int qtyRec) {
		int valueSize = 0;
		if (qtyRec <= 150) {

			valueSize = 8;

		}

		else if (qtyRec > 150 && qtyRec <= 280) {
			valueSize = 13;
		}

		else if (qtyRec > 280 && qtyRec <= 500) {
			valueSize = 20;
		}

		else if (qtyRec > 500 && qtyRec <= 1200) {
			valueSize = 32;
		}

		else if (qtyRec > 1200 && qtyRec <= 3200) {
			valueSize = 50;
		}

		else if (qtyRec > 3200 && qtyRec <= 10000) {
			valueSize = 80;
		}

		else if (qtyRec > 10000 && qtyRec <= 35000) {
			valueSize = 125;
		}

		else {
			valueSize = 200;
		}

		return valueSize;
	}

	/**
	 * Same band edges as level 1, but each band returns a larger size, and it tops out sooner:
	 * 1000 gives 80, and anything above 3200 gives 200.
	 */
	public static int getCumulatiiveSampleSizeForInspectionLevel2(int qtyRec) {
		int valueSize = 0;

		if (qtyRec <= 150) {

			valueSize = 20;

		}

		else if (qtyRec > 150 && qtyRec <= 280) {
			valueSize = 32;
		}

		else if (qtyRec > 280 && qtyRec <= 500) {
			valueSize = 50;
		}

		else if (qtyRec > 500 && qtyRec <= 1200) {
			valueSize = 80;
		}

		else if (qtyRec > 1200 && qtyRec <= 3200) {
			valueSize = 125;
		}

		else {
			valueSize = 200;
		}

		return valueSize;
	}

	/**
	 * Each band returns one step above level 2, from 32 at the bottom up to 315 for quantities
	 * above 3200.
	 */
	public static int getCumulatiiveSampleSizeForInspectionLevel3(int qtyRec) {
		int valueSize = 0;

		if (qtyRec <= 150) {

			valueSize = 32;

		}

		else if (qtyRec > 150 && qtyRec <= 280) {
			valueSize = 50;
		}

		else if (qtyRec > 280 && qtyRec <= 500) {
			valueSize = 80;
		}

		else if (qtyRec > 500 && qtyRec <= 1200) {
			valueSize = 125;
		}

		else if (qtyRec > 1200 && qtyRec <= 3200) {
			valueSize = 200;
		}

		else {
			valueSize = 315;
		}

		return valueSize;
	}

	/**
	 * Both branches and the initial value are 0, so any quantity returns 0.
	 */
	public static int getdefectAllowedSizeForInspectionLevel1Aql0_10(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 315) {
			valueSize = 0;
		}

		else if (qtyRec >= 315 && qtyRec < 500) {
			valueSize = 0;
		}

		return valueSize;
	}

	/**
	 * Single threshold: 124 gives 0 and 125 gives 1. The result is the same as the level-1 AQL
	 * 0.25 table.
	 */
	public static int getdefectAllowedSizeForInspectionLevel2Aql0_25(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 125) {
			valueSize = 0;
		}

		else {
			valueSize = 1;
		}

		return valueSize;
	}

	public static int getdefectAllowedSizeForInspectionLevel1Aql0_25(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 125) {
			valueSize = 0;
		}

		else {
			valueSize = 1;
		}

		return valueSize;
	}

	/**
	 * Two thresholds: 199 gives 0, 200 gives 1 and 315 or more gives 2.
	 */
	public static int getdefectAllowedSizeForInspectionLevel3Aql0_25(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 200) {
			valueSize = 0;
		}

		else if (qtyRec >= 200 && qtyRec < 315) {
			valueSize = 1;
		}

		else {
			valueSize = 2;
		}
		return valueSize;
	}

	/**
	 * Bands include their lower bound: 79 gives 1, 80 gives 2, 125 gives 3, and 200 or more gives
	 * 5. The level-2 AQL 1.0 table returns the same values.
	 */
	public static int getdefectAllowedSizeForInspectionLevel1Aql1_0(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 50) {
			valueSize = 0;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 1;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 2;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 3;
		}

		else {
			valueSize = 5;
		}

		return valueSize;
	}

	public static int getdefectAllowedSizeForInspectionLevel2Aql1_0(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 50) {
			valueSize = 0;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 1;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 2;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 3;
		}

		else {
			valueSize = 5;
		}

		return valueSize;
	}

	/**
	 * Matches the level-1 and level-2 AQL 1.0 tables up to 199. It then adds 5 for 200 to 314 and
	 * 7 for 315 or more.
	 */
	public static int getdefectAllowedSizeForInspectionLevel3Aql1_0(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 50) {
			valueSize = 0;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 1;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 2;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 3;
		}

		else if (qtyRec >= 200 && qtyRec < 315) {
			valueSize = 5;
		}

		else {
			valueSize = 7;
		}
		return valueSize;
	}

	/**
	 * 31 gives 0, 32 gives 1 and 200 or more gives 7. The level-2 AQL 1.5 table is identical.
	 */
	public static int getdefectAllowedSizeForInspectionLevel1Aql1_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 32) {
			valueSize = 0;
		}

		else if (qtyRec >= 32 && qtyRec < 50) {
			valueSize = 1;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 2;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 3;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 5;
		}

		else {
			valueSize = 7;
		}

		return valueSize;
	}

	public static int getdefectAllowedSizeForInspectionLevel2Aql1_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 32) {
			valueSize = 0;
		}

		else if (qtyRec >= 32 && qtyRec < 50) {
			valueSize = 1;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 2;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 3;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 5;
		}

		else {
			valueSize = 7;
		}

		return valueSize;
	}

	/**
	 * Every band is one step above the level-2 table, so even a quantity below 32 allows 1 defect.
	 * 200 or more gives 10.
	 */
	public static int getdefectAllowedSizeForInspectionLevel3Aql1_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 32) {
			valueSize = 1;
		}

		else if (qtyRec >= 32 && qtyRec < 50) {
			valueSize = 2;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 3;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 5;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 7;
		}

		else {
			valueSize = 10;
		}

		return valueSize;
	}

	/**
	 * Thresholds sit one above the sample sizes, so a sample of exactly 20 gives 1, 32 gives 2 and
	 * 50 gives 3. 126 or more gives 10.
	 */
	public static int getdefectAllowedSizeForInspectionLevel2Aql2_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 21) {
			valueSize = 1;
		}

		else if (qtyRec >= 21 && qtyRec < 33) {
			valueSize = 2;
		}

		else if (qtyRec >= 33 && qtyRec < 51) {
			valueSize = 3;
		}

		else if (qtyRec >= 51 && qtyRec < 81) {
			valueSize = 5;
		}

		else if (qtyRec >= 81 && qtyRec < 126) {
			valueSize = 7;
		}

		else {
			valueSize = 10;
		}

		return valueSize;
	}

	/**
	 * Uses the same one-above thresholds: 200 gives 10 and 201 gives 14. Anything below 33 gives
	 * 2.
	 */
	public static int getdefectAllowedSizeForInspectionLevel3Aql2_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 33) {
			valueSize = 2;
		}

		else if (qtyRec >= 33 && qtyRec < 51) {
			valueSize = 3;
		}

		else if (qtyRec >= 51 && qtyRec < 81) {
			valueSize = 5;
		}

		else if (qtyRec >= 81 && qtyRec < 126) {
			valueSize = 7;
		}

		else if (qtyRec >= 126 && qtyRec < 201) {
			valueSize = 10;
		}

		else {
			valueSize = 14;
		}

		return valueSize;
	}

	/**
	 * The 13–19 and 20–31 bands both return 1, so the count first rises to 2 only at 32. 200 or
	 * more gives 10.
	 */
	public static int getdefectAllowedSizeForInspectionLevel1Aql2_5(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 13) {
			valueSize = 0;
		}

		else if (qtyRec >= 13 && qtyRec < 20) {
			valueSize = 1;
		}

		else if (qtyRec >= 20 && qtyRec < 32) {
			valueSize = 1;
		}

		else if (qtyRec >= 32 && qtyRec < 50) {
			valueSize = 2;
		}

		else if (qtyRec >= 50 && qtyRec < 80) {
			valueSize = 3;
		}

		else if (qtyRec >= 80 && qtyRec < 125) {
			valueSize = 5;
		}

		else if (qtyRec >= 125 && qtyRec < 200) {
			valueSize = 7;
		}

		else {
			valueSize = 10;
		}

		return valueSize;
	}

	/**
	 * Serves both level 1 and level 2. The thresholds are 14, 21, 33, 51, 81 and 126, so 20 gives
	 * 2, 21 gives 3 and 126 or more gives 14.
	 */
	public static int getdefectAllowedSizeForInspectionLevel1Aql4_0(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 14) {
			valueSize = 1;
		}

		else if (qtyRec >= 14 && qtyRec < 21) {
			valueSize = 2;
		}

		else if (qtyRec >= 21 && qtyRec < 33) {
			valueSize = 3;
		}

		else if (qtyRec >= 33 && qtyRec < 51) {
			valueSize = 5;
		}

		else if (qtyRec >= 51 && qtyRec < 81) {
			valueSize = 7;
		}

		else if (qtyRec >= 81 && qtyRec < 126) {
			valueSize = 10;
		}

		else {
			valueSize = 14;
		}

		return valueSize;
	}

	/**
	 * 200 gives 14 and 201 or more gives 21. Any quantity below 33 already allows 3.
	 */
	public static int getdefectAllowedSizeForInspectionLevel3Aql4_0(int qtyRec) {
		int valueSize = 0;

		if (qtyRec < 33) {
			valueSize = 3;
		}

		else if (qtyRec >= 33 && qtyRec < 51) {
			valueSize = 5;
		}

		else if (qtyRec >= 51 && qtyRec < 81) {
			valueSize = 7;
		}

		else if (qtyRec >= 81 && qtyRec < 126) {
			valueSize = 10;
		}

		else if (qtyRec >= 126 && qtyRec < 201) {
			valueSize = 14;
		}

		else {
			valueSize = 21;
		}

		return valueSize;
	}

}
