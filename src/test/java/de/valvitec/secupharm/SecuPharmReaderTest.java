package de.valvitec.secupharm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SecuPharmReaderTest {
    private static final String GS = "\u001d";
    private static final String GS1_CODE = "]d201041500123456231728123110ABC123" + GS + "21XYZ987";
    private static final String GS1_CODE_WITHOUT_SEPARATORS = "010415001234562317281231101234AB21SN987654321";
    private static final LocalDate EXPIRY = LocalDate.of(2028, 12, 31);
    private static final String MIN_ACCEPTED_PROPERTY = "impfdoc.secupharm.defaultreader.minAcceptedPercentage";

    @AfterEach
    void clearProperties() {
        System.clearProperty(SecuPharmReader.READER_IMPLEMENTATION_PROPERTY);
        System.clearProperty(MIN_ACCEPTED_PROPERTY);
    }

    @Test
    void readsGs1CodeWithSeparators() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode(GS1_CODE);
        assertEquals(Optional.of("4150012345623"), code.getProductCode());
        assertReadsGs1Code(code);
    }

    private static void assertReadsGs1Code(SecuPharmCode code) throws SecuPharmReadException {
        assertEquals(Optional.of("01234562"), code.getPZN());
        assertEquals(Optional.of("ABC123"), code.getCharge());
        assertEquals(EXPIRY, code.getExpirationDate());
        assertEquals(Optional.of("XYZ987"), code.getSerialNumber());
    }

    @Test
    void readsGs1CodeWithoutSeparators() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode(GS1_CODE_WITHOUT_SEPARATORS);
        assertEquals(Optional.of("01234562"), code.getPZN());
        assertEquals(EXPIRY, code.getExpirationDate());
        assertEquals(Optional.of("SN987654321"), code.getSerialNumber());
    }

    @Test
    void reportsAmbiguityOfChargeWithoutSeparators() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode(GS1_CODE_WITHOUT_SEPARATORS);
        Ambiguity<?> charge = code.getAmbiguities().stream()
                .filter(a -> a.getInfo() == InformationType.CHARGE).findAny().orElseThrow(AssertionError::new);
        assertEquals(Collections.singleton("1234AB21SN987654321"), charge.getAlternatives());
    }

    @Test
    void readsIfaCodeWithPpn() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode(
                "[)>\u001e06" + GS + "9N110123456224" + GS + "1TCH4711" + GS + "D281231" + GS + "S12345ABCDE\u001e\u0004");
        assertEquals(Optional.of("01234562"), code.getPZN());
        assertEquals(Optional.of("CH4711"), code.getCharge());
        assertEquals(EXPIRY, code.getExpirationDate());
        assertEquals(Optional.of("12345ABCDE"), code.getSerialNumber());
    }

    @Test
    void readsPrintedFormWithBrackets() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode("(01)04150012345623(17)281231(10)AB12(21)SER123");
        assertEquals(Optional.of("01234562"), code.getPZN());
        assertEquals(Optional.of("AB12"), code.getCharge());
        assertEquals(EXPIRY, code.getExpirationDate());
        assertEquals(Optional.of("SER123"), code.getSerialNumber());
    }

    @Test
    void mainPrintsResultLine() throws SecuPharmReadException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SecuPharmReader.main(new String[]{GS1_CODE});
        } finally {
            System.setOut(out);
        }
        assertEquals("Product-Code:4150012345623, PZN:01234562, Charge:ABC123, Expiration-Date:2028-12-31, SN:XYZ987",
                printed.toString().trim());
    }

    @Test
    void usesReaderNamedByProperty() throws SecuPharmReadException {
        // the block reader keeps the first charge, the tree-search reader the last
        String code = "0104150012345623" + GS + "17281231" + GS + "10ABC" + GS + "21XYZ" + GS + "10DEF";
        assertEquals(Optional.of("ABC"), SecuPharmReader.getSecuPharmaCode(code).getCharge());
        System.setProperty(SecuPharmReader.READER_IMPLEMENTATION_PROPERTY, "de.valvitec.secupharm.defaultreader.DefaultSecuPharmReader");
        assertEquals(Optional.of("DEF"), SecuPharmReader.getSecuPharmaCode(code).getCharge());
    }

    @Test
    void readsWithEarlierDefaultReaderNamedByProperty() throws SecuPharmReadException {
        System.setProperty(SecuPharmReader.READER_IMPLEMENTATION_PROPERTY, "de.valvitec.secupharm.DefaultSecuPharmReader");
        assertReadsGs1Code(SecuPharmReader.getSecuPharmaCode(GS1_CODE));
    }

    @Test
    void minAcceptedPercentageRejectsPartlyParsedCode() throws SecuPharmReadException {
        String code = "0104150012345623JUNK17281231";
        assertEquals(Optional.of("01234562"), SecuPharmReader.getSecuPharmaCode(code).getPZN());
        System.setProperty(MIN_ACCEPTED_PROPERTY, "100");
        assertThrows(SecuPharmReadException.class, () -> SecuPharmReader.getSecuPharmaCode(code));
    }

    @Test
    void retriesWithSpecialMarksForAdditionalId() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode("010415001234562317281231240ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        assertEquals(Optional.of("ABCDEFGHIJKLMNOPQRSTUVWXYZ"), code.getAdditionalId());
    }

    @Test
    void matchesSamePackOnly() throws SecuPharmReadException {
        SecuPharmCode code = SecuPharmReader.getSecuPharmaCode(GS1_CODE);
        assertTrue(code.matches(SecuPharmReader.getSecuPharmaCode("(01)04150012345623(17)281231(10)ABC123(21)XYZ987")));
        assertFalse(code.matches(SecuPharmReader.getSecuPharmaCode("(01)04150012345623(17)281231(10)ABC123(21)XYZ988")));
    }

    @Test
    void textThatIsNoCodeIsRejected() {
        assertThrows(SecuPharmReadException.class, () -> SecuPharmReader.getSecuPharmaCode("HALLOWELT"));
        assertThrows(SecuPharmReadException.class, () -> SecuPharmReader.getSecuPharmaCode("X2"));
    }

    @Test
    void expirationDateRules() throws SecuPharmReadException {
        SecuPharmCode withoutExpiry = SecuPharmReader.getSecuPharmaCode("]d2010415001234562310ABC123" + GS + "21XYZ987");
        assertEquals(Optional.of("ABC123"), withoutExpiry.getCharge());
        SecuPharmReadException e = assertThrows(SecuPharmReadException.class, withoutExpiry::getExpirationDate);
        assertEquals(SecuPharmReadException.Type.DATA_IS_ABSENT, e.getType());

        SecuPharmCode dayZero = SecuPharmReader.getSecuPharmaCode("]d2010415001234562317281200" + GS + "10AB" + GS + "21SN1");
        assertEquals(EXPIRY, dayZero.getExpirationDate());
    }

    @Test
    void pznRules() throws SecuPharmReadException {
        // GTIN with a wrong check digit
        assertEquals(Optional.empty(), SecuPharmReader.getSecuPharmaCode("]d20104150012345624172812311012AB" + GS + "21SN1").getPZN());
        // NTIN
        assertEquals(Optional.of("12345678"), SecuPharmReader.getSecuPharmaCode("]d201000000123456781728123110ABC" + GS + "21XYZ987").getPZN());
        // GTIN with 908888: check digit appended
        assertEquals(Optional.of("1234562"), SecuPharmReader.getSecuPharmaCode("]d20109088881234562172812311012AB" + GS + "21SN1").getPZN());
    }
}
