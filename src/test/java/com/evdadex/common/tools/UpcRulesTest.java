package com.evdadex.common.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The code rules that the list and scan jobs rest on: UPC check digit, UPC-E and EAN-13 to UPC-A. */
public class UpcRulesTest {

    @Test
    public void checkDigitIsComputedFromTheOtherDigits() {
        assertEquals("036000291452", tools.FixUPCCheckDigit("036000291450"));
        // a sum that ends in 0 gives check digit 0, not 10
        assertEquals("000000000000", tools.FixUPCCheckDigit("000000000009"));
    }

    @Test
    public void upcEExpandsByItsSixthDigit() {
        assertEquals("012000003455", tools.convertUPCEtoUPCA("01234505"));
        assertEquals("012300000455", tools.convertUPCEtoUPCA("01234535"));
        assertEquals("012340000055", tools.convertUPCEtoUPCA("01234545"));
        assertEquals("012345000075", tools.convertUPCEtoUPCA("01234575"));
    }

    @Test
    public void eanWithLeadingZeroIsUpcA() {
        assertEquals("036000291452", tools.EAN2UPC("0036000291452"));
        assertEquals("4006381333931", tools.EAN2UPC("4006381333931"));
    }
}
