/*
 * Looks up acceptance-sampling figures for a lot from hard-coded range tables. charType takes an
 * inspection level ("1", "2" or "3"), an AQL label and a lot size. It returns either the number of
 * units to sample or, when isReject is true, a count from a table chosen by both level and AQL.
 * Every method is static and the class holds no state, so calls may be made in any order. Each
 * package-private table method passes an int down an ordered chain of range tests to a fixed int.
 * Inputs that match no level or AQL label give 0 rather than an error.
 */
package com.melnetro.qbeta.app;

/**
 * Declares no fields or constructors; every method is static, so callers use the class without
 * creating an instance.
 */
public class AQLChart {

    /**
     * Dispatches in three steps: first on inspectionLevel, then on the exact AQL label, then on
     * isReject. When isReject is true it calls the count table for that level and AQL; when it is
     * false it calls the level's sample-size table, which ignores the AQL. Example: level "2", AQL
     * "1.0", lot 1000 with isReject false gives 80. With isReject true the same inputs reach
     * getdefectAllowedSizeForInspectionLevel2Aql7, whose 800..1249 band gives 14.
     */
    public static int charType(String inspectionLevel, String aqlType, int lotSize, boolean isReject) {
        // Stays 0 when the level is not "1", "2" or "3" or the label matches no case, so a 0
        // result can come from an unknown input as well as from a table that yields 0.
        int sampleSize = 0;
        // equalsIgnoreCase changes nothing for digit strings, but a null level throws
        // NullPointerException here. Text such as "I", "II" or " 1" matches none of the three
        // branches and leaves 0.
        if (inspectionLevel.equalsIgnoreCase("1")){
            // A String switch compares with equals, so the label must be spelled exactly: "0.4",
            // "0.1" or "0.650" match nothing and leave 0, and a null aqlType throws
            // NullPointerException. Thirteen labels lead to eleven distinct count tables per
            // level, from 0.065 up to 6.5.
            switch (aqlType) {
                case "0.065":
                    // On true, the lotSize argument itself is what the count table compares
                    // against its bounds; on false, the same lotSize goes to the sample-size
                    // table.
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql1(lotSize);
                    }else {
                        // The non-reject branch is the same for every AQL at a level, because the
                        // sample-size tables depend only on lot size and level.
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "0.10":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql2(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                // Example with lot 400: isReject true gives 1, because 400 lies in the 315..499
                // band of the level 1 AQL 0.15 table. With isReject false it gives 20, because 400
                // lies in the 281..500 band of the level 1 sample-size table.
                case "0.15":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql3(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "0.25":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql4(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "0.40":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql5(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "0.65":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql6(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                // "1" and "1.0" both route to the Aql7 table, so either spelling of that AQL gives
                // the same result. In the same way, "4" and "4.0" below share Aql10.
                case "1":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "1.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "1.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql8(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "2.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql9(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "4":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                case "4.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
                // 6.5 is the highest label handled; a larger label such as "10" matches no case
                // and returns 0.
                case "6.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel1Aql11(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel1(lotSize);
                    }
                    break;
            }
        }else if (inspectionLevel.equalsIgnoreCase("2")){
            switch (aqlType) {
                case "0.065":
                    // Example with lot 1000: isReject true gives 1 from the 800..1249 band, and
                    // isReject false gives 80 from the level 2 sample-size table.
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql1(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "0.10":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql2(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "0.15":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql3(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "0.25":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql4(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "0.40":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql5(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "0.65":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql6(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                // As at level 1, "1" and "1.0" both land on the Aql7 table, and "4" and "4.0"
                // below both land on Aql10.
                case "1":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "1.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "1.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql8(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "2.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql9(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "4":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "4.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
                case "6.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel2Aql11(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel2(lotSize);
                    }
                    break;
            }
        }else if (inspectionLevel.equalsIgnoreCase("3")){
            switch (aqlType) {
                case "0.065":
                    if (isReject){
                        // Example with lot 1000: isReject true gives 1 from the 800..1249 band,
                        // and isReject false gives 125 from the level 3 sample-size table.
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql1(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "0.10":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql2(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "0.15":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql3(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "0.25":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql4(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "0.40":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql5(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "0.65":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql6(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "1":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "1.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql7(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "1.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql8(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "2.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql9(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "4":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                case "4.0":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql10(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
                // The last level 3 label; the switch has no default, so an unmatched label falls
                // out with sampleSize still 0.
                case "6.5":
                    if (isReject){
                        sampleSize = getdefectAllowedSizeForInspectionLevel3Aql11(lotSize);
                    }else {
                        sampleSize = getCumulatiiveSampleSizeForInspectionLevel3(lotSize);
                    }
                    break;
            }
        }
        // Returns whichever table value the matching branch assigned, or the initial 0 when no
        // branch matched.
        return sampleSize;
    }

    /**
     * Maps a lot size to a sample count using ranges whose upper bound is inclusive. The first
     * test covers n up to 15, and each later branch takes (previous bound, next bound]. Example:
     * n=25 still gets 3, n=26 gets 5, and n=1000 falls in 501..1200 and gets 32.
     */
    static int getCumulatiiveSampleSizeForInspectionLevel1(int n) {
        int sampleSize = 0;
        // Zero and negative lot sizes also land here, so this method never returns less than 2.
        if (n <= 15) {
            sampleSize = 2;
        } else if (n > 15 && n <= 25) {
            sampleSize = 3;
        } else if (n > 25 && n <= 90) {
            sampleSize = 5;
        } else if (n > 90 && n <= 150) {
            sampleSize = 8;
        } else if (n > 150 && n <= 280) {
            sampleSize = 13;
        } else if (n > 280 && n <= 500) {
            sampleSize = 20;
        } else if (n > 500 && n <= 1200) {
            sampleSize = 32;
        } else if (n > 1200 && n <= 3200) {
            sampleSize = 50;
        } else if (n > 3200 && n <= 10000) {
            sampleSize = 80;
        } else if (n > 10000 && n <= 35000) {
            sampleSize = 125;
        } else if (n > 35000 && n <= 150000) {
            sampleSize = 200;
        } else if (n > 150000 && n <= 500000) {
            sampleSize = 315;
        } else {
            // Any lot above 500000, up to Integer.MAX_VALUE, gets 500; there is no larger band.
            sampleSize = 500;
        }
        return sampleSize;
    }

    /**
     * Uses the same inclusive-upper-bound banding as level 1 but starts splitting at 8 and gives a
     * larger sample for most lot sizes: n=1000 gives 80 here against 32 at level 1. The results
     * step through 2, 3, 5, 8, 13, 20, 32, 50, 80, 125, 200, 315, 500, 800, 1250.
     */
    static int getCumulatiiveSampleSizeForInspectionLevel2(int n) {
        int sampleSize = 0;
        // Lots up to 8, including 0 and negative values, take the minimum of 2.
        if (n <= 8) {
            sampleSize = 2;
        } else if (n > 8 && n <= 15) {
            sampleSize = 3;
        } else if (n > 15 && n <= 25) {
            sampleSize = 5;
        } else if (n > 25 && n <= 50) {
            sampleSize = 8;
        } else if (n > 50 && n <= 90) {
            sampleSize = 13;
        } else if (n > 90 && n <= 150) {
            sampleSize = 20;
        } else if (n > 150 && n <= 280) {
            sampleSize = 32;
        } else if (n > 280 && n <= 500) {
            sampleSize = 50;
        } else if (n > 500 && n <= 1200) {
            sampleSize = 80;
        } else if (n > 1200 && n <= 3200) {
            sampleSize = 125;
        } else if (n > 3200 && n <= 10000) {
            sampleSize = 200;
        } else if (n > 10000 && n <= 35000) {
            sampleSize = 315;
        } else if (n > 35000 && n <= 150000) {
            sampleSize = 500;
        } else if (n > 150000 && n <= 500000) {
            sampleSize = 800;
        } else {
            // Lots over 500000 take 1250, the top of this series.
            sampleSize = 1250;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
    ** This is Cummulative SampleSize for Inspection Level-III
*************************************************************************************************************************************** */
    static int getCumulatiiveSampleSizeForInspectionLevel3(int n) {
        // Uses exactly the level 2 lot-size bounds but moves every result one step up the same
        // series. So n<=8 gives 3 instead of 2, and n=1000 gives 125 instead of 80.
        int sampleSize = 0;
        if (n <= 8) {
            sampleSize = 3;
        } else if (n > 8 && n <= 15) {
            sampleSize = 5;
        } else if (n > 15 && n <= 25) {
            sampleSize = 8;
        } else if (n > 25 && n <= 50) {
            sampleSize = 13;
        } else if (n > 50 && n <= 90) {
            sampleSize = 20;
        } else if (n > 90 && n <= 150) {
            sampleSize = 32;
        } else if (n > 150 && n <= 280) {
            sampleSize = 50;
        } else if (n > 280 && n <= 500) {
            sampleSize = 80;
        } else if (n > 500 && n <= 1200) {
            sampleSize = 125;
        } else if (n > 1200 && n <= 3200) {
            sampleSize = 200;
        } else if (n > 3200 && n <= 10000) {
            sampleSize = 315;
        } else if (n > 10000 && n <= 35000) {
            sampleSize = 500;
        } else if (n > 35000 && n <= 150000) {
            sampleSize = 800;
        } else if (n > 150000 && n <= 500000) {
            sampleSize = 1250;
        } else {
            // Lots over 500000 take 2000, the largest value any method in this class returns.
            sampleSize = 2000;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
    ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.065
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql1(int n) {
        int sampleSize = 0;
        if (n < 500) {
            sampleSize = 0;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
    ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.10
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql2(int n) {
        // Two bands split at 500: lots below 500 give 0, and lots of 500 or more give 1. Unlike
        // the sample-size tables, these count tables use bands that include their lower bound and
        // exclude their upper one, so 499 gives 0 and 500 gives 1. Zero and negative lots take the
        // first branch in every count table.
        int sampleSize = 0;
        if (n < 500) {
            sampleSize = 0;
        } else {
            sampleSize = 1;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
     ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.15
     *************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql3(int n) {
        int sampleSize = 0;
        // Three bands: below 315 gives 0, 315..499 gives 1, and 500 upward gives 2. For example,
        // n=400 fails n < 315, passes the second test and returns 1.
        if (n < 315) {
            sampleSize = 0;
        } else if(n >= 315 && n < 500){
            sampleSize = 1;
        }else {
            sampleSize = 2;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
    ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.25
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql4(int n) {
        int sampleSize = 0;
        // Bounds at 200, 315 and 500 each raise the count by one, so n=250 gives 1 and n=600 gives
        // 3.
        if (n < 200) {
            sampleSize = 0;
        } else if(n >= 200 && n < 315){
            sampleSize = 1;
        }else if(n >= 315 && n < 500){
            sampleSize = 2;
        }else {
            sampleSize = 3;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.40
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql5(int n) {
        int sampleSize = 0;
        // The first non-zero band begins at 125. Crossing 500 raises the count from 3 to 5,
        // following the series 0, 1, 2, 3, 5 rather than adding one. For example, n=150 returns 1.
        if (n < 125) {
            sampleSize = 0;
        } else if(n >= 125 && n < 200){
            sampleSize = 1;
        }else if(n >= 200 && n < 315){
            sampleSize = 2;
        }else if(n >= 315 && n < 500){
            sampleSize = 3;
        }else {
            sampleSize = 5;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 0.65
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql6(int n) {
        int sampleSize = 0;
        // Bounds at 80, 125, 200, 315 and 500 each advance one step along 0, 1, 2, 3, 5, 7. So
        // n=100 returns 1 and n=320 returns 5.
        if (n < 80) {
            sampleSize = 0;
        } else if(n >= 80 && n < 125){
            sampleSize = 1;
        }else if(n >= 125 && n < 200){
            sampleSize = 2;
        }else if(n >= 200 && n < 315){
            sampleSize = 3;
        }else if(n >= 315 && n < 500){
            sampleSize = 5;
        }else {
            sampleSize = 7;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 1.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql7(int n) {
        int sampleSize = 0;
        // Seven bands starting at 50. Traced: n=60 fails n < 50, passes the 50..79 test and
        // returns 1. n=1000 passes none of the bounded tests and returns 10 from the final else.
        if (n < 50) {
            sampleSize = 0;
        } else if(n >= 50 && n < 80){
            sampleSize = 1;
        }else if(n >= 80 && n < 125){
            sampleSize = 2;
        }else if(n >= 125 && n < 200){
            sampleSize = 3;
        }else if(n >= 200 && n < 315){
            sampleSize = 5;
        }else  if(n >= 315 && n < 500){
            sampleSize = 7;
        }else {
            sampleSize = 10;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 1.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql8(int n) {
        int sampleSize = 0;
        // The lowest bound drops to 32, and the top band, 500 upward, gives 14. n=45 returns 1 and
        // n=130 returns 5.
        if (n < 32) {
            sampleSize = 0;
        } else if(n >= 32 && n < 50){
            sampleSize = 1;
        }else if(n >= 50 && n < 80){
            sampleSize = 2;
        }else if(n >= 80 && n < 125){
            sampleSize = 3;
        }else if(n >= 125 && n < 200){
            sampleSize = 5;
        }else if(n >= 200 && n < 315){
            sampleSize = 7;
        }else if(n >= 315 && n < 500){
            sampleSize = 10;
        }else {
            sampleSize = 14;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 2.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql9(int n) {
        int sampleSize = 0;
        // Bounds begin at 20. n=100 lands in 80..124 and returns 5, and lots of 500 or more return
        // 21.
        if (n < 20) {
            sampleSize = 0;
        } else if(n >= 20 && n < 32){
            sampleSize = 1;
        }else if(n >= 32 && n < 50){
            sampleSize = 2;
        }else if(n >= 50 && n < 80){
            sampleSize = 3;
        }else if(n >= 80 && n < 125){
            sampleSize = 5;
        }else if(n >= 125 && n < 200){
            sampleSize = 7;
        }else if(n >= 200 && n < 315){
            sampleSize = 10;
        }else if(n >= 315 && n < 500){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of 4.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql10(int n) {
        int sampleSize = 0;
        // Starts at 13, but the 21 band begins at 315 instead of 500 as in the lower-AQL tables,
        // so n=400 returns 21 here. n=15 returns 1.
        if (n < 13) {
            sampleSize = 0;
        } else if(n >= 13 && n < 20){
            sampleSize = 1;
        }else if(n >= 20 && n < 32){
            sampleSize = 2;
        }else if(n >= 32 && n < 50){
            sampleSize = 3;
        }else if(n >= 50 && n < 80){
            sampleSize = 5;
        }else if(n >= 80 && n < 125){
            sampleSize = 7;
        }else if(n >= 125 && n < 200){
            sampleSize = 10;
        }else if(n >= 200 && n < 315){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel I AQL Of  6.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel1Aql11(int n) {
        int sampleSize = 0;
        // Has the smallest first bound, 8, and reaches 21 from 200 upward, so every lot of at
        // least 200 returns the same count. n=10 returns 1 and n=60 returns 7.
        if (n < 8) {
            sampleSize = 0;
        } else if(n >= 8 && n < 13){
            sampleSize = 1;
        }else if(n >= 13 && n < 20){
            sampleSize = 2;
        }else if(n >= 20 && n < 32){
            sampleSize = 3;
        }else if(n >= 32 && n < 50){
            sampleSize = 5;
        }else if(n >= 50 && n < 80){
            sampleSize = 7;
        }else if(n >= 80 && n < 125){
            sampleSize = 10;
        }else if(n >= 125 && n < 200){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.065
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql1(int n) {
        int sampleSize = 0;
        // Three bands for the lowest AQL at level 2: 0 below 800, 1 for 800..1249, and 2 from 1250
        // up. For example, n=1000 returns 1.
        if (n < 800) {
            sampleSize = 0;
        } else if(n >= 800 && n < 1250){
            sampleSize = 1;
        }else {
            sampleSize = 2;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
  ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.10
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql2(int n) {
        int sampleSize = 0;
        // Adds the 800 and 1250 bounds above the 500 split, so n=900 returns 2 and n=5000 returns
        // 3.
        if (n < 500) {
            sampleSize = 0;
        } else if(n >= 500 && n < 800){
            sampleSize = 1;
        }else if(n >= 800 && n < 1250){
            sampleSize = 2;
        }else {
            sampleSize = 3;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.15
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql3(int n) {
        int sampleSize = 0;
        // Five bands, with the count reaching 5 only from 1250 up. n=600 lies in 500..799 and
        // returns 2.
        if (n < 315) {
            sampleSize = 0;
        } else if(n >= 315 && n < 500){
            sampleSize = 1;
        }else if(n >= 500 && n < 800){
            sampleSize = 2;
        }else if(n >= 800 && n < 1250){
            sampleSize = 3;
        }else {
            sampleSize = 5;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.25
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql4(int n) {
        int sampleSize = 0;
        // Bounds at 200, 315, 500, 800 and 1250 give 0, 1, 2, 3, 5, 7 in turn, so n=1000 returns
        // 5.
        if (n < 200) {
            sampleSize = 0;
        } else if(n >= 200 && n < 315){
            sampleSize = 1;
        }else if(n >= 315 && n < 500){
            sampleSize = 2;
        }else if(n >= 500 && n < 800){
            sampleSize = 3;
        }else if(n >= 800 && n < 1250){
            sampleSize = 5;
        }else {
            sampleSize = 7;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.40
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql5(int n) {
        int sampleSize = 0;
        // n=250 falls in 200..314 and returns 2, and lots of 1250 or more return 10.
        if (n < 125) {
            sampleSize = 0;
        } else if(n >= 125 && n < 200){
            sampleSize = 1;
        }else if(n >= 200 && n < 315){
            sampleSize = 2;
        }else if(n >= 315 && n < 500){
            sampleSize = 3;
        }else if(n >= 500 && n < 800){
            sampleSize = 5;
        }else if(n >= 800 && n < 1250){
            sampleSize = 7;
        }else{
            sampleSize = 10;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 0.65
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql6(int n) {
        int sampleSize = 0;
        // Eight bands; the top band, 1250 upward, returns 14, and n=900 returns 10.
        if (n < 80) {
            sampleSize = 0;
        } else if(n >= 80 && n < 125){
            sampleSize = 1;
        }else if(n >= 125 && n < 200){
            sampleSize = 2;
        }else if(n >= 200 && n < 315){
            sampleSize = 3;
        }else if(n >= 315 && n < 500){
            sampleSize = 5;
        }else if(n >= 500 && n < 800){
            sampleSize = 7;
        }else if(n >= 800 && n < 1250){
            sampleSize = 10;
        }else {
            sampleSize = 14;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 1.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql7(int n) {
        int sampleSize = 0;
        // Nine bands: n=1000 lies in 800..1249 and returns 14, and n of 1250 or more returns 21.
        if (n < 50) {
            sampleSize = 0;
        } else if(n >= 50 && n < 80){
            sampleSize = 1;
        }else if(n >= 80 && n < 125){
            sampleSize = 2;
        }else if(n >= 125 && n < 200){
            sampleSize = 3;
        }else if(n >= 200 && n < 315){
            sampleSize = 5;
        }else if(n >= 315 && n < 500){
            sampleSize = 7;
        }else if(n >= 500 && n < 800){
            sampleSize = 10;
        }else if(n >= 800 && n < 1250){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 1.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql8(int n) {
        int sampleSize = 0;
        // Here the 21 band already starts at 800, so this table has no 1250 bound. n=600 returns
        // 14.
        if (n < 32) {
            sampleSize = 0;
        } else if(n >= 32 && n < 50){
            sampleSize = 1;
        }else if(n >= 50 && n < 80){
            sampleSize = 2;
        }else if(n >= 80 && n < 125){
            sampleSize = 3;
        }else if(n >= 125 && n < 200){
            sampleSize = 5;
        }else if(n >= 200 && n < 315){
            sampleSize = 7;
        }else if(n >= 315 && n < 500){
            sampleSize = 10;
        }else if(n >= 500 && n < 800){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 2.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql9(int n) {
        int sampleSize = 0;
        // Matches the level 1 AQL 2.5 table bound for bound, with 21 from 500 upward, so n=450
        // returns 14.
        if (n < 20) {
            sampleSize = 0;
        } else if(n >= 20 && n < 32){
            sampleSize = 1;
        }else if(n >= 32 && n < 50){
            sampleSize = 2;
        }else if(n >= 50 && n < 80){
            sampleSize = 3;
        }else if(n >= 80 && n < 125){
            sampleSize = 5;
        }else if(n >= 125 && n < 200){
            sampleSize = 7;
        }else if(n >= 200 && n < 315){
            sampleSize = 10;
        }else if(n >= 315 && n < 500){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 4.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql10(int n) {
        int sampleSize = 0;
        // Same bounds and values as the level 1 AQL 4.0 table: 21 applies from 315 upward, and
        // n=100 returns 7.
        if (n < 13) {
            sampleSize = 0;
        } else if(n >= 13 && n < 20){
            sampleSize = 1;
        }else if(n >= 20 && n < 32){
            sampleSize = 2;
        }else if(n >= 32 && n < 50){
            sampleSize = 3;
        }else if(n >= 50 && n < 80){
            sampleSize = 5;
        }else if(n >= 80 && n < 125){
            sampleSize = 7;
        }else if(n >= 125 && n < 200){
            sampleSize = 10;
        }else if(n >= 200 && n < 315){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel II AQL Of 6.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel2Aql11(int n) {
        int sampleSize = 0;
        // Same as the level 1 AQL 6.5 table: 21 applies from 200 upward, and n=30 returns 3.
        if (n < 8) {
            sampleSize = 0;
        } else if(n >= 8 && n < 13){
            sampleSize = 1;
        }else if(n >= 13 && n < 20){
            sampleSize = 2;
        }else if(n >= 20 && n < 32){
            sampleSize = 3;
        }else if(n >= 32 && n < 50){
            sampleSize = 5;
        }else if(n >= 50 && n < 80){
            sampleSize = 7;
        }else if(n >= 80 && n < 125){
            sampleSize = 10;
        }else if(n >= 125 && n < 200){
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.065
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql1(int n) {
        int sampleSize = 0;
        // Extends the level 2 bands with a 2000 bound: 0 below 800, then 1, 2 and 3 starting at
        // 800, 1250 and 2000. n=1500 returns 2.
        if (n < 800) {
            sampleSize = 0;
        } else if(n >= 800 && n < 1250){
            sampleSize = 1;
        }else if(n >= 1250 && n < 2000){
            sampleSize = 2;
        }else {
            sampleSize = 3;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.10
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql2(int n) {
        int sampleSize = 0;
        // Five bands up to the 2000 bound: n=700 returns 1, and n=2500 passes no bounded test and
        // returns 5.
        if (n < 500) {
            sampleSize = 0;
        } else if(n >= 500 && n < 800){
            sampleSize = 1;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 2;
        }else if(n >= 1250 && n < 2000) {
            sampleSize = 3;
        }else {
            sampleSize = 5;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.15
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql3(int n) {
        int sampleSize = 0;
        // Six bands ending in 7 from 2000 up; n=1000 lies in 800..1249 and returns 3.
        if (n < 315) {
            sampleSize = 0;
        } else if(n >= 315 && n < 500){
            sampleSize = 1;
        }else if(n >= 500 && n < 800) {
            sampleSize = 2;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 3;
        }else if(n >= 1250 && n < 2000) {
            sampleSize = 5;
        }else {
            sampleSize = 7;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.25
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql4(int n) {
        int sampleSize = 0;
        // Seven bands: n=1500 lies in 1250..1999 and returns 7, and n=2000 returns 10.
        if (n < 200) {
            sampleSize = 0;
        } else if(n >= 200 && n < 315){
            sampleSize = 1;
        }else if(n >= 315 && n < 500) {
            sampleSize = 2;
        }else if(n >= 500 && n < 800) {
            sampleSize = 3;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 5;
        }else if(n >= 1250 && n < 2000) {
            sampleSize = 7;
        }else {
            sampleSize = 10;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.40
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql5(int n) {
        int sampleSize = 0;
        // n=300 lies in 200..314 and returns 2, and lots of 2000 or more return 14.
        if (n < 125) {
            sampleSize = 0;
        } else if(n >= 125 && n < 200){
            sampleSize = 1;
        }else if(n >= 200 && n < 315) {
            sampleSize = 2;
        }else if(n >= 315 && n < 500) {
            sampleSize = 3;
        }else if(n >= 500 && n < 800) {
            sampleSize = 5;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 7;
        }else if(n >= 1250 && n < 2000) {
            sampleSize = 10;
        }else {
            sampleSize = 14;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 0.65
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql6(int n) {
        int sampleSize = 0;
        // Nine bands: the top band, 2000 upward, returns 21, and n=1000 returns 10.
        if (n < 80) {
            sampleSize = 0;
        } else if(n >= 80 && n < 125){
            sampleSize = 1;
        }else if(n >= 125 && n < 200) {
            sampleSize = 2;
        }else if(n >= 200 && n < 315) {
            sampleSize = 3;
        }else if(n >= 315 && n < 500) {
            sampleSize = 5;
        }else if(n >= 500 && n < 800) {
            sampleSize = 7;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 10;
        }else if(n >= 1250 && n < 2000) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 1.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql7(int n) {
        int sampleSize = 0;
        // Identical to the level 2 AQL 1.0 table: 21 applies from 1250 up, and there is no 2000
        // bound.
        if (n < 50) {
            sampleSize = 0;
        } else if(n >= 50 && n < 80){
            sampleSize = 1;
        }else if(n >= 80 && n < 125) {
            sampleSize = 2;
        }else if(n >= 125 && n < 200) {
            sampleSize = 3;
        }else if(n >= 200 && n < 315) {
            sampleSize = 5;
        }else if(n >= 315 && n < 500) {
            sampleSize = 7;
        }else if(n >= 500 && n < 800) {
            sampleSize = 10;
        }else if(n >= 800 && n < 1250) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 1.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql8(int n) {
        int sampleSize = 0;
        // Identical to the level 2 AQL 1.5 table: 21 applies from 800 up, so n=900 returns 21.
        if (n < 32) {
            sampleSize = 0;
        } else if(n >= 32 && n < 50){
            sampleSize = 1;
        }else if(n >= 50 && n < 80) {
            sampleSize = 2;
        }else if(n >= 80 && n < 125) {
            sampleSize = 3;
        }else if(n >= 125 && n < 200) {
            sampleSize = 5;
        }else if(n >= 200 && n < 315) {
            sampleSize = 7;
        }else if(n >= 315 && n < 500) {
            sampleSize = 10;
        }else if(n >= 500 && n < 800) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 2.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql9(int n) {
        int sampleSize = 0;
        // Same bounds and values as the AQL 2.5 tables at levels 1 and 2, so the level argument
        // makes no difference to the count for this AQL.
        if (n < 20) {
            sampleSize = 0;
        } else if(n >= 20 && n < 32){
            sampleSize = 1;
        }else if(n >= 32 && n < 50) {
            sampleSize = 2;
        }else if(n >= 50 && n < 80) {
            sampleSize = 3;
        }else if(n >= 80 && n < 125) {
            sampleSize = 5;
        }else if(n >= 125 && n < 200) {
            sampleSize = 7;
        }else if(n >= 200 && n < 315) {
            sampleSize = 10;
        }else if(n >= 315 && n < 500) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 4.0
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql10(int n) {
        int sampleSize = 0;
        // Same as the AQL 4.0 tables at levels 1 and 2: n=250 lies in 200..314 and returns 14.
        if (n < 13) {
            sampleSize = 0;
        } else if(n >= 13 && n < 20){
            sampleSize = 1;
        }else if(n >= 20 && n < 32) {
            sampleSize = 2;
        }else if(n >= 32 && n < 50) {
            sampleSize = 3;
        }else if(n >= 50 && n < 80) {
            sampleSize = 5;
        }else if(n >= 80 && n < 125) {
            sampleSize = 7;
        }else if(n >= 125 && n < 200) {
            sampleSize = 10;
        }else if(n >= 200 && n < 315) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }

    /*  *******************************************************************************************************************************
   ** This is InspectionOutput Iteration for InspectionLevel III AQL Of 6.5
*************************************************************************************************************************************** */
    static int getdefectAllowedSizeForInspectionLevel3Aql11(int n) {
        int sampleSize = 0;
        // Same as the AQL 6.5 tables at the other levels: n=0 or any negative lot passes the first
        // test and returns 0, and n=150 returns 14.
        if (n < 8) {
            sampleSize = 0;
        } else if(n >= 8 && n < 13){
            sampleSize = 1;
        }else if(n >= 13 && n < 20) {
            sampleSize = 2;
        }else if(n >= 20 && n < 32) {
            sampleSize = 3;
        }else if(n >= 32 && n < 50) {
            sampleSize = 5;
        }else if(n >= 50 && n < 80) {
            sampleSize = 7;
        }else if(n >= 80 && n < 125) {
            sampleSize = 10;
        }else if(n >= 125 && n < 200) {
            sampleSize = 14;
        }else {
            sampleSize = 21;
        }
        return sampleSize;
    }
}
